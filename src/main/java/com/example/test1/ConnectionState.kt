/*
 * Enumerates four connection states, from DISCONNECTED to ERROR, as plain constants.
 */
package com.example.test1

enum class ConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    ERROR
}
