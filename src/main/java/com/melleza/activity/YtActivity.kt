/*
 * Video screen for a YouTube player. It reads a video id from the "v" intent extra and starts at
 * the saved offset when the id matches the last saved video. It tracks the playback second through
 * CurrentSecondTracker and saves id, title and second through AdEligibility when leaving
 * picture-in-picture or on destroy. Back press tries to enter picture-in-picture instead of
 * closing. The player's fullscreen callbacks move the player into a separate container, switch to
 * landscape and hide the system bars. onNewIntent reuses the same player for a different video.
 */
package com.melleza.activity

import android.app.PictureInPictureParams
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Rational
import android.view.View
import android.view.WindowInsets
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import app.ads.AdEligibility
import app.youtube.YouTubeOEmbedHelper
import com.melleza.R
import com.melleza.databinding.ActivityYtBinding
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
import kotlinx.coroutines.launch
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.FullscreenListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.options.IFramePlayerOptions

class YtActivity : AppCompatActivity() {

    private lateinit var youTubePlayerView: YouTubePlayerView
    private lateinit var fullscreenContent: ConstraintLayout
    private lateinit var binding: ActivityYtBinding
    /**
     * Null until the player's onReady fires; saveCurrentVideo does nothing while it is null.
     */
    private var youTubePlayer : YouTubePlayer?=null
    /**
     * Set by the fullscreen listener to record whether fullscreen was last entered or exited.
     */
    private var isFullscreen = false
    private lateinit var videoId: String
    private var playbackHelper : AdEligibility?=null
    private var youTubeOEmbedHelper : YouTubeOEmbedHelper?=null
    /**
     * Internal so CurrentSecondTracker can write it. It is reset to 0 when a new video replaces
     * the current one.
     */
    internal var currentSecond : Float = 0f
    /**
     * Default title, kept until the title lookup returns a non-null value.
     */
    private var videoTitle: String="Youtube Video Lecture"

    /**
     * Enabled from construction, so it replaces the default back behaviour. Without
     * picture-in-picture support the activity finishes. On API 26 and later it tries
     * picture-in-picture. Below API 26 it finishes.
     */
    private val backCallback: OnBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {

            if (!packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)){
                finish()
                return
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val flag = enterPipMode()
                // A false result means the activity did not enter picture-in-picture, so the user
                // is offered the app settings.
                if(!flag) {
                    Toast.makeText(this@YtActivity, "PIP Mode Not Enabled", Toast.LENGTH_SHORT).show()
                    showPipDisabledDialog()
                }
            }
            else{
                finish()
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun enterPipMode(): Boolean {
        // A 16:9 ratio gives the floating window the shape of a widescreen video frame.
        val rationalFloatingWindow = Rational(16, 9)
        return this@YtActivity.enterPictureInPictureMode(PictureInPictureParams.Builder().setAspectRatio(rationalFloatingWindow).build())
    }

    @Suppress("DEPRECATION")
    private fun hideSystemBars() {
        supportActionBar?.hide()

        // API 30 and later hide the bars through WindowInsetsController. Older versions use the
        // deprecated systemUiVisibility flags, where IMMERSIVE_STICKY lets the bars show only
        // briefly after a swipe.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
        } else {
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
        }
    }

    private fun saveCurrentVideo() {
        youTubePlayer?.let {
            // Saves only once the player is ready. The position is whatever CurrentSecondTracker
            // last reported.
            AdEligibility.savePlayback(videoId, videoTitle, currentSecond)
        }
    }

    @Suppress("DEPRECATION")
    private fun showSystemBars(){

        supportActionBar?.show()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.show(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
        } else {
            // Reverses hideSystemBars. The LAYOUT flags keep content laid out behind the bars
            // while the bars become visible again.
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        }
    }

    private fun showPipDisabledDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Floating Window Disabled")
        builder.setMessage("Picture-in-Picture mode is disabled for this app. Enable in settings?")

        builder.setPositiveButton("Open Settings") { _: DialogInterface?, _: Int ->

            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            // A "package" URI with this app's name opens this app's own details page, where
            // picture-in-picture can be allowed.
            val uri: Uri = Uri.fromParts("package", this@YtActivity.packageName, null)
            intent.setData(uri)
            Toast.makeText(this@YtActivity, "Allow Picture-In-Picture", Toast.LENGTH_LONG).show()
            this@YtActivity.startActivity(intent)


        }

        // Exit gives up on picture-in-picture and closes the player.
        builder.setNegativeButton("Exit") { _: DialogInterface?, _: Int ->
            finish()
        }

