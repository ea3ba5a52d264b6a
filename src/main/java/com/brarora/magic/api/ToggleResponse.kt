/*
 * Reply to a toggle call, with the assignment only when one is returned.
 */
package com.brarora.magic.api

data class ToggleResponse(val message: String, val assignment: TaskAssignment? = null)
