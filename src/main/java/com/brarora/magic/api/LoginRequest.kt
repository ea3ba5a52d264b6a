/*
 * Carries a parent username and a pin, both required as non-null strings.
 */
package com.brarora.magic.api

data class LoginRequest(val parent_username: String, val pin: String)
