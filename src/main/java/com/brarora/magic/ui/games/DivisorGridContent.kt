/*
 * Fills a lazy grid scope with the divisor choices of the division game. The class is itself a
 * function on LazyGridScope, so it can go wherever a grid's content lambda is expected. Every cell
 * gets a fresh DivisorOptionItem or AllDivisorsButtonItem built from the same state holders.
 * Whatever a cell's click changes is therefore what the playing screen reads.
 */
package com.brarora.magic.ui.games

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

/**
 * Builds the divisor grid: one cell per allowed divisor, then the extra full-row "Todas" button when
 * there is a choice.
 */
internal class DivisorGridContent(
    private val allowedDivisors: MutableState<List<Int>>,
    private val selectedDivisor: MutableState<Int?>,
    private val currentRound: MutableState<Int>,
    private val score: MutableState<Int>,
    private val selectedAnswer: MutableState<Int?>,
    private val isCorrect: MutableState<Boolean?>,
    private val divisor: MutableState<Int>,
    private val dividend: MutableState<Int>,
    private val options: MutableState<List<Int>>,
    private val state: MutableState<GameState>,
    private val primaryColor: Color,
    private val accentColor: Color,
) : (LazyGridScope) -> Unit {
    /**
     * allowedDivisors is read on each build of the grid content. With [2, 5] this gives two cells,
     * 2 and 5, followed by the Todas row. With [7] only the single cell is built, since one
     * divisor leaves nothing to choose among. An empty list gives an empty grid. The null
     * contentType puts every cell in one type.
     */
    override fun invoke(gridScope: LazyGridScope): Unit = gridScope.run {
        // The count is read from allowedDivisors at build time, so cell index i matches element i
        // of that list. A null key makes items keyed by position.
        items(
            count = allowedDivisors.value.size,
            key = null,
            contentType = { null }
        ) { index: Int ->
            DivisorOptionItem(
                allowedDivisors,
                selectedDivisor,
                currentRound,
                score,
                selectedAnswer,
                isCorrect,
                divisor,
                dividend,
                options,
                state,
                primaryColor)(this, index)
        }

        // The extra button takes a whole row of the grid
        if (allowedDivisors.value.size > 1) {
            // maxLineSpan is the column count of the current line, so the button fills one row
            // whatever the grid width.
            item(
                key = null,
                span = { GridItemSpan(maxLineSpan) },
                content = {
                    AllDivisorsButtonItem(
                        accentColor,
                        selectedDivisor,
                        currentRound,
                        score,
                        allowedDivisors,
                        selectedAnswer,
                        isCorrect,
                        divisor,
                        dividend,
                        options,
                        state
                    )(this)
                }
            )
        }
    }
}
