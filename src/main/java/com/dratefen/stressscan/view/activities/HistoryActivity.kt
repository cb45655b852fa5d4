/*
 * Runs the history screen: a toolbar menu that opens notices or settings, a tabbed pager, a
 * what's-new dialog shown once, and the start of a measurement. onCreate sets up the views and
 * restores a one-shot "came from the start flow" flag. onResume uses that flag to run the measure
 * start flow once. The measure start flow checks the network and then the camera permission, then
 * opens either the prepare screen or the Karte screen depending on a stored flag. The EventBus
 * @Subscribe handlers change the bell icon, show a rating prompt, and open the result screen.
 */
package com.dratefen.stressscan.view.activities

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.TabLayout
import android.support.v4.app.ActivityCompat
import android.support.v4.app.DialogFragment
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.dratefen.stressscan.R
import com.dratefen.stressscan.controller.utils.EventUtil
import com.dratefen.stressscan.controller.utils.LocaleUtil
import com.dratefen.stressscan.controller.utils.NetworkErrorDialog
import com.dratefen.stressscan.controller.utils.SharedPreferencesUtil
import com.dratefen.stressscan.model.enumerate.BaseSetting
import com.dratefen.stressscan.view.adapters.HistoryPagerAdapter
import com.dratefen.stressscan.view.adapters.NewReleasePagerAdapter
import com.dratefen.stressscan.view.fragments.history.CalendarTabFragment

import org.greenrobot.eventbus.Subscribe

class HistoryActivity : BaseActivity(){

