package com.brarora.magic.api

/**
 * The parent signs in with the account's own username and password, unlike a kid's PIN login.
 */
data class ParentLoginRequest(val username: String, val password: String)
