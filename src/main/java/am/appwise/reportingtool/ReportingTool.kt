/*
 * Shows a reporting dialog when the device is shaken or when asked directly, and keeps that state
 * for the whole process. initTool builds the dialog, reads the theme colours from resources and
 * registers a ShakeDetector with the sensor manager. Each shake then opens the dialog, guarded by
 * two flags. The dialog can turn shake-opening off through its callback, and its dismiss listener
 * clears the showing flag. accessToken must be non-empty before initTool or showDialog runs, and
 * showDialog does nothing until an initTool call has built the dialog.
 */
package am.appwise.reportingtool

import am.appwise.reportingtool.listeners.DisableShakeCallback
import am.appwise.reportingtool.listeners.OnShakeListener
import am.appwise.reportingtool.utils.ShakeDetector
import am.appwise.reportingtool.view.dialog.ReportingDialog

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.hardware.SensorManager
import android.support.v4.content.ContextCompat

object ReportingTool {

    private var sensorManager: SensorManager? = null
    private var shakeDetector: ShakeDetector? = null

    /**
     * Set when a shake opens the dialog and cleared only by the dialog's dismiss listener, so
     * repeated shakes while it is open show it once.
     */
    private var isShowingOnShake = false
    /**
     * Only the dialog's disable callback sets this to false. The initTool parameter of the same
     * name shadows it and is never stored here.
     */
    private var showOnShake = true
    private var showCount = 0
    @SuppressLint("StaticFieldLeak")
    private var dialog: ReportingDialog? = null

    /**
     * All colours stay 0 until initTool reads them from resources.
     */
    var colorPrimary = 0
    var colorPrimaryDark = 0
    var colorPrimaryLight = 0
    var colorAccent = 0
    var colorContentBackground = 0
    var colorSecondary = 0

    /**
     * Both initTool and showDialog throw IllegalAccessException while accessToken equals "".
     */
    var userData = ""
    var accessToken = ""

    fun initTool(activity: Activity, showOnShake: Boolean) {

        // With false, nothing is built: there is no dialog, no colours and no detector, so a later
        // showDialog shows nothing unless an earlier call built them.
        if (!showOnShake) return

        if (accessToken == "") {
            throw IllegalAccessException("You must set access token to use this lib")
        }

        // The dialog keeps this activity until a later initTool call replaces it.
        dialog = ReportingDialog(activity)
        dialog?.setDisableShake(object : DisableShakeCallback {
            override fun disableShake() {
                // Qualified with the object name because a bare showOnShake here would mean the
                // shadowing parameter.
                ReportingTool.showOnShake = false
            }
        })
        dialog?.setOnDismissListener { isShowingOnShake = false }

        colorPrimary = ContextCompat.getColor(activity, R.color.colorPrimary)
        colorPrimaryDark = ContextCompat.getColor(activity, R.color.colorPrimaryDark)
        colorPrimaryLight = ContextCompat.getColor(activity, R.color.colorPrimaryLight)
        colorAccent = ContextCompat.getColor(activity, R.color.colorAccent)
        colorContentBackground = ContextCompat.getColor(activity, R.color.colorDarkGray)
        colorSecondary = ContextCompat.getColor(activity, R.color.colorLightGray)

        // An earlier call's listener stops, so none stack up.
        sensorManager?.unregisterListener(shakeDetector)
        sensorManager = activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager?
        // Opens the reporting dialog on shake unless shaking was disabled or it is already shown
        shakeDetector = ShakeDetector(activity, object : OnShakeListener {
            override fun onShake(count: Int) {
                if (ReportingTool.showOnShake && !isShowingOnShake) {
                    isShowingOnShake = true
                    showCount++
                    dialog?.show()
                }
            }
        })
        // The detector starts only if the system returned a SensorManager.
        sensorManager?.let { shakeDetector?.start(it) }
    }

    /**
     * Gives manual access to the same dialog that shaking opens, with the same token check.
     */
    fun showDialog() {
        if (accessToken == "") {
            throw IllegalAccessException("You must set access token to use this lib")
        }
        dialog?.show()
    }


}
