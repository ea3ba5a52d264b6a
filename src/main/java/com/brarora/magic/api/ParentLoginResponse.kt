/*
 * Holds token, username and error, each nullable, so readers must check which are present.
 */
package com.brarora.magic.api

data class ParentLoginResponse(
    val token: String?,
    val username: String?,
    val error: String?
)
