/*
 * Builds one PreferencesManager from the activity and hands it to a Compose navigation graph
 * covering kid login, parent login, parent settings, the dashboard and four math game screens. The
 * start route comes from the stored login flag. Login, parent-login and logout transitions remove
 * the screen being left from the back stack, so Back cannot return to it. Game screens leave with
 * a plain popBackStack. Values such as the parent token and the kid's id, PIN and game id travel
 * as route path segments and are read back from the back stack entry's arguments, with fallbacks.
 */
package com.brarora.magic

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.brarora.magic.data.PreferencesManager
import com.brarora.magic.ui.dashboard.DashboardScreen
import com.brarora.magic.ui.dashboard.ParentGameSettingsScreen
import com.brarora.magic.ui.games.MathDivBasicScreen
import com.brarora.magic.ui.games.MathMultBasicScreen
import com.brarora.magic.ui.games.MathSubBasicScreen
import com.brarora.magic.ui.games.MathSumBasicScreen
import com.brarora.magic.ui.login.LoginScreen
import com.brarora.magic.ui.login.LoginViewModel
import com.brarora.magic.ui.login.ParentLoginScreen

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A new PreferencesManager is built on each onCreate, so a recreated activity hands a
        // fresh instance to the whole graph.
        setContent { CuadranteApp(PreferencesManager(this)) }
    }
}

/**
 * Root composable: handles navigation between the login, parent, dashboard and game screens.
 */
@Composable
fun CuadranteApp(prefs: PreferencesManager) {
    // rememberNavController keeps the same controller and back stack across recompositions of this
    // composable.
    val navController = rememberNavController()
    // If already logged in, go straight to dashboard
    val startDestination = if (prefs.isLoggedIn) "dashboard" else "login"

    // With isLoggedIn true the graph opens on "dashboard" and the login route is never placed
    // beneath it.
    NavHost(navController = navController, startDestination = startDestination) {
        composable("login") {
            // Kept by the back stack entry, so recomposition and recreation keep the login state.
            val loginVm = viewModel { LoginViewModel(prefs) }
            LoginScreen(
                viewModel = loginVm,
                onLoginSuccess = {
                    navController.navigate("dashboard") {
                        // Removing "login" itself means Back from the dashboard leaves the graph
                        // instead of showing the login form again.
                        popUpTo("login") { inclusive = true }
                    }
                },
                onNavigateToParentLogin = { navController.navigate("parent_login") }
            )
        }
        // Parent login receives the shared prefs directly rather than through a ViewModel like the
        // kid login route.
        composable("parent_login") {
            ParentLoginScreen(
                prefs = prefs,
                onLoginSuccess = { token ->
                    navController.navigate("parent_settings/$token") {
                        // Pop parent_login from the back stack
                        popUpTo("parent_login") { inclusive = true }
                    }
                },
                onBack = { navController.popBackStack() }
            )
        }
        // The token is read back from the path segment filled in by parent_login. A missing
        // argument becomes an empty string instead of null.
        composable("parent_settings/{token}") { entry ->
            val token = entry.arguments?.getString("token") ?: ""
            ParentGameSettingsScreen(
                token = token,
                onNavigateBack = {
                    // Full clear: navigate to login, popping the whole back stack
                    navController.navigate("login") {
                        // Route id 0 with inclusive clears every entry, so "login" becomes the
                        // only screen left and Back from it exits.
                        popUpTo(0) { inclusive = true }
                    }
                }
            )
        }
        composable("dashboard") {
            DashboardScreen(
                prefs = prefs,
                onLogout = {
                    navController.navigate("login") {
                        // Only the dashboard entry is popped here. Any entries below it stay in
                        // place.
                        popUpTo("dashboard") { inclusive = true }
                    }
                },
                onOpenGame = { dest -> navController.navigate(dest) }
            )
        }
        // Each game route carries kidId, kidPin and gameId
        composable("game/math_mult_basic/{kidId}/{kidPin}/{gameId}") { entry ->
            val kidId = entry.arguments?.getString("kidId") ?: ""
            // kidId and kidPin fall back to empty strings when absent.
            val kidPin = entry.arguments?.getString("kidPin") ?: ""
            // gameId falls back to the route's own game name, so a missing segment still names
            // this game.
            val gameId = entry.arguments?.getString("gameId") ?: "math_mult_basic"
            // popBackStack returns to whatever entry opened the game, normally the dashboard.
            MathMultBasicScreen(prefs = prefs, kidId = kidId, kidPin = kidPin, gameId = gameId, onNavigateBack = {
                navController.popBackStack()
            })
        }
        composable("game/math_sum_basic/{kidId}/{kidPin}/{gameId}") { entry ->
            val kidId = entry.arguments?.getString("kidId") ?: ""
            val kidPin = entry.arguments?.getString("kidPin") ?: ""
            // This route mirrors the multiplication route, differing only in the screen and the
            // default gameId.
            val gameId = entry.arguments?.getString("gameId") ?: "math_sum_basic"
            MathSumBasicScreen(prefs = prefs, kidId = kidId, kidPin = kidPin, gameId = gameId, onNavigateBack = {
                navController.popBackStack()
            })
        }
        composable("game/math_sub_basic/{kidId}/{kidPin}/{gameId}") { entry ->
            val kidId = entry.arguments?.getString("kidId") ?: ""
            val kidPin = entry.arguments?.getString("kidPin") ?: ""
            // The subtraction route uses the same fallback rule, defaulting gameId to its own
            // route name.
            val gameId = entry.arguments?.getString("gameId") ?: "math_sub_basic"
            MathSubBasicScreen(prefs = prefs, kidId = kidId, kidPin = kidPin, gameId = gameId, onNavigateBack = {
                navController.popBackStack()
            })
        }
        composable("game/math_div_basic/{kidId}/{kidPin}/{gameId}") { entry ->
            val kidId = entry.arguments?.getString("kidId") ?: ""
            val kidPin = entry.arguments?.getString("kidPin") ?: ""
            // The division route also mirrors the others and likewise returns with popBackStack.
            val gameId = entry.arguments?.getString("gameId") ?: "math_div_basic"
            MathDivBasicScreen(prefs = prefs, kidId = kidId, kidPin = kidPin, gameId = gameId, onNavigateBack = {
                navController.popBackStack()
            })
        }
    }
}
