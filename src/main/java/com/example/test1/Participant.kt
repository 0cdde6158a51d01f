/*
 * Immutable participant record of name, total seconds and blocked flag, all defaulted.
 */
package com.example.test1

data class Participant(
    val name: String = "",
    val totalSeconds: Double = 0.0,
    val blocked: Boolean = false
)
