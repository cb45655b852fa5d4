/*
 * Checks NoticeActivity's article list and NoticeViewActivity against the test server's three
 * articles. It covers titles, dates, thumbnails, where each article opens, the page shown in the
 * app, sharing, and load errors. row builds the news screen on first use in each test and lays out
 * its list at a fixed size, and tap clicks a row and returns the intent the news screen started. A
 * test that reads an article builds NoticeViewActivity from that intent.
 */
package com.dratefen.stressscan.view.activities

import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import com.dratefen.stressscan.AppTest
import com.dratefen.stressscan.R
import com.dratefen.stressscan.controller.utils.SharedPreferencesUtil
import com.dratefen.stressscan.view.adapters.NoticeListViewHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.time.Duration

/** The news list (J23) and an article read in the app (J24), against the server's articles. */
class NoticeActivityTest : AppTest() {

    /**
     * Set by the first row call, so every row and tap in a test reads the same screen.
     */
    private lateinit var news: NoticeActivity

    /** The news screen with its rows laid out; gives the row at [i]. */
    private fun row(i: Int): NoticeListViewHolder {
        if (!::news.isInitialized) {
            signIn()
            news = Robolectric.buildActivity(NoticeActivity::class.java).setup().get()
        }
        val list = news.findViewById<RecyclerView>(R.id.ly_notice_list)
        waitFor { list.adapter != null }
        // The list is measured and laid out by hand at 480 by 1600 pixels, so view holders exist
        // for the positions asked for.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 1600)
        return list.findViewHolderForAdapterPosition(i) as NoticeListViewHolder
    }

    private fun tap(i: Int): Intent {
        row(i).itemView.performClick()
        return shadowOf(news).nextStartedActivity
    }

    @Test
    fun theArticlesAreListedWithThumbnailsAndOpenAsShowWebviewSays() {
        assertEquals("How the stress level is measured", row(0).mNoticeTitle.text.toString())
        // The server lists three articles, and the screen stores that count.
        assertEquals(3, SharedPreferencesUtil.getNoticeCount(app))
        // The date is the server's UTC timestamp formatted in the device's time zone as
        // yyyy/MM/dd, so the expected text is built the same way.
        assertEquals(SimpleDateFormat("yyyy/MM/dd").format(SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse("2018-05-01T09:00:00+0000")),
                row(0).mNoticeDay.text.toString())
        // The server's 64x64 thumbnail, through Picasso (which hands its results over in 200 ms batches).
        waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); (row(0).itemView.findViewById<ImageView>(R.id.iv_notice_image).drawable as BitmapDrawable).bitmap?.width == 64 }

        // Article 1 opens inside the app with its plain URL.
        val inApp = tap(0)
        assertEquals(NoticeViewActivity::class.java.name, inApp.component!!.className)
        assertEquals(server.baseUrl() + "/articles/1", inApp.getStringExtra("INTENT_NOTICE_URL"))
        // uid_required adds the user's id.
        assertEquals(server.baseUrl() + "/articles/2?uid=" + SharedPreferencesUtil.getMeId(app),
                tap(1).getStringExtra("INTENT_NOTICE_URL"))
        // Article 3 goes outside the app through ACTION_VIEW.
        val browser = tap(2)
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(server.baseUrl() + "/articles/3", browser.dataString)
    }

    @Test
    fun anArticleReadInTheAppLoadsItsPageAndShares() {
        val view = Robolectric.buildActivity(NoticeViewActivity::class.java, tap(0)).setup().get()
        val web = view.findViewById<WebView>(R.id.wb_notice_view_contents)
        // The page loads in the WebView with JavaScript on.
        assertEquals(server.baseUrl() + "/articles/1", shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled)

        view.findViewById<android.support.v7.widget.Toolbar>(R.id.toolbar).menu
                .performIdentifierAction(R.id.menu_notice_share, 0)
        // The share goes through a chooser whose EXTRA_INTENT holds the text intent; the text is
        // the title, a space, and the URL.
        val share = shadowOf(view).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
        assertEquals("How the stress level is measured " + server.baseUrl() + "/articles/1",
                share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun aFailedImageKeepsTheArticleAndAFailedPageShowsTheErrorDialogWhoseOkCloses() {
        val view = Robolectric.buildActivity(NoticeViewActivity::class.java, tap(0)).setup().get()
        val web = view.findViewById<WebView>(R.id.wb_notice_view_contents)
        // mainFrame false stands for a sub-resource such as an image, whose failure must not raise
        // the error dialog.
        failLoad(web, server.baseUrl() + "/static/missing.png", mainFrame = false)
        assertNotEquals(app.getString(R.string.network_error), dialogMessage())
        failLoad(web, server.baseUrl() + "/articles/1", mainFrame = true)
        assertEquals(app.getString(R.string.network_error), dialogMessage())
        // OK closes the article screen.
        pressDialog(DialogInterface.BUTTON_POSITIVE)
        assertTrue(view.isFinishing)
    }

    @Test
    fun articlesFailingToLoadShowTheErrorDialogWhoseOkClosesTheScreen() {
        signIn()
        // With the server stopped, the article request fails.
        server.stop()
        val news = Robolectric.buildActivity(NoticeActivity::class.java).setup().get()
        // The dialog follows the failed request, hence the wait.
        waitFor { ShadowDialog.getLatestDialog() is AlertDialog }
        assertEquals(app.getString(R.string.network_error),
                ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        pressDialog(DialogInterface.BUTTON_POSITIVE)
        assertTrue(news.isFinishing)
    }
}
