/*
 * Shows the stress-measurement history as a month calendar pager plus a list of the selected day's
 * results, after optionally syncing tags and results from the server into Realm. When
 * SharedPreferencesUtil reports a sync is due, control runs getTagList, then getStressList, then
 * initView, each step starting the next from both its completion and error callbacks, so the
 * screen is drawn even when a request fails. initView either builds the views once (drawFlg true)
 * or only re-centres on today. Both paths end in afterDrawView, which dismisses the progress
 * dialog. The Realm from realmWrapper and the CompositeSubscription live from onAttach to
 * onDestroy, and a notice-count check runs on every resume.
 */
package com.dratefen.stressscan.view.fragments.history

import android.content.Context
import android.graphics.Point
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.dratefen.stressscan.R
import com.dratefen.stressscan.controller.helper.listener.sendToDetailListener
import com.dratefen.stressscan.controller.utils.ComProgressDialog
import com.dratefen.stressscan.controller.utils.DateFormatUtil
import com.dratefen.stressscan.controller.utils.EventTracker
import com.dratefen.stressscan.controller.utils.EventUtil
import com.dratefen.stressscan.controller.utils.SharedPreferencesUtil
import com.dratefen.stressscan.model.api.StressScanApi
import com.dratefen.stressscan.model.api.StressScanModel
import com.dratefen.stressscan.model.db.RealmWrapper
import com.dratefen.stressscan.model.db.ResultListEntityDB
import com.dratefen.stressscan.model.db.TagEntityDB
import com.dratefen.stressscan.model.entity.NoticeEntity
import com.dratefen.stressscan.model.entity.ResultListEntity
import com.dratefen.stressscan.model.entity.TagEntity
import com.dratefen.stressscan.view.activities.HistoryActivity
import com.dratefen.stressscan.view.activities.MeasureActivity
import com.dratefen.stressscan.view.adapters.HistoryCalendarPagerAdapter
import com.dratefen.stressscan.view.adapters.HistorySelectdayAdapter
import com.dratefen.stressscan.view.widgets.HistoryDayListDivider

import io.realm.Sort

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

import kotlin.properties.Delegates

import org.greenrobot.eventbus.Subscribe

import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription

import timber.log.Timber

/**
 * 履歴カレンダーView
 */
