package com.melleza.activity

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener

class CurrentSecondTracker(private val activity: YtActivity) : AbstractYouTubePlayerListener() {
        override fun onCurrentSecond(youTubePlayer: YouTubePlayer, second: Float) {
            // The second reported here becomes the position that saveCurrentVideo persists.
            activity.currentSecond = second
        }
    }
