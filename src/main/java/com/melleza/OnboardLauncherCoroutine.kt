package com.melleza

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.google.gson.JsonObject

class OnboardLauncherCoroutine(private val activity: MainActivity, private val params: JsonObject) {

    suspend fun invokeWith() {
        try {

            // The upload is started on the main dispatcher; this returns once invokeWith returns.
            withContext(Dispatchers.Main) {
                
                val uploader = OnboardUploadCoroutine(activity, params)
                uploader.invokeWith()
            }

        } catch (e: IOException) {
            e.printStackTrace()
        }

    }


}
