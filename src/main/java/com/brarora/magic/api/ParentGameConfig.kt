/*
 * Describes one game's settings, where kids_config lists per-kid KidGameParams and defaults to
 * null.
 */
package com.brarora.magic.api

data class ParentGameConfig(
    val game_id: String,
    val title: String,
    val is_active: Boolean,
    val points_per_round: Double,
    val daily_limit: Int,
    val kids_config: List<KidGameParams>? = null
)
