/*
 * Links a kid's id and name to an optional params map that defaults to null.
 */
package com.brarora.magic.api

data class KidGameParams(
    val kid_id: Int,
    val kid_name: String,
    val params: Map<String, Any>? = null
)
