package am.appwise.reportingtool.repo

import retrofit2.Retrofit

object RetrofitClient {

    private var retrofit: Retrofit? = null

    /** Where reports go; set it before the first report to use another server. */
    var baseUrl = "https://api.vendor.example/api/v1/"

    /**
     * Builds one Retrofit instance on first access and reuses it. No converter is added, so calls
     * must use OkHttp body types.
     */
    val client: Retrofit?
        get() {
            if (retrofit == null) {
                retrofit = Retrofit.Builder()
                        .baseUrl(baseUrl)
                        .build()
            }
            return retrofit
        }
}