        builder.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityYtBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Registers backCallback so every back press goes through its picture-in-picture logic.
        onBackPressedDispatcher.addCallback(backCallback)
        if(playbackHelper==null){
            playbackHelper = AdEligibility(this)
        }
        youTubeOEmbedHelper= YouTubeOEmbedHelper(this)

        // A missing extra becomes an empty string, which the check below treats as invalid.
        videoId =intent.getStringExtra("v") ?: ""

        if(videoId.isEmpty()){
            Toast.makeText(this,"Invalid Video..",Toast.LENGTH_SHORT).show()
            finish()
        }

        youTubePlayerView = findViewById(R.id.youtube_player_view)
        fullscreenContent = findViewById(R.id.fullscreenContent)

        val fullscreenContainer: FrameLayout =  findViewById(R.id.full_screen_view_container)

        // Options: player controls shown, rel 0, fullscreen button on, video annotations shown,
        // captions not forced on, and no autoplay.
        val iFramePlayerOptions = IFramePlayerOptions.Builder()
            .controls(1)
            .rel(0)
            .fullscreen(1)
            .ivLoadPolicy(1)
            .ccLoadPolicy(0)
            .autoplay(0)
            .build()

        // Automatic initialization is turned off so the explicit initialize call below can pass
        // these options.
        youTubePlayerView.enableAutomaticInitialization = false

        // Add fullscreen listener
        youTubePlayerView.addFullscreenListener(object : FullscreenListener {
            override fun onExitFullscreen() {
                isFullscreen = false
                // Exit fullscreen mode
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                youTubePlayerView.visibility = View.VISIBLE
                fullscreenContainer.visibility = View.GONE
                // Removing the library's fullscreen view here lets the next onEnterFullscreen add
                // it again without it already having a parent.
                fullscreenContainer.removeAllViews()
                showSystemBars()
            }

            override fun onEnterFullscreen(fullscreenView: View, exitFullscreen: () -> Unit) {
                isFullscreen = true
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                youTubePlayerView.visibility = View.GONE
                fullscreenContainer.visibility = View.VISIBLE
                // The library hands over its own fullscreen view. It is shown in the separate
                // container while the normal player view is hidden.
                fullscreenContainer.addView(fullscreenView)
                hideSystemBars()
            }
        })

        youTubePlayerView.initialize(object : AbstractYouTubePlayerListener() {
            override fun onReady(youTubePlayer: YouTubePlayer) {
                this@YtActivity.youTubePlayer = youTubePlayer

                // Example: if the saved id equals this one and the saved time is 42.5, loading
                // starts at 42.5 seconds. Any other id starts at 0.
                val offset: Float = if(videoId == AdEligibility.getVideoId()) AdEligibility.getPlaybackTime() else 0f
                youTubePlayer.loadVideo(videoId, offset)
                // The tracker is attached after loading so currentSecond follows playback from
                // here on.
                youTubePlayer.addListener(CurrentSecondTracker(this@YtActivity))
            }
        }, iFramePlayerOptions)

        // As an observer, the player view follows this activity's lifecycle.
        lifecycle.addObserver(youTubePlayerView)

        // Runs in lifecycleScope, so the lookup is cancelled with the activity. A null result
        // keeps the default title.
        lifecycleScope.launch {
            val videoTitle = youTubeOEmbedHelper!!.fetchVideoTitle(videoId)
            this@YtActivity.videoTitle = videoTitle ?: "Youtube Video Lecture"
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Saves the last position when the screen is destroyed.
        saveCurrentVideo()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls see the new extras.
        this.setIntent(intent)

        val newVideoId = intent.getStringExtra("v")
        // A missing extra or the same id leaves playback untouched.
        if (newVideoId != null) {
            if (newVideoId != videoId) {
                videoId = newVideoId
                // If the player is not ready yet, only videoId changes, and onReady loads the new
                // id later.
                youTubePlayer?.loadVideo(videoId, 0f)
                // The new video's own second and title are saved, not the previous one's.
                currentSecond = 0f
                videoTitle = "Youtube Video Lecture"
                lifecycleScope.launch { videoTitle = youTubeOEmbedHelper!!.fetchVideoTitle(videoId) ?: "Youtube Video Lecture" }
            }
        }
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        if (!isInPictureInPictureMode) {
            // Saves when leaving picture-in-picture, whether the user returns to full screen or
            // closes the floating window.
            saveCurrentVideo()
        }
    }
}
