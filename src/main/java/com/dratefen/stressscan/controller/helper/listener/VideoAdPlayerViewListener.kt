package com.dratefen.stressscan.controller.helper.listener

/**
 * Events of VideoAdPlayerView. Positions and durations are in milliseconds.
 */
interface VideoAdPlayerViewListener {
    fun onReadyToPlay()
    fun onReachEnd(duration: Float)
    fun onPlayStopped(position: Float)
    /** True when the banner's link may be opened. */
    fun onBannerTapped(): Boolean
    fun onError(e: Exception)
    fun onPlayEnd()
}
