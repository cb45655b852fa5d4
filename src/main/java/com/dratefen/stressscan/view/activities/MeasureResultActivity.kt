/*
 * Shows one saved stress measurement that arrives through the intent, and lets the user edit or
 * delete it. onCreate sets up the toolbar back button, the edit menu and the delete link. It then
 * reads the ResultListEntity extra into mStressLists and either shows the network error dialog or
 * shows a progress dialog and calls initView. initView fills the score, heart rate, memo, tags,
 * map and karte sections from mStressLists, dismisses the progress dialog, and runs again when the
 * edit screen returns an updated entity. The map callback, the deletion and the back navigation
 * all read that same mStressLists, so it must be set before any of them run.
 */
package com.dratefen.stressscan.view.activities

import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.dratefen.stressscan.R
import com.dratefen.stressscan.controller.helper.listener.errorDialogCloseListener
import com.dratefen.stressscan.controller.utils.ComProgressDialog
import com.dratefen.stressscan.controller.utils.DateFormatUtil
import com.dratefen.stressscan.controller.utils.EventTracker
import com.dratefen.stressscan.controller.utils.MeasureUtil
import com.dratefen.stressscan.controller.utils.NetworkErrorDialog
import com.dratefen.stressscan.model.api.StressScanApi
import com.dratefen.stressscan.model.api.StressScanModel
import com.dratefen.stressscan.model.db.RealmWrapper
import com.dratefen.stressscan.model.db.ResultListEntityDB
import com.dratefen.stressscan.model.entity.MeasureInfoEntity
import com.dratefen.stressscan.model.entity.ResultListEntity
import com.dratefen.stressscan.model.enumerate.BaseSetting
import com.dratefen.stressscan.view.adapters.MeasureResultTagAdapter
import com.dratefen.stressscan.view.widgets.FullHeightGridView
import com.dratefen.stressscan.view.widgets.SwitchColorImageView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapFragment
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions

import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

import timber.log.Timber

/**
 * ストレス計測結果画面
 * @see BaseActivity
 */
class MeasureResultActivity : BaseActivity(), OnMapReadyCallback, errorDialogCloseListener {
    /**
     * The network error dialog is given this activity as its close listener, so confirming that
     * dialog closes the whole screen.
     */
    override fun onPositiveClick() {
        finish()
    }

    /**
     * Holds the map; initView shows it only when both coordinates are present, and shows the
     * sibling text area in the other case.
     */
    lateinit var mMapVisibleLayout: RelativeLayout
    lateinit var mMapInvisibleLayout: RelativeLayout

    /**
     * Created in onCreate before initView runs, because initView needs it to load the tag master
     * list.
     */
    private lateinit var mRealmWrapper: RealmWrapper

    /**
     * DB保存対象オブジェクトリスト
     */
    var mStressLists: ResultListEntity? = null
    /**
     * Lets onActivityResult tell the edit screen's reply apart from any other result.
     */
    val REQUEST_CODE_EDIT = 201

