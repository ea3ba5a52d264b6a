/*
 * Draws a vertical dashboard card: a greeting with the kid's name, a dimmed pay label, the current
 * and maximum pay with a percentage pushed to the right, a progress bar and the weekly points. The
 * caller supplies progress, pct, currentPay and maxPay as separate values, so this composable does
 * not derive them from response or keep them consistent. When pct reaches 100 or more, both the
 * percentage text and the bar switch to the darker green also used for the amount.
 */
package com.brarora.magic.ui.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brarora.magic.api.DashboardResponse

/**
 * In-app dashboard card rendered from [DashboardResponse] data: greeting,
 * weekly pay, progress towards the maximum pay and weekly points.
 */
@Composable
fun DashboardCardContent(
    response: DashboardResponse,
    progress: Float,
    pct: Int,
    currentPay: Double,
    maxPay: Double,
) {
    Column(
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // ── Hola + nombre ─────────────────────────────────────────────────────
        Text(
            text = "¡Hola ${response.kid.name}! 👋",
            color = MaterialTheme.colorScheme.onPrimaryContainer,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
        )

        Spacer(Modifier.height(12.dp))

        // ── Etiqueta paga semanal ─────────────────────────────────────────────
        Text(
            text = "💶 Paga acumulada esta semana",
            color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.65f),
            fontSize = 12.sp,
        )

        Spacer(Modifier.height(4.dp))

        // ── Importe actual / máximo + % ───────────────────────────────────────
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Bottom,
        ) {
            // String.format with "%.2f" uses the device's default locale and always shows two
            // decimals, so 3.5 becomes "3.50 €", or "3,50 €" on a Spanish-locale device.
            Text(
                text = "${String.format("%.2f", currentPay)} €",
                color = Color(0xFF16A34A),
                fontSize = 30.sp,
                fontWeight = FontWeight.ExtraBold,
            )
            // The row aligns children to the bottom, so this 4 dp bottom padding lifts the smaller
            // maximum-pay text off the row's bottom edge beside the large amount.
            Text(
                text = " / ${String.format("%.2f", maxPay)} €",
                color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.55f),
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(bottom = 4.dp),
            )

            // The weighted spacer takes all remaining row width, which pushes the percentage to
            // the far right edge.
            Spacer(Modifier.weight(1f))

            // pct is shown exactly as given, with no clamping. For example, 100 or 120 turns the
            // text and bar green, while 99 keeps the theme's primary colour for the text and the
            // lighter green for the bar.
            Text(
                text = "$pct%",
                color = if (pct >= 100) Color(0xFF16A34A) else MaterialTheme.colorScheme.primary,
                fontSize = 18.sp,
                fontWeight = FontWeight.Black,
                modifier = Modifier.padding(bottom = 4.dp),
            )
        }

        Spacer(Modifier.height(8.dp))

        // ── Progress bar ──────────────────────────────────────────────────────
        LinearProgressIndicator(
            progress = progress,
            modifier = Modifier
                .fillMaxWidth()
                .height(8.dp)
                .clip(RoundedCornerShape(50)),
            color = if (pct >= 100) Color(0xFF16A34A) else Color(0xFF22C55E),
            trackColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.15f),
        )

        // weekly_points falls back to 0 when null, and toInt truncates it, so 7.9 shows as "7
        // puntos".
        Spacer(Modifier.height(8.dp))

        // ── Puntos semana ─────────────────────────────────────────────────────
        Text(
            text = "🪙 ${(response.weekly_points ?: 0).toInt()} puntos esta semana",
            color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.60f),
            fontSize = 12.sp,
        )
    }
}