    private lateinit var adapter: HistoryPagerAdapter
    /**
     * A one-shot flag: set in onCreate, saved in onSaveInstanceState, and cleared in onResume
     * right before it triggers the measure flow.
     */
    private var isFromStartActivity: Boolean = false
    /**
     * Read only in onWindowFocusChanged; when it is true, each focus gain moves the calendar tab
     * back to its default position.
     */
    var mInitFlag: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)
        // Saved state takes priority over the intent extra because the extra survives recreation.
        // After the flag has been cleared, reading the extra again would start the measure flow a
        // second time.
        if (savedInstanceState != null) {
            isFromStartActivity = savedInstanceState.getBoolean("isFromStartActivity", false)
        } else {
            isFromStartActivity = intent.getBooleanExtra(BaseSetting.IntentExtraName.STARTMEASURE_FLG.intentName, false)
        }

        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        // The menu resource is chosen per locale by LocaleUtil, so it must contain both item ids
        // used below.
        toolbar.inflateMenu(LocaleUtil.getLocaleMenuID(applicationContext))

        toolbar.setOnMenuItemClickListener { item ->
            when (item!!.itemId) {
                R.id.menu_history_notice -> {
                    // Puts back the plain bell icon, undoing the active icon set by onBellEvent.
                    toolbar.menu.findItem(R.id.menu_history_notice).icon = toolbar.resources.getDrawable(R.drawable.ic_bell)
                    startActivity(Intent(this, NoticeActivity::class.java))
                }
                R.id.menu_history_other -> {
                    startActivity(Intent(this, SettingActivity::class.java))
                }
            }
            // Returns true for every item, including unmatched ids, so each click counts as
            // handled.
            true
        }

        // offscreenPageLimit equals the page count, so every tab's page is kept instead of being
        // destroyed while off screen.
        adapter = HistoryPagerAdapter(applicationContext, supportFragmentManager)
        (findViewById<View>(R.id.ly_history_viewPager) as ViewPager).adapter = adapter
        (findViewById<View>(R.id.ly_history_viewPager) as ViewPager).offscreenPageLimit = adapter.count
        (findViewById<View>(R.id.ly_history_tabLayout) as TabLayout).setupWithViewPager(findViewById<View>(R.id.ly_history_viewPager) as ViewPager)
        // setupWithViewPager builds the tabs from the adapter. This loop then replaces their text
        // with tabItems, assuming tab i matches tabItems[i]. The ?. skips any index that has no
        // tab.
        for (i in adapter.tabItems.indices) {
            (findViewById<View>(
                    R.id.ly_history_tabLayout) as TabLayout).getTabAt(i)?.text = adapter.tabItems[i].text
        }

        (findViewById<View>(R.id.ly_history_tabLayout) as TabLayout).getTabAt(0)?.select()

        // The what's-new dialog shows once; StartActivity sets the flag for new users.
        if (!SharedPreferencesUtil.getNewReleaseFlg(this)) {
            NewActivityDialogFragment().show(supportFragmentManager, "new_release")
            SharedPreferencesUtil.setNewReleaseFlg(this)
        }
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        outState!!.putBoolean("isFromStartActivity", isFromStartActivity)
    }

    override fun onResume() {
        super.onResume()

        EventUtil.onResume(this)

        // The flag is cleared before the call, so a later resume, such as returning from the
        // measure screen, does not start the flow again.
        if (isFromStartActivity) {
            isFromStartActivity = false
            onStartMeasureFabButtonTapped(findViewById<View>(R.id.fb_history_measure) as FloatingActionButton)
        }
    }

    override fun onPause() {
        super.onPause()

        EventUtil.onPause(this)
    }

    /**
     * Runs in this order: no network shows an alert and stops; below API 23 goes straight on; a
     * granted permission goes on. Otherwise the stored flag and the rationale check pick the next
     * step. Example: denied once without "don't ask again" means flag true and rationale true, so
     * the request is made again. Denied with it means rationale false, so the settings alert is
     * shown.
     */
    fun onStartMeasureFabButtonTapped(view: View) {
        if (!NetworkErrorDialog.checkNetwork(this)) {
            AlertDialog.Builder(this).
                    setMessage(getString(R.string.measure_requires_connection)).
                    setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }.
                    create().show()
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // check permission
            if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                gotoMeasureOrMeasurePrepareActivity()
            } else {
                // Permission to access camera has not been yet granted.
                // Displays a dialog describing the required permission if the user has already been requested.
                // else request permission.

                if (!SharedPreferencesUtil.getCameraPermissionRequestedFlag(this@HistoryActivity)) {
                    // request permission

                    ActivityCompat.requestPermissions(this,
                            arrayOf(Manifest.permission.CAMERA),
                            REQUEST_CAMERA_PERMISSION)
                    // The flag is stored whatever the user answers. Before the first request and
                    // after a permanent denial, shouldShowRequestPermissionRationale is false in
                    // both cases, and only this flag tells them apart.
                    SharedPreferencesUtil.setCameraPermissionRequestedFlag(this)
                } else if (this.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    // should show rationale for requesting permission.

                    ActivityCompat.requestPermissions(this,
                            arrayOf(Manifest.permission.CAMERA),
                            REQUEST_CAMERA_PERMISSION)
                } else {
                    // Permission can't be acquired, because user selected [ Don't ask me again ] option.

                    this.showPermissionDeniedAlert()
                }
            }
        } else {
            // No need to check permission since permission is granted at installing time.

            this.gotoMeasureOrMeasurePrepareActivity()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            // Results for any other request code are ignored.
            REQUEST_CAMERA_PERMISSION -> {
                // Only a single granted result goes on to the measure flow. Any other result,
                // including an empty grantResults array from an interrupted request, shows the alert.
                if (grantResults.size != 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    this.showPermissionDeniedAlert()
                } else {
                    this.gotoMeasureOrMeasurePrepareActivity()
                }
            }
        }
    }

    /**
     * A false prepare flag sends the user to MeasurePrepareActivity; a true one goes straight to
     * KarteActivity.
     */
    private fun gotoMeasureOrMeasurePrepareActivity() {
        if (!SharedPreferencesUtil.getPrepareFlg(applicationContext)) {
            startActivity(Intent(applicationContext, MeasurePrepareActivity::class.java))
        } else {
            val intent = Intent(applicationContext, KarteActivity::class.java)
            startActivity(intent)
        }
    }

    private fun showPermissionDeniedAlert() {
        AlertDialog.Builder(this).
                setMessage(getString(R.string.measure_open_permission)).
                setPositiveButton(R.string.measure_goto_settings) { dialogInterface, _ ->
                    dialogInterface.dismiss()
                    // Opens this app's details page in system settings, identified by a package
                    // URI built from packageName, where the camera permission can be switched on.
                    val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    val uri = Uri.fromParts("package", packageName, null)
                    intent.data = uri
                    startActivity(intent)
                }.setNegativeButton(R.string.measure_permission_abort) { dialogInterface, _ -> dialogInterface.dismiss() }.
                create().show()
    }

    /**
     * The request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    private val REQUEST_CAMERA_PERMISSION = 1

    @Subscribe
    fun onBellEvent(e: EventUtil.SetBellEvent) {
        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        // Shows the active bell; tapping the notice menu item resets it.
        toolbar.menu.findItem(R.id.menu_history_notice).icon = resources.getDrawable(R.drawable.ic_bell_active)
    }

    @Subscribe
    fun onShowHistoryAlertEvent(e: EventUtil.ShowHistoryAlertEvent) {
        // Shows the prompt only when the evaluation flag is false and getEvaluationTime is true.
        // Example: flag false and time true give !(false || false), which is true, so it shows. A
        // true flag always skips. The time is recorded before the dialog appears, so it is
        // recorded whichever button is pressed.
        if (!(SharedPreferencesUtil.getEvaluationFlg(this) || !SharedPreferencesUtil.getEvaluationTime(this))) {
            SharedPreferencesUtil.setEvaluationTime(this)

            val builder = AlertDialog.Builder(this)
            // The dialog can't be cancelled, so the user has to choose one of the three buttons.
            builder.setCancelable(false)
            builder.setMessage(resources.getString(R.string.evaluation_message))
            // Yes and No both set the evaluation flag, which stops any further prompts. Later only
            // dismisses, so a future prompt depends on getEvaluationTime again.
            builder.setPositiveButton(resources.getString(R.string.evaluation_button_yes)) { dialog, _ ->
                SharedPreferencesUtil.setEvaluationFlg(this)
                dialog.dismiss()
                // Opens this app's store listing through a market: URI.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dratefen.stressscan")))
            }.setNegativeButton(resources.getString(R.string.evaluation_button_no)) { dialog, _ ->
                SharedPreferencesUtil.setEvaluationFlg(this)
                dialog.dismiss()
            }.setNeutralButton(resources.getString(R.string.evaluation_button_later)) { dialog, _ ->
                dialog.dismiss()
            }.create().show()
        }
    }

    /**
     * A nested, non-inner DialogFragment, so the framework can recreate it with its no-argument
     * constructor. It shows the release pages with three dot indicators.
     */
    class NewActivityDialogFragment : DialogFragment() {

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // Uses a custom dialog style in place of the default DialogFragment dialog.
            return Dialog(activity, R.style.MyAlertDialogStyle)
        }

        override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            val view = inflater?.inflate(R.layout.alert_new_release, container, false)

            val pager = view?.findViewById(R.id.ly_new_release_pager) as ViewPager
            val oval1 = view?.findViewById(R.id.iv_new_release_page_oval_1) as ImageView
            val oval2 = view?.findViewById(R.id.iv_new_release_page_oval_2) as ImageView
            val oval3 = view?.findViewById(R.id.iv_new_release_page_oval_3) as ImageView
            // Uses childFragmentManager because the pager's pages are fragments nested inside this
            // dialog fragment.
            pager.adapter = NewReleasePagerAdapter(childFragmentManager)

            pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {

                }

                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

                }

                // Clears all three dots, then selects the one for the current page. A position
                // above 2 leaves every dot cleared.
                override fun onPageSelected(position: Int) {
                    oval1.isSelected = false
                    oval2.isSelected = false
                    oval3.isSelected = false
                    when (position) {
                        0 -> oval1.isSelected = true
                        1 -> oval2.isSelected = true
                        2 -> oval3.isSelected = true
                    }
                }
            })
            // The listener does not fire for the page shown first, so the first dot is selected by
            // hand.
            oval1.isSelected = true

            val close = view?.findViewById<View>(R.id.ly_new_release_close)
            close?.setOnClickListener { dismiss() }
            return view
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus && mInitFlag) {
            // Assumes page 0 is a CalendarTabFragment. This runs on every focus gain while
            // mInitFlag is true, for example after a dialog closes.
            val fragment = adapter.getFragment(findViewById<View>(R.id.ly_history_viewPager) as ViewPager, 0)
            val calendarFragment : CalendarTabFragment = fragment as CalendarTabFragment
            calendarFragment.moveDefaultPosition()
        }
    }

    @Subscribe
    fun onSendDetailEvent(e: EventUtil.SendDetailEvent) {
        val intent = Intent(this, MeasureResultActivity::class.java)
        // Passes the event's value as the result list extra. finish() removes the history screen
        // from the back stack, so pressing back on the result screen does not return here.
        intent.putExtra(BaseSetting.IntentExtraName.RESULTLIST.intentName, e.value)
        startActivity(intent)
        finish()
    }
}
