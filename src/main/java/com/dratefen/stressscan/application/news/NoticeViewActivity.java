/*
 * Shows one notice's web page in a WebView, using the URL and title passed as intent extras by the
 * notice list. The toolbar's back arrow logs an event and then asks through a close dialog before
 * finishing. Its share item logs an event and sends the title and URL as plain text to any app
 * that accepts it.
 */
package com.dratefen.stressscan.application.news;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.core.common.ViewIds;
import app.core.common.util.ActivityTracker;
import app.core.common.util.Analytics;
import app.core.common.util.Dialogs;
import app.core.common.util.IntentExtra;

import com.dratefen.stressscan.R;
import com.dratefen.stressscan.application.BaseActivity;
import com.dratefen.stressscan.application.widgets.ActivityCloseListener;

public final class NoticeViewActivity extends BaseActivity {

    public final void confirmExit() {
        Dialogs.Companion.requestCloseActivity(this, new ActivityCloseListener() {
            @Override
            public void closeNotice() {
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice_view);

        // Both extras are read once and captured by the listeners below; an absent extra reads as
        // null.
        String url = getIntent().getStringExtra(IntentExtra.NOTICE_URL.getIntentName());
        String title = getIntent().getStringExtra(IntentExtra.NOTICE_TITLE.getIntentName());

        Toolbar toolbar = (Toolbar) findViewById(ViewIds.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back_green);
        toolbar.setNavigationOnClickListener(v -> {
            Analytics.INSTANCE.sendEvents(Analytics.AnalyticsScreen.News, "back_button", title, null);
            confirmExit();
        });

        toolbar.setTitle(toolbar.getResources().getString(R.string.notice_title));
        toolbar.inflateMenu(R.menu.notice_view);
        toolbar.setOnMenuItemClickListener(menuItem -> {
            if (menuItem.getItemId() == R.id.action_share) {
                Analytics.INSTANCE.sendEvents(Analytics.AnalyticsScreen.News, "open_share", title, null);
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, title + " " + url);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                // Returning true marks the share item as handled; any other item returns false and
                // is left to default handling.
                return true;
            }
            return false;
        });

        // WebViewの設定
        WebView contents = (WebView) findViewById(ViewIds.wb_notice_view_contents);
        // A plain WebViewClient keeps links the page follows inside this WebView instead of
        // handing them to an external browser.
        contents.setWebViewClient(new WebViewClient());

        // JavaScriptを有効にします
        contents.getSettings().setJavaScriptEnabled(true);

        contents.loadUrl(url);

        ActivityTracker.Companion.start(this);
    }
}
