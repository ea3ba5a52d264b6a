/*
 * Reply to saveGameScore with points earned, new balance and today's play count against the limit.
 */
package com.brarora.magic.api

data class GameScoreResponse(
    val message: String,
    val points_earned: Double,
    val new_balance: Double,
    val times_played_today: Int,
    val daily_limit: Int
)
