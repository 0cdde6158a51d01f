/*
 * Enumerates three audio output modes: STUMM, LAUTSPRECHER and KOPFHOERER.
 */
package com.example.test1

enum class AudioOutputMode {
    STUMM,
    LAUTSPRECHER,
    KOPFHOERER
}
