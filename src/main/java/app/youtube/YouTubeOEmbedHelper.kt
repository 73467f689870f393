package app.youtube

import android.content.Context
import android.net.Uri
import com.koushikdutta.ion.Ion
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads a YouTube video's title from YouTube's oEmbed endpoint (through Ion, so the server setting applies).
 */
class YouTubeOEmbedHelper(private val context: Context) {

    /** The title of video [videoId], or null when it can't be had (offline, unknown video, bad answer). */
    suspend fun fetchVideoTitle(videoId: String): String? = withContext(Dispatchers.IO) {
        val url = Uri.parse("https://www.youtube.com/oembed").buildUpon()
            .appendQueryParameter("url", "https://www.youtube.com/watch?v=$videoId")
            .appendQueryParameter("format", "json")
            .build().toString()
        try {
            Ion.with(context).load(url).asJsonObject().get()?.get("title")?.asString
        } catch (e: Exception) {
            null
        }
    }
}