    /**
     * ストレス計測結果画面処理を行う
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_measure_result)

        // realm初期化
        mRealmWrapper = RealmWrapper(applicationContext)

        // タイトル・ボタン・背景
        // ☆Toolbarセッティング
        val toolbar = findViewById(R.id.toolbar) as Toolbar
        // Toolbarにナビゲーションアイコンの追加
        toolbar.setNavigationIcon(R.drawable.ic_back_green)

        // ナビゲーションアイコンがタップされたときの処理
        toolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Goes through the overridden onBackPressed, so the toolbar arrow also opens the
                // history screen instead of just popping this one.
                onBackPressed()
            }
        })

        // メニュー
        toolbar.inflateMenu(R.menu.measure_result)
        toolbar.setOnMenuItemClickListener(object : Toolbar.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                when (item.itemId) {
                    R.id.menu_measure_result_edit -> {
                        //EDIT
                        val i = Intent(applicationContext, MeasureEditActivity::class.java)
                        // Hands the currently shown entity to the editor, which sends the changed
                        // entity back under the same extra name.
                        i.putExtra(BaseSetting.IntentExtraName.RESULTLIST.intentName, mStressLists)
                        i.putExtra(BaseSetting.IntentExtraName.EDITFLG.intentName, true)
                        i.putExtra(BaseSetting.IntentExtraName.RESULTFLG.intentName, false)
                        startActivityForResult(i, REQUEST_CODE_EDIT)
                    }
                    else -> {
                    }
                }
                // Returning false reports the menu item as not consumed, even after the edit
                // screen has been started.
                return false
            }
        })

        // リンク(記録を削除)クリックイベント
        val textViewDelete = findViewById(R.id.tv_measure_result_delete) as TextView
        textViewDelete.setOnClickListener(object : View.OnClickListener {
            /**
             * リンク(記録を削除)クリックイベント
             * @param v コントロールオブジェクト
             */
            override fun onClick(v: View) {
                // Asks for confirmation first; the negative button only dismisses the dialog and
                // nothing is deleted.
                val builder = AlertDialog.Builder(this@MeasureResultActivity)
                builder.setTitle(resources.getString(R.string.measure_result_measure_deletemsg_message))
                builder.setPositiveButton(resources.getString(R.string.dialog_positive)
                ) { dialog, which ->
                    deleteResult()
                    // イベントを送信
                    EventTracker.sendEvent(EventTracker.Category.Result, "delete", "", null)
                    // deleteResult only starts an asynchronous request, so the screen moves on to
                    // history before the server has replied.
                    dialog.dismiss()
                    //計測結果を戻す
                    onBackPressed()
                }.setNegativeButton(resources.getString(R.string.dialog_negative)
                ) { dialog, which -> dialog.dismiss() }.create().show()

            }
        })

        // データを設定
        mStressLists = intent.extras!!.getSerializable(BaseSetting.IntentExtraName.RESULTLIST.intentName ) as ResultListEntity

        //ネットワーク状況のチェック
        if (!(NetworkErrorDialog.checkNetwork(applicationContext))) {
            // Without a network connection, initView is never called and the screen shows no data;
            // the only way out of the error dialog ends the activity through onPositiveClick.
            networkError()
        } else {
            // The dialog opened here is dismissed at the end of initView.
            ComProgressDialog.showDialog(this)
            initView()
        }
    }

    /**
     * 編集完了
     * @param requestCode リクエストコード
     * @param resultCode リザルトコード
     * @param data データ
     * @see BaseActivity.onActivityResult
     */
    override// 編集完了
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only RESULT_OK is handled, so a cancelled edit leaves the shown values as they were.
        if (resultCode == AppCompatActivity.RESULT_OK) {
            when (requestCode) {
                REQUEST_CODE_EDIT -> {
                    // データを設定
                    mStressLists = data!!.extras!!.getSerializable(BaseSetting.IntentExtraName.RESULTLIST.intentName) as ResultListEntity

                    // Redraws every section from the entity returned by the editor, including the
                    // map, tags and karte visibility.
                    initView()
                }

                else -> {
                }
            }
        }
    }

    /**
     * 画面表示を制御する
     */
    fun initView() {
        // とりまとめ部の背景色
        val stressBackColor = findViewById(R.id.ly_measure_top) as RelativeLayout
        // The cast to Int requires a non-null stress level; a null level throws instead of picking
        // a color.
        stressBackColor.setBackgroundResource(MeasureUtil.getStressColor(mStressLists?.stressLevel as Int))

        // フィーリングTIPSの背景色
        val tipsBackColor = findViewById(R.id.ly_feeling_tips) as RelativeLayout
        tipsBackColor.setBackgroundResource(MeasureUtil.getStressColor(mStressLists?.stressLevel as Int))

        // 計測日時
        val measureDate = DateFormatUtil.getDateFromString(mStressLists?.created)

        // タイトルの日付
        var toolbar = findViewById(R.id.toolbar) as Toolbar
        // The title uses the measurement's creation time, parsed from its string form.
        toolbar.setTitle(resources.getString(R.string.measure_result_measure_top_date, DateFormatUtil.getFormatDateToStr(DateFormatUtil.format2, measureDate)))

        // ストレス値
        var textStressValue = findViewById(R.id.tv_measure_stress_average) as TextView
        textStressValue.text = mStressLists?.stressLevel.toString()
        // 心拍値
        val textHeartValue = findViewById(R.id.tv_measure_heart_average) as TextView
        // Rounds the float average to the nearest whole number, so 72.5 becomes 73 and 72.4
        // becomes 72.
        textHeartValue.text = Math.round(mStressLists?.averageHeartRate as Float).toString()

        var memo = mStressLists?.memo

        // A null or empty memo shows a placeholder text in the secondary text color.
        if (memo.isNullOrEmpty()) {
            (findViewById(R.id.tv_measure_result_memo) as TextView).setTextColor(ContextCompat.getColor(this, R.color.sub_text_color))
            (findViewById(R.id.tv_measure_result_memo) as TextView).setText(getString(R.string.measure_result_measure_memo_empty))
        } else {
            (findViewById(R.id.tv_measure_result_memo) as TextView).setTextColor(ContextCompat.getColor(this, R.color.text_color))
            var tvMemo = findViewById(R.id.tv_measure_result_memo) as TextView
            tvMemo.text = memo!!
        }

        // Common tag IDs are collected first and personal tags after them, both parsed from
        // strings; a non-numeric entry throws NumberFormatException.
        var tagDisp = ArrayList<Int>()
        for(tag in mStressLists?.commonTags as List<String>) {
            tagDisp.add(Integer.parseInt(tag))
        }

        for (tag in mStressLists?.tags as List<String>) {
            tagDisp.add(Integer.parseInt(tag))
        }

        // With no tags from either list, the grid is hidden and a "none" label is shown in its
        // place.
        if (tagDisp.size == 0) {
            (findViewById(R.id.ly_measure_result_tag) as FullHeightGridView).visibility = View.GONE
            (findViewById(R.id.tv_measure_result_tag_none) as TextView).visibility = View.VISIBLE
        } else {
            (findViewById(R.id.tv_measure_result_tag_none) as TextView).visibility = View.GONE
            (findViewById(R.id.ly_measure_result_tag) as FullHeightGridView).visibility = View.VISIBLE

            // The adapter receives the full tag master list together with the selected IDs and
            // their count, and resolves which tags to draw from those.
            val tagData = MeasureTagActivity.getTagList(this, mRealmWrapper)
            (findViewById(R.id.ly_measure_result_tag) as FullHeightGridView).adapter = MeasureResultTagAdapter(this, tagDisp.size, tagData.tagDataList, tagDisp)
        }

        // MAP
        mMapVisibleLayout = findViewById(R.id.ly_measure_result_location_layout) as RelativeLayout
        mMapInvisibleLayout = findViewById(R.id.ly_measure_result_location_text_area) as RelativeLayout
        val mapFragment = fragmentManager.findFragmentById(R.id.map_measure_result_location) as MapFragment

        // A missing or empty value for either coordinate counts as "no location", because the map
        // cannot be centered on half a position.
        if (mStressLists?.gpsLatitude.isNullOrEmpty() || mStressLists?.gpsLongitude.isNullOrEmpty()) {
            //ロケーションを使ってない場合は、ロケーションのところは真っ白でデータを表示しない
            mMapVisibleLayout.visibility = View.INVISIBLE
            // INVISIBLE rather than GONE keeps the map area's space in the layout, so the text
            // area takes its place without the page shifting.
            mMapInvisibleLayout.visibility = View.VISIBLE
        } else {
            //ロケーションを使っている場合は、ロケーションのところはマップを表示
            mMapVisibleLayout.visibility = View.VISIBLE
            mMapInvisibleLayout.visibility = View.INVISIBLE
            // onMapReady runs later, and only on this branch, so it can rely on both coordinate
            // strings being non-empty.
            mapFragment.getMapAsync(this)
        }

        // The !! here throws if no entity was loaded, so this line also serves as a check before
        // the sections below are filled.
        Timber.d("resultActivity measureInfo=" + mStressLists!!.measureInfo)
        // A record without measureInfo hides both the karte section and the feeling tips; one with
        // it shows them again.
        if (mStressLists?.measureInfo == null) {   //データが存在しない場合

            (findViewById(R.id.ly_measure_result_karte) as LinearLayout).visibility = View.GONE
            (findViewById(R.id.ly_feeling_tips) as RelativeLayout).visibility = View.GONE
        } else {
            (findViewById(R.id.ly_measure_result_karte) as LinearLayout).visibility = View.VISIBLE
            (findViewById(R.id.ly_feeling_tips) as RelativeLayout).visibility = View.VISIBLE
            // Only reached when measureInfo is non-null, so the nested !! cannot fail at this
            // point.
            setMeasureInfo(mStressLists!!.measureInfo!!)
        }
        ComProgressDialog.dismissDialog()
    }

    /**
     * Fills the karte section and the feeling tips from the answers stored with the measurement.
     */
    private fun setMeasureInfo(measureInfo: MeasureInfoEntity) {
        // お悩み具合
        val textFeeling = findViewById(R.id.tv_measure_result_karte_stress_feeling) as TextView
        textFeeling.text = measureInfo.subjectiveStressLevel.toString()

        // 睡眠時間 null or 0 は非表示
        if (measureInfo.sleepMinutes != null && measureInfo.sleepMinutes != 0) {
            val textSleep = findViewById(R.id.tv_measure_result_karte_sleep) as TextView
            // Shows minutes as decimal hours: 450 gives "7.5" and 480 gives "8.0". A null or zero
            // value leaves the field blank instead.
            textSleep.text = "" + measureInfo.sleepMinutes!!.toInt().toDouble() / 60
        } else {
            (findViewById(R.id.tv_measure_result_karte_sleep) as TextView).text = ""
        }


        // 体位
        val poseImage = findViewById(R.id.iv_measure_result_karte_pose) as SwitchColorImageView
        val posture = measureInfo.posture
        // Only three posture strings are recognised; any other value keeps whatever image the
        // layout already had.
        if (posture == BaseSetting.MeasurePoseString.STANDING.pose) {
            poseImage.setImageResource(R.drawable.ic_standing)
        } else if (posture == BaseSetting.MeasurePoseString.SITTING.pose) {
            poseImage.setImageResource(R.drawable.ic_sitting)
        } else if (posture == BaseSetting.MeasurePoseString.LYING.pose) {
            poseImage.setImageResource(R.drawable.ic_lying)
        }
        // Marks the pose image as selected so it is drawn in its highlight color.
        poseImage.setSelectedAndColor(true)

        // フィーリングTIPS
        val feelingTips = findViewById(R.id.tv_feeling_tips) as TextView
        // A missing subjective level or stress level is passed as 0 when the tip text is chosen.
        feelingTips.text = MeasureUtil.getFeelingTipsText(applicationContext, measureInfo.subjectiveStressLevel ?: 0, mStressLists?.stressLevel ?: 0)
    }

    /**
     * MAPを表示する
     * @param gMap マップオブジェクト
     */
    override fun onMapReady(gMap: GoogleMap?) {
        /** 緯度と経度を取得  */
        val latLng = LatLng(java.lang.Double.parseDouble(mStressLists?.gpsLatitude!!), java.lang.Double.parseDouble(mStressLists?.gpsLongitude!!))
        // A null map skips the marker and the camera setup; the coordinates were already parsed
        // above and throw if they are not numeric.
        gMap?.let {
            // 地図の種類を設定
            it.mapType = GoogleMap.MAP_TYPE_NORMAL
            // マーカーを追加
            it.addMarker(MarkerOptions().position(latLng))
            // カメラを設定・移動
            val cameraPos = CameraPosition.builder().target(latLng).zoom(13f).build()
            // Moves the camera straight to zoom level 13 on the marker, without animation.
            it.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPos))
        }
    }

    /**
     * 計測結果画面戻るボタン押下イベント
     */
    override fun onBackPressed() {
        // Back always opens a new history screen and finishes this one, whatever screen started
        // it.
        val homeIntent = Intent(this, HistoryActivity::class.java)
        startActivity(homeIntent)
        finish()
    }

    internal fun deleteResult() {
        val restAdapter = StressScanModel.getRestAdapter()
        val apiService = restAdapter.create(StressScanApi::class.java)
        // The server record is deleted by its ID, sent as a string.
        apiService.deleteResult(mStressLists?.id.toString(), object : Callback<Response> {
            override fun success(responses: Response, response: Response) {

                // A separate wrapper is used inside the callback; use closes its Realm once the
                // transaction ends.
                var realmWrapperTemp = RealmWrapper(this@MeasureResultActivity)
                realmWrapperTemp.realm.use { realm ->
                    realm.executeTransaction {
                        // 削除
                        var delete = it.where(ResultListEntityDB::class.java).equalTo("id", mStressLists!!.id).findFirst()
                        // Linked tags, measure info and common tags are deleted before the parent,
                        // because deleting the parent alone would leave them stored in Realm.
                        delete.tags.deleteAllFromRealm()
                        delete.measureInfo?.deleteFromRealm()
                        delete.commonTags.deleteAllFromRealm()
                        delete.deleteFromRealm()
                    }
                }
            }

            override fun failure(error: RetrofitError?) {
                // On failure the error is only logged, and the local record remains in Realm.
                Timber.e("MeasureResultActivity deleteResult error = " + error?.message, error)
            }
        })
    }

    private fun networkError() {
        // This activity serves as both the dialog's context and its close listener.
        NetworkErrorDialog.showErrorDialog(this, this)
    }
}
