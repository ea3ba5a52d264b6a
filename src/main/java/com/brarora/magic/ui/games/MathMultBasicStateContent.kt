/*
 * Draws the multiplication game for the GameState passed in: a loading spinner, a table picker, a
 * question with its options, or the final card. Tapping a table resets the game values and builds
 * the first question. Each option tap colours the answer, waits, then builds the next question or
 * switches to GAME_OVER. The final card saves the score only when its save button is pressed, and
 * it keeps its own saveFailed flag rather than the one in GameActions. Questions come from
 * nextQuestion in GameActions, with allowedTables narrowed to the chosen table.
 */
package com.brarora.magic.ui.games

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brarora.magic.api.GameScoreRequest
import com.brarora.magic.api.RetrofitClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Renders one GameState at a time. All game progress lives in the passed MutableStates, so every
 * screen reads and writes the same round, score and question values.
 */
internal class MathMultBasicStateContent(
    private val configError: MutableState<String?>,
    private val tablesToShow: List<Int>,
    private val selectedTable: MutableState<Int?>,
    private val currentRound: MutableState<Int>,
    private val score: MutableState<Int>,
    private val selectedAnswer: MutableState<Int?>,
    private val isCorrect: MutableState<Boolean?>,
    private val allowedTables: MutableState<List<Int>>,
    private val num1: MutableState<Int>,
    private val num2: MutableState<Int>,
    private val options: MutableState<List<Int>>,
    private val state: MutableState<GameState>,
    private val coroutineScope: CoroutineScope,
    private val maxRounds: Int,
    private val gameId: String,
    private val kidId: String,
    private val kidPin: String,
    private val isSubmitting: MutableState<Boolean>,
    private val onNavigateBack: () -> Unit
) {
  // Set when "GUARDAR Y SALIR" could not save the score; the final card then stays up and says so.
  private val saveFailed = mutableStateOf(false)

  /**
   * The screen is chosen from targetState, not from state.value. The handlers below write
   * state.value, and the screen shown follows the targetState the caller passes next.
   */
  @Composable
  operator fun invoke(
    animatedContentScope: AnimatedContentScope,
    targetState: GameState
  ) {

      // Any other GameState renders nothing.
      when(targetState) {
          // Only drawn here. No handler in this class moves away from LOADING.
          GameState.LOADING -> {
              Column(Modifier.fillMaxWidth().padding(top = 80.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                  CircularProgressIndicator(color = Color(0xFF9333EA))
                  Spacer(Modifier.height(16.dp))
                  Text("Cargando configuración...", color = Color(0xFF6B21A8), fontSize = 16.sp)
              }
          }
          GameState.TABLE_SELECTION -> {
              Column(horizontalAlignment = Alignment.CenterHorizontally) {
                  Text("Multiplicar 1-9", color = Color(0xFF7E22CE), fontSize = 32.sp, fontWeight = FontWeight.ExtraBold)
                  Spacer(Modifier.height(8.dp))
                  Text("¿Qué tabla quieres repasar?", color = Color(0xFF6B21A8), fontSize = 20.sp)
                  // The config error is only displayed. Tables stay selectable, and the game can
                  // start anyway.
                  if (configError.value != null) {
                      Spacer(Modifier.height(8.dp))
                      // The !! holds because the value was checked non-null just above, in the
                      // same composition.
                      Text(configError.value!!, color = Color(0xFFB45309), fontSize = 12.sp, textAlign = TextAlign.Center, modifier = Modifier.padding(horizontal = 16.dp))
                  }
                  Spacer(Modifier.height(24.dp))

                  // Three fixed columns, so nine tables fill three rows of square cards.
                  LazyVerticalGrid(
                      columns = GridCells.Fixed(3),
                      modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                      verticalArrangement = Arrangement.spacedBy(12.dp),
                      horizontalArrangement = Arrangement.spacedBy(12.dp)
                  ) {
                      // If tablesToShow is empty, the grid has no cards and there is no way to
                      // reach PLAYING from here.
                      items(tablesToShow) { table ->
                          val isSelected = table == selectedTable.value
                          // selectedTable keeps the last tapped table. After a game, "Jugar otra
                          // ronda" returns here with that table still highlighted.
                          val bgColor = if (isSelected) Color(0xFF9333EA) else Color.White
                          val contentColor = if (isSelected) Color.White else Color(0xFF6B21A8)

                          // Each grid card animates its own shadow: 6 dp normally, dropping to 2
                          // dp when selected.
                          val cardElevation by animateDpAsState(
                              targetValue = if (isSelected) 2.dp else 6.dp,
                              animationSpec = spring(stiffness = Spring.StiffnessMedium),
                              label = "elevation"
                          )

                          // shadow comes before clip so the shadow is drawn around the rounded
                          // card instead of being cut off by the clip.
                          Box(
                              modifier = Modifier
                                  .fillMaxWidth()
                                  .aspectRatio(1f)
                                  .shadow(cardElevation, RoundedCornerShape(16.dp))
                                  .clip(RoundedCornerShape(16.dp))
                                  .background(bgColor)
                                  .border(2.dp, if (isSelected) Color(0xFF9333EA) else Color.LightGray, RoundedCornerShape(16.dp))
                                  .clickable {
                                      // All per-game values are reset before nextQuestion and the
                                      // switch to PLAYING. Otherwise the first PLAYING frame would
                                      // show the previous game's round, score or answer colours.
                                      selectedTable.value = table
                                      // Narrowed to the tapped table only, so the questions that
                                      // follow draw from that single table.
                                      allowedTables.value = listOf(table)
                                      // The game starts again from round 1 with no points. Here
                                      // each right answer adds 1, not the 10 of GameActions.
                                      currentRound.value = 1
                                      score.value = 0
                                      selectedAnswer.value = null
                                      isCorrect.value = null
                                      // Clears this class's own save flag, so a failed save from
                                      // the previous game does not show on the next final card.
                                      saveFailed.value = false
                                      // Receives the list just assigned above, not the earlier
                                      // allowedTables value.
                                      nextQuestion(num1, num2, options, allowedTables.value)
                                      // Set last, after nextQuestion, so PLAYING opens on a
                                      // question that is already filled.
                                      state.value = GameState.PLAYING
                                  },
                              contentAlignment = Alignment.Center
                          ) {
                              Text(
                                  text = table.toString(),
                                  color = contentColor,
                                  fontSize = 28.sp,
                                  fontWeight = FontWeight.Bold,
                                  textAlign = TextAlign.Center,
                                  modifier = Modifier.padding(4.dp)
                              )
                          }
                      }
                  }
              }
          }
          GameState.PLAYING -> {
              Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                  Box(
                      modifier = Modifier.fillMaxWidth().shadow(8.dp, RoundedCornerShape(24.dp)).background(Color.White).padding(horizontal = 16.dp, vertical = 24.dp),
                      contentAlignment = Alignment.Center
                  ) {
                      // Kept to a single line so the question does not wrap inside the card.
                      Text("${num1.value} x ${num2.value} = ?", color = Color(0xFF4F46E5), fontSize = 34.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center, maxLines = 1)
                  }
                  Spacer(Modifier.height(32.dp))
                  Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                      // nextQuestion gives three distinct values, so each option has its own box
                      // in list order.
                      options.value.forEach { option ->
                          val isAnswered = selectedAnswer.value != null
                          val isSelected = selectedAnswer.value == option
                          // Correctness is recomputed from num1 and num2 rather than read from
                          // isCorrect. If options held the product twice, both copies would turn
                          // green.
                          val isCorrectAnswer = (option == num1.value * num2.value)
                          // Once answered, the picked option shows right/wrong and the right answer is revealed
                          val buttonColor = when {
                              // For 3 x 4 with options 12, 15 and 9, tapping 15 turns 15 red and
                              // 12 green while 9 stays grey. Tapping 12 turns only 12 green.
                              !isAnswered -> Color.White
                              isSelected && isCorrect.value == true -> Color(0xFF22C55E)
                              isSelected && isCorrect.value == false -> Color(0xFFEF4444)
                              // After a wrong pick, the correct option is also shown green, so the
                              // right answer is always revealed.
                              !isSelected && isCorrectAnswer -> Color(0xFF22C55E)
                              else -> Color(0xFFF3F4F6)
                          }
                          // White text goes only on the coloured boxes: the picked one and the
                          // correct one.
                          val textColor = if (isAnswered && (isSelected || isCorrectAnswer)) Color.White else Color(0xFF374151)
                          // Answered options lose their shadow and border so they read as
                          // disabled.
                          val elevation = if (!isAnswered) 4.dp else 0.dp

                          Box(
                              modifier = Modifier
                                  .size(76.dp)
                                  .shadow(elevation, RoundedCornerShape(16.dp))
                                  .clip(RoundedCornerShape(16.dp))
                                  .background(buttonColor)
                                  .border(4.dp, if (!isAnswered) Color(0xFFE5E7EB) else Color.Transparent, RoundedCornerShape(16.dp))
                                  .clickable(enabled = !isAnswered) {
                                      // Once selectedAnswer is set, every option is disabled from
                                      // the next composition on, through isAnswered.
                                      selectedAnswer.value = option
                                      val userIsCorrect = option == num1.value * num2.value
                                      isCorrect.value = userIsCorrect

                                      // One point per right answer, so with maxRounds 10 the final
                                      // score runs from 0 to 10.
                                      if (userIsCorrect) score.value = score.value + 1

                                      // Checked at click time, before the pause, so the outcome is
                                      // fixed by the round being answered. With maxRounds = 10,
                                      // answering round 10 ends the game, and rounds 1 to 9
                                      // advance.
                                      val isLastQuestion = currentRound.value >= maxRounds

                                      coroutineScope.launch {
                                          // isSubmitting is also what the final card watches to
                                          // swap its buttons for a spinner.
                                          isSubmitting.value = true
                                          // An 800 ms pause in which the coloured feedback stays
                                          // visible and isSubmitting is true.
                                          delay(800)
                                          // Lowered before the state changes, so the final card
                                          // opens with its buttons and not with the spinner from
                                          // this pause.
                                          isSubmitting.value = false

                                          if (isLastQuestion) {
                                              // Reaching GAME_OVER does not save the score. Saving
                                              // waits for the button on the final card.
                                              state.value = GameState.GAME_OVER
                                          } else {
                                              // The round counter advances only after the pause,
                                              // so the question number never changes while the
                                              // feedback is on screen.
                                              currentRound.value = currentRound.value + 1
                                              // Cleared before nextQuestion, so the new options
                                              // appear uncoloured and clickable.
                                              selectedAnswer.value = null
                                              isCorrect.value = null
                                              // allowedTables still holds only the table chosen at
                                              // the start, so every question repeats it with a new
                                              // second factor from 1 to 10.
                                              nextQuestion(num1, num2, options, allowedTables.value)
                                          }
                                      }
                                  },
                              contentAlignment = Alignment.Center
                          ) {
                              Text(option.toString(), color = textColor, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                          }
                      }
                  }
              }
          }
          GameState.GAME_OVER -> {
              Column(Modifier.fillMaxWidth().padding(top = 40.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                  Text("🏆", fontSize = 80.sp)
                  Spacer(Modifier.height(16.dp))
                  // The same heading shows whatever the score, even 0.
                  Text("¡HAS GANADO!", color = Color(0xFFDB2777), fontSize = 32.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
                  Spacer(Modifier.height(24.dp))
                  Box(
                      modifier = Modifier.border(4.dp, Color(0xFFFDE047), RoundedCornerShape(24.dp)).background(Color(0xFFFEFCE8), RoundedCornerShape(24.dp)).padding(horizontal = 24.dp, vertical = 24.dp),
                      contentAlignment = Alignment.Center
                  ) {
                      Column(horizontalAlignment = Alignment.CenterHorizontally) {
                          Text("PUNTUACIÓN FINAL", color = Color(0xFF854D0E), fontSize = 16.sp, fontWeight = FontWeight.Bold)
                          // score.value counts right answers, one point each.
                          Text("${score.value} pts", color = Color(0xFFEAB308), fontSize = 42.sp, fontWeight = FontWeight.Black)
                      }
                  }
                  // This is the class's own flag, set only by the save button below.
                  if (saveFailed.value) Text("No se pudo guardar la puntuación.", color = Color(0xFFEF4444), fontSize = 16.sp, modifier = Modifier.padding(top = 16.dp))
                  Spacer(Modifier.height(40.dp))
                  // While isSubmitting is true, both exit actions are replaced by a spinner.
                  if (isSubmitting.value) CircularProgressIndicator(color = Color(0xFF9333EA))
                  else {
                      // Saves the final score, then leaves through onNavigateBack without touching any
                      // game state. A failed save stays on this card.
                      Button(onClick = {
                          coroutineScope.launch {
                              isSubmitting.value = true
                              try {
                                  // An exception skips onNavigateBack. finally then brings the
                                  // buttons back, so the player can press save again or start
                                  // another round.
                                  RetrofitClient.instance.saveGameScore(GameScoreRequest(gameId), kidId, kidPin)
                                  onNavigateBack()
                              } catch (e: Exception) { saveFailed.value = true } finally { isSubmitting.value = false }
                          }
                      }, modifier = Modifier.fillMaxWidth(0.8f).height(60.dp), shape = RoundedCornerShape(30.dp), colors = ButtonDefaults.buttonColors(Color(0xFF9333EA))) {
                          Text("GUARDAR Y SALIR", fontWeight = FontWeight.Bold, fontSize = 18.sp)
                      }
                      Spacer(Modifier.height(16.dp))
                      // Only switches the screen. Round, score and answer are reset when a table
                      // is tapped, not here.
                      TextButton(onClick = { state.value = GameState.TABLE_SELECTION }) {
                          Text("Jugar otra ronda", color = Color(0xFF6B21A8), fontWeight = FontWeight.SemiBold)
                      }
                  }
              }
          }
          else -> Unit
      }
  }
}
