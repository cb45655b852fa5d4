/*
 * Lets the user edit a saved measurement result: its memo, karte details (sleep time and pose),
 * tags and location, and then sends the update to the server. onCreate reads the intent extras
 * into resultList. It then starts a tag fetch, and bindViews runs whether that fetch succeeds or
 * fails. bindViews fills the header views and calls setupEditViews, which wires the karte
 * controls, memo field, tag grid and location area. The location is held in four fields, filled
 * either from resultList (edit mode) or from the device's last known position; onMapReady draws
 * its marker from those fields. The tag callbacks rewrite resultList's tag lists, and saveRecord
 * copies the edited state into a ResultRecord for MeasureLoader.update.
 */
package com.dratefen.stressscan.application.record

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.AppCompatSeekBar
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import com.android.volley.Response
import com.android.volley.VolleyError

import shared.common.core.api.MeasureLoader
import shared.common.core.api.StressTagManager

import shared.common.core.util.ActivityTracker
import shared.common.core.util.ColorResolver
import shared.common.core.util.DateFormatter
import shared.common.core.util.IntentExtra
import shared.common.core.util.Pose
import shared.common.core.util.ThemeHelper

import com.dratefen.stressscan.R
import com.dratefen.stressscan.application.BaseActivity
import com.dratefen.stressscan.application.measure.KarteActivity
import com.dratefen.stressscan.application.widgets.FullHeightGridView
import com.dratefen.stressscan.application.widgets.SwitchColorImageView
import com.dratefen.stressscan.application.widgets.TagAdapter
import com.dratefen.stressscan.application.widgets.TagGridAdapter
import com.dratefen.stressscan.data.model.ResultListEntity
import com.dratefen.stressscan.data.model.ResultRecord
import com.dratefen.stressscan.data.model.RecordValue
import com.dratefen.stressscan.data.model.TagData
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapFragment
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions

import support.log.DebugLog

import java.math.BigDecimal
import java.util.Date

/**
 * Acts as its own map callback, so getMapAsync(this) lands in onMapReady. It is also passed to
 * TagGridAdapter as the listener whose callbacks edit resultList's tag lists.
 */
class EditRecordActivity : BaseActivity(), OnMapReadyCallback, TagAdapter.TagChangeListener {


    lateinit private var mapFragment: MapFragment

    /**
     * Together with the next three fields, holds the location to save. A latitude or longitude of
     * 0.0 means "no location": saveRecord sends null for it, and the delete button resets all four
     * to zero.
     */
    private var latitude: Double = 0.0
    private var longitude: Double = 0.0
    private var altitude: Double = 0.0
    private var accuracy: Float = 0.0F

    val isModified = false
    /**
     * Captured once in onCreate from the incoming memo, before any edit to the memo field.
     */
    var originalMemo: String? = null
        private set
    /**
     * Set from the EDITFLG extra. setupEditViews uses it to choose between showing the stored
     * location and offering to fetch the current one.
     */
    var isEdit = false
        private set

    /**
     * Set from the RESULTFLG extra and read in bindViews to reveal the karte section.
     * setupEditViews still hides that section when the record has no karte.
     */
    private var showKarte = false

    /**
     * Compared with the incoming requestCode in onRequestPermissionsResult, so results of other
     * permission requests are ignored.
     */
    private val permissionRequestCode = 1

