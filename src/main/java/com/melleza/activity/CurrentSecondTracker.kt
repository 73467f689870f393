package com.melleza.activity

import yb.e_2

class CurrentSecondTracker(private val activity: YtActivity) : zb.a_2() {
        override fun g(youTubePlayer: e_2, f: Float) {
            // The float passed to g becomes the position that saveCurrentVideo persists.
            activity.currentSecond = f
        }
    }
