/*
 * Describes one game, with its points per round and its daily play limit.
 */
package com.brarora.magic.api

data class Game(
    val id: String,
    val title: String,
    val description: String,
    val icon: String,
    val points_per_round: Double,
    val daily_limit: Int
)
