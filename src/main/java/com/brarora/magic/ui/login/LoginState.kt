/*
 * A closed set of login screen states, where Success, Error and PingResult carry the text to show.
 */
package com.brarora.magic.ui.login

sealed class LoginState {
    object Idle : LoginState()
    object Loading : LoginState()
    data class Success(val message: String) : LoginState()
    data class Error(val error: String) : LoginState()
    data class PingResult(val success: Boolean, val message: String) : LoginState()
}