    /**
     * Assigned in onCreate before any view binding. The tag callbacks replace its userTags and
     * stressTags lists, and saveRecord reads them.
     */
    lateinit var resultList: ResultListEntity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_record)

        ActivityTracker.start(this)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_back_green)
        toolbar.setNavigationOnClickListener { finish() }
        toolbar.inflateMenu(R.menu.measure_edit)
        // The menu's complete action is the only path to saveRecord. The handler returns true for
        // every item, so each click counts as consumed.
        toolbar.setOnMenuItemClickListener { item ->
            val id = item.itemId
            if (id == R.id.action_complete) {
                saveRecord()
            }
            true
        }


        isEdit = intent.getBooleanExtra(IntentExtra.EDITFLG.key, false)

        val resultListExtra = intent.getSerializableExtra(IntentExtra.RESULTLIST.key)
        // as? yields null when the extra is missing or of another type, and then an empty
        // ResultListEntity is edited instead.
        resultList = resultListExtra as? ResultListEntity ?: ResultListEntity()

        originalMemo = resultList.memo

        showKarte = intent.getExtras().getBoolean(IntentExtra.RESULTFLG.key, false)

        // Views are not bound here: bindViews runs from the tag fetch callbacks, so setupTagGrid
        // reads the tag state the fetch just stored.
        loadTags()
    }
    /**
     * Fills the header from resultList (background colour, feeling tip, date title, stress and
     * heart-rate values), then hands over to setupEditViews.
     */
    private fun bindViews() {

        if (showKarte) {
            val lyMeasureEditKarte = findViewById<LinearLayout>(R.id.ly_measure_edit_karte)
            lyMeasureEditKarte.visibility = View.VISIBLE
        }

        val lyMeasureTop = findViewById<RelativeLayout>(R.id.ly_measure_top)
        lyMeasureTop.setBackgroundResource(ColorResolver.backgroundFor(resultList.stress as Int))

        // The tips area starts hidden and is shown only when the record has a karte.
        findViewById<RelativeLayout>(R.id.ly_feeling_tips).visibility = View.GONE

        val karte = resultList.karte
        if (karte != null) {
            findViewById<RelativeLayout>(R.id.ly_feeling_tips).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.ly_feeling_tips).setBackgroundResource(ColorResolver.backgroundFor(resultList.stress as Int))

            val feelingTips = findViewById<TextView>(R.id.tv_feeling_tips)
            // A missing feeling or stress value is passed as 0.
            feelingTips.text = ColorResolver.feelingTips(applicationContext, karte.feeling ?: 0, resultList.stress ?: 0)
        }


        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // measuredAt is parsed into a Date and reformatted with displayFormat before going into
        // the title string.
        toolbar.title = resources.getString(R.string.measure_result_measure_top_date,
                DateFormatter(this).format(DateFormatter.displayFormat,
                        DateFormatter(this).toDate(resultList.measuredAt)))


        val stressValue = findViewById<TextView>(R.id.tv_measure_stress_average)
        stressValue.text = resultList.stress.toString()

        val heartRateValue = findViewById<TextView>(R.id.tv_measure_heart_average)

        // Math.round rounds half up to a whole number, so a heart rate of 72.5 is shown as 73.
        heartRateValue.text = Math.round(resultList.heartRate as Float).toString()



        setupEditViews()
    }

    /**
     * Binds every editable control. The karte listeners write straight into resultList.karte, so
     * saveRecord picks up their changes without reading the views.
     */
    private fun setupEditViews() {


        if (resultList.karte != null) {
            // Every listener below captures this same karte object, which is the one saveRecord
            // later copies into the record.
            val karte = resultList.karte!!

            val karteSleepSeek = findViewById<SeekBar>(R.id.wd_karte_sleep_seek) as AppCompatSeekBar
            // Each seek step is 30 minutes: progress 15 is stored as sleepTime 450.
            karteSleepSeek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, isUser: Boolean) {
                    // progress引数には現在の値が入っています
                    findViewById<TextView>(R.id.tv_karte_sleep_cnt).text = KarteActivity.sleepHours(
                            findViewById<SeekBar>(R.id.wd_karte_sleep_seek).progress).toString()
                    karte.sleepTime = findViewById<SeekBar>(R.id.wd_karte_sleep_seek).progress * 30
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {
                }

                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                }

            })

            // Integer division drops a remainder, so a stored 100 gives progress 3. Because the
            // listener is already attached, a change in position here runs onProgressChanged,
            // which rewrites sleepTime as 90.
            findViewById<SeekBar>(R.id.wd_karte_sleep_seek).progress = if (karte.sleepTime == null) (0) else (karte.sleepTime!! / 30)

            // The label is set directly because the listener does not fire when the progress stays
            // the same, for example at 0.
            findViewById<TextView>(R.id.tv_karte_sleep_cnt).text = KarteActivity.sleepHours(
                    findViewById<SeekBar>(R.id.wd_karte_sleep_seek).progress).toString()

            val standingPos = findViewById<SwitchColorImageView>(R.id.iv_pose_stand)
            // The three pose buttons work as a toggle group. Tapping the selected pose clears
            // karte.pose to null; tapping another pose deselects the other two and stores its
            // value.
            standingPos.setOnClickListener {
                if (karte.pose == Pose.STANDING.value) {
                    findViewById<SwitchColorImageView>(R.id.iv_pose_stand).setSelectedWithColor(false)
                    karte.pose = null
                } else {

                    findViewById<SwitchColorImageView>(R.id.iv_pose_lie).setSelectedWithColor(false)
                    findViewById<SwitchColorImageView>(R.id.iv_pose_sit).setSelectedWithColor(false)
                    karte.pose = Pose.STANDING.value
                    findViewById<SwitchColorImageView>(R.id.iv_pose_stand).setSelectedWithColor(true)
                }
            }
            val sittingPos = findViewById<SwitchColorImageView>(R.id.iv_pose_sit)
            sittingPos.setOnClickListener {
                if (karte.pose == Pose.SITTING.value) {
                    findViewById<SwitchColorImageView>(R.id.iv_pose_sit).setSelectedWithColor(false)
                    karte.pose = null
                } else {

                    findViewById<SwitchColorImageView>(R.id.iv_pose_lie).setSelectedWithColor(false)
                    findViewById<SwitchColorImageView>(R.id.iv_pose_stand).setSelectedWithColor(false)
                    karte.pose = Pose.SITTING.value
                    findViewById<SwitchColorImageView>(R.id.iv_pose_sit).setSelectedWithColor(true)
                }
            }
            val lyingPos = findViewById<SwitchColorImageView>(R.id.iv_pose_lie)
            lyingPos.setOnClickListener {
                if (karte.pose == Pose.LYING.value) {
                    findViewById<SwitchColorImageView>(R.id.iv_pose_lie).setSelectedWithColor(false)
                    karte.pose = null
                } else {

                    findViewById<SwitchColorImageView>(R.id.iv_pose_stand).setSelectedWithColor(false)
                    findViewById<SwitchColorImageView>(R.id.iv_pose_sit).setSelectedWithColor(false)
                    karte.pose = Pose.LYING.value
                    findViewById<SwitchColorImageView>(R.id.iv_pose_lie).setSelectedWithColor(true)
                }
            }

            // Highlights the stored pose at start. A null or unrecognised pose leaves all three
            // buttons unselected.
            val pose: String? = karte.pose

            when (pose) {
                Pose.STANDING.value -> {
                    findViewById<SwitchColorImageView>(R.id.iv_pose_stand).setSelectedWithColor(true)
                }
                Pose.SITTING.value -> {
                    findViewById<SwitchColorImageView>(R.id.iv_pose_sit).setSelectedWithColor(true)
                }
                Pose.LYING.value -> {
                    findViewById<SwitchColorImageView>(R.id.iv_pose_lie).setSelectedWithColor(true)
                }
                else -> {
                }
            }
        } else {
            // Without a karte, the section is hidden even when showKarte revealed it in bindViews.
            findViewById<LinearLayout>(R.id.ly_measure_edit_karte).visibility = View.GONE
        }
        val memo = findViewById<EditText>(R.id.et_measure_edit_memo)
        memo.setText(resultList.memo)


        setupTagGrid()

        // Clearing the location zeroes all four fields, so saveRecord sends null coordinates and
        // altitude 0. It also swaps the map back to the prompt text.
        findViewById<ImageView>(R.id.iv_measure_edit_map_delete).setOnClickListener {
            latitude = 0.0
            longitude = 0.0
            altitude = 0.0
            accuracy = 0.0F

            findViewById<RelativeLayout>(R.id.ly_measure_edit_location_layout).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.ly_measure_edit_location_text_area).visibility = View.VISIBLE
        }
        // Must be assigned before requestLocation or getMapAsync can run, since both use it.
        mapFragment = fragmentManager.findFragmentById(R.id.map_measure_edit_location) as MapFragment
        if (isEdit) {

            findViewById<TextView>(R.id.tv_measure_edit_map_text).setText(resources.getString(R.string.measure_edit_measure_map_text_edit))
            // Stored coordinates are shown only when both latitude and longitude are non-null and
            // non-empty; otherwise the prompt text is shown.
            if (resultList.latitude != null
                    && resultList.latitude != ""
                    && resultList.longitude != null
                    && resultList.longitude != "") {
                findViewById<RelativeLayout>(R.id.ly_measure_edit_location_layout).visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.ly_measure_edit_location_text_area).visibility = View.INVISIBLE
                latitude = resultList.latitude!!.toDouble()
                longitude = resultList.longitude!!.toDouble()
                // Altitude and accuracy are taken from the record together with the coordinates,
                // so saving without edits sends them back.
                altitude = resultList.altitude!!.toDouble()
                accuracy = resultList.accuracy!!
                mapFragment.getMapAsync(this)
            } else {
                findViewById<RelativeLayout>(R.id.ly_measure_edit_location_layout).visibility = View.INVISIBLE
                findViewById<RelativeLayout>(R.id.ly_measure_edit_location_text_area).visibility = View.VISIBLE

            }
        } else {
            findViewById<TextView>(R.id.tv_measure_edit_map_text).setText(resources.getString(R.string.measure_edit_measure_map_text_new))
            findViewById<RelativeLayout>(R.id.ly_measure_edit_location_layout).visibility = View.INVISIBLE
            findViewById<RelativeLayout>(R.id.ly_measure_edit_location_text_area).visibility = View.VISIBLE
            // In new mode the prompt text acts as the button that fetches the current location.
            findViewById<TextView>(R.id.tv_measure_edit_map_text).setOnClickListener {
                val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
                // When the GPS provider is off, the dialog is shown and no permission is
                // requested.
                if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    showNoGpsDialog()
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    requestLocation()
                } else {
                    val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
                    val permissionChecks = permissions.map {
                        ContextCompat.checkSelfPermission(getApplicationContext(), it)
                    }

                    if (permissionChecks.any { permissionCheck ->
                        permissionCheck != PackageManager.PERMISSION_GRANTED
                    }) {
                        // The answer arrives asynchronously in onRequestPermissionsResult, which
                        // continues to requestLocation or shows the dialog.
                        ActivityCompat.requestPermissions(this, permissions, permissionRequestCode)
                    } else {
                        requestLocation()
                    }
                }
            }

        }

        // Hides the soft keyboard when the memo field loses focus.
        findViewById<EditText>(R.id.et_measure_edit_memo).setOnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.hideSoftInputFromWindow(v.windowToken, 0)
            }
        }

        ThemeHelper.applyTheme(applicationContext, findViewById<LinearLayout>(R.id.ly_measure_edit_parent))
        // Pairs with ActivityTracker.start in onCreate and runs only after all views are set up,
        // which happens after the tag fetch finishes.
        ActivityTracker.stop()
    }

    /**
     * Uses the first non-null last known location from the enabled providers, in the order
     * getProviders returns them. No fresh fix is requested, so a device without a cached position
     * gets the GPS dialog.
     */
    private fun requestLocation() {
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager

        var location: Location? = null
        val providers = locationManager.getProviders(true)
        for (provider in providers) {
            DebugLog.info("provider = " + provider)
            location = locationManager.getLastKnownLocation(provider)
            if (location != null) {
                DebugLog.info("get location")
                break
            }
        }
        // 現在地が取得できたら
        if (location != null) {
            latitude = location.latitude
            longitude = location.longitude
            altitude = location.altitude // 標高
            accuracy = location.accuracy // 精度

            // The location fields are set before this call, so onMapReady centres on the new
            // position.
            mapFragment.getMapAsync(this)

            findViewById<RelativeLayout>(R.id.ly_measure_edit_location_layout).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.ly_measure_edit_location_text_area).visibility = View.INVISIBLE


        } else { // GPSをONにするアラートを表示
            showNoGpsDialog()

        }


    }

    /**
     * The request code check keeps results of other permission requests from reaching this
     * handler's logic.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == permissionRequestCode) {
            // Only a single granted result goes on to requestLocation. Any other shape, including
            // an empty grantResults array from an interrupted request, shows the dialog.
            if((grantResults.size != 1) || (grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
                showNoGpsDialog()
            } else {
                requestLocation()
            }
        }
    }

    /**
     * Informational only: the single button just closes the dialog and starts no settings screen.
     */
    private fun showNoGpsDialog() {
        // GPSをONにするアラートを表示
        val builder = AlertDialog.Builder(this)
        builder.setMessage(resources.getString(R.string.measure_edit_measure_map_not_gps))
        builder.setPositiveButton(resources.getString(R.string.dialog_positive)) { dialog, which -> }
        builder.create().show()
    }


    /**
     * Reads the location fields when the callback fires, so it shows the most recently set
     * position. It places one marker and centres the camera there at zoom level 13.
     */
    override fun onMapReady(googleMap: GoogleMap?) {
        val latLng = LatLng(latitude, longitude)
        googleMap?.setMapType(GoogleMap.MAP_TYPE_NORMAL)
        googleMap?.addMarker(MarkerOptions().position(latLng))

        val cameraBuilder = CameraPosition.builder()
        cameraBuilder.target(latLng)
        cameraBuilder.zoom(13.0f)
        val cameraPosition = cameraBuilder.build()
        googleMap?.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
    }


    /**
     * Builds the update from the memo field, resultList's karte and tags, and the location fields;
     * only the server response decides whether the screen closes.
     */
    private fun saveRecord() {
        val record = ResultRecord()

        val et_measure_edit_memo = findViewById<EditText>(R.id.et_measure_edit_memo)
        record.memo = et_measure_edit_memo.text.toString()

        val karte = resultList.karte
        if (karte != null)
            record.karte = karte

        record.userTags = resultList.userTags
        record.stressTags = resultList.stressTags


        // Coordinates are rounded half up to 8 decimal places before being turned into a string,
        // so 35.123456789 becomes "35.12345679". A value of exactly 0.0 is sent as null.
        record.latitude = if (latitude == 0.0) (null) else BigDecimal(latitude).setScale(8, BigDecimal.ROUND_HALF_UP).toDouble().toString()
        record.longitude = if (longitude == 0.0) (null) else BigDecimal(longitude).setScale(8, BigDecimal.ROUND_HALF_UP).toDouble().toString()

        // A zero altitude is sent as 0F; any other value is narrowed from Double to Float.
        record.altitude = if (altitude == 0.0) 0.0F else altitude.toFloat()
        record.accuracy = accuracy

        val dateFormatter = DateFormatter(this)
        // The record date is the time of saving, not the time of measurement.
        record.date = dateFormatter.format(DateFormatter.dateTimeFormat, Date())

        // The update is keyed by resultList.id. On success the caller gets resultList, which
        // carries the tag edits, while the new memo and location went only into record.
        MeasureLoader(this).update(record, resultList.id,
                object : Response.Listener<ResultRecord> {
                    // On success, returns RESULT_OK with resultList in the result intent and
                    // closes the screen.
                    override fun onResponse(record: ResultRecord?) {
                        Toast.makeText(applicationContext,
                                R.string.measure_edit_complete_toast, Toast.LENGTH_SHORT).show()
                        val intent = Intent()
                        intent.putExtra(IntentExtra.RESULTLIST.key, resultList)
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    }
                },
                object : Response.ErrorListener {
                    // On error the screen stays open with its edits intact, so the user can save
                    // again.
                    override fun onErrorResponse(error: VolleyError?) {
                        Toast.makeText(applicationContext,
                                R.string.error_toast,
                                Toast.LENGTH_SHORT).show()
                    }
                },
                object : DialogInterface.OnCancelListener {
                    // A cancelled request is reported with the same toast as an error.
                    override fun onCancel(dialog: DialogInterface?) {
                        Toast.makeText(applicationContext,
                                R.string.error_toast,
                                Toast.LENGTH_SHORT).show()
                    }

                })


    }

    /**
     * Of the three fetch callbacks, the first stores the fetched tag state and the other two both
     * call bindViews; the error path shows a toast first. As a result the screen is built
     * whichever way the fetch ends, using whatever tag state was stored.
     */
    private fun loadTags() {
        val tagManager = StressTagManager(this)
        tagManager.fetch({ tagState ->
            tagManager.saveTagState(tagState)
        }, {
            bindViews()
        }, {
            Toast.makeText(applicationContext,
                    R.string.error_toast,
                    Toast.LENGTH_SHORT).show()
            bindViews()
        })
    }

    /**
     * Rebuilds the tag grid adapter from the stored tag state, marking every tag id found in
     * resultList as selected.
     */
    private fun setupTagGrid() {
        val tagState = StressTagManager(this).loadTagState()

        // one extra cell while fewer than 10 tags exist
        var initCnt = if (10 > tagState.count) (1) else (0)

        val maxCnt = tagState.tags.size + initCnt

        var selectedTagIds= ArrayList<Int>()

        // Stress and user tag ids are merged into one list of Ints, because the adapter marks
        // selections by id without telling the two kinds apart.
        for (tagId in resultList.stressTags) {
            selectedTagIds.add(tagId.toInt())
        }
        for (tagId in resultList.userTags) {
            selectedTagIds.add(tagId.toInt())
        }

        findViewById<FullHeightGridView>(R.id.ly_measure_edit_tag).adapter = TagGridAdapter(
                this,
                maxCnt,
                tagState.tags,
                selectedTagIds,
                initCnt == 1,
                this
        )
    }

    /**
     * isFirst chooses the list: true adds to userTags, false adds to stressTags.
     */
    override fun onTagAdded(tagData: TagData, isFirst: Boolean) {
        addTag(tagData.id.toString(), isFirst)
    }

    /**
     * Stores the new value through StressTagManager, adds it as a user tag, and then rebuilds the
     * grid so the new tag shows up as selected.
     */
    override fun onValueSelected(value: RecordValue) {
        StressTagManager(this).addValue(value)
        addTag(value.id.toString(), true)
        setupTagGrid()
    }

    /**
     * Builds a new list without any entry whose numeric id equals tagData.id, so duplicates are
     * removed too. An empty list gives len -1 and skips the loop.
     */
    override fun onTagRemoved(tagData: TagData, isFirst: Boolean) {
        val tags = ArrayList<String>()
        if (isFirst) {
            run {
                var i = 0
                val len = resultList.userTags.size - 1
                while (i <= len) {
                    if (resultList.userTags.get(i).toInt() != tagData.id) {
                        tags.add(resultList.userTags.get(i))
                    }
                    i++
                }
            }
            resultList.userTags = tags
        } else {
            run {
                var j = 0
                val lenStressTags = resultList.stressTags.size - 1
                while (j <= lenStressTags) {
                    if (resultList.stressTags.get(j).toInt() != tagData.id) {
                        tags.add(resultList.stressTags.get(j))
                    }
                    j++
                }
            }
            resultList.stressTags = tags
        }
    }

    /**
     * Puts the new tag id at the front of the chosen list. No duplicate check is made, so adding
     * an id twice stores it twice.
     */
    private fun addTag(tag: String, isFirst: Boolean) {

        val tags = ArrayList<String>()
        tags.add(tag)
        if (isFirst) {
            tags.addAll(resultList.userTags)
            resultList.userTags = tags
        } else {
            tags.addAll(resultList.stressTags)
            resultList.stressTags = tags
        }


    }


    /**
     * Only defers to the superclass; it releases nothing of this class's own.
     */
    override fun onDestroy() {
        super.onDestroy()
    }
}
