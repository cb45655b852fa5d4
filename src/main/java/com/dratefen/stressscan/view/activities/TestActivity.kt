/*
 * Hosts a VideoAdPlayerView and drives it through its listener callbacks. onCreate registers this
 * activity as the listener, loads an ad from a video URI, a banner drawable and a link URI, then
 * shows it. When the player reports it is ready, playback starts. Reaching the end or stopping
 * calls stopAd, and the end of play hides the view. Pausing and resuming the activity pauses and
 * restarts the underlying media player, but only while an ad is marked as playing.
 */
package com.dratefen.stressscan.view.activities

import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import com.dratefen.stressscan.R
import com.dratefen.stressscan.controller.helper.listener.VideoAdPlayerViewListener
import com.dratefen.stressscan.view.widgets.VideoAdPlayerView

class TestActivity : AppCompatActivity(), VideoAdPlayerViewListener{

    private lateinit var adPlayer: VideoAdPlayerView

    override fun onReadyToPlay() {
        adPlayer.playAd()
    }

    override fun onReachEnd(duration: Float) {
        adPlayer.stopAd()
    }

    override fun onPlayStopped(position: Float) {
        adPlayer.stopAd()
    }

    override fun onBannerTapped(): Boolean {
        return true
    }

    override fun onError(e: Exception) {
    }

    override fun onPlayEnd() {
        adPlayer.visibility = View.GONE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test)

        adPlayer = findViewById(R.id.wd_measure_ad_player) as VideoAdPlayerView
        // The listener is registered first in the chain, so callbacks from loading reach this
        // activity.
        adPlayer.setListener(this)
                .loadAd(Uri.parse("https://media.example/sample_video/variant.m3u8"), resources.getDrawable(R.drawable.adplayer_test), Uri.parse("https://shop.example/"))
                .show(this)


    }

    override fun onPause() {
        super.onPause()
        // Checking nowPlaying first keeps mMediaPlayer untouched when no ad is active; pause is
        // called only if the player is currently running.
        if(adPlayer.nowPlaying){
            if(adPlayer.mMediaPlayer.isPlaying) adPlayer.mMediaPlayer.pause()
        }
    }

    override fun onResume() {
        super.onResume()
        if(adPlayer.nowPlaying){
            // Restarts only a player that is not already running, such as one paused in onPause.
            if(!adPlayer.mMediaPlayer.isPlaying) adPlayer.mMediaPlayer.start()

        }
    }

}
