/*
 * Shows a history screen with a calendar tab and an analysis tab in a view pager, a toolbar menu
 * and a button that starts a measurement. Each onResume reloads records through HistoryLoader and
 * passes them, with the current date, to the calendar fragment found at pager position 0. Starting
 * a measurement first needs a network connection, then the camera permission on API 23 and later,
 * and only then picks the measure screen through PermissionHelper.hasKarte. A flag from the
 * launching intent, carried across recreation in the saved state, makes onResume start one
 * measurement automatically. showEvaluationDialog offers a rating prompt gated by PermissionHelper
 * flags.
 */
package com.dratefen.stressscan.application.history

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.TabLayout
import android.support.v4.app.ActivityCompat
import android.support.v4.app.D
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import base.app.core.ViewIds
import base.app.core.data.loader.HistoryLoader
import base.app.core.util.IntentExtra
import base.app.core.util.NetworkUtils
import base.app.core.util.PermissionHelper
import base.app.core.util.ToolbarHelper
import com.dratefen.stressscan.R
import com.dratefen.stressscan.application.BaseActivity
import com.dratefen.stressscan.application.measure.KarteActivity
import com.dratefen.stressscan.application.measure.PrepareMeasureActivity
import com.dratefen.stressscan.application.record.RecordDetailActivity
import com.dratefen.stressscan.data.entity.RecordEntity
import com.dratefen.stressscan.data.model.ResultListEntity
import rx.functions.Action1
import java.util.Date

class HistoryActivity : BaseActivity(), HistoryView {
    /**
     * Builds its two tabs once in init, and the order of that list is a contract: position 0 must
     * be the CalendarTabFragment, because the activity casts the fragment at index 0 to that type.
     */
    class HistoryPagerAdapter(private val mContext: Context, fragmentManager: FragmentManager) : D(fragmentManager) {
        inner class TabEntry(private val fragment: Fragment, private val text: String) {
            fun getFragment(): Fragment {
                return fragment
            }

            fun getTitle(): String {
                return text
            }
        }

        private val tabs: List<TabEntry>

        /**
         * Titles are read from mContext when the adapter is built; the activity passes the
         * application context.
         */
        init {
            tabs = listOf(

                    TabEntry(CalendarTabFragment(), mContext.resources.getString(R.string.history_calendar)),
                    TabEntry(AnalysisTabFragment(), mContext.resources.getString(R.string.history_analysis)))
        }

        override fun getCount(): Int {

            return tabs.size
        }

        /**
         * Returns the instances created in init instead of making a new fragment on each call.
         */
        override fun getItem(position: Int): Fragment {
            return tabs[position].getFragment()
        }

        /**
         * Returns whatever instantiateItem yields for this position in viewPager, cast to
         * Fragment; the activity reaches the calendar tab this way rather than through the tabs
         * list.
         */
        fun findFragment(viewPager: ViewPager, position: Int): Fragment {
            return instantiateItem(viewPager, position) as Fragment
        }

        fun getTabs(): List<HistoryActivity.HistoryPagerAdapter.TabEntry> {
            return tabs
        }
    }

    private lateinit var adapter: HistoryActivity.HistoryPagerAdapter
    /**
     * Read in onWindowFocusChanged; while it stays true, every gain of window focus refreshes the
     * calendar tab.
     */
    private var needsRefresh: Boolean = false
    /**
     * When true, the next onResume starts a measurement as if the button had been tapped, and then
     * clears the flag so this happens only once.
     */
    private var startMeasureFlag: Boolean = false
    /**
     * Both camera permission requests use this code, and onRequestPermissionsResult acts only on
     * it.
     */
    private val permissionRequestCode = 1

    /**
     * The error handler has an empty body, so a failed load leaves the calendar showing whatever
     * it had before.
     */
    private fun loadHistoryData() {
        HistoryLoader().load().subscribe(
                HistoryLoadSuccess(this),
                HistoryLoadError()
        )
    }

    /**
     * Throws ClassCastException if the tab at index 0 is ever something other than
     * CalendarTabFragment.
     */
    override fun updateCalendar(selectedDate: Date, recordList: List<RecordEntity>) {
        val viewPager = findViewById(ViewIds.ly_history_viewPager) as ViewPager
        val fragment = adapter.findFragment(viewPager, 0)
        (fragment as CalendarTabFragment).updateCalendar(selectedDate, recordList)
    }

