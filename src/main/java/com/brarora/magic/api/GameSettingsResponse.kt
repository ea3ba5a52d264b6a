package com.brarora.magic.api

// --- PARENT GAME CONFIG MODELS ---
data class GameSettingsResponse(
    val configs: List<ParentGameConfig>
)
