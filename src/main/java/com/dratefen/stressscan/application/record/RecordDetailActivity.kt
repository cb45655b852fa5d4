/*
 * Shows one saved stress measurement record on a detail screen, taken from the launching Intent as
 * a serialized ResultListEntity. onCreate wires the toolbar, delete button and record, then
 * updateViews fills every section from resultList: background colour, date title, averages, memo,
 * tags, map and the optional karte. When updateViews finds coordinates it requests the map, and
 * onMapReady later places a marker from the same record. A result carrying an updated record with
 * this screen's request code replaces resultList and redraws the views, while refreshFromActivity
 * lets outside code start a reload through MeasureLoader.
 */
package com.dratefen.stressscan.application.record

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import base.app.core.ViewIds
import base.app.core.data.MeasureLoader
import base.app.core.data.StressTagManager
import base.app.core.util.ActivityTracker
import base.app.core.util.ColorHelper
import base.app.core.util.ColorResolver
import base.app.core.util.DateFormatter
import base.app.core.util.IntentExtra
import base.app.core.util.Pose
import com.dratefen.stressscan.R
import com.dratefen.stressscan.application.BaseActivity
import com.dratefen.stressscan.application.history.HistoryActivity
import com.dratefen.stressscan.application.widgets.ActivityCloseListener
import com.dratefen.stressscan.application.widgets.FullHeightGridView
import com.dratefen.stressscan.application.widgets.SwitchColorImageView
import com.dratefen.stressscan.application.widgets.TagGridAdapter2
import com.dratefen.stressscan.data.entity.Karte
import com.dratefen.stressscan.data.entity.ResultListEntity
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapFragment
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import debug.log.DebugLog
import java.util.ArrayList

class RecordDetailActivity : BaseActivity(), OnMapReadyCallback, ActivityCloseListener {

    /**
     * The record every view is drawn from; it is readable from outside but assigned only inside
     * this class, in onCreate and onActivityResult.
     */
    var resultList: ResultListEntity ?= null
        private set
    /**
     * Matched in onActivityResult; the parameter of the same name shadows it there, hence
     * this.requestCode.
     */
    val requestCode = 201

    /*! Callback: 地図表示.
     */
    override fun onMapReady(googleMap: GoogleMap?) {
        val latlng = LatLng(resultList!!.latitude!!.toDouble(), resultList!!.longitude!!.toDouble())

        //  GoogleMap による地図表示.
        googleMap?.let {
            //  通常の地図を表示
            it.mapType = GoogleMap.MAP_TYPE_NORMAL
            //  マーカーを表示
            val marker = MarkerOptions()
            marker.position(latlng)
            it.addMarker(marker)
            //  カメラ位置を設定
            val camera = CameraPosition.builder()
            camera.target(latlng)
            // Same position and zoom on every call, so the camera always centres on the marker.
            camera.zoom(13f)
            //  カメラを動かす
            it.a(CameraUpdateFactory.newCameraPosition(camera.build()))
        }
    }

    /*! Callback: 詳細画面を閉じる.
     */
    override fun closeActivity() {
        finish()
    }

    /*! Result: 更新されたレコードを受け取る
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both checks are needed: any other request code or a cancelled result leaves the current
        // record and views unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == this.requestCode) {
            //  レコード取得
            val extras = data?.getExtras()!!
            resultList = extras.getSerializable(IntentExtra.RESULTLIST.key()) as ResultListEntity
            //  画面更新
            updateViews()
        }
    }

    /*! バック処理.
     */
    override fun onBackPressed() {
        // Replaces the default back behaviour: it opens the history screen explicitly and then
        // closes this one.
        startActivity(Intent(this, HistoryActivity::class.java))
        finish()
    }

