/*
 * Builds the reporting screen on top of the host activity. onCreate inflates the layout, applies
 * ReportingTool's colors and wires each button to DrawingView or to this dialog's own actions;
 * onStart grabs the activity's window into a bitmap every time the dialog is shown. send gathers
 * location, device, network, logs, user data and token into a ReportingObject, pairs it with a PNG
 * of the drawing and hands both to ApiManager. The answer comes back through showResult, which
 * toasts it and dismisses only on success. onCreate must run before onStart and any click, because
 * drawingView is lateinit and set there.
 */
package am.appwise.reportingtool.view.dialog

import am.appwise.reportingtool.R
import am.appwise.reportingtool.ReportingTool
import am.appwise.reportingtool.listeners.DisableShakeCallback
import am.appwise.reportingtool.repo.ApiManager
import am.appwise.reportingtool.utils.Device
import am.appwise.reportingtool.utils.DrawingText
import am.appwise.reportingtool.utils.Language
import am.appwise.reportingtool.utils.Location
import am.appwise.reportingtool.utils.Network
import am.appwise.reportingtool.utils.OnLocationGetListener
import am.appwise.reportingtool.utils.ReportingObject
import am.appwise.reportingtool.view.customView.DrawingView
import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.google.gson.Gson
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * Report dialog themed with the colors supplied by ReportingTool. Each time it is shown it draws a
 * screenshot of the activity's window under the user's drawing; send uploads both with the
 * device's details.
 */
class ReportingDialog(val activity: Activity) : Dialog(activity), OnLocationGetListener {

    companion object {
        private const val LIB_VERSION = "1.0.0"
    }

    /**
     * Null until setDisableShake is called; the disableShake button then does nothing.
     */
    private var disableShakeCallback: DisableShakeCallback? = null
    /**
     * Set only by onLocationGet and never cleared, so a later send without a fresh fix reuses the
     * last one, or sends null if there never was one.
     */
    private var location: Location? = null
    private lateinit var drawingView: DrawingView
    /**
     * Lazy, so AddShapeDialog is built on the first shape click, after onCreate has set
     * drawingView; the same instance, with whatever was picked in it, is reused on every later
     * click.
     */
    private val addShapeDialog by lazy { AddShapeDialog(activity, drawingView) }

    fun setDisableShake(callback: DisableShakeCallback) {
        disableShakeCallback = callback
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_reporting)
        // Stretches the dialog's window over the whole screen, so DrawingView can show the
        // screenshot at close to its own size.
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        drawingView = findViewById(R.id.drawingView)

        // The colors are read once, when the dialog is first created; changing them in
        // ReportingTool later does not recolor a dialog that already exists.
        findViewById<View>(R.id.root).setBackgroundColor(ReportingTool.colorPrimary)
        for (id in intArrayOf(R.id.undo, R.id.redo, R.id.clear, R.id.shape, R.id.text, R.id.bold,
                R.id.italic, R.id.underline, R.id.addText, R.id.disableShake, R.id.cancel)) {
            findViewById<TextView>(id).setTextColor(ReportingTool.colorSecondary)
        }
        findViewById<TextView>(R.id.send).setTextColor(ReportingTool.colorAccent)

