/*
 * Builds the click handler for the date selector. It opens a platform date picker preset to the
 * currently selected date and passes the chosen date to the view model.
 */
package com.brarora.magic.ui.dashboard

import android.app.DatePickerDialog
import android.content.Context

import androidx.compose.runtime.State

import java.time.LocalDate

/** Click action of the date selector: opens the date picker. */
internal fun datePickerClick(
    context: Context,
    selectedDate: State<LocalDate>,
    viewModel: DashboardViewModel,
): () -> Unit = {
    openDatePicker(context, selectedDate, viewModel)
}

private fun openDatePicker(
    context: Context,
    selectedDate: State<LocalDate>,
    viewModel: DashboardViewModel,
) {
    // DatePickerDialog months run 0–11, so the month is shifted by one in each direction: March is
    // 2 in the dialog and 3 in LocalDate.
    DatePickerDialog(
        context,
        { _, year, month, day ->
            viewModel.onDateSelected(LocalDate.of(year, month + 1, day))
        },
        selectedDate.value.year,
        selectedDate.value.monthValue - 1,
        selectedDate.value.dayOfMonth,
    ).show()
}
