/*
 * Gson data classes for one report. @SerializedName sets each JSON key, and @Expose keeps a field
 * when Gson excludes fields without that annotation. ReportingObject nests Location, Device,
 * Language and Network.
 */
package am.appwise.reportingtool.utils

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * location may be null, and by default Gson leaves null fields out of the JSON.
 */
data class ReportingObject(

    @SerializedName("location")
    @Expose
    val location: Location?,

    @SerializedName("device")
    @Expose
    val device: Device,

    @SerializedName("date_time")
    @Expose
    val dateTime: String,

    @SerializedName("uuid")
    @Expose
    val uuid: String,

    @SerializedName("language")
    @Expose
    val language: Language,

    @SerializedName("network")
    @Expose
    val network: Network,

    @SerializedName("activity_name")
    @Expose
    val activityName: String,

    @SerializedName("app_logs")
    @Expose
    val appLogs: String,

    @SerializedName("app_version")
    @Expose
    val appVersion: String,

    @SerializedName("lib_version")
    @Expose
    val libVersion: String,

    @SerializedName("user_data")
    @Expose
    val userData: String,

    @SerializedName("access_token")
    @Expose
    val accessToken: String

)

/**
 * This is the package's own two-field Location, not android.location.Location.
 */
data class Location(

    @SerializedName("latitude")
    @Expose
    val latitude: Double,

    @SerializedName("longitude")
    @Expose
    val longitude: Double

)

data class Device(

    @SerializedName("manufacturer")
    @Expose
    val manufacturer: String,

    @SerializedName("model")
    @Expose
    val model: String,

    @SerializedName("android_version")
    @Expose
    val androidVersion: String

)

data class Language(

    @SerializedName("locale")
    @Expose
    val locale: String

)

/**
 * type holds the connection kind as text, while connected is a separate flag.
 */
data class Network(

    @SerializedName("type")
    @Expose
    val type: String,

    @SerializedName("connected")
    @Expose
    val connected: Boolean

)
