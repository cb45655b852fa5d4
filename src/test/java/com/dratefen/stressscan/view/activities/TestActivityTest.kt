/*
 * Plays the test screen's ad under Robolectric's media player shadow, moving the main looper's
 * clock by hand to reach each stage.
 */
package com.dratefen.stressscan.view.activities

import android.content.Intent
import android.os.Looper
import android.view.View
import com.dratefen.stressscan.AppTest
import com.dratefen.stressscan.R
import com.dratefen.stressscan.view.widgets.VideoAdPlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/** The video-ad test screen (J34): its sample ad plays, ends on its banner, whose tap opens the shop. */
class TestActivityTest : AppTest() {

    @Test
    fun theSampleAdPlaysToItsEndAndItsBannerOpensTheShopAndCloseHidesThePlayer() {
        // ShadowMediaPlayer needs the source registered: here it is 5000 ms long and prepared
        // after 100 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://media.example/sample_video/variant.m3u8"),
                ShadowMediaPlayer.MediaInfo(5000, 100))
        val screen = Robolectric.buildActivity(TestActivity::class.java, Intent(app, TestActivity::class.java)).setup().get()
        // One second passes the 100 ms preparation, so playback has begun.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val player = screen.findViewById<VideoAdPlayerView>(R.id.wd_measure_ad_player)
        assertTrue(player.mMediaPlayer.isPlaying)
        // The player's children are taken in order: 0 is the banner, 1 the video, 2 the close
        // button.
        val (banner, video, close) = (0..2).map { player.getChildAt(it) }
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(banner.visibility, close.visibility))
        // Five more seconds bring the clock to six, past the 5000 ms clip, so it has ended and the
        // banner replaces the video.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(banner.visibility, video.visibility))
        banner.performClick()
        assertEquals("https://shop.example/", shadowOf(screen).nextStartedActivity.dataString)
        close.performClick()
        assertEquals(View.GONE, player.visibility)
    }
}