    /*! OnCreate: ActivityCreate.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //  レイアウト
        setContentView(R.layout.activity_record_detail)

        //  ツールバー.
        val toolbar = findViewById<Toolbar>(ViewIds.toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_back_green)
        toolbar.setNavigationOnClickListener(NavigationClickListener(this))
        toolbar.inflateMenu(R.menu.measure_result)
        toolbar.setOnMenuItemClickListener(MenuItemClickListener(this))

        //  削除処理.
        val delete = findViewById<TextView>(ViewIds.tv_measure_result_delete)
        delete.setOnClickListener(DeleteClickListener(this))

        //  レコード取得
        resultList = intent.extras!!.getSerializable(IntentExtra.RESULTLIST.key()) as ResultListEntity

        ActivityTracker.register(this)

        updateViews()
    }

    private fun bindKarte(karte: Karte) {
        // Feeling: a null feeling leaves the label empty.
        val feeling = findViewById<TextView>(ViewIds.tv_measure_result_karte_stress_feeling)
        // A null feeling gives setText(null), which shows an empty label.
        feeling.setText(karte.stressFeeling?.toString())

        // Sleep
        karte.sleepMinutes?.let {
            // Zero minutes is skipped, leaving the label as the layout set it; otherwise minutes
            // become hours, for example 90 gives "1.5".
            if (it != 0) {
                val sleep = findViewById<TextView>(ViewIds.tv_measure_result_karte_sleep)
                sleep.setText((it / 60.0).toString())
            }
        }

        // Pose
        val image = findViewById<SwitchColorImageView>(ViewIds.iv_measure_result_karte_pose)
        // A pose code matching none of the three keeps whatever image the layout supplied, though
        // it is still marked selected below.
        when (karte.pose) {
            Pose.STANDING.code() -> image.setImageResource(R.drawable.ic_standing)
            Pose.SITTING.code() -> image.setImageResource(R.drawable.ic_sitting)
            Pose.LYING.code() -> image.setImageResource(R.drawable.ic_lying)
        }
        image.setSelectedWithColor(true)

        // StressLevel Tips
        val tv_tips = findViewById<TextView>(ViewIds.tv_feeling_tips)
        // Missing feeling or stress level falls back to 0 before the tip text is picked.
        val feelingValue = karte.stressFeeling ?: 0
        val stressLevel = resultList?.stressLevel ?: 0
        val tipsText = ColorResolver.tipText(applicationContext, feelingValue, stressLevel)
        tv_tips.text = tipsText
    }

    /*! 画面更新.
     */
    fun updateViews() {
        //  背景色.
        val ly_top = findViewById<RelativeLayout>((ViewIds.ly_measure_top))
        // The unsafe cast throws if the record or its stressLevel is null; the same colour is
        // reused for the tips panel.
        ly_top.setBackgroundResource(ColorResolver.background(resultList?.stressLevel as Int))

        val ly_feeling_tips = findViewById<RelativeLayout>(ViewIds.ly_feeling_tips)
        ly_feeling_tips.setBackgroundResource((ColorResolver.background(resultList?.stressLevel as Int)))

        //  タイトル.
        val formatter = DateFormatter(this)
        val measureDate = formatter.parse(resultList?.date)
        val toolbar = findViewById<Toolbar>(ViewIds.toolbar)
        val res = this.getResources()
        // The stored date string is parsed, then formatted in the localized style and inserted
        // into the title template.
        toolbar.title = res.getString(R.string.measure_result_measure_top_date, DateFormatter(this).format(DateFormatter.DateFormat.localized(), measureDate))

        //  ストレス平均.
        val tv_stress_average = findViewById<TextView>(ViewIds.tv_measure_stress_average)
        tv_stress_average.text = resultList?.stressLevel.toString()

        //  心拍平均.
        val tv_heart_rate = findViewById<TextView>(ViewIds.tv_measure_heart_average)
        // The cast throws on a null average; Math.round on a Float rounds half up, so 72.5 shows
        // as 73 and 72.4 as 72.
        tv_heart_rate.text = Math.round(resultList?.heartAverage as Float).toString()

        //  MEMOテキスト.
        val memoText = resultList?.memo
        // Null and empty memos are treated alike: the placeholder string is shown in the secondary
        // text colour.
        if (memoText == null || memoText.length == 0) {
            val memo = findViewById<TextView>(ViewIds.tv_measure_result_memo)
            memo.setTextColor(ColorHelper.colorOf(this, R.color.sub_text_color))
            val tv_memo = findViewById<TextView>(ViewIds.tv_measure_result_memo)
            tv_memo.text = getString(R.string.measure_result_measure_memo_empty)
        } else {
            run {
                val tv_memo = findViewById<TextView>(ViewIds.tv_measure_result_memo)
                tv_memo.setTextColor(ColorHelper.colorOf(this, R.color.text_color))
            }
            val tv_memo = findViewById<TextView>(ViewIds.tv_measure_result_memo)
            tv_memo.text = memoText
        }

        //  タグ列.
        val tags = ArrayList<Int?>()
        // Primary tags come first and secondary after, so ["3"] and ["7","1"] give [3, 7, 1]; a
        // non-numeric entry makes parseInt throw.
        for (tag in resultList?.primaryTags as List<String>) {
            tags.add(Integer.parseInt(tag))
        }
        for (tag in resultList?.secondaryTags as List<String>) {
            tags.add(Integer.parseInt(tag))
        }

        // With no tags at all, the grid is hidden and the "no tags" label is shown in its place.
        if (tags.size == 0) {
            val gv_tags = findViewById<GridView>(ViewIds.ly_measure_result_tag)
            gv_tags.visibility = View.GONE

            val empty_tags = findViewById<TextView>(ViewIds.tv_measure_result_tag_none)
            empty_tags.visibility = View.VISIBLE
        } else {
            run {
                val empty_tags = findViewById<TextView>(ViewIds.tv_measure_result_tag_none)
                empty_tags.visibility = View.GONE
            }
            val gv_tags = findViewById<GridView>(ViewIds.ly_measure_result_tag)
            gv_tags.visibility = View.VISIBLE

            //  タグ色.
            val tagManager = StressTagManager(this).load()
            // Colours come from the freshly loaded tag manager and are given to the adapter
            // together with the parsed tag numbers.
            val colors = tagManager.tagColors()
            val adapter = TagGridAdapter2(this, tags.size, colors, tags)
            run {
                // Looks up the same view ID again, this time typed as FullHeightGridView, to set
                // the adapter.
                val gv_tags = findViewById<FullHeightGridView>(ViewIds.ly_measure_result_tag)
                gv_tags.adapter = adapter
            }
        }

        //  GoogleMaps.
        val map = fragmentManager.findFragmentById(R.id.map_measure_result_location) as MapFragment
        val latitude = resultList?.latitude
        val longitude = resultList?.longitude

        // A null or empty latitude or longitude hides the map area with INVISIBLE, so its space is
        // kept, and shows the text area instead.
        if (latitude == null || latitude == ""
                || longitude == null || longitude == "") {
            val ly_location = findViewById<RelativeLayout>(ViewIds.ly_measure_result_location_layout)
            ly_location.visibility = View.INVISIBLE
            val ly_location_text = findViewById<RelativeLayout>(ViewIds.ly_measure_result_location_text_area)
            ly_location_text.visibility = View.VISIBLE
        } else {
            val ly_location = findViewById<RelativeLayout>(ViewIds.ly_measure_result_location_layout)
            ly_location.visibility = View.VISIBLE
            val ly_location_text = findViewById<RelativeLayout>(ViewIds.ly_measure_result_location_text_area)
            ly_location_text.visibility = View.INVISIBLE
            // Registers this activity as the callback, so onMapReady runs once the map is
            // available.
            map.getMapAsync(this)
        }

        DebugLog.log("resultActivity measureInfo=" + resultList!!.karte)
        // Without a karte, the karte block and the tips panel are both removed from the layout
        // with GONE.
        if (resultList?.karte == null) {
            val ly_karte = findViewById<LinearLayout>(ViewIds.ly_measure_result_karte)
            ly_karte.visibility = View.GONE
            val ly_tips = findViewById<RelativeLayout>(ViewIds.ly_feeling_tips)
            ly_tips.visibility = View.GONE
        } else {
            bindKarte(resultList!!.karte!!)
        }

        // Called at the end of every redraw, so a record update from onActivityResult is tracked
        // as well.
        ActivityTracker.trackScreen()
    }

    private fun loadRecordData() {
        val measureLoader = MeasureLoader(this)
        // A missing record ID is sent as 0; the loaded result and any error go to the two listener
        // objects built around this activity.
        measureLoader.loadRecord(resultList?.recordId ?: 0, HistoryView(this), RecordLoadErrorListener(this))
    }

    companion object {
        /**
         * Gives outside code a way to start the private reload for a given detail screen instance.
         */
        fun refreshFromActivity(activity: RecordDetailActivity) {
            activity.loadRecordData()
        }
    }
}
