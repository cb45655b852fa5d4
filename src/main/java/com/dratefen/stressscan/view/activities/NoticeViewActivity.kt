/*
 * Shows one notice page in a WebView, with a share action in the toolbar. The URL and title come
 * from intent extras set by NoticeActivity.sendURL. A progress dialog is shown while the page
 * loads, and onPageFinished or an error callback dismisses it. On an error, showErrMessage opens a
 * network error dialog whose button finishes the activity.
 */
package com.dratefen.stressscan.view.activities

import android.annotation.TargetApi
import android.os.Build
import android.os.Bundle
import android.support.v4.app.ShareCompat
import android.support.v7.widget.Toolbar
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.dratefen.stressscan.R
import com.dratefen.stressscan.controller.helper.listener.errorDialogCloseListener
import com.dratefen.stressscan.controller.utils.ComProgressDialog
import com.dratefen.stressscan.controller.utils.NetworkErrorDialog
import com.dratefen.stressscan.model.enumerate.BaseSetting
import timber.log.Timber

class NoticeViewActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notice_view)

        // Both extras are assigned to non-null String, so starting this activity without them
        // fails here.
        val url: String = intent.getStringExtra(BaseSetting.IntentExtraName.NOTICE_URL.intentName)
        val title: String =  intent.getStringExtra(BaseSetting.IntentExtraName.NOTICE_TITLE.intentName)

        // ツールバー設定
        val mToolbar = findViewById<Toolbar>(R.id.toolbar)
        mToolbar.setNavigationIcon(R.drawable.ic_back_green)
        mToolbar.setNavigationOnClickListener { finish() }
        mToolbar.title = resources.getString(R.string.notice_title)
        mToolbar.inflateMenu(R.menu.notice_view)
        // Returns true for every item, so all menu clicks count as handled.
        mToolbar.setOnMenuItemClickListener { item ->
            when(item.itemId) {
                R.id.menu_notice_share -> ShareCompat.IntentBuilder.from(this)
                        .setText(title + " " + url)
                        .setType("text/plain")
                        .startChooser()
            }
            true
        }

        val webView = findViewById<WebView>(R.id.wb_notice_view_contents)

        webView.webViewClient = object: WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Returning false keeps tapped links loading inside this WebView instead of
                // passing them to another app.
                return false
            }
            override fun onPageFinished(view: WebView, url: String) {
                ComProgressDialog.dismissDialog()
                Timber.i("onPageFinished::" + url)
            }
            // This overload is used from API 23. The deprecated one below covers older devices.
            // Both close the spinner and show the error dialog, whose button finishes the
            // activity. From API 23 only the page's own failure counts, not a failed image or
            // other subresource.
            @TargetApi(Build.VERSION_CODES.M)
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                if (!request.isForMainFrame) return
                ComProgressDialog.dismissDialog()
                Timber.i("onReceivedError::")
                showErrMessage()
            }
            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                ComProgressDialog.dismissDialog()
                Timber.i("onReceivedError:deprecation:")
                showErrMessage()
            }
        }

        webView.settings.javaScriptEnabled = true
        webView.loadUrl(url)

        // loadUrl only starts the load. The WebView callbacks run later on the main thread, after
        // onCreate returns, so the dialog is already showing by the time they dismiss it.
        ComProgressDialog.showDialog(this)
    }

    /**
     * Uses an inline listener because this activity does not implement errorDialogCloseListener
     * itself.
     */
    fun showErrMessage() {
        NetworkErrorDialog.showErrorDialog(this, object : errorDialogCloseListener {
            override fun onPositiveClick() {
                finish()
            }
        })
    }
}
