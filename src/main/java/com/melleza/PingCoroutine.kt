/*
 * Sends a GET request with Ion carrying the version code, app version and device id as query
 * parameters. When the request completes without an exception and AppConfig.ENABLED is set, it
 * logs the HTTP status with the URL. send returns once the request is started, and logPing runs
 * later from the callback.
 */
package com.melleza

import android.util.Log
import app.ads.AppConfig
import app.ads.AppInfo
import app.ads.AppUtil
import java.io.IOException
import com.koushikdutta.ion.Ion
import com.koushikdutta.ion.Response

class PingCoroutine(private val activity: MainActivity) {

    fun send() {
        try {
            val deviceId = AppUtil.getDeviceId(activity, false)
            // vc carries the version code, v carries appVersion, d carries the device uid.
            val ping = "https://service.example/api/v1/ping?vc=" + AppInfo.getVersionCode(activity) + "&v=" + AppConfig.appVersion + "&d=" + deviceId
            Ion.with(activity).load(ping).userAgent("NCERT Books A/v" + AppInfo.getVersionName(activity))
                .asString().withResponse().setCallback { e, result ->
                    logPing(ping, e, result)
                }
        } catch (e: IOException) {
            // Only IOException is caught; other exceptions thrown while building the request
            // propagate to the caller.
            e.printStackTrace()
        }
    }

    private fun logPing(ping: String, e: Exception?, result : Response<String>?) {
        if (e == null && AppConfig.ENABLED) {
            // Example: a status of 200 logs "200>" followed by the full ping URL.
            Log.e("PING", result!!.headers.code().toString() + ">" + ping)
        }
    }
}
