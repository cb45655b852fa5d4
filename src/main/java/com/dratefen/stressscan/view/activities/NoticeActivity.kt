/*
 * Shows the list of notices fetched from the server and opens the one the user picks. onCreate
 * shows a progress dialog and starts the request. onNext stores the list and saves its size as the
 * notice count. onCompleted builds the RecyclerView and closes the dialog, while onError closes it
 * and shows a network error dialog whose button finishes the activity. The adapter calls back into
 * sendURL, which opens the notice in NoticeViewActivity or in an outside app and then logs the
 * click.
 */
package com.dratefen.stressscan.view.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.util.DisplayMetrics
import com.dratefen.stressscan.R
import com.dratefen.stressscan.controller.helper.listener.errorDialogCloseListener
import com.dratefen.stressscan.controller.utils.ComProgressDialog
import com.dratefen.stressscan.controller.utils.EventTracker
import com.dratefen.stressscan.controller.utils.NetworkErrorDialog
import com.dratefen.stressscan.controller.utils.SharedPreferencesUtil
import com.dratefen.stressscan.model.api.StressScanApi
import com.dratefen.stressscan.model.api.StressScanModel
import com.dratefen.stressscan.model.entity.NoticeEntity
import com.dratefen.stressscan.model.enumerate.BaseSetting
import com.dratefen.stressscan.view.adapters.NoticeAdapter
import com.dratefen.stressscan.view.widgets.HistoryDayListDivider
import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber

class NoticeActivity : BaseActivity(), errorDialogCloseListener, NoticeAdapter.noticeCallback {

    private lateinit var noticeListView: RecyclerView
    /**
     * Null until onNext delivers the server list. initView reads it with !!, so initView must only
     * run after a successful response.
     */
    var mNoticeList: List<NoticeEntity>? = null
    var mAdapter: NoticeAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notice)

        // ツールバー設定
        val mToolbar = findViewById<Toolbar>(R.id.toolbar)
        mToolbar.setNavigationIcon(R.drawable.ic_back_green)
        mToolbar.setNavigationOnClickListener { finish() }
        mToolbar.title = resources.getString(R.string.notice_title)

        // Stays up until initView or onError dismisses it.
        ComProgressDialog.showDialog(this)

        getNoticeList()

        EventTracker.sendEvent(EventTracker.Category.News, "open_list", "", null)
    }

    private fun initView() {
        this.noticeListView = findViewById(R.id.ly_notice_list)
        noticeListView.setHasFixedSize(true)
        noticeListView.layoutManager = LinearLayoutManager(applicationContext)
        noticeListView.addItemDecoration(HistoryDayListDivider(applicationContext))
        val outMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(outMetrics)
        // The adapter gets this activity as its noticeCallback, which is how taps on a notice
        // reach sendURL.
        mAdapter = NoticeAdapter(applicationContext, mNoticeList!!, this, outMetrics)
        noticeListView.adapter = mAdapter
        // Dismissed last, so the spinner stays up until the list is attached.
        ComProgressDialog.dismissDialog()
    }

    private fun getNoticeList() {
        // The request runs on a new thread and its results arrive on the main thread, so the
        // callbacks below may touch views.
        subscriptions.add(StressScanModel.getRestAdapter()
                .create(StressScanApi::class.java)
                .getNotice()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ArrayList<NoticeEntity>> {

                    override fun onNext(notices: ArrayList<NoticeEntity>) {
                        mNoticeList = notices
                        // Stores the size of this response; for example, a list of 5 notices
                        // stores 5.
                        SharedPreferencesUtil.setNoticeCount(applicationContext, notices.size)
                    }

                    override fun onCompleted() {
                        Timber.i("getNoticeList success")
                        // The view is built only on completion, after onNext has set mNoticeList.
                        initView()
                    }

                    override fun onError(e: Throwable?) {
                        Timber.e("NoticeActivity getNoticeList error = " + e?.message, e)
                        ComProgressDialog.dismissDialog()
                        networkError()
                    }
                }))
    }

    private fun networkError() {
        NetworkErrorDialog.showErrorDialog(this, this)
    }

    /**
     * The button on the network error dialog closes this screen, since the list cannot be shown.
     */
    override fun onPositiveClick() {
        finish()
    }

    override fun sendURL(url: String?, title: String?, flg: Int) {
        // flg 1 opens the URL in NoticeViewActivity along with its title, and flg 2 hands it to
        // any app that handles ACTION_VIEW. Any other value opens nothing but still sends the
        // click event below.
        when (flg) {
        1 -> {
            val intent = Intent(this, NoticeViewActivity::class.java)
            intent.putExtra(BaseSetting.IntentExtraName.NOTICE_URL.intentName, url)
            intent.putExtra(BaseSetting.IntentExtraName.NOTICE_TITLE.intentName, title)
            startActivity(intent)
        }
        2 -> {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(intent)
        }
        }
        EventTracker.sendEvent(EventTracker.Category.News, "click", title!!, null)
    }
}
