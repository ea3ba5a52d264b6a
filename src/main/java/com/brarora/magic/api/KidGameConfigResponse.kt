/*
 * Bundles one game's id, an untyped params map, a daily limit and points per round.
 */
package com.brarora.magic.api

data class KidGameConfigResponse(
    val game_id: String,
    val params: Map<String, Any>,
    val daily_limit: Int,
    val points_per_round: Double
)
