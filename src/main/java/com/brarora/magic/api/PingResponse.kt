/*
 * Pairs a status string with a message string for a ping reply.
 */
package com.brarora.magic.api

data class PingResponse(val status: String, val message: String)
