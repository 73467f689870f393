package com.melleza

import android.content.SharedPreferences
import androidx.core.content.edit
import app.ads.AppConfig
import app.ads.AppInfo
import la.i_2
import la.x_2
import t9.h_2

class OnboardUploadCoroutine(private val activity: MainActivity, private val params: h_2) {

    fun invokeWith() {

        try {
            val hql =
                i_2.q(activity).c("https://service.example/api/v1/onboard")
                    .d("NCERT Books A/v" + AppInfo.getVersionName(activity)).g(true).j(params)
            hql.b().m().i { e, result ->
                markUploadSuccess(activity, params, e, result)
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * On error nothing is written, so both flags keep their previous values.
     */
    private fun markUploadSuccess(activity: MainActivity, params: h_2, e: Exception?, result: x_2) {

        if (e == null) {// Remember that the user data has been uploaded
            val pref: SharedPreferences = MainActivity.getPrefs(activity)
            // Each edit block is its own transaction, applied asynchronously by default.
            pref.edit { putBoolean("isUserDataReUploaded", true) }
            MainActivity.getPrefs(activity)
                .edit { putBoolean("isUserUploaded", true) }
            // Debug output only, gated by AppConfig.ENABLED.
            if (AppConfig.ENABLED) {
                val s = result.b().a()
                println(s)
                // This shadows the result parameter for the rest of the block.
                val result = result.c()
                println(result)
                println(params)
            }
        }
    }


}
