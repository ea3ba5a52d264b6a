/*
 * Describes the dashboard screen as loading, a loaded response, or an error message.
 */
package com.brarora.magic.ui.dashboard

import com.brarora.magic.api.DashboardResponse

sealed class DashboardState {
    object Loading : DashboardState()
    data class Success(val data: DashboardResponse) : DashboardState()
    data class Error(val error: String) : DashboardState()
}
