package am.appwise.reportingtool.view.dialog

import am.appwise.reportingtool.R
import am.appwise.reportingtool.ReportingTool
import android.app.Activity
import android.app.Dialog
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.AppCompatTextView
import android.widget.RelativeLayout
import android.widget.SeekBar

/**
 * Shape picker dialog themed with the colors supplied by ReportingTool.
 */
class AddShapeDialog(val activity: Activity) : Dialog(activity) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_add_shape)

        initColors()
        initClicks()
    }

    private fun initColors() {
        findViewById<RelativeLayout>(R.id.root).setBackgroundColor(ReportingTool.getColorPrimary())
        findViewById<AppCompatTextView>(R.id.title).setTextColor(ReportingTool.getColorSecondary())
        findViewById<AppCompatTextView>(R.id.positiveButton).setTextColor(ReportingTool.getColorAccent())
        findViewById<AppCompatTextView>(R.id.negativeButton).setTextColor(ReportingTool.getColorSecondary())

        // SRC_IN keeps the drawable's shape and replaces its color with the accent.
        findViewById<SeekBar>(R.id.shapeSize).progressDrawable.setColorFilter(ReportingTool.getColorAccent(), PorterDuff.Mode.SRC_IN)
        // SeekBar.getThumb needs API 16, so the thumb is tinted only from that level on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            findViewById<SeekBar>(R.id.shapeSize).thumb.setColorFilter(ReportingTool.getColorAccent(), PorterDuff.Mode.SRC_IN)
        }
    }

    private fun initClicks() {
        findViewById<AppCompatImageView>(R.id.arrow).setOnClickListener { }
        findViewById<AppCompatImageView>(R.id.square).setOnClickListener { }
        findViewById<AppCompatImageView>(R.id.circle).setOnClickListener { }
        findViewById<AppCompatImageView>(R.id.free).setOnClickListener { }
        findViewById<AppCompatImageView>(R.id.color).setOnClickListener { }

        findViewById<AppCompatTextView>(R.id.positiveButton).setOnClickListener { positiveButtonClick() }
        // The negative button only closes the dialog, without applying anything.
        findViewById<AppCompatTextView>(R.id.negativeButton).setOnClickListener { dismiss() }
    }

    private fun positiveButtonClick() {
    }
}
