/*
 * Lists the four phases of a game: loading, table choice, play, game over.
 */
package com.brarora.magic.ui.games

enum class GameState {
    LOADING,
    TABLE_SELECTION,
    PLAYING,
    GAME_OVER
}
