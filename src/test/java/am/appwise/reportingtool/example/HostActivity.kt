/*
 * Minimal host app that points the library at ReportServer and gives it a screen to capture.
 * onCreate sets the base URL, token and user data before initTool(this, true), which throws
 * without a token, and its one full-screen button opens the report dialog when tapped.
 */
package am.appwise.reportingtool.example

import am.appwise.reportingtool.R
import am.appwise.reportingtool.ReportingTool
import am.appwise.reportingtool.repo.RetrofitClient
import am.appwise.reportingtool.stubs.ReportServer
import android.app.Activity
import android.os.Bundle
import android.widget.Button

/** The example: a host app that uses the library, sending its reports to the stand-in server. */
class HostActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate and before any view is built, so the AppCompat
        // theme applies to them.
        setTheme(R.style.Theme_AppCompat_Light)
        super.onCreate(savedInstanceState)
        RetrofitClient.baseUrl = ReportServer.url
        ReportingTool.accessToken = "example-token"
        ReportingTool.userData = "example user"
        ReportingTool.initTool(this, true)

        val button = Button(this)
        button.id = android.R.id.button1
        button.text = "The host app's screen. Shake the phone, or tap here, to report a problem."
        button.setOnClickListener { ReportingTool.showDialog() }
        setContentView(button)
    }
}
