/*
 * Body for saveGameScore, which carries only the game id.
 */
package com.brarora.magic.api

data class GameScoreRequest(
    val game_id: String
)
