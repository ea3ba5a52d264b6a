/*
 * Builds a small dashboard badge that reads a LocalDate from a Compose State, so the label
 * recomposes whenever that State gets a new value. Icon and text share the theme's
 * onSecondaryContainer color.
 */
package com.brarora.magic.ui.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.format.DateTimeFormatter

// Shows the selected day as "dd/MM" next to a calendar icon.
@Composable
internal fun DashboardDateLabel(
    selectedDate: State<LocalDate>
) {
    // No modifier parameter is taken, so this padding and the 4.dp icon-to-text gap are fixed for
    // every caller.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp)
    ) {
        // A null content description marks the icon as decorative, leaving the date text for
        // accessibility services.
        Icon(
            Icons.Default.DateRange,
            null,
            Modifier.size(14.dp),
            tint = MaterialTheme.colorScheme.onSecondaryContainer
        )
        // The pattern drops the year, so 5 March renders as "05/03".
        Text(
            text = selectedDate.value.format(DateTimeFormatter.ofPattern("dd/MM")),
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.onSecondaryContainer
        )
    }
}