        findViewById<View>(R.id.undo).setOnClickListener { drawingView.undo() }
        findViewById<View>(R.id.redo).setOnClickListener { drawingView.redo() }
        findViewById<View>(R.id.clear).setOnClickListener { drawingView.clearDrawings() }
        findViewById<View>(R.id.shape).setOnClickListener { addShapeDialog.show() }
        findViewById<View>(R.id.addText).setOnClickListener { addText() }
        findViewById<View>(R.id.disableShake).setOnClickListener { disableShakeCallback?.disableShake() }
        findViewById<View>(R.id.send).setOnClickListener { send() }
        findViewById<View>(R.id.cancel).setOnClickListener { dismiss() }
    }

    override fun onStart() {
        super.onStart()
        // This is the activity's own view tree, which does not hold the dialog's window, so the
        // capture shows the host screen without the dialog over it.
        val screen = activity.window.decorView
        // Bitmap.createBitmap throws for a zero width or height, so the activity must already be
        // laid out when the dialog is shown.
        val screenshot = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(screenshot))
        // The full-size screenshot is shown at once; the posted block replaces it after layout,
        // when the view's size is known.
        drawingView.bitmap = screenshot
        // Once laid out, the screenshot is scaled to the view's height and centered.
        drawingView.post {
            // Multiplying before dividing keeps the integer math exact enough: a 1080×1920
            // screenshot in a 1600 px high view gives 900 px, and a 1080 px wide view gets a start
            // margin of 90.
            val width = screenshot.width * drawingView.height / screenshot.height
            drawingView.bitmap = Bitmap.createScaledBitmap(screenshot, width, drawingView.height, true)
            drawingView.startMargin = (drawingView.width - width) / 2f
            drawingView.invalidate()
        }
    }

    override fun onLocationGet(fusedLocation: android.location.Location) {
        location = Location(fusedLocation.latitude, fusedLocation.longitude)
    }

    private fun addText() {
        val text = findViewById<EditText>(R.id.text)
        // The text always starts at a quarter of the view's width and half its height, at size 48
        // in the accent color, with the style read from the three checkboxes at the moment of the
        // tap.
        drawingView.drawText(DrawingText(text.text.toString(), drawingView.width / 4f, drawingView.height / 2f,
                ReportingTool.colorAccent, 48f,
                findViewById<CheckBox>(R.id.bold).isChecked, findViewById<CheckBox>(R.id.italic).isChecked,
                findViewById<CheckBox>(R.id.underline).isChecked))
        // The field is emptied after drawing; a second tap without typing adds an empty text.
        text.setText("")
    }

    private fun send() {
        // Without fine-location permission nothing is looked up and location keeps what it held
        // before.
        val permission = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
        if (permission == PackageManager.PERMISSION_GRANTED) {
            val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // Takes the last known fix from the first enabled provider that has one; providers
            // with no fix give null and are dropped by mapNotNull.
            locationManager.getProviders(true).mapNotNull { locationManager.getLastKnownLocation(it) }
                    .firstOrNull()?.let { onLocationGet(it) }
        }
        // activeNetworkInfo is null with no active network, which the report sends as type NONE,
        // not connected.
        val network = (activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        // Each send gets a fresh UUID and a local time stamp without a zone; versionName can be
        // null, so it falls back to an empty string.
        val report = ReportingObject(location,
                Device(Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE),
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date()),
                UUID.randomUUID().toString(),
                Language(Locale.getDefault().toString()),
                Network(network?.typeName ?: "NONE", network?.isConnected == true),
                activity.javaClass.name,
                readLogs(),
                activity.packageManager.getPackageInfo(activity.packageName, 0).versionName ?: "",
                LIB_VERSION,
                ReportingTool.userData,
                ReportingTool.accessToken)

        // PNG is lossless, so the quality of 100 is ignored and the drawing is sent pixel for
        // pixel.
        val png = ByteArrayOutputStream()
        drawingView.getDrawing().compress(Bitmap.CompressFormat.PNG, 100, png)
        // The server receives two form parts: "body" with the report as Gson JSON and "image" with
        // the PNG under the file name report.png.
        ApiManager.report(MultipartBody.Part.createFormData("body", Gson().toJson(report)),
                MultipartBody.Part.createFormData("image", "report.png", png.toByteArray().toRequestBody("image/png".toMediaType())),
                object : ApiManager.ReportingCallback {
                    override fun onSuccessReport(message: String) = showResult(message, true)
                    override fun onErrorResponse(message: String, error: Throwable?) = showResult(message, false)
                })
    }

    /** The callback may come on another thread, so the message is shown on the main one. */
    private fun showResult(message: String, sent: Boolean) = activity.runOnUiThread {
        // On an error the dialog stays open with the drawing intact, so the user can send again.
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
        if (sent) dismiss()
    }

    /** The app's own log; empty where there is no logcat to run. */
    private fun readLogs() = try {
        // With -d, logcat dumps what it has and exits, so readText can finish; it runs on the
        // calling thread, which is the main thread when send is clicked.
        Runtime.getRuntime().exec(arrayOf("logcat", "-d")).inputStream.bufferedReader().readText()
    } catch (e: IOException) {
        ""
    }
}
