/*
 * Opens a URL in a WebView with a caller-supplied title in the toolbar. createIntent packs the
 * title and URL as extras under the two companion keys, and onCreate reads them back. A progress
 * dialog is shown after loading starts. It is dismissed when the page finishes or an error
 * arrives. The error paths open a network error dialog whose confirm button ends the activity. Two
 * onReceivedError overloads handle newer and older platform callbacks.
 */
package com.dratefen.stressscan.view.activities

import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.dratefen.stressscan.R
import com.dratefen.stressscan.controller.helper.listener.errorDialogCloseListener
import com.dratefen.stressscan.controller.utils.ComProgressDialog
import com.dratefen.stressscan.controller.utils.NetworkErrorDialog
import timber.log.Timber

class WebViewActivity : BaseActivity() {

    companion object {
        val INTENT_TITLE = "INTENT_TITLE"
        val INTENT_URL = "INTENT_URL"

        /**
         * Callers should build intents here so the extra keys match the ones onCreate reads.
         */
        fun createIntent(context: Context ,title: String, url: String) : Intent {
            val intent: Intent = Intent(context, WebViewActivity::class.java)
            intent.putExtra(INTENT_TITLE, title)
            intent.putExtra(INTENT_URL, url)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)

        // The activity must be started with extras, as createIntent does; without them, extras is
        // null and this call throws.
        val title: String? = intent.extras.getString(INTENT_TITLE)
        val url: String? = intent.extras.getString(INTENT_URL)

        val toolbar = findViewById(R.id.toolbar) as Toolbar
        toolbar.setNavigationIcon(R.drawable.ic_back_green)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = title

        var webView: WebView = findViewById(R.id.wb_about_app_contents) as WebView
        webView.setWebViewClient(object : WebViewClient() {
            // Returning false lets this WebView load followed links itself rather than passing
            // them to another app.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return false
            }

            override fun onPageFinished(view: WebView, url: String) {
                // Closes the dialog opened at the end of onCreate.
                ComProgressDialog.dismissDialog()
                Timber.i("onPageFinished::" + url)
            }

            /**
             * android 6.0以上と以下で分岐
             * */
            @TargetApi(Build.VERSION_CODES.M)
            override fun onReceivedError(view: WebView, req: WebResourceRequest, error: WebResourceError) {
                // On API 23 and above this fires for any failed resource, not only the main page.
                // Only the main page's failure opens the error dialog that ends the screen.
                if (!req.isForMainFrame) return
                ComProgressDialog.dismissDialog()
                Timber.i("onReceivedError::")
                showErrMessage()
            }

            // Older platforms call this variant instead of the request-based one above, and it
            // always shows the error dialog.
            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                ComProgressDialog.dismissDialog()
                Timber.i("onReceivedError:deprecation:")
                showErrMessage()
            }

        });

        // WebView callbacks arrive on the main thread after onCreate returns, so the dialog shown
        // next is already up before any finish or error handler dismisses it.
        webView.loadUrl(url)
        ComProgressDialog.showDialog(this)
    }

    /**
     * Shared by both error callbacks; this is the activity itself, which the dialog needs as its
     * context.
     */
    fun showErrMessage() {
        NetworkErrorDialog.showErrorDialog(this, object : errorDialogCloseListener {
            override fun onPositiveClick() {
                finish()
            }
        })
    }
}
