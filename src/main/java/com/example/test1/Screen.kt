/*
 * The three top-level screens that AppRoot switches between.
 */
package com.example.test1

enum class Screen { JOIN, APP, LIVEKIT_TEST }
