/*
 * Posts the onboarding parameters as a JSON body to a remote endpoint with Ion. When the request
 * completes without an exception, it records in the default preferences that user data has been
 * uploaded. The request is asynchronous: upload returns as soon as the callback is registered, and
 * markUploadSuccess runs later with the error and response. Extra diagnostic printing happens only
 * when AppConfig.ENABLED is set.
 */
package com.melleza

import android.content.SharedPreferences
import androidx.core.content.edit
import app.ads.AppConfig
import app.ads.AppInfo
import com.google.gson.JsonObject
import com.koushikdutta.ion.Ion
import com.koushikdutta.ion.Response
import prefs.DefaultPreferences

class OnboardUploadCoroutine(private val activity: MainActivity, private val params: JsonObject) {

    fun upload() {

        try {
            // The user agent carries the app's version name, and redirects are followed.
            val request =
                Ion.with(activity).load("https://service.example/api/v1/onboard")
                    .userAgent("NCERT Books A/v" + AppInfo.getVersionName(activity)).followRedirect(true).setJsonObjectBody(params)
            request.asString().withResponse().setCallback { e, result ->
                markUploadSuccess(activity, params, e, result)
            }

        } catch (e: Exception) {
            // Only exceptions thrown while building or starting the request land here. Failures
            // during the exchange arrive in the callback as e.
            e.printStackTrace()
        }
    }

    private fun markUploadSuccess(activity: MainActivity, params: JsonObject, e: Exception?, result: Response<String>?) {

        // Both flags are written only when e is null.
        if (e == null) {// Remember that the user data has been uploaded
            val pref: SharedPreferences = DefaultPreferences.get(activity)
            pref.edit { putBoolean("isUserDataReUploaded", true) }
            DefaultPreferences.get(activity)
                .edit { putBoolean("isUserUploaded", true) }
            if (AppConfig.ENABLED) {
                // Here result is assumed non-null because e is null. The !! throws if it is null.
                val code = result!!.headers.code()
                println(code)
                val result = result.result
                println(result)
                println(params)
            }
        }
    }


}
