/*
 * Links a kid's id and name to allowed_tables, a nullable list of Ints.
 */
package com.brarora.magic.api

data class KidTableConfig(val kid_id: Int, val kid_name: String, val allowed_tables: List<Int>?)
