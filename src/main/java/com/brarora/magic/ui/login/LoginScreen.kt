/*
 * Renders the kid login form and reacts to the LoginState that the view model exposes. The two
 * fields keep their text in rememberSaveable state, and a button passes that text to login at
 * click time. A second button starts testConnection, and a status line below the buttons is chosen
 * by the current state. The screen navigates in two ways: a LaunchedEffect keyed on the state
 * calls onLoginSuccess once the state becomes Success, and a text button calls
 * onNavigateToParentLogin without involving the view model.
 */
package com.brarora.magic.ui.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Kid login: the parent's username and the kid's PIN. Also tests the connection to the server and
 * leads to the parent login.
 */
@Composable
fun LoginScreen(
    viewModel: LoginViewModel,
    onLoginSuccess: () -> Unit,
    onNavigateToParentLogin: () -> Unit
) {
    // collectAsState() with no initial value only exists for a StateFlow, so the current value is
    // read at once, and each new LoginState recomposes the screen.
    val state by viewModel.state.collectAsState()
    // rememberSaveable, unlike remember, keeps the typed text when the activity is recreated, for
    // example on rotation.
    var parentUsername by rememberSaveable { mutableStateOf("") }
    var pin by rememberSaveable { mutableStateOf("") }

    // Keyed on the state, so a Success navigates once and not again on every recomposition.
    LaunchedEffect(state) {
        // The effect restarts only when state changes, so if the same Success stays in place no
        // further call is made.
        if (state is LoginState.Success) onLoginSuccess()
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Cuadrante Mágico", fontSize = 30.sp, fontWeight = FontWeight.ExtraBold, color = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.height(8.dp))
        Text("Entra con el usuario de tus padres y tu PIN", fontSize = 14.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.height(24.dp))
        OutlinedTextField(
            value = parentUsername,
            onValueChange = { parentUsername = it },
            label = { Text("Usuario de los padres") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(12.dp))
        // The PIN is masked, and the keyboard is set to NumberPassword, but onValueChange stores
        // whatever text arrives, so the value is not limited to digits here.
        OutlinedTextField(
            value = pin,
            onValueChange = { pin = it },
            label = { Text("PIN") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(24.dp))
        // Both buttons wait while a request is in flight.
        Button(
            onClick = { viewModel.login(parentUsername, pin) },
            enabled = state != LoginState.Loading,
            modifier = Modifier.fillMaxWidth().height(56.dp)
        ) { Text("Entrar", fontSize = 18.sp, fontWeight = FontWeight.Bold) }
        Spacer(Modifier.height(8.dp))
        OutlinedButton(
            onClick = { viewModel.testConnection() },
            enabled = state != LoginState.Loading,
            modifier = Modifier.fillMaxWidth()
        ) { Text("Probar conexión") }
        Spacer(Modifier.height(16.dp))

        // Binding the value to s lets the Error, PingResult and Success branches smart-cast, which
        // a delegated property such as state does not allow.
        when (val s = state) {
            // Idle shows nothing, so before the first request the area below the buttons is empty.
            LoginState.Idle -> {}
            // While a request runs, the spinner replaces any earlier message, and both buttons are
            // disabled.
            LoginState.Loading -> CircularProgressIndicator()
            is LoginState.Error -> Text(s.error, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
            // Green for a reachable server, the error colour for a failed ping.
            is LoginState.PingResult -> Text(
                s.message,
                color = if (s.success) Color(0xFF16A34A) else MaterialTheme.colorScheme.error,
                textAlign = TextAlign.Center
            )
            is LoginState.Success -> Text(s.message, color = Color(0xFF16A34A))
        }

        Spacer(Modifier.height(24.dp))
        // The typed fields are not passed on, so the parent login starts with its own empty
        // fields.
        TextButton(onClick = onNavigateToParentLogin) { Text("Acceso para padres") }
    }
}
