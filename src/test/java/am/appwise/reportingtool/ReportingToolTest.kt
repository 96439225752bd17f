/*
 * Robolectric tests that use the library through HostActivity. Helpers shake the phone by sending
 * accelerometer events to the registered listeners, tap the host's button, click views in dialogs
 * and dispatch touch events to DrawingView; the tests then check dialogs, rendered bitmaps,
 * snackbars, toasts and what ReportServer received. Native graphics mode makes drawing write real
 * pixels, so colors and whole bitmaps can be compared. After each action idle() drains the main
 * looper, so posted work such as the screenshot scaling in onStart has run before the next check.
 * JUnit builds a new instance per test, so each test gets a fresh HostActivity whose onCreate sets
 * the token again.
 */
package am.appwise.reportingtool

import am.appwise.reportingtool.example.HostActivity
import am.appwise.reportingtool.stubs.ReportServer
import am.appwise.reportingtool.view.customView.DrawingView
import android.Manifest
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager.GPS_PROVIDER
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.TimeUnit

/** Runs the library from the example host app, as its user would. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReportingToolTest {

    private val activity = run {
        // ReportingTool keeps its state for the whole run, as for one app's life: shaking starts on.
        for ((field, value) in listOf("showOnShake" to true, "isShowingOnShake" to false)) {
            // The two flags are reset through reflection with a null receiver, so any earlier test
            // that disabled shaking or left a dialog marked as showing does not leak into this
            // one.
            ReportingTool::class.java.getDeclaredField(field).apply { isAccessible = true }.setBoolean(null, value)
        }
        // setupActivity drives the activity through create, start and resume, so HostActivity's
        // onCreate calls initTool before any test code runs.
        Robolectric.setupActivity(HostActivity::class.java)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The default of 30 m/s² on z is about 3.06 g, over ShakeDetector's 2.7 g threshold.
     */
    private fun shake(acceleration: Float = 30f) {
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        val event = SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(0f, 0f, acceleration)).build()
        shadowOf(activity.getSystemService(SensorManager::class.java)).sendSensorEventToListeners(event)
        // Under Robolectric this advances elapsedRealtime by a second instead of blocking, more
        // than the 500 ms slop, so the next shake is not merged into this one.
        SystemClock.sleep(1000)
    }

    private fun open(): Dialog {
        // button1 is the host's full-screen button, whose click calls ReportingTool.showDialog.
        activity.findViewById<View>(android.R.id.button1).performClick()
        idle()
        return ShadowDialog.getLatestDialog()
    }

    private fun Dialog.click(vararg ids: Int) = ids.forEach {
        findViewById<View>(it).performClick()
        idle()
    }

    /**
     * getDrawing renders the screenshot with everything drawn on it, so two calls can be compared
     * with sameAs.
     */
    private fun Dialog.drawing() = findViewById<DrawingView>(R.id.drawingView).getDrawing()

    /** A finger dragged from (x, y) right by 100 pixels and down by dy. */
    private fun Dialog.stroke(x: Float, y: Float, dy: Float) {
        val view = findViewById<DrawingView>(R.id.drawingView)
        for ((i, action) in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).withIndex()) {
            // The steps run 0, 50, 100, 100: from (50, 50) with dy 100 the finger goes through
            // (100, 100) to (150, 150) and lifts there.
            val step = minOf(i, 2) * 50f
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x + step, y + step * dy / 100, 0))
        }
    }

    /** The message shown once the server has answered. */
    private fun toast(): String? {
        // Waits up to 200 × 50 ms = 10 s, idling each round, so the toast that showResult posts to
        // the main thread gets shown once the answer arrives.
        for (i in 1..200) {
            idle()
            ShadowToast.getTextOfLatestToast()?.let { return it }
            Thread.sleep(50)
        }
        return null
    }

    @Test
    fun shakeOpensTheDialogOnceAtATimeUntilShakingIsDisabled() {
        assertEquals(activity.getColor(R.color.colorAccent), ReportingTool.colorAccent)
        // Exactly 1 g stays below the threshold, so no dialog may appear.
        shake(SensorManager.GRAVITY_EARTH)
        assertTrue(ShadowDialog.getShownDialogs().isEmpty())

        shake()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // A shake while the dialog is showing must not open another one.
        shake()
        assertEquals(1, ShadowDialog.getShownDialogs().size)

        dialog.click(R.id.cancel)
        assertFalse(dialog.isShowing)
        // After a cancel, a shake shows the same dialog instance again.
        shake()
        assertTrue(dialog.isShowing)

        // With shaking disabled a shake opens nothing, but the host's button still does.
        dialog.click(R.id.disableShake, R.id.cancel)
        shake()
        assertFalse(dialog.isShowing)
        assertTrue(open().isShowing)

        // A second host activity runs initTool again, and the check requires that the sensor
        // manager still holds only one listener.
        Robolectric.setupActivity(HostActivity::class.java)
        assertEquals(1, shadowOf(activity.getSystemService(SensorManager::class.java)).listeners.size)
    }

    @Test
    fun withoutTokenNothingOpens() {
        ReportingTool.accessToken = ""
        // With an empty token, initTool without shake support passes, while initTool with it and
        // showDialog both throw.
        ReportingTool.initTool(activity, false)
        assertThrows(IllegalAccessException::class.java) { ReportingTool.initTool(activity, true) }
        assertThrows(IllegalAccessException::class.java) { ReportingTool.showDialog() }
    }

    /** The README's example command: what the user sees goes to target/example.png. */
    @Test
    fun theHostsReportControlOpensTheDialogOverItsScreen() {
        val dialog = open()
        assertTrue(dialog.isShowing)
        val screenshot = dialog.drawing()
        val pixels = IntArray(screenshot.width * screenshot.height)
        screenshot.getPixels(pixels, 0, screenshot.width, 0, 0, screenshot.width, screenshot.height)
        // More than half of the pixels being non-white shows that the host's screen was captured
        // and not a blank bitmap.
        assertTrue(pixels.count { it != Color.WHITE } > pixels.size / 2)

        val window = dialog.window!!.decorView
        val picture = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        // The whole dialog window, toolbar included, is rendered here, not just the drawing.
        window.draw(Canvas(picture))
        File("target/example.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun drawsWithUndoRedoAndClear() {
        val dialog = open()
        val screenshot = dialog.drawing()
        dialog.stroke(50f, 50f, 100f)
        val stroked = dialog.drawing()
        // The stroke passes through (100, 100), and red is the pen color before any color is
        // picked.
        assertEquals(Color.RED, stroked.getPixel(100, 100))
        dialog.click(R.id.undo)
        assertTrue(dialog.drawing().sameAs(screenshot))
        dialog.click(R.id.redo)
        assertTrue(dialog.drawing().sameAs(stroked))
        // After clear there is nothing left to redo, so redo changes nothing and the no_redo
        // snackbar appears.
        dialog.click(R.id.undo, R.id.clear, R.id.redo)
        assertTrue(dialog.drawing().sameAs(screenshot))
        val snackbar = dialog.window!!.decorView.findViewById<TextView>(R.id.snackbar_text)
        assertEquals(activity.getString(R.string.no_redo), snackbar.text.toString())
    }

    @Test
    fun typedTextIsAddedInItsStyle() {
        val dialog = open()
        val screenshot = dialog.drawing()
        dialog.findViewById<EditText>(R.id.text).setText("Wrong total")
        // Bold is checked before the text is added, so the text is drawn bold.
        dialog.click(R.id.bold, R.id.addText)
        val bold = dialog.drawing()
        assertFalse(bold.sameAs(screenshot))

        // The undo removes the bold text and the second click unchecks bold, so the same words
        // come back plain and must differ from the bold bitmap.
        dialog.click(R.id.undo, R.id.bold)
        dialog.findViewById<EditText>(R.id.text).setText("Wrong total")
        dialog.click(R.id.addText)
        assertFalse(dialog.drawing().sameAs(bold))
        assertFalse(dialog.drawing().sameAs(screenshot))
    }

    @Test
    fun theShapeDialogAppliesItsChoiceOnlyOnOk() {
        val dialog = open()
        val view = dialog.findViewById<DrawingView>(R.id.drawingView)
        val screenshot = dialog.drawing()
        dialog.click(R.id.shape)
        val shapes = ShadowDialog.getLatestDialog()
        // A choice dismissed with the negative button must leave the drawing untouched.
        shapes.click(R.id.circle, R.id.color, R.id.negativeButton)
        assertFalse(shapes.isShowing)
        assertTrue(dialog.drawing().sameAs(screenshot))

        dialog.click(R.id.shape)
        // The shape dialog is the same instance each time, so its color clicks add up; this second
        // one is expected to give green.
        shapes.click(R.id.square, R.id.color)
        shapes.findViewById<SeekBar>(R.id.shapeSize).progress = 20
        shapes.click(R.id.positiveButton)
        assertFalse(shapes.isShowing)
        // The square, at size 20, must cover (50, 5) in green.
        assertEquals(Color.GREEN, dialog.drawing().getPixel(50, 5))

        dialog.click(R.id.shape)
        shapes.click(R.id.circle, R.id.positiveButton)
        // The circle is expected around the view's center, covering the point 100 px above it.
        assertEquals(Color.GREEN, dialog.drawing().getPixel(view.width / 2, view.height / 2 - 100))

        // Picked twice before drawing (black, then red): the last pick counts.
        dialog.click(R.id.shape)
        // Free mode makes the next finger strokes draw in the picked color.
        shapes.click(R.id.free, R.id.color, R.id.positiveButton)
        dialog.click(R.id.shape)
        shapes.click(R.id.color, R.id.positiveButton)
        // A flat stroke along y = 150; the check 8 px below that line relies on the pen being
        // thick enough to reach it.
        dialog.stroke(50f, 150f, 0f)
        assertEquals(Color.RED, dialog.drawing().getPixel(100, 158))
        // Undone, then a blue pick: the next stroke is blue.
        dialog.click(R.id.undo, R.id.shape)
        shapes.click(R.id.color, R.id.positiveButton)
        dialog.stroke(50f, 150f, 0f)
        assertEquals(Color.BLUE, dialog.drawing().getPixel(100, 158))
    }

    @Test
    fun sendsTheReportAndClosesOnSuccess() {
        // Permission and a GPS fix are set up before the dialog opens, because send reads them at
        // click time.
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val location = Location(GPS_PROVIDER)
        location.latitude = 40.18
        shadowOf(activity.getSystemService(android.location.LocationManager::class.java)).setLastKnownLocation(GPS_PROVIDER, location)
        val dialog = open()
        dialog.click(R.id.send)

        // Waits up to 10 s for ReportServer; !! fails the test if no report came.
        val (report, image) = ReportServer.reports.poll(10, TimeUnit.SECONDS)!!
        assertEquals("example user", report["user_data"].asString)
        assertEquals("example-token", report["access_token"].asString)
        assertEquals(HostActivity::class.java.name, report["activity_name"].asString)
        assertEquals(40.18, report["location"].asJsonObject["latitude"].asDouble, 1e-9)
        // Bytes 1 to 3 of every PNG file spell PNG.
        assertEquals("PNG", String(image, 1, 3))
        // The toast must quote the same uuid that the report's JSON carries.
        assertEquals("Report ${report["uuid"].asString} received", toast())
        assertFalse(dialog.isShowing)
    }

    @Test
    fun anErrorIsShownAndTheDialogStaysOpen() {
        val dialog = open()
        // The token is cleared only after the dialog is open, because showDialog throws without
        // one; send still reads it at click time and the server answers 400.
        ReportingTool.accessToken = ""
        dialog.click(R.id.send)
        // A rejected report is expected to toast the HTTP reason, and the dialog must stay open.
        assertEquals("Unsuccessfull: Bad Request", toast())
        assertTrue(dialog.isShowing)
    }
}
