/*
 * Sends a report as a two-part multipart POST through ApiService and turns the asynchronous
 * outcome into exactly one ReportingCallback call. apiService is created once, on first use of
 * this object, from RetrofitClient's shared instance, so later base-URL changes have no effect.
 */
package am.appwise.reportingtool.repo

import okhttp3.MultipartBody
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object ApiManager {

    private val apiService: ApiService

    init {
        apiService = RetrofitClient.client!!.create(ApiService::class.java)
    }

    fun report(body: MultipartBody.Part, image: MultipartBody.Part,  reportingCallback: ReportingCallback) {
        val call = apiService.report(body, image)
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                // Success means an HTTP 2xx code, and the whole body is read into a String. A
                // non-2xx code, for example 404, reports "Unsuccessfull: " plus the reason phrase,
                // with a null error.
                if (response!!.isSuccessful) {
                    reportingCallback.onSuccessReport(message = response.body()!!.string())
                } else {
                    reportingCallback.onErrorResponse("Unsuccessfull: " + response.message(), null)
                }
            }

            override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                // Used for network or conversion failures, and passes the throwable along.
                reportingCallback.onErrorResponse("Failure: " + t?.message, t)
            }
        })
    }

    interface ReportingCallback {
        fun onSuccessReport(message: String)
        fun onErrorResponse(message: String, error: Throwable?)
    }
}
