/*
 * Builds Compose text styles. serif reads its family from LocalSerif, so it must run inside a
 * composition, while sans and label set no family and can be built anywhere.
 */
package fr.solrinix.plium.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/**
 * Polices : serif et sans.
 *
 * La police serif est fournie via [LocalSerif].
 */
object Typo {
    /**
     * A null weight leaves the weight unset in the style.
     */
    @Composable
    fun serif(size: Float, weight: FontWeight? = FontWeight.Medium, italic: Boolean = false) =
        TextStyle(
            fontSize = size.sp,
            fontWeight = weight,
            fontStyle = if (italic) FontStyle.Italic else FontStyle.Normal,
            fontFamily = LocalSerif.current,
        )

    /**
     * No font family is set here, so it comes from the surrounding or default style.
     */
    fun sans(size: Float, weight: FontWeight = FontWeight.Normal) =
        TextStyle(fontSize = size.sp, fontWeight = weight)

    /** Microlabel semi-gras, letter-spacing 0.6sp. */
    fun label(size: TextUnit = 10.sp) =
        TextStyle(fontSize = size, fontWeight = FontWeight.SemiBold, letterSpacing = 0.6.sp)
}
