package com.brarora.magic.ui.games

import androidx.compose.runtime.MutableState

// Returns to the table selection state
internal class TableSelectionAction(
    private val state: MutableState<GameState>
) : () -> Unit {
    override fun invoke() {
        // Only the state changes; scores and rounds stay as they are.
        state.value = GameState.TABLE_SELECTION
    }
}
