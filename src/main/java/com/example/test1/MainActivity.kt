package com.example.test1

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels

class MainActivity : ComponentActivity() {

    // Survives configuration changes such as screen rotation.
    private val viewModel: RoomViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        // The Activity's own setup must run before the Compose content is attached.
        super.onCreate(savedInstanceState)
        setContent {
            // Wrapping AppRoot here gives every screen below it the app's dark color scheme.
            WortmeldungTheme {
                AppRoot(viewModel)
            }
        }
    }
}
