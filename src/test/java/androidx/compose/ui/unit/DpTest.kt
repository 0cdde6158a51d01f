/*
 * Checks Dp arithmetic, comparison and toString, including how NaN (Dp.Unspecified) compares under
 * each setting of ComposeUiUnitFlags.isDpCompareToChanged. That flag is global, so the @After
 * method resets it and one test's setting cannot leak into the next.
 */
package androidx.compose.ui.unit

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class DpTest {
    @After
    fun restoreFlag() {
        ComposeUiUnitFlags.isDpCompareToChanged = false
    }

    @Test
    fun arithmeticAndCompare() {
        assertEquals(Dp(3f), Dp(1f) + Dp(2f))
        assertEquals(Dp(-1f), Dp(1f) - Dp(2f))
        assertEquals(Dp(4f), Dp(2f) * 2)
        assertEquals(2f, Dp(4f) / Dp(2f))
        // An integer divisor of zero gives Infinity, as float division does: 1f / 0 is positive
        // infinity.
        assertEquals(Dp.Infinity, Dp(1f) / 0)
        assertEquals(-1, Dp(1f).compareTo(Dp(2f)))
    }

    @Test
    fun nanComparesAsGreatestWithoutTheFlagAndEqualWithIt() {
        ComposeUiUnitFlags.isDpCompareToChanged = false
        assertEquals(1, Dp.Unspecified.compareTo(Dp.Infinity))
        assertEquals(-1, Dp(1f).compareTo(Dp.Unspecified))
        ComposeUiUnitFlags.isDpCompareToChanged = true
        // With the flag set, any comparison involving NaN gives 0, so NaN counts as equal to every
        // value, Infinity included.
        assertEquals(0, Dp.Unspecified.compareTo(Dp.Infinity))
        assertEquals(0, Dp(1f).compareTo(Dp.Unspecified))
    }

    @Test
    fun toStringNamesUnspecifiedForAnyNaN() {
        // 0f / 0f is NaN, and any NaN prints under the Unspecified name.
        assertEquals("Dp.Unspecified", Dp(0f / 0f).toString())
        assertEquals("1.5.dp", Dp(1.5f).toString())
    }
}
