/*
 * Keeps the user's picks inside the dialog until the positive button is pressed. The pick is a
 * square, a circle or freehand, a color cycled by tapping the swatch, and a seek-bar size.
 * positiveButtonClick then adds any chosen shape to the DrawingView first and only after that sets
 * the view's stroke color and size. The negative button dismisses without touching the view.
 */
package am.appwise.reportingtool.view.dialog

import am.appwise.reportingtool.R
import am.appwise.reportingtool.ReportingTool
import am.appwise.reportingtool.utils.Shape
import am.appwise.reportingtool.view.customView.DrawingView
import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.AppCompatTextView
import android.widget.RelativeLayout
import android.widget.SeekBar

/**
 * Shape picker dialog themed with the colors supplied by ReportingTool. Its positive button hands
 * the chosen shape, color and size to the drawingView.
 */
class AddShapeDialog(val activity: Activity, private val drawingView: DrawingView) : Dialog(activity) {

    companion object {
        /** The colors that the color control steps through, starting with DrawingView's own. */
        private val COLORS = intArrayOf(Color.RED, Color.BLUE, Color.GREEN, Color.BLACK)
    }

    /** Null chooses freehand drawing. */
    private var shape: Shape? = null
    /**
     * Index into COLORS; it wraps around, so it always stays within the array.
     */
    private var colorIndex = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before initColors and initClicks, because their findViewById
        // lookups search this content.
        setContentView(R.layout.dialog_add_shape)

        initColors()
        initClicks()
    }

    private fun initColors() {
        findViewById<RelativeLayout>(R.id.root).setBackgroundColor(ReportingTool.colorPrimary)
        findViewById<AppCompatTextView>(R.id.title).setTextColor(ReportingTool.colorSecondary)
        findViewById<AppCompatTextView>(R.id.positiveButton).setTextColor(ReportingTool.colorAccent)
        findViewById<AppCompatTextView>(R.id.negativeButton).setTextColor(ReportingTool.colorSecondary)

        // SRC_IN replaces the drawable's colors with the accent and keeps its alpha.
        findViewById<SeekBar>(R.id.shapeSize).progressDrawable.setColorFilter(ReportingTool.colorAccent, PorterDuff.Mode.SRC_IN)
        // SeekBar.getThumb exists only from API 16, so older versions keep the default thumb
        // color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            findViewById<SeekBar>(R.id.shapeSize).thumb.setColorFilter(ReportingTool.colorAccent, PorterDuff.Mode.SRC_IN)
        }
        findViewById<AppCompatImageView>(R.id.color).setBackgroundColor(COLORS[colorIndex])
    }

    private fun initClicks() {
        findViewById<AppCompatImageView>(R.id.arrow).setOnClickListener { }
        // The type codes match the branches in DrawingView.onDraw: 0 draws a rounded square and 1
        // a circle.
        findViewById<AppCompatImageView>(R.id.square).setOnClickListener { shape = Shape(0) }
        findViewById<AppCompatImageView>(R.id.circle).setOnClickListener { shape = Shape(1) }
        findViewById<AppCompatImageView>(R.id.free).setOnClickListener { shape = null }
        findViewById<AppCompatImageView>(R.id.color).setOnClickListener {
            // Example: from BLACK at index 3, (3 + 1) % 4 = 0 gives RED.
            colorIndex = (colorIndex + 1) % COLORS.size
            it.setBackgroundColor(COLORS[colorIndex])
        }

        findViewById<AppCompatTextView>(R.id.positiveButton).setOnClickListener { positiveButtonClick() }
        findViewById<AppCompatTextView>(R.id.negativeButton).setOnClickListener { dismiss() }
    }

    private fun positiveButtonClick() {
        // With freehand chosen, the shape is null, so only the color and size change.
        shape?.let { drawingView.drawShape(it) }
        drawingView.setColor(COLORS[colorIndex])
        // Progress is used directly as the stroke width in pixels, so a progress of 25 gives 25f.
        drawingView.setSize(findViewById<SeekBar>(R.id.shapeSize).progress.toFloat())
        dismiss()
    }
}
