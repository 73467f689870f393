package com.melleza

import android.util.Log
import app.ads.AppConfig
import app.ads.AppInfo
import app.ads.AppUtil
import java.io.IOException
import la.i_2
import la.x_2

class PingCoroutine(private val activity: MainActivity) {

    /**
     * The result is only logged, and only when there is no error and AppConfig.ENABLED is set.
     */
    fun invokeWith() {
        try {
            val d = AppUtil.getDeviceUid(activity, false)
            // vc carries pageLimit, v carries appVersion, d carries the device uid.
            val ping = "https://service.example/api/v1/ping?vc=" + AppConfig.pageLimit + "&v=" + AppConfig.appVersion + "&d=" + d
            i_2.q(activity).c(ping).d("NCERT Books A/v" + AppInfo.getVersionName(activity))
                .b().m().i { e, result ->
                    logPing(ping, e, result)
                }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    private fun logPing(ping: String, e: Exception?, result : x_2) {
        // A failed ping is silent; only a successful one is logged.
        if (e == null && AppConfig.ENABLED) {
            Log.e("PING", result.b().a().toString() + ">" + ping)
        }
    }
}
