/*
 * Holds the dashboard screen's state for a kid whose id and PIN come from preferences, and fetches
 * one day's dashboard through the Retrofit client. Two flows are shared: `loadDashboard` sets the
 * selected date first, then `Loading`, and its coroutine publishes a result only if that date is
 * still selected. `toggleTask` sends the change, then reloads whatever date is selected.
 * Construction starts the first load, for the date current at that moment.
 */
package com.brarora.magic.ui.dashboard

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.brarora.magic.api.RetrofitClient
import com.brarora.magic.data.PreferencesManager

import java.time.LocalDate
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class DashboardViewModel(private val prefs: PreferencesManager) : ViewModel() {

    private val _state = MutableStateFlow<DashboardState>(DashboardState.Loading)
    val state: StateFlow<DashboardState> = _state

    private val _selectedDate = MutableStateFlow(LocalDate.now())
    val selectedDate: StateFlow<LocalDate> = _selectedDate

    init {
        loadDashboard()
    }

    fun loadDashboard(date: LocalDate = _selectedDate.value) {
        // With either credential missing, nothing changes, so at startup the state stays
        // `Loading`.
        val kidId = prefs.kidId ?: return
        val pin = prefs.kidPin ?: return
        // The date is set before launching, so later replies can be checked against the newest
        // request.
        _selectedDate.value = date
        _state.value = DashboardState.Loading
        viewModelScope.launch {
            try {
                val dateStr = date.format(DateTimeFormatter.ISO_LOCAL_DATE)
                val dashboard = RetrofitClient.instance.getDashboard(kidId, pin, dateStr)
                // A reply for a date that is no longer selected is dropped, so a slow earlier
                // request can't show its day under a newer date.
                if (date == _selectedDate.value) _state.value = DashboardState.Success(dashboard)
            } catch (e: Exception) {
                if (date == _selectedDate.value) _state.value = DashboardState.Error("Error al cargar los datos. Verifica la conexión.")
            }
        }
    }

    fun onDateSelected(date: LocalDate) = loadDashboard(date)

    fun toggleTask(assignmentId: Int) {
        val kidId = prefs.kidId ?: return
        val pin = prefs.kidPin ?: return
        viewModelScope.launch {
            try {
                RetrofitClient.instance.toggleTask(assignmentId, kidId, pin)
                // The default argument reads `_selectedDate` at call time, so this reloads the day
                // on screen and briefly shows `Loading`.
                loadDashboard()
            } catch (e: Exception) {
                // Unlike the load errors, this one is not tied to a date and replaces whatever is
                // shown.
                _state.value = DashboardState.Error("Error al actualizar la tarea. Verifica la conexión.")
            }
        }
    }
}
