/*
 * Wraps a view-model call as a plain function value, so a click handler can toggle one assignment
 * by its id.
 */
package com.brarora.magic.ui.dashboard

import com.brarora.magic.api.TaskAssignment

internal class ToggleTaskAction(
    private val viewModel: DashboardViewModel,
    private val assignment: TaskAssignment
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleTask(assignment.id)
    }
}
