/*
 * Runs login and a server ping on the view model's coroutine scope and publishes each outcome as a
 * LoginState through one shared flow. Both methods post Loading first. Since both write the same
 * flow, whichever call finishes last decides what the screen shows.
 */
package com.brarora.magic.ui.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brarora.magic.api.LoginRequest
import com.brarora.magic.api.LoginResponse
import com.brarora.magic.api.RetrofitClient
import com.brarora.magic.data.PreferencesManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import retrofit2.HttpException

class LoginViewModel(private val prefs: PreferencesManager) : ViewModel() {

    private val _state = MutableStateFlow<LoginState>(LoginState.Idle)
    val state: StateFlow<LoginState> = _state

    fun login(parentUsername: String, pin: String) {
        // Blank input, meaning empty or whitespace-only, fails here with no network call and no
        // Loading state.
        if (parentUsername.isBlank() || pin.isBlank()) {
            _state.value = LoginState.Error("Por favor rellena ambos campos")
            return
        }
        _state.value = LoginState.Loading
        viewModelScope.launch {
            try {
                val response: LoginResponse = RetrofitClient.instance.login(LoginRequest(parentUsername, pin))
                // The credentials are saved before Success is posted. If saving throws, the
                // generic connection error below is shown instead.
                prefs.saveCredentials(response.auth_headers.`X-Kid-Id`, response.auth_headers.`X-Kid-Pin`)
                _state.value = LoginState.Success("¡Bienvenido, ${response.kid.name}!")
            } catch (e: HttpException) {
                // The message comes from the body's "error" field when the body is JSON with that
                // key. Otherwise "Error del servidor" stays.
                val errorBody = e.response()?.errorBody()?.string()
                var errorMsg = "Error del servidor"
                if (errorBody != null) {
                    try {
                        val json = JSONObject(errorBody)
                        if (json.has("error")) {
                            errorMsg = json.getString("error")
                        }
                    } catch (ex: JSONException) {
                        // A body that is not JSON gets this fixed text whatever the real HTTP
                        // status is.
                        errorMsg = "Fallo interno del servidor (500)"
                    }
                }
                _state.value = LoginState.Error("Error: $errorMsg")
            } catch (e: Exception) {
                _state.value = LoginState.Error("Error: No se pudo conectar al servidor")
            }
        }
    }

    fun testConnection() {
        _state.value = LoginState.Loading
        viewModelScope.launch {
            try {
                val response = RetrofitClient.instance.ping()
                _state.value = LoginState.PingResult(true, "Conectado: ${response.message}")
            } catch (e: Exception) {
                _state.value = LoginState.PingResult(false, "Fallo de conexión: ${e.message}")
            }
        }
    }
}
