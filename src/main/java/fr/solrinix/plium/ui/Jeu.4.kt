package fr.solrinix.plium.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope

/**
 * Grouping follows the default locale, so 12345 prints as "12,345" in English.
 */
private fun nombre(n: Int): String = java.text.NumberFormat.getIntegerInstance().format(n)

/**
 * The first point starts the outline, and close() joins the last point back to it.
 */
private fun polygone(points: List<Pair<Double, Double>>): Path = Path().apply {
    points.forEachIndexed { i, p ->
        if (i == 0) moveTo(p.first.toFloat(), p.second.toFloat())
        else lineTo(p.first.toFloat(), p.second.toFloat())
    }
    close()
}

private fun DrawScope.disque(x: Double, y: Double, r: Double, c: Color) =
    drawCircle(c, r.toFloat(), Offset(x.toFloat(), y.toFloat()))
