/*
 * Turns one answer option's click into a no-argument function: the constructor captures the option
 * value and the shared round, score, submission and game-state holders, and invoking it hands them
 * all to handleAnswer.
 */
package com.brarora.magic.ui.games

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/**
 * Because it implements () -> Unit, an instance can serve as a plain click callback; each option
 * needs its own instance, since opt is fixed at construction.
 */
internal class AnswerClickAction(
    private val opt: Int,
    private val coroutineScope: CoroutineScope,
    private val selectedAnswer: MutableState<Int?>,
    private val dividend: MutableState<Int>,
    private val divisor: MutableState<Int>,
    private val isCorrect: MutableState<Boolean?>,
    private val score: MutableState<Int>,
    private val maxRounds: Int,
    private val gameId: String,
    private val kidId: String,
    private val kidPin: String,
    private val currentRound: MutableState<Int>,
    private val selectedDivisor: MutableState<Int?>,
    private val allowedDivisors: MutableState<List<Int>>,
    private val options: MutableState<List<Int>>,
    private val state: MutableState<GameState>,
    private val isSubmitting: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // opt is passed last, after the state holders; the holders go by reference, so any writes
        // made through them are seen by everything sharing those holders.
        handleAnswer(
            coroutineScope,
            selectedAnswer,
            dividend,
            divisor,
            isCorrect,
            score,
            maxRounds,
            gameId,
            kidId,
            kidPin,
            currentRound,
            selectedDivisor,
            allowedDivisors,
            options,
            state,
            isSubmitting, opt
        )
    }
}
