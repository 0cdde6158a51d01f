/*
 * Immutable room state: participants by key, a string queue, optional current and priority IDs,
 * speak-time bounds, sort flag.
 */
package com.example.test1

data class Room(
    val participants: Map<String, Participant> = emptyMap(),
    val queue: List<String> = emptyList(),
    val currentSpeakerId: String? = null,
    val priorityId: String? = null,
    val minSpeakSeconds: Double = 0.0,
    val maxSpeakSeconds: Double = 0.0,
    val sortByRequestOrder: Boolean = false
)
