/*
 * Pairs the kid id and PIN under names written exactly as the headers ApiService sends.
 */
package com.brarora.magic.api

data class AuthHeaders(
    val `X-Kid-Id`: String,
    val `X-Kid-Pin`: String
)
