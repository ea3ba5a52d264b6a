/*
 * Records one task given on a date, with completion, ratification and awarded points.
 */
package com.brarora.magic.api

data class TaskAssignment(
    val id: Int,
    val date: String,
    val is_completed: Boolean,
    val ratified: Boolean,
    val completed_at: String?,
    val points_awarded: Double,
    val task: Task
)
