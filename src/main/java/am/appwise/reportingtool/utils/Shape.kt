package am.appwise.reportingtool.utils

/**
 * A shape for DrawingView: type 0 is a square, 1 a circle.
 */
data class Shape(val type: Int)
