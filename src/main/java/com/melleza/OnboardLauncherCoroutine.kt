package com.melleza

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.google.gson.JsonObject

class OnboardLauncherCoroutine(private val activity: MainActivity, private val params: JsonObject) {

    suspend fun launchUpload() {
        try {

            // The upload is started on the main dispatcher; this returns once upload returns.
            withContext(Dispatchers.Main) {
                
                val uploader = OnboardUploadCoroutine(activity, params)
                uploader.upload()
            }

        } catch (e: IOException) {
            e.printStackTrace()
        }

    }


}
