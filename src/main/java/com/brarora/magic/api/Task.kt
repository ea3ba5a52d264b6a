/*
 * Describes one task with its title, description, icon and points.
 */
package com.brarora.magic.api

data class Task(
    val id: Int,
    val title: String,
    val description: String,
    val icon: String,
    val points: Double
)