    /**
     * finish() after startActivity means going back from the detail screen does not return to this
     * history instance.
     */
    fun openRecordDetail(value: ResultListEntity) {
        val intent = Intent(this, RecordDetailActivity::class.java)
        intent.putExtra(IntentExtra.RESULTLIST.key(), value)
        startActivity(intent)
        finish()
    }

    fun setNeedsRefresh(needsRefresh: Boolean) {
        this.needsRefresh = needsRefresh
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)
        // A non-null saved bundle wins over the intent: after recreation the stored value,
        // defaulting to false, is used and the STARTMEASURE_FLG extra is ignored. On a fresh start
        // only the extra decides.
        startMeasureFlag = savedInstanceState?.getBoolean("isFromStartActivity", false) ?: this.getIntent().getBooleanExtra(IntentExtra.STARTMEASURE_FLG.key(), false)
        val toolbar = findViewById(ViewIds.toolbar) as Toolbar
        toolbar.a(ToolbarHelper.createToolbarMenu(applicationContext))
        toolbar.setOnMenuItemClickListener(HistoryMenuItemClickListener(this))
        // The adapter has to exist before the pager and tab wiring that follows. Setting the
        // offscreen limit to the tab count, 2, keeps both fragments alive, so the calendar
        // fragment can still be reached while the analysis tab is showing.
        adapter = HistoryPagerAdapter(applicationContext, supportFragmentManager)
        (findViewById(ViewIds.ly_history_viewPager) as ViewPager).setAdapter(adapter)
        (findViewById(ViewIds.ly_history_viewPager) as ViewPager).setOffscreenPageLimit(adapter.getCount())
        (findViewById(ViewIds.ly_history_tabLayout) as TabLayout).setupWithViewPager((findViewById(ViewIds.ly_history_viewPager) as ViewPager))
        (0 until adapter.getTabs().size)
                .forEach { (findViewById(ViewIds.ly_history_tabLayout) as TabLayout).b(it)?.b(adapter.getTabs()[it].getTitle()) }
        (findViewById(ViewIds.ly_history_tabLayout) as TabLayout).b(0)?.g()
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Opens the measure screen only when there is exactly one result and it is a grant. Any other
     * result, including an empty array, shows the dialog that leads to the app settings.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == permissionRequestCode) {
            if (grantResults.size != 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
                showPermissionDialog()
            else
                openMeasureScreen()
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume lets records added on other screens, such as a finished
        // measurement, appear when the user comes back.
        loadHistoryData()
        if (startMeasureFlag) {
            startMeasureFlag = false
            // The view argument is not used by onStartMeasureFabButtonTapped; the button is passed
            // only to match its signature.
            onStartMeasureFabButtonTapped((findViewById(ViewIds.fb_history_measure) as FloatingActionButton))
        }

    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        // Stores the flag as it is now. Once onResume has run, the flag is already false, so a
        // recreated activity does not start a second measurement.
        outState!!.putBoolean("isFromStartActivity", startMeasureFlag)
    }

    /**
     * Checks run in this order: network, then permission. For example, when offline the user sees
     * only the connection alert, and no permission request is made.
     */
    fun onStartMeasureFabButtonTapped(view: View) {
        if (!NetworkUtils.isConnected(this)) {
            val builder = AlertDialog.Builder(this)
            builder.a(getString(R.string.measure_requires_connection))
            builder.b(android.R.string.ok, DialogInterface.OnClickListener { dialog, which -> dialog.cancel() })
            builder.a().show()
            return
        }

        // Below API 23, permissions are granted at install time, so the measure screen opens
        // directly.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            val cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
                // If the user was asked before and the system still allows a rationale, the
                // request is simply made again. If no rationale is allowed, the user has blocked
                // further prompts, so only the settings dialog can help.
                if (PermissionHelper.isPermissionAsked(this)) {
                    // Show user the dialog of the app settings to grant the camera permission
                    if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), permissionRequestCode)
                    } else {
                        showPermissionDialog()
                    }
                } else {
                    // Ask for camera permission, and mark that the user has been asked.
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), permissionRequestCode)
                    // Marked after the request, so the next tap without a grant takes the
                    // already-asked branch above.
                    PermissionHelper.markPermissionAsked(this)
                }
            } else {
                openMeasureScreen()
            }
        } else {
            openMeasureScreen()
        }
    }

    private fun openMeasureScreen() {
        // Without a karte the user goes to PrepareMeasureActivity; with one, straight to
        // KarteActivity.
        if (!PermissionHelper.hasKarte(applicationContext)) {
            val prepareMeasureIntent = Intent(applicationContext, PrepareMeasureActivity::class.java)
            startActivity(prepareMeasureIntent)
        } else {
            val karteIntent = Intent(applicationContext, KarteActivity::class.java)
            startActivity(karteIntent)
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Both conditions must hold: a refresh is pending and the window has just gained focus.
        if (hasFocus && needsRefresh) {
            val viewPager = findViewById(ViewIds.ly_history_viewPager) as ViewPager
            val fragment = adapter.findFragment(viewPager, 0)
            (fragment as CalendarTabFragment).refreshData()
        }
    }


    /**
     * Returns early once the evaluation is done. Otherwise the prompt is shown only when
     * shouldShowEvaluation allows it, and it is marked as shown before the dialog is built.
     */
    override fun showEvaluationDialog() {
        if (PermissionHelper.isEvaluationDone(this))
            return

        if (PermissionHelper.shouldShowEvaluation(this)) {
            PermissionHelper.markEvaluationShown(this)
            val builder = AlertDialog.Builder(this)
            builder.a(false)
            builder.a(resources.getString(R.string.evaluation_message))
            // Yes and No both mark the evaluation as done, so the prompt never comes back. Later
            // only closes the dialog and leaves the decision to shouldShowEvaluation next time.
            builder.c(resources.getString(R.string.evaluation_button_yes), EvaluationYesListener(this))
            builder.a(resources.getString(R.string.evaluation_button_no), EvaluationNoListener(this))
            builder.b(resources.getString(R.string.evaluation_button_later), EvaluationLaterListener())
            val dialog = builder.a()
            dialog.show()
        }
    }

    /**
     * Returns true for the three handled ids so the click is consumed, and false for any other
     * item.
     */
    private class HistoryMenuItemClickListener constructor(private val activity: HistoryActivity) : Toolbar.OnMenuItemClickListener {
        override fun onMenuItemClick(item: MenuItem): Boolean {
            when (item.itemId) {
                ViewIds.action_history_help -> {
                    activity.startActivity(Intent(activity, HelpActivity::class.java))
                    return true
                }
                ViewIds.action_history_settings -> {
                    activity.startActivity(Intent(activity, SettingsActivity::class.java))
                    return true
                }
                ViewIds.action_history_credits -> {
                    activity.startActivity(Intent(activity, CreditsActivity::class.java))
                    return true
                }
                else -> return false
            }
        }

    }

    private class HistoryLoadError : Action1<Throwable> {
        override fun call(throwable: Throwable) {}
    }

    /**
     * Always passes the current date as the selected date, whatever date the calendar had selected
     * before.
     */
    private class HistoryLoadSuccess(private val activity: HistoryActivity) : Action1<List<RecordEntity>> {
        override fun call(data: List<RecordEntity>) {
            activity.updateCalendar(Date(), data)
        }
    }

    /**
     * Button handler of showPermissionDialog, used when the camera permission cannot be requested
     * in the app.
     */
    private class OpenSettingsListener(private val activity: HistoryActivity) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            // Open this app's system settings page so the camera permission can be granted there
            activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null)))
        }
    }

    private class CancelListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.cancel()
        }
    }

    private class EvaluationYesListener(private val activity: HistoryActivity) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            PermissionHelper.markEvaluationDone(activity)
            dialog.cancel()
        }
    }

    private class EvaluationNoListener(private val activity: HistoryActivity) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            PermissionHelper.markEvaluationDone(activity)
            dialog.cancel()
        }
    }

    private class EvaluationLaterListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.cancel()
        }
    }

    /**
     * Shown when a camera request was denied, or when the system will no longer show its own
     * request dialog.
     */
    private fun showPermissionDialog() {
        val builder = AlertDialog.Builder(this)
        builder.a(getString(R.string.measure_open_permission))
        builder.b(R.string.measure_goto_settings, OpenSettingsListener(this))
        builder.a(R.string.measure_permission_abort, CancelListener())
        val dialog = builder.a()
        dialog.show()
    }

    class ShakeListener : SensorEventListener {
        constructor() {

        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {

        }

        /**
         * Takes only the first value of the event; anything above 10 counts as a shake. It is
         * forwarded through a safe call, so nothing happens while activity is null.
         */
        override fun onSensorChanged(event: SensorEvent?) {
            var reading = event!!.values.get(0)
            if (reading > 10) {
                activity?.onShake()
            }

        }

        private var activity: HistoryActivity? = null

    }

    /**
     * The body is empty, so a detected shake has no effect.
     */
    fun onShake() {

    }

    private val shakeListener: ShakeListener = ShakeListener()

}
