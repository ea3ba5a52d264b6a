/*
 * Dashboard reply for one date; games, weekly_points and current_pay are nullable, so callers must
 * handle null.
 */
package com.brarora.magic.api

data class DashboardResponse(
    val date: String,
    val kid: Kid,
    val today_tasks: List<TaskAssignment>,
    val games: List<Game>? = emptyList(),
    val weekly_points: Double? = 0.0,
    val current_pay: Double? = 0.0
)
