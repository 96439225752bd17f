package am.appwise.reportingtool.repo

import retrofit2.Retrofit

object RetrofitClient {

    private var retrofit: Retrofit? = null

    /**
     * Builds one Retrofit instance on first access and reuses it. No converter is added, so calls
     * must use OkHttp body types.
     */
    val client: Retrofit?
        get() {
            if (retrofit == null) {
                retrofit = Retrofit.Builder()
                        .baseUrl("https://api.vendor.example/api/v1/")
                        .build()
            }
            return retrofit
        }
}
