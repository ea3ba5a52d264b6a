/*
 * Combines a message with a non-null Kid and an AuthHeaders value.
 */
package com.brarora.magic.api

data class LoginResponse(
    val message: String,
    val kid: Kid,
    val auth_headers: AuthHeaders
)
