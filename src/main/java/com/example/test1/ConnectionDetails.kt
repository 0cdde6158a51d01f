/*
 * Pairs the server URL and participant token read from the token server's JSON answer.
 */
package com.example.test1

data class ConnectionDetails(
    val serverUrl: String,
    val participantToken: String
)