class CalendarTabFragment : Fragment(), View.OnClickListener, ViewPager.OnPageChangeListener,
        sendToDetailListener {

    /**
     * Assigned in onAttach; because it is lateinit, any read before that throws.
     */
    private lateinit var mContext: Context

    /**
     * Found in initCalendar and null until the first full draw, so callers reach it through safe
     * calls.
     */
    var calendarViewPager: ViewPager? = null

    /**
     * Created in initCalendar; onPageSelected asks it which month a page shows.
     */
    var mAdapter: HistoryCalendarPagerAdapter? = null

    /**
     * Bound only by initView(true). dayClick reads it, so dayClick must not run before the first
     * full draw, or the lateinit read throws.
     */
    private lateinit var selectDayListView: RecyclerView

    /**
     * Shown instead of the list when the selected day has no results.
     */
    private var selectDayBlankText: TextView? = null

    /**
     * Set by onViewCreated and cleared at the end of onResume, so the resume that directly follows
     * view creation does not start a second sync; later resumes call initSyncResults(false).
     */
    private var viewCreatedFlg = false

    // The sync and news requests, unsubscribed when the fragment is destroyed.
    private val subscriptions = CompositeSubscription()

    /**
     * Delegates.notNull throws IllegalStateException if this is read before onAttach assigns it.
     */
    var realmWrapper: RealmWrapper by Delegates.notNull()
        private set

    /**
     * Contextを保持し、RealmWrapperを生成する
     * @param context Context
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
        Timber.d("onAttach")
        realmWrapper = RealmWrapper(mContext)
    }

    /**
     * カレンタのタップイベント取得
     * @param event CalendarEvent
     */
    @Subscribe
    fun onClickEvent(event: EventUtil.CalendarEvent) {
        // Calendar cells report taps as a CalendarEvent carrying the day and its results, which
        // are rendered exactly like today's list.
        dayClick(event.selectDay, event.list)
    }

    /**
     * 画面表示
     */
    override fun onResume() {
        super.onResume()
        Timber.d("onResume")
        EventUtil.onResume(this)
        // Runs on every resume, whether or not the result sync runs.
        getNoticeList()

        // Example: the first show runs onViewCreated (flag true, full sync and draw), then
        // onResume (skipped, flag cleared). Returning later runs only onResume, which syncs again
        // with drawFlg false and just moves back to today.
        if (!viewCreatedFlg) {
            initSyncResults(false)
        }
        viewCreatedFlg = false
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Timber.d("onViewCreated")
        viewCreatedFlg = true
        initSyncResults(true)
    }

    /**
     * 画面非表示
     */
    override fun onPause() {
        super.onPause()
        Timber.d("onPause")
        EventUtil.onPause(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        Timber.d("onDestroy")
        // Requests still running end here, so none of them reaches the closed Realm or the gone
        // view.
        subscriptions.unsubscribe()
        // Closes the Realm held by the RealmWrapper built in onAttach; a new one exists only after
        // the next onAttach.
        realmWrapper.realm.close()
    }

    /**
     * Chooses between a server sync and a direct draw; drawFlg reaches initView unchanged at the
     * end of either path.
     */
    private fun initSyncResults(drawFlg: Boolean) {
        // When a sync is due, the progress dialog stays up through the whole chain until
        // afterDrawView dismisses it.
        if (SharedPreferencesUtil.getSyncAPITime(context!!)) {
            ComProgressDialog.showDialog(activity!!)
            getTagList(drawFlg)
        } else {
            initView(drawFlg)
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_history_tab_calendar, container, false)
    }

    /**
     * Viewの初期化
     * @param drawFlg Boolean
     */
    fun initView(drawFlg: Boolean) {

        // 描画済みの場合は表示位置の更新のみ行う
        if (!drawFlg) {
            // Views, adapter and listeners already exist here, so only the pager position and
            // today's list are refreshed.
            afterDrawView()
            return
        }

        // Sets up the selected-day list once, with a fixed size, a vertical LinearLayoutManager
        // and a divider; each addItemDecoration call adds another decoration, so this must not
        // repeat on redraws.
        selectDayListView = view!!.findViewById(R.id.ly_history_select_date_list)
        selectDayListView.setHasFixedSize(true)
        selectDayListView.layoutManager = LinearLayoutManager(mContext)
        selectDayListView.addItemDecoration(HistoryDayListDivider(mContext))
        selectDayBlankText = view!!.findViewById(R.id.tv_history_day_blank)

        // 曜日
        view!!.findViewById<TextView>(R.id.tv_calendar_sunday).text = DateFormatUtil.getFormatDateToStr(DateFormatUtil.format6,
                SimpleDateFormat(DateFormatUtil.dayFormat).parse(DateFormatUtil.daySunday))
        // Each weekday header parses a fixed day string with dayFormat and reformats it with
        // format6, so the header text comes from DateFormatUtil's formats.
        view!!.findViewById<TextView>(R.id.tv_calendar_monday).text = DateFormatUtil.getFormatDateToStr(DateFormatUtil.format6,
                SimpleDateFormat(DateFormatUtil.dayFormat).parse(DateFormatUtil.dayMonday))
        view!!.findViewById<TextView>(R.id.tv_calendar_tuesday).text = DateFormatUtil.getFormatDateToStr(DateFormatUtil.format6,
                SimpleDateFormat(DateFormatUtil.dayFormat).parse(DateFormatUtil.dayTuesday))
        view!!.findViewById<TextView>(R.id.tv_calendar_wednesday).text = DateFormatUtil.getFormatDateToStr(DateFormatUtil.format6,
                SimpleDateFormat(DateFormatUtil.dayFormat).parse(DateFormatUtil.dayWednesday))
        view!!.findViewById<TextView>(R.id.tv_calendar_thursday).text = DateFormatUtil.getFormatDateToStr(DateFormatUtil.format6,
                SimpleDateFormat(DateFormatUtil.dayFormat).parse(DateFormatUtil.dayThursday))
        view!!.findViewById<TextView>(R.id.tv_calendar_friday).text = DateFormatUtil.getFormatDateToStr(DateFormatUtil.format6,
                SimpleDateFormat(DateFormatUtil.dayFormat).parse(DateFormatUtil.dayFriday))
        view!!.findViewById<TextView>(R.id.tv_calendar_saturday).text = DateFormatUtil.getFormatDateToStr(DateFormatUtil.format6,
                SimpleDateFormat(DateFormatUtil.dayFormat).parse(DateFormatUtil.daySaturday))

        // カレンダー
        initCalendar()
    }

    /**
     * APIからStressListを取得する（同期）
     * @param drawFlg Boolean
     */
    private fun getStressList(drawFlg: Boolean) {
        // The server is asked only for results changed since this stored timestamp, which onNext
        // below moves forward.
        val last_sync = SharedPreferencesUtil.getLastSync(mContext)
        Timber.i("getStressList last_sync = " + last_sync)

        // The request runs on a new thread and its callbacks run on the main thread, so the Realm
        // transaction and initView happen on the UI thread.
        subscriptions.add(StressScanModel.getRestAdapter().create<StressScanApi>(StressScanApi::class.java).getDatas("stress_results",
                last_sync).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<List<ResultListEntity>> {
                    override fun onCompleted() {
                        Timber.i("getStressList success")
                        // The sync time is recorded on success and on error alike, and the view is
                        // drawn either way.
                        SharedPreferencesUtil.setSyncAPITime(context!!)
                        initView(drawFlg)
                    }

                    override fun onError(e: Throwable?) {
                        e?.printStackTrace()
                        Timber.e("HistoryActivity getStressList error = " +
                                e?.message, e)
                        SharedPreferencesUtil.setSyncAPITime(context!!)
                        initView(drawFlg)
                    }

                    override fun onNext(list: List<ResultListEntity>?) {

                        // One transaction replaces the local results: everything stored is passed
                        // to MeasureActivity.delete, then each received result is converted and
                        // inserted.
                        realmWrapper.realm.executeTransaction { realm ->

                            var updateSync: Date? = null
                            var updateSyncStress = 0
                            var updateSyncHeart = 0f

                            val all = realm.where(ResultListEntityDB::class.java).findAll()
                            MeasureActivity.delete(all)

                            for (result in list as List<ResultListEntity>) {
                                val entity = MeasureActivity.convertResultEntityDB(result)

                                // 最終同期日時(modifiedで判断)
                                updateSyncStress += entity.stressLevel as Int
                                updateSyncHeart += entity.averageHeartRate as Float
                                realm.insertOrUpdate(entity)
                                // Keeps the latest modified time among the received results. For
                                // an empty list it stays null, so the stored last sync is left
                                // unchanged.
                                if (updateSync == null || updateSync < entity.modified) {
                                    updateSync = entity.modified
                                }
                            }

                            updateSync?.let {
                                // One second is added so the next request starts after the newest
                                // result already stored. For example, a newest modified at
                                // 10:00:00 is saved as 10:00:01 in UTC, in the
                                // yyyy-MM-dd'T'HH:mm:ss'Z' pattern.
                                it.time = it.time + 1000
                                val lastSync = DateFormatUtil.getFormatDateToStr(
                                        mContext.resources,
                                        it,
                                        "yyyy-MM-dd'T'HH:mm:ss'Z'",
                                        "UTC"
                                ) as String
                                Timber.i("更新(" +
                                        list.size + "件) updateSync = " +
                                        lastSync)
                                SharedPreferencesUtil
                                        .setLastSync(mContext,
                                                lastSync)
                            }

                            EventTracker.updateUserSegmentProperty()
                        }
                    }
                }))
    }

    /**
     * カレンダーの年月をセット
     * @param calendar Calendar
     */
    private fun setSelectMonthText(calendar: Calendar) {
        // Writes the month title using format5. It is called at start with the current date and
        // from onPageSelected with the selected page's month.
        view!!.findViewById<TextView>(R.id.tv_history_calendar_month).text =
                DateFormatUtil.getFormatDateToStr(DateFormatUtil.format5, calendar.time)
    }

    /**
     * 本日の日付に合わせて、カレンダーの表示位置と選択日リストに今日の内容を表示
     */
    fun moveDefaultPosition() {
        // The page for today's month is taken as 72 plus the zero-based month, so March (MONTH =
        // 2) gives page 74. setCurrentItem without smooth scrolling jumps straight there.
        val currentMonth = Calendar.getInstance()[Calendar.MONTH]
        val defaultPosition = currentMonth + 72
        calendarViewPager?.setCurrentItem(defaultPosition, false)

        val todayTime = Calendar.getInstance()
        // Only year, month, day, hour and minute are set here, marking the start of today's
        // window; endTime below is the same moment plus one day.
        todayTime.set(todayTime.get(Calendar.YEAR), todayTime.get(Calendar.MONTH), todayTime.get(Calendar.DAY_OF_MONTH), 0, 0)

        val endTime = Calendar.getInstance()
        endTime.set(todayTime.get(Calendar.YEAR), todayTime.get(Calendar.MONTH), todayTime.get(Calendar.DAY_OF_MONTH), 0, 0)
        endTime.add(Calendar.DAY_OF_MONTH, 1)

        // use closes the Realm instance after the query, so copyFromRealm turns the matching rows
        // into unmanaged objects that stay readable afterwards. Results come newest first by
        // created.
        val todayResults = realmWrapper.realm.use { it.copyFromRealm(it.where(ResultListEntityDB::class.java).greaterThanOrEqualTo("created", todayTime.time).lessThan("created", endTime.time).findAllSorted("created", Sort.DESCENDING)) }
        Timber.d("moveDefaultPosition " + todayResults)
        // The detached copies are moved into a fresh mutable list before being handed to dayClick.
        val list = mutableListOf<ResultListEntityDB>()
        for (listItem: ResultListEntityDB in todayResults) {
            list.add(listItem)
        }

        val today = Calendar.getInstance()
        // Today's date and results are shown the same way a tapped calendar day would be.
        dayClick(today.time, list)
    }

    /**
     * カレンダー関連の初期化
     */
    private fun initCalendar() {

        calendarViewPager = view!!.findViewById(R.id.ly_history_calendar_viewpager)
        view!!.findViewById<RelativeLayout>(R.id.ly_history_calendar_back).setOnClickListener(this)
        view!!.findViewById<RelativeLayout>(R.id.ly_history_calendar_next).setOnClickListener(this)
        view!!.findViewById<ImageView>(R.id.iv_history_calendar_today).setOnClickListener(this)

        val calendar = Calendar.getInstance()
        setSelectMonthText(calendar)

        calendarViewPager?.addOnPageChangeListener(this)

        // The pager takes the full screen width, and each of the 7 day columns gets width / 7 by
        // integer division, so 1080 px gives 154 px. The height fits 6 rows of the dimen-defined
        // cell height.
        val wm = mContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val disp = Point()
        wm.defaultDisplay.getSize(disp)
        val pagerWidth = disp.x
        val oneDayViewWidth = disp.x / 7
        val oneDayViewHeight = mContext.resources.getDimension(R.dimen.history_calendar_1_height).toInt()
        calendarViewPager?.layoutParams = RelativeLayout.LayoutParams(pagerWidth, oneDayViewHeight * 6)
        // The adapter receives the fragment manager and the computed cell size.
        mAdapter = HistoryCalendarPagerAdapter(fragmentManager!!, oneDayViewWidth, oneDayViewHeight)
        calendarViewPager?.adapter = mAdapter

        // Called here too, so the first draw also ends by moving to today and dismissing the
        // dialog, just like a redraw.
        afterDrawView()
    }

    /**
     * Shared tail of both initView paths: it shows today's results, dismisses the progress dialog,
     * sets HistoryActivity.mInitFlag, then calls EventUtil.ShowHistoryAlert. The cast requires the
     * host to be a HistoryActivity.
     */
    private fun afterDrawView() {
        moveDefaultPosition()
        ComProgressDialog.dismissDialog()
        (activity as HistoryActivity).mInitFlag = true
        EventUtil.ShowHistoryAlert()
    }

    override fun onClick(v: View?) {
        when (v?.id as Int) {
            R.id.ly_history_calendar_back -> {
                calendarViewPager?.let {
                    // Moving one page back or forward shows the previous or next month, and
                    // onPageSelected then updates the title.
                    val prevPosition = calendarViewPager!!.currentItem - 1
                    calendarViewPager!!.currentItem = prevPosition
                }
            }
            R.id.ly_history_calendar_next -> {
                calendarViewPager?.let {
                    val nextPosition = calendarViewPager!!.currentItem + 1
                    calendarViewPager!!.currentItem = nextPosition
                }
            }
            R.id.iv_history_calendar_today -> {
                moveDefaultPosition()
            }
        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    override fun onPageSelected(position: Int) {
        // The adapter supplies the Calendar for the newly selected page, which drives the month
        // title.
        val calendar = mAdapter?.getDisplayCalendar(position) as Calendar
        setSelectMonthText(calendar)
    }

    override fun onPageScrollStateChanged(state: Int) {

    }

    /**
     * カレンダーまたは選択日リストタップ時にリストを表示する
     * @param selectDay 選択された日付
     * @param list タップした日付の履歴リスト
     */
    private fun dayClick(selectDay: Date, list: List<ResultListEntityDB>) {
        val selectDate = view!!.findViewById<TextView>(R.id.tv_history_select_date)
        selectDate.text = DateFormatUtil.getFormatDateToStr(DateFormatUtil.format4, selectDay)

        // A non-empty list shows the list with a new adapter and hides the blank text. An empty
        // one does the reverse, leaving the previous adapter in place but hidden.
        if (list.size > 0) {
            if (selectDayListView.visibility != View.VISIBLE) {
                selectDayListView.visibility = View.VISIBLE
            }
            if (selectDayBlankText?.visibility == View.VISIBLE) {
                selectDayBlankText?.visibility = View.GONE
            }
            // A new adapter is built on every call; it receives realmWrapper and this fragment,
            // which it can call back through sendToDetail.
            val historySelectdayAdapter = HistorySelectdayAdapter(mContext, list, realmWrapper, this)
            selectDayListView.adapter = historySelectdayAdapter
        } else {
            if (selectDayListView.visibility == View.VISIBLE) {
                selectDayListView.visibility = View.GONE
            }
            if (selectDayBlankText?.visibility != View.VISIBLE) {
                selectDayBlankText?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * APIからtaglistを取得する（同期）
     */
    private fun getTagList(drawFlg: Boolean) {
        // Runs before getStressList, and both completion and error start the result sync, so a
        // failed tag request does not stop the chain.
        subscriptions.add(StressScanModel.getRestAdapter().create<StressScanApi>(StressScanApi::class.java).getTags("tags")
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ArrayList<TagEntity>> {
                    override fun onCompleted() {
                        Timber.i("getTagList success")
                        getStressList(drawFlg)
                    }

                    override fun onError(e: Throwable?) {
                        Timber.e("HistoryActivity getTagList error = " +
                                e?.message, e)
                        getStressList(drawFlg)
                    }

                    override fun onNext(list: ArrayList<TagEntity>?) {
                        // The Realm is closed by use once the transaction finishes. Inside it, all
                        // stored tags are deleted and replaced by the received ones, with created
                        // and modified parsed from strings.
                        realmWrapper.realm.use {
                            it.executeTransaction { realm ->
                                realm.where(TagEntityDB::class.java).findAll().deleteAllFromRealm()
                                for (result in list as ArrayList<TagEntity>) {
                                    val dbEntity = TagEntityDB()
                                    dbEntity.id = result.id
                                    dbEntity.created = DateFormatUtil.getDateFromString(result.created)
                                    dbEntity.modified = DateFormatUtil.getDateFromString(result.modified)
                                    dbEntity.tagName = result.tagName
                                    dbEntity.user = result.user
                                    realm.insertOrUpdate(dbEntity)
                                }
                            }
                        }
                    }
                }))
    }

    /**
     * 選択した履歴を詳細表示へ送る
     * @param value 値
     */
    override fun sendToDetail(value: ResultListEntity) {
        // Forwards the chosen result through EventUtil instead of opening a screen here.
        EventUtil.SendDetail(value)
    }

    private fun getNoticeList() {
        // お知らせ一覧をAPIより取得する
        subscriptions.add(StressScanModel.getRestAdapter().create<StressScanApi>(StressScanApi::class.java).getNotice()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ArrayList<NoticeEntity>> {
                    // データ取得成功
                    override fun onCompleted() {
                    }

                    // データ取得失敗
                    override fun onError(e: Throwable?) {
                        Timber.e("HistoryActivity getNoticeList error = " +
                                e?.message, e)
                    }

                    // データ取得
                    override fun onNext(list: ArrayList<NoticeEntity>) {
                        // Compares the stored notice count with the received count: stored 3 and
                        // received 5 sets the bell and stores 5, while stored 5 and received 5
                        // does nothing. A stored 0 sets the bell on every response, even an empty
                        // one, because 0 is stored back.
                        val count = SharedPreferencesUtil.getNoticeCount(
                                mContext)
                        // 0件、または新しいデータが取得できた場合ベルを光らせる
                        if (count == 0 || count < list.size) {
                            EventUtil.SetBell()
                            SharedPreferencesUtil.setNoticeCount(
                                    mContext, list.size
                            )
                        }
                    }
                }))
    }
}
