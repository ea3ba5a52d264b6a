/*
 * Holds one kid's record; min_payment and max_payment default to 0.0, and pin defaults to null.
 */
package com.brarora.magic.api

data class Kid(
    val id: Int,
    val name: String,
    val age: Int,
    val avatar: String?,
    val current_savings: Double,
    val min_payment: Double = 0.0,
    val max_payment: Double = 0.0,
    val pin: String? = null
)
