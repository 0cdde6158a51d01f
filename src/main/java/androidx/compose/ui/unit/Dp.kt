/*
 * Wraps a Float as a density-independent length and gives it arithmetic and ordering. Each
 * operator builds a new Dp from the raw values, and dividing one Dp by another returns a plain
 * Float. NaN marks an unspecified length, which both comparison and printing treat specially.
 */
package androidx.compose.ui.unit

import androidx.compose.runtime.Stable

@JvmInline
value class Dp(val value: Float) : Comparable<Dp> {
    @Stable
    operator fun plus(other: Dp): Dp = Dp(this.value + other.value)

    @Stable
    operator fun minus(other: Dp): Dp = Dp(this.value - other.value)

    @Stable
    operator fun times(other: Float): Dp = Dp(this.value * other)

    @Stable
    operator fun times(other: Int): Dp = Dp(this.value * other.toFloat())

    @Stable
    operator fun div(other: Float): Dp = Dp(this.value / other)

    @Stable
    operator fun div(other: Int): Dp = Dp(this.value / other.toFloat())

    /**
     * The units cancel, so 24.dp / 8.dp gives the ratio 3f rather than a Dp.
     */
    @Stable
    operator fun div(other: Dp): Float = this.value / other.value

    @Stable
    operator fun unaryMinus(): Dp = Dp(-this.value)

    @Stable
    override operator fun compareTo(other: Dp): Int {
        if (ComposeUiUnitFlags.isDpCompareToChanged) {
            // NaN values compare as equal to anything when the new behaviour is enabled
            if (this.value.isNaN() || other.value.isNaN()) {
                return 0
            }
        }
        // Float.compareTo ranks NaN above every other value, including positive infinity, so
        // without the flag Unspecified sorts after Infinity.
        return this.value.compareTo(other.value)
    }

    override fun toString(): String {
        // Any NaN prints as "Dp.Unspecified", never "NaN.dp".
        if (this.value.isNaN()) {
            return "Dp.Unspecified"
        }
        return "$value.dp"
    }

    companion object {
        @Stable
        val Hairline = Dp(0f)

        @Stable
        val Infinity = Dp(Float.POSITIVE_INFINITY)

        @Stable
        val Unspecified = Dp(Float.NaN)
    }
}
