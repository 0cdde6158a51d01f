package com.example.test1

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each lambda is created once here, so every use gets the same instance on each recomposition.
 */
object `ComposableSingletons$ModeratorScreenKt` {
    internal val `lambda$_98262012`: @Composable () -> Unit =
        { Text(text = "Mindestsprechzeit (Sek.)") }
    /**
     * RowScope receivers fit row-content slots such as button content.
     */
    internal val `lambda$268421998`: @Composable RowScope.() -> Unit =
        { Text(text = "\u00dcbernehmen") }
    internal val `lambda$981280035`: @Composable () -> Unit =
        { Text(text = "max. Redezeit (Sek.)") }
    internal val `lambda$1347964045`: @Composable RowScope.() -> Unit =
        { Text(text = "\u00dcbernehmen") }
    internal val `lambda$_185650629`: @Composable RowScope.() -> Unit =
        { Text(text = "Vorziehen") }
}
