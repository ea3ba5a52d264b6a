/*
 * Body for saveParentGameSettings, wrapping the list of parent game configs.
 */
package com.brarora.magic.api

data class GameSettingsRequest(
    val configs: List<ParentGameConfig>
)
