package am.appwise.reportingtool.utils

/**
 * A text that DrawingView paints with its baseline starting at x, y.
 */
data class DrawingText(
        val text: String,
        val x: Float,
        val y: Float,
        val textColor: Int,
        val textSize: Float,
        val isBold: Boolean,
        val isItalic: Boolean,
        val isUnderline: Boolean
)
