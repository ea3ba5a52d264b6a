/*
 * Shows the signed-in kid's dashboard from a DashboardViewModel built on prefs, whose state flow
 * moves between Loading, Error and Success. A Success response feeds three parts of one
 * LazyColumn: the pay card, the day's task list and the game list. The selected date is a separate
 * flow. The date chip reads it, and its click handler is given the view model so that another day
 * can be asked for. The top bar clears prefs before onLogout. A game opens by handing a route
 * string to onOpenGame.
 */
package com.brarora.magic.ui.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brarora.magic.data.PreferencesManager

/**
 * The kid's day: the week's pay and points, the selected date, that day's tasks and the games.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DashboardScreen(
    prefs: PreferencesManager,
    onLogout: () -> Unit,
    onOpenGame: (String) -> Unit
) {
    // A new view model each time the dashboard is shown, so coming back from a game reloads it.
    val viewModel = remember { DashboardViewModel(prefs) }
    // Delegated with by, so each read of state below gets the latest value, and a new value
    // recomposes the screen.
    val state by viewModel.state.collectAsState()
    // Kept as a State holder rather than delegated, because the date chip and its click handler
    // take the holder itself and read the current date when they need it.
    val selectedDate = viewModel.selectedDate.collectAsState()
    val context = LocalContext.current

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Mi Cuadrante") },
                actions = {
                    IconButton(onClick = { prefs.clear(); onLogout() }) {
                        // The button around this icon clears prefs before it calls onLogout, so
                        // whatever screen comes next finds no stored kid.
                        Icon(Icons.Default.ExitToApp, contentDescription = "Cerrar sesión")
                    }
                }
            )
        }
    ) { padding ->
        Box(modifier = Modifier.padding(padding).fillMaxSize()) {
            // Binding state to s lets the smart casts reach error in the Error branch and data in
            // the Success branch.
            when (val s = state) {
                DashboardState.Loading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                is DashboardState.Error -> Text(
                    s.error,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.align(Alignment.Center).padding(16.dp)
                )
                is DashboardState.Success -> {
                    val response = s.data
                    // A null current pay counts as nothing earned yet, so a new week still draws
                    // the card with 0.
                    val currentPay = response.current_pay ?: 0.0
                    val maxPay = response.kid.max_payment
                    // A maximum of 0 gives no progress rather than a division by zero.
                    val pct = if (maxPay > 0) (currentPay / maxPay * 100).toInt() else 0
                    // pct is not clamped but progress is. 7.5 of 10 gives 75 and 0.75. 12 of 10
                    // gives 120 with a full bar at 1.0. toInt truncates, so 6.66 of 10 shows 66.
                    val progress = if (maxPay > 0) (currentPay / maxPay).toFloat().coerceIn(0f, 1f) else 0f
                    LazyColumn(
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        item {
                            Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)) {
                                DashboardCardContent(response, progress, pct, currentPay, maxPay)
                            }
                        }
                        item {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text("📋 Tareas del día", fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                                Surface(
                                    onClick = datePickerClick(context, selectedDate, viewModel),
                                    shape = RoundedCornerShape(50),
                                    color = MaterialTheme.colorScheme.secondaryContainer
                                ) { DashboardDateLabel(selectedDate) }
                            }
                        }
                        // Tasks are keyed by position. One ToggleTaskAction per row serves both a
                        // tap on the card and a tap on the checkbox.
                        items(response.today_tasks) { assignment ->
                            val toggle = ToggleTaskAction(viewModel, assignment)
                            Card(onClick = toggle, modifier = Modifier.fillMaxWidth()) {
                                Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                                    // The checkbox's new value is ignored and the same toggle
                                    // runs, so the tick shows is_completed from the next state the
                                    // view model publishes.
                                    Checkbox(checked = assignment.is_completed, onCheckedChange = { toggle() })
                                    Text(assignment.task.icon, fontSize = 24.sp)
                                    Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
                                        Text(assignment.task.title, fontWeight = FontWeight.SemiBold)
                                        Text(assignment.task.description, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                    }
                                    // toInt truncates the points, so 2.9 shows as 2 pts.
                                    Text("${assignment.task.points.toInt()} pts", fontWeight = FontWeight.Bold)
                                }
                            }
                        }
                        item { Text("🎮 Juegos", fontSize = 18.sp, fontWeight = FontWeight.Bold) }
                        // A null games list leaves only the heading. Each card's route reads kidId
                        // and kidPin from prefs at click time, and game.id appears both first and
                        // last.
                        items(response.games ?: emptyList()) { game ->
                            // The route that MainActivity declares for each game.
                            Card(
                                onClick = { onOpenGame("game/${game.id}/${prefs.kidId}/${prefs.kidPin}/${game.id}") },
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                                    Text(game.icon, fontSize = 28.sp)
                                    Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                                        Text(game.title, fontWeight = FontWeight.SemiBold)
                                        Text(game.description, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                    }
                                    // Truncated like the task points, so 4.5 points a round shows
                                    // as 4 pts.
                                    Text("${game.points_per_round.toInt()} pts", fontWeight = FontWeight.Bold)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
