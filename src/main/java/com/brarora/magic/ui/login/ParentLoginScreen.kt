/*
 * Holds the parent login form in local remember state and sends the request itself, with no view
 * model. The button launches a coroutine that calls RetrofitClient.instance.parentLogin and hands
 * a returned token to onLoginSuccess; otherwise it stores a message in error, which is shown below
 * the button. isLoading disables the button and shows a spinner from the moment the request starts
 * until the finally block clears it, whatever the outcome. There are three failure paths with
 * distinct messages: a reply without a token, an HTTP error status, and any other exception.
 */
package com.brarora.magic.ui.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.brarora.magic.api.ParentLoginRequest
import com.brarora.magic.api.RetrofitClient
import com.brarora.magic.data.PreferencesManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import retrofit2.HttpException

/**
 * Parent login: username and password give a session token, which goes on to the game settings.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ParentLoginScreen(
    prefs: PreferencesManager,
    onLoginSuccess: (token: String) -> Unit,
    onBack: () -> Unit
) {
    // remember, not rememberSaveable, so the fields and the error are lost if the activity is
    // recreated.
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var isLoading by remember { mutableStateOf(false) }
    // null means no message. Each new attempt resets it before the request is sent.
    var error by remember { mutableStateOf<String?>(null) }
    // The scope belongs to this composable, so coroutines started by a click are cancelled when
    // the screen leaves composition.
    val coroutineScope = rememberCoroutineScope()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Acceso para padres") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "Atrás")
                    }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier.padding(padding).fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            OutlinedTextField(
                value = username,
                onValueChange = { username = it },
                label = { Text("Usuario") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                label = { Text("Contraseña") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(24.dp))
            Button(
                onClick = {
                    // On the main thread, where navigation must happen, whichever thread the reply
                    // comes back on.
                    coroutineScope.launch(Dispatchers.Main) {
                        // Set before the network call, so the button is disabled right away and a
                        // second tap cannot send a parallel request.
                        isLoading = true
                        // Clears the previous attempt's message, so an old error is not shown next
                        // to the spinner.
                        error = null
                        try {
                            // parentLogin is a suspending call, so the coroutine pauses here until
                            // the reply arrives or an exception is thrown.
                            val response = RetrofitClient.instance.parentLogin(ParentLoginRequest(username, password))
                            // A reply may carry an error in place of the token.
                            val token = response.token
                            // For example, a reply with token null and error "x" shows "Error: x".
                            // If both are null, it shows "Error: Error del servidor".
                            if (token != null) onLoginSuccess(token) else error = "Error: ${response.error ?: "Error del servidor"}"
                        } catch (e: HttpException) {
                            // A refusal explains itself in the JSON body's "error".
                            val body = e.response()?.errorBody()?.string()
                            // A null body makes body!! throw, and a non-JSON body or a missing
                            // "error" key also throws. runCatching turns all three into null, so
                            // the generic server message is used.
                            val message = runCatching { JSONObject(body!!).getString("error") }.getOrNull()
                            error = "Error: ${message ?: "Error del servidor"}"
                        } catch (e: Exception) {
                            // This catch comes after the HttpException one, so it only receives
                            // other failures, such as an I/O error when the server cannot be
                            // reached.
                            error = "Error: No se pudo conectar al servidor"
                        } finally {
                            // finally also runs after onLoginSuccess, so isLoading is always false
                            // again once the attempt ends.
                            isLoading = false
                        }
                    }
                },
                enabled = !isLoading,
                modifier = Modifier.fillMaxWidth().height(56.dp)
            ) { Text("Entrar") }
            Spacer(Modifier.height(16.dp))
            // The spinner sits below the button and is shown only while isLoading is true.
            if (isLoading) CircularProgressIndicator()
            // The message stays on screen until the next attempt clears it.
            error?.let { Text(it, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center) }
        }
    }
}
