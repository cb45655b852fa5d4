/*
 * Fetches a list of notice articles asynchronously and shows them in a vertical list, where
 * tapping an item either opens it in NoticeViewActivity or hands its URL to another app. onCreate
 * starts the ActivityTracker. Whichever request callback runs finishes it: on success after the
 * list has been built, or on failure. The success callback stores the result with setNotices
 * before setupNoticeList reads it, so the list can only be built after that call. The back arrow
 * and the error path both go through a close dialog, and its callback, closeNotice, ends the
 * activity.
 */
package com.dratefen.stressscan.application.news;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;

import app.core.common.ViewIds;
import app.core.common.api.request.GetNoticeRequest;
import app.core.common.util.ActivityTracker;
import app.core.common.util.Analytics;
import app.core.common.util.Dialogs;
import app.core.common.util.IntentExtra;

import com.dratefen.stressscan.R;
import com.dratefen.stressscan.application.BaseActivity;
import com.dratefen.stressscan.application.widgets.ActivityCloseListener;
import com.dratefen.stressscan.application.widgets.NoticeItemDecoration;
import com.dratefen.stressscan.data.model.Article;

import java.util.List;

public final class NoticeActivity extends BaseActivity implements ActivityCloseListener, NoticeAdapter.NoticeAdapterListener {

    /**
     * Null until the notice request succeeds; setupNoticeList throws if it runs before this is
     * set.
     */
    private List<Article> notices;

    public final void setNotices(List<Article> notices) {
        this.notices = notices;
    }

    private void setupNoticeList() {
        // The display metrics are read here only to be handed to the adapter.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        RecyclerView noticeList = (RecyclerView) findViewById(ViewIds.ly_notice_list);
        noticeList.setHasFixedSize(true);
        noticeList.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        noticeList.addItemDecoration(new NoticeItemDecoration(getApplicationContext()));
        if (notices == null) {
            throw new NullPointerException();
        }
        noticeList.setAdapter(new NoticeAdapter(getApplicationContext(), notices, this, metrics));

        // Ends the tracking begun in onCreate once the list has its adapter; the request's error
        // callback does the same on failure.
        ActivityTracker.Companion.finish();
    }

    private void confirmExit() {
        Dialogs.Companion.requestCloseActivity(this, this);
    }

    @Override
    public void onNoticeClick(String url, String title, int type) {
        Intent intent;
        if (type == 1) {
            intent = new Intent(this, NoticeViewActivity.class);
            intent.putExtra(IntentExtra.NOTICE_URL.getIntentName(), url);
            intent.putExtra(IntentExtra.NOTICE_TITLE.getIntentName(), title);
            startActivity(intent);
        } else if (type == 2) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        }
        if (title == null) {
            throw new NullPointerException();
        }
        Analytics.INSTANCE.sendEvents(Analytics.AnalyticsScreen.News, "click", title, null);
    }

    @Override
    public void closeNotice() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);

        Toolbar toolbar = (Toolbar) findViewById(ViewIds.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back_green);
        // The back arrow asks for confirmation through the dialog instead of finishing at once.
        toolbar.setNavigationOnClickListener(v -> confirmExit());
        toolbar.setTitle(toolbar.getResources().getString(R.string.notice_title));

        ActivityTracker.Companion.start(this);

        // The list is built only inside the success callback, because the notices are not known
        // before the request returns.
        new GetNoticeRequest().requestAsync().subscribe(result -> {
            setNotices(result);
            setupNoticeList();
        }, error -> {
            // A failed request ends the tracker and shows the dialog whose button closes the screen.
            ActivityTracker.Companion.finish();
            confirmExit();
        });

        Analytics.INSTANCE.sendEvents(Analytics.AnalyticsScreen.News, "open_list", "", null);
    }
}
