/*
 * Lets the user edit the memo, sleep time, posture, tags and location of one stress measurement,
 * then sends the changes to the server and stores the server's reply in the local Realm database.
 * onCreate reads the measurement and the flags from the intent, then getTagList refreshes the
 * cached tag table from the API. Only after that request completes or fails does initView draw the
 * screen from the cache and call setEditView, which wires up the controls and dismisses the
 * progress dialog. Tag callbacks and control listeners change mStressLists and the gps fields in
 * place. The save menu item turns them into a JSON body in edit, and back returns mStressLists to
 * the caller.
 */
package com.dratefen.stressscan.view.activities

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatSeekBar
import android.support.v7.widget.Toolbar
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import com.dratefen.stressscan.R
import com.dratefen.stressscan.controller.utils.ComProgressDialog
import com.dratefen.stressscan.controller.utils.Const
import com.dratefen.stressscan.controller.utils.DateFormatUtil
import com.dratefen.stressscan.controller.utils.EventTracker
import com.dratefen.stressscan.controller.utils.KeyboardUtil
import com.dratefen.stressscan.controller.utils.MeasureUtil
import com.dratefen.stressscan.controller.utils.NetworkErrorDialog
import com.dratefen.stressscan.model.api.StressScanApi
import com.dratefen.stressscan.model.api.StressScanModel
import com.dratefen.stressscan.model.data.TagData
import com.dratefen.stressscan.model.db.RealmWrapper
import com.dratefen.stressscan.model.db.ResultListEntityDB
import com.dratefen.stressscan.model.db.TagEntityDB
import com.dratefen.stressscan.model.entity.EditStressEntity
import com.dratefen.stressscan.model.entity.ResultListEntity
import com.dratefen.stressscan.model.entity.TagEntity
import com.dratefen.stressscan.model.enumerate.BaseSetting
import com.dratefen.stressscan.view.adapters.MeasureEditTag
import com.dratefen.stressscan.view.adapters.MeasureTagAdapter
import com.dratefen.stressscan.view.widgets.FullHeightGridView
import com.dratefen.stressscan.view.widgets.SwitchColorImageView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapFragment
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.gson.GsonBuilder
import com.tbruyelle.rxpermissions.RxPermissions

import java.math.BigDecimal
import java.util.Date

import kotlin.properties.Delegates

import retrofit.mime.TypedByteArray
import retrofit.mime.TypedInput

import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import timber.log.Timber

/**
 * Acts as the map-ready callback for the location preview and as the tag adapter's callback, so
 * tag taps in the grid come back here and update mStressLists.
 */
class MeasureEditActivity : BaseActivity(), OnMapReadyCallback, MeasureTagAdapter.MeasureTagCallback {

    /**
     * The notNull delegate throws if this is read before onCreate assigns it, so no method that
     * touches the database may run earlier.
     */
    private var realmWrapper: RealmWrapper by Delegates.notNull() //Realmラッパー
    private lateinit var mapFragment: MapFragment //地図
    /**
     * Both an input and an output: it is read from the intent, changed by the tag and record
     * listeners, replaced by the server response after a save, and returned by back.
     */
    lateinit var mStressLists: ResultListEntity                     //計測結果リスト
    /**
     * Keeps the memo as it was when the screen opened, so onCompleted can tell whether the memo
     * changed during an edit.
     */
    var mBeforeMemo: String? = null
    /**
     * A latitude or longitude of 0.0 means "no location"; edit sends it as null, and the map close
     * button resets all four fields to zero.
     */
    private var gpsLatitude: Double = 0.0
    private var gpsLongitude: Double = 0.0
    private var altitude: Double = 0.0
    private var accuracy: Float = 0.0f
    /**
     * Set only by addTag and read only by the analytics calls after a successful save.
     */
    var mAddTagFlg = false
    var mEditFlg = false                    //編集フラグ false:新規 true:編集
    /**
     * When true, initView shows the record section, but setEditView hides it again if the
     * measurement has no measureInfo.
     */
    var mResultFlg = false

    lateinit var mMemoEditText: EditText  //メモ
    lateinit var mMapVisibleLayout: RelativeLayout
    lateinit var mMapInvisibleLayout: RelativeLayout
    lateinit var mMapText: TextView
    lateinit var mMapClose: ImageView
    /**
     * Rebuilt from the Realm tag table on each initView call.
     */
    lateinit var mTagList : ArrayList<TagEntity>

    /**
     * Used in new-entry mode to request coarse location permission before setGPS reads the last
     * known location.
     */
    internal lateinit var mPermissions : RxPermissions

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_measure_edit) //レイアウト設定

        // Stays visible through the tag download; setEditView dismisses it once the screen is
        // fully wired.
        ComProgressDialog.showDialog(this)
        //ツールバーの設定
        val toolbar = findViewById(R.id.toolbar) as Toolbar?
        toolbar!!.setNavigationIcon(R.drawable.ic_back_green) //戻るアイコン

        //戻るボタンタップ時
        toolbar.setNavigationOnClickListener { back() }

        // The save item calls edit; any other item does nothing, and the listener always returns
        // false.
        toolbar.inflateMenu(R.menu.measure_edit)
        toolbar.setOnMenuItemClickListener { menuItem ->
            when (menuItem.itemId) {
            //保存アイコン
                R.id.menu_measure_edit_save -> edit()
            //それ以外はなにもしない
            }
            return@setOnMenuItemClickListener false
        }

        mPermissions = RxPermissions(this)


        //realmラッパー初期化
        realmWrapper = RealmWrapper(this.applicationContext)

        //編集フラグ
        mEditFlg = intent.getBooleanExtra(BaseSetting.IntentExtraName.EDITFLG.intentName, false)

        //計測結果リストの保持
        mStressLists = intent.getSerializableExtra(BaseSetting.IntentExtraName.RESULTLIST.intentName) as ResultListEntity
        // Taken before any editing, so it holds the memo as it first came from the intent.
        mBeforeMemo = mStressLists.memo

        //詳細表示フラグ
        mResultFlg = intent.getExtras().getBoolean(BaseSetting.IntentExtraName.RESULTFLG.intentName, false)


        //タグ情報取得
        getTagList()


    }

    /**
     * Viewの描画設定
     */
    private fun initView() {
        //詳細を表示するか否か
        if (mResultFlg) {
            // Shows the record section only when a detailed result was requested.
            findViewById<View>(R.id.ly_measure_edit_karte).visibility = LinearLayout.VISIBLE //カルテ
        }

        // Reads the tag cache that getTagList has just refreshed, or the existing rows if the
        // request failed, in id order.
        val results = realmWrapper.realm.where(TagEntityDB::class.java).findAllSorted("id")

        mTagList = ArrayList<TagEntity>()
        // Each Realm tag is copied into a TagEntity, with its created and modified dates turned
        // back into ISO-style strings.
        if (results.isEmpty() == false && results.size > 0) {
            for (tagDB in results) {
                val entity = TagEntity()
                // The pattern gives strings such as 2020-01-02T03:04:05+0900, which is the form
                // the server-side strings take.
                val createdFormatted = DateFormatUtil.getFormatDateToStr(resources, tagDB.created, "yyyy-MM-dd'T'HH:mm:ssZ") as String
                val modifiedFormatted = DateFormatUtil.getFormatDateToStr(resources, tagDB.modified, "yyyy-MM-dd'T'HH:mm:ssZ") as String
                entity.created = createdFormatted
                entity.id = tagDB.id
                entity.modified = modifiedFormatted
                entity.tagName = tagDB.tagName
                entity.user = tagDB.user
                mTagList.add(entity)
            }
        }

        val layout = findViewById(R.id.ly_measure_top) as RelativeLayout
        // The header colour depends on stressLevel, which is asserted non-null here and again
        // below.
        layout.setBackgroundResource(MeasureUtil.getStressColor(mStressLists.stressLevel!!))
        // Hidden first, so the tips panel is shown only when measureInfo exists.
        findViewById<View>(R.id.ly_feeling_tips).visibility = LinearLayout.GONE //フィーリングコメント欄
        //フィーリングコメント
        if (mStressLists.measureInfo != null) {
            findViewById<View>(R.id.ly_feeling_tips).visibility = LinearLayout.VISIBLE

            val feelingTipsLayout = findViewById(R.id.ly_feeling_tips) as RelativeLayout
            feelingTipsLayout.setBackgroundResource(MeasureUtil.getStressColor(mStressLists.stressLevel!!))

            (findViewById(R.id.tv_feeling_tips) as TextView).text = MeasureUtil.getFeelingTipsText(
                    applicationContext,
                    mStressLists.measureInfo!!.subjectiveStressLevel?.toInt() ?: 0,
                    mStressLists.stressLevel?.toInt() ?: 0
            )

        }
        //ツールバーに計測日時を表示
        val toolbarTitle = getString(R.string.measure_result_measure_top_date,
                          DateFormatUtil.getFormatDateToStr(DateFormatUtil.format2, DateFormatUtil.getDateFromString(mStressLists.created)))
        (findViewById(R.id.toolbar) as Toolbar).title = toolbarTitle

        (findViewById(R.id.tv_measure_stress_average) as TextView).text = mStressLists.stressLevel.toString()

        (findViewById(R.id.tv_measure_heart_average) as TextView).text = Math.round(mStressLists.averageHeartRate!!).toString()


        //編集画面の設定
        setEditView()

    }

    /**
     * 編集画面の設定
     */
    private fun setEditView() {

        //カルテ情報
        if (mStressLists.measureInfo != null) {
            // The same measureInfo object that mStressLists holds, so the posture and sleep
            // listeners below change the data that edit later sends.
            val info = mStressLists.measureInfo

            //就寝時間
            val sleepSeekBar = findViewById(R.id.sb_karte_sleep_time) as AppCompatSeekBar
            // The bar moves in half-hour steps: its progress times 30 gives sleepMinutes.
            sleepSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

                // Updates only the label while the bar moves; the model is not changed until the
                // touch ends.
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    (findViewById(R.id.tv_karte_sleep_cnt) as TextView).text = KarteActivity.getSleep(sleepSeekBar.progress.toDouble()).toString()
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {}

                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    // Writes back only when a drag ends, for example progress 15 gives 15 * 30 =
                    // 450 minutes.
                    info!!.sleepMinutes = sleepSeekBar.progress * 30
                }
            })
            // Integer division maps stored minutes to a step, so 450 gives 15 and 470 also gives
            // 15; a null value starts the bar at 0.
            sleepSeekBar.progress = if (info!!.sleepMinutes == null) 0 else info.sleepMinutes!!.toInt() / 30
            (findViewById(R.id.tv_karte_sleep_cnt) as TextView).text = KarteActivity.getSleep(sleepSeekBar.progress.toDouble()).toString()


            //姿勢
            (findViewById(R.id.iv_pose_stand) as SwitchColorImageView).setOnClickListener {
                (findViewById(R.id.iv_pose_stand) as SwitchColorImageView).setSelectedAndColor(true)
                (findViewById(R.id.iv_pose_sit) as SwitchColorImageView).setSelectedAndColor(false)
                (findViewById(R.id.iv_pose_lie) as SwitchColorImageView).setSelectedAndColor(false)
                // The three pose buttons act as a radio group: each click highlights one icon,
                // clears the other two and stores that pose string.
                info.posture = BaseSetting.MeasurePoseString.STANDING.pose
            }
            (findViewById(R.id.iv_pose_sit) as SwitchColorImageView).setOnClickListener {
                (findViewById(R.id.iv_pose_stand) as SwitchColorImageView).setSelectedAndColor(false)
                (findViewById(R.id.iv_pose_sit) as SwitchColorImageView).setSelectedAndColor(true)
                (findViewById(R.id.iv_pose_lie) as SwitchColorImageView).setSelectedAndColor(false)
                info.posture = BaseSetting.MeasurePoseString.SITTING.pose
            }
            (findViewById(R.id.iv_pose_lie) as SwitchColorImageView).setOnClickListener {
                (findViewById(R.id.iv_pose_stand) as SwitchColorImageView).setSelectedAndColor(false)
                (findViewById(R.id.iv_pose_sit) as SwitchColorImageView).setSelectedAndColor(false)
                (findViewById(R.id.iv_pose_lie) as SwitchColorImageView).setSelectedAndColor(true)
                info.posture = BaseSetting.MeasurePoseString.LYING.pose
            }
            // Restores the saved pose; a posture that matches none of the three strings leaves
            // every icon unselected.
            when (info.posture) {
                BaseSetting.MeasurePoseString.STANDING.pose -> (findViewById(R.id.iv_pose_stand) as SwitchColorImageView).setSelectedAndColor(true)
                BaseSetting.MeasurePoseString.SITTING.pose -> (findViewById(R.id.iv_pose_sit) as SwitchColorImageView).setSelectedAndColor(true)
                BaseSetting.MeasurePoseString.LYING.pose -> (findViewById(R.id.iv_pose_lie) as SwitchColorImageView).setSelectedAndColor(true)
            }

        } else {
            //詳細結果がなければ非表示
            findViewById<View>(R.id.ly_measure_edit_karte).visibility = LinearLayout.GONE
        }


        //メモ
        mMemoEditText = findViewById(R.id.et_measure_edit_memo) as EditText
        //計測結果のメモを設定
        mMemoEditText.setText(mStressLists.memo)

        // Builds the tag grid from the current mStressLists; addTag calls this again to redraw
        // after a new tag is added.
        setTagList()


        //マップ情報設定
        mMapVisibleLayout = findViewById(R.id.ly_measure_edit_location_layout) as RelativeLayout
        // The two layouts swap visibility: one shows the map with its close button, the other
        // shows the prompt text.
        mMapInvisibleLayout = findViewById(R.id.ly_measure_edit_location_text_area) as RelativeLayout
        mMapClose = findViewById(R.id.iv_measure_edit_map_delete) as ImageView

        // Removing the location hides the map and zeroes every coordinate, so edit then sends null
        // latitude and longitude and zero altitude and accuracy.
        mMapClose.setOnClickListener({
            mMapVisibleLayout.visibility = RelativeLayout.INVISIBLE
            mMapInvisibleLayout.visibility = RelativeLayout.VISIBLE
            gpsLatitude = 0.0
            gpsLongitude = 0.0
            altitude = 0.0
            accuracy = 0.0f
        })
        mMapText = findViewById(R.id.tv_measure_edit_map_text) as TextView

        // The map fragment is looked up once here; onMapReady draws whatever coordinates are
        // stored at the time the map loads.
        mapFragment = fragmentManager.findFragmentById(R.id.map_measure_edit_location) as MapFragment
        // In edit mode the stored location, if any, is shown; in new mode the user must tap the
        // prompt to fetch the current location.
        if (mEditFlg) {
            //編集画面
            mMapText.text = resources.getString(R.string.measure_edit_measure_map_text_edit)
            // A location counts as present only when both coordinate strings are non-null and
            // non-empty; altitude and accuracy are then asserted non-null.
            if (mStressLists.gpsLatitude != null && mStressLists.gpsLatitude != "" //緯度
                    && mStressLists.gpsLongitude != null && mStressLists.gpsLongitude != "") { //経度

                mMapVisibleLayout.visibility = RelativeLayout.VISIBLE
                mMapInvisibleLayout.visibility = RelativeLayout.INVISIBLE

                //位置情報設定 localで持つ
                gpsLatitude = mStressLists.gpsLatitude!!.toDouble()
                gpsLongitude = mStressLists.gpsLongitude!!.toDouble()
                // The altitude passes through Float on its way to Double, so it keeps only float
                // precision.
                altitude = mStressLists.gpsAltitude!!.toFloat().toDouble()
                accuracy = mStressLists.gpsHorizontalAccuracy!!.toFloat()

                //地図作成
                mapFragment.getMapAsync(this)

            } else {

                // With no stored location, the prompt is shown; in edit mode it has no click
                // listener, so the user cannot add a location here.
                mMapVisibleLayout.visibility = RelativeLayout.INVISIBLE
                mMapInvisibleLayout.visibility = RelativeLayout.VISIBLE

            }

        } else {
            //新規作成の画面
            mMapText.text = resources.getString(R.string.measure_edit_measure_map_text_new)

            // The permission result arrives asynchronously, and setGPS runs only when permission
            // is granted; a denial does nothing.
            mMapText.setOnClickListener {
                //位置情報を取得する
                mPermissions.request(Manifest.permission.ACCESS_COARSE_LOCATION)
                    .subscribe { granted -> if(granted){ setGPS() } }
            }

            // New entries start with the prompt visible until setGPS fills in a location.
            mMapVisibleLayout.visibility = RelativeLayout.INVISIBLE
            mMapInvisibleLayout.visibility = RelativeLayout.VISIBLE

        }

        //メモ欄にフォーカスが当てられたときキーボードを出す。それ以外でキーボードを閉じる。
        mMemoEditText.onFocusChangeListener = View.OnFocusChangeListener{ view, hasFocus ->
            if(!hasFocus){
                //キーボードを閉じる
                KeyboardUtil.closeKeyboard(this.applicationContext, view)
                // Losing focus closes the keyboard and hides the cursor; gaining focus shows the
                // cursor again.
                val editText: EditText  = view as EditText
                editText.setCursorVisible(false)
            } else {
                val editText: EditText  = view as EditText
                editText.setCursorVisible(true) } }

        //親頂点のタッチ時キーボードを閉じる処理
        KeyboardUtil.parentTouch(this.applicationContext,(findViewById(R.id.ly_measure_edit_parent) as View))


        // The end of the start-up chain onCreate → getTagList → initView → setEditView; the screen
        // is now usable.
        ComProgressDialog.dismissDialog()

    }


    /**
     * タグリストの作成
     */

    private fun setTagList(){
        //SettingTagData取得
        val settingTag = MeasureTagActivity.getTagList(this, realmWrapper)

        // One extra grid cell, an add button, is reserved only while the saved tag count is below
        // Const.TAG_MAXCNT.
        val tagAddFlg = Const.TAG_MAXCNT > settingTag.dbTagSize
        /** タグの表示数 */
        val listSize = settingTag.tagDataList.size +  if(tagAddFlg) 1 else 0

        /** 選択中のタグ id */
        val selectedTags = ArrayList<Int>()
        // The adapter receives both common tags and user tags as one list of int ids, so both
        // kinds show as selected.
        for(tag in mStressLists.commonTags){
            selectedTags.add(tag.toInt())
        }

        for(tag in mStressLists.tags){
            selectedTags.add(tag.toInt())
        }


        //各Listに格納するタグ情報を設定 計測項目タグ タグ一覧表示数 選択中のタグ タグ追加ボタンの有無
        (findViewById(R.id.ly_measure_edit_tag) as FullHeightGridView).adapter =
                MeasureEditTag(this@MeasureEditActivity,
                              listSize,
                              settingTag.tagDataList,
                              selectedTags,
                              tagAddFlg,
                              this)
    }

    //以降MeasureTagCallbackの実装

    override fun onClickSelected(tagData: TagData, customFlg: Boolean) {

        // Works on the string form of the id, matching how tags and commonTags store ids.
        onClickSelected(tagData.id.toString(), customFlg)
    }

    /**
     * Builds a new list with the selected id first, followed by the existing ids: tags ["5"] plus
     * selecting 9 gives ["9","5"]. customFlg decides whether user tags or common tags are
     * replaced.
     */
    private fun onClickSelected(id: String, customFlg: Boolean){
        // ユーザー定義タグと計測項目タグで別々に格納する
        //選択されているtagリスト
        val selectedList: MutableList<String> = ArrayList<String>()
        selectedList.add(id)//selectedListに選択したタグ
        //ユーザー定義タグ
        if(customFlg){
            selectedList.addAll(mStressLists.tags) //userタグ追加
            mStressLists.tags = selectedList //mStressListsに中身をセット
        }else{
            selectedList.addAll(mStressLists.commonTags) //計測項目タグ追加
            mStressLists.commonTags = selectedList //mStressListsに中身をセット
        }
    }

    /**
     * Keeps every id whose int value differs from tagData.id, so all copies of it are removed:
     * ["3","7","3"] without 3 gives ["7"]. An id that is not in the list leaves it unchanged.
     */
    override fun onClickUnSelect(tagData: TagData, customFlg: Boolean) {
        //ユーザー定義タグと計測項目タグで別々に格納する
        //選択されているtagリスト
        val selectedList: MutableList<String> = ArrayList<String>()
        //ユーザー定義タグ
        if(customFlg){
            // Each id string is parsed with toInt, so a non-numeric entry would throw here.
            for(i in (0..mStressLists.tags!!.size-1)){
                if(mStressLists.tags!!.get(i).toInt() != tagData.id){
                    selectedList.add(mStressLists.tags.get(i))
                }
            }

            mStressLists.tags = selectedList
        }else{
            for(i in (0..mStressLists.commonTags!!.size-1)){
                if(mStressLists.commonTags!!.get(i).toInt() != tagData.id){
                    selectedList.add(mStressLists.commonTags.get(i))
                }
            }
            mStressLists.commonTags = selectedList
        }
    }

    /**
     * Saves the new tag to Realm, marks it as added for analytics, selects it as a user tag, then
     * rebuilds the grid so it appears checked.
     */
    override fun addTag(value: TagEntity) {
        //DBに保存
        MeasureTagActivity.dbAddTag(value, realmWrapper)
        mAddTagFlg = true
        //選択状態にする
        onClickSelected(value.id.toString(), true)
        //編集画面更新
        setTagList()

    }


    //以下メモと位置情報の送信

    /**
     * 位置情報の設定をする
     */
    internal fun setGPS() {

        // getProviders(true) returns only enabled providers, and each is asked for its last cached
        // fix; no new location request is made.
        val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val providers = lm.getProviders(true)
        var bestLocation: Location? = null

        for (provider in providers) {
            Timber.i("provider = " + provider!!)
            val location = lm.getLastKnownLocation(provider)
            if (location == null) {
                continue
            }
            // Because bestLocation is still null at the first non-null fix and the loop then
            // breaks, the first provider that has a fix is the one used.
            if (bestLocation == null || location.accuracy < bestLocation!!.accuracy) {
                Timber.i("get location")
                bestLocation = location
                break
            }
        }
        // With no cached fix, a dialog offers to open the system location settings; a missing
        // settings screen is caught and only logged.
        if (bestLocation == null) {
            //位置情報が取れない場合の処理 OKでGPSの設定
            val ab = AlertDialog.Builder(this)
            ab.setMessage(resources.getString(R.string.measure_edit_measure_map_not_gps))
            ab.setPositiveButton(resources.getString(R.string.dialog_positive),
                    { dialog, which ->
                        dialog.dismiss()
                        try {
                            startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                        } catch (e: ActivityNotFoundException){
                            Timber.d("GPS機能無し")
                        }
                    }).create().show()

        } else {

            //位置情報設定
            gpsLatitude = bestLocation!!.latitude
            // Altitude and accuracy come from the same fix, and the layout swap below shows the
            // map once it is ready.
            gpsLongitude = bestLocation!!.longitude
            altitude = bestLocation!!.altitude
            accuracy = bestLocation!!.accuracy

            //地図作成
            mapFragment.getMapAsync(this)

            mMapVisibleLayout.visibility = RelativeLayout.VISIBLE
            mMapInvisibleLayout.visibility = RelativeLayout.INVISIBLE

        }

    }

    /**
     * 編集ボタンタップ時
     */
    private fun edit() {

        // serializeNulls makes cleared coordinates appear as explicit JSON nulls instead of being
        // left out of the body.
        val gson = GsonBuilder().serializeNulls().create()
        val entity = EditStressEntity()
        entity.memo = mMemoEditText.text.toString()
        //info
        val info = mStressLists.measureInfo
        // measureInfo is sent only when it exists; otherwise the field keeps whatever
        // EditStressEntity gives it by default.
        info?.let {
            entity.measureInfo = info
        }

        //tags
        entity.tags = mStressLists.tags
        entity.commonTags = mStressLists.commonTags

        // BigDecimal rounds to 8 decimal places with half-up rounding, for example 35.123456789
        // becomes 35.12345679.
        val bdLatitude: Double = BigDecimal(gpsLatitude).setScale(8, BigDecimal.ROUND_HALF_UP).toDouble()
        entity.gpsLatitude = if (gpsLatitude == 0.0) null else bdLatitude.toString()  //緯度
        val bdLongitude: Double = BigDecimal(gpsLongitude).setScale(8, BigDecimal.ROUND_HALF_UP).toDouble()


        entity.gpsLongitude = if (gpsLongitude == 0.0) null else bdLongitude.toString()   //経度
        // A zero altitude is sent as 0f, and accuracy is sent as-is, including 0 after the map is
        // cleared.
        entity.gpsAltitude = if (altitude == 0.0) 0f else altitude.toFloat()      //高さ
        entity.gpsHorizontalAccuracy = accuracy  //誤差範囲
        // The edit time is the device's current local time, formatted with format1.
        entity.localtime = DateFormatUtil.getFormatDateToStr(DateFormatUtil.format1, Date())  //編集時間

        val editStr = gson.toJson(entity)

        Timber.i("editStr =  $editStr")
        //データ送信部
        val body: TypedInput = TypedByteArray("application/json", editStr.toByteArray())
        val api = StressScanModel.getRestAdapter().create(StressScanApi::class.java)
        // The request runs on a new thread, and the callbacks run on the main thread so they can
        // touch views and the main-thread Realm.
        api.editStress(mStressLists.id.toString(), body)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResultListEntity> {

                    override fun onNext(result: ResultListEntity?) {

                        // The server's version replaces the local one, so back returns what the
                        // server stored.
                        mStressLists = result!!

                        // Deletes every cached row with this id and inserts the converted response
                        // inside one transaction, so the cache holds a single current copy.
                        realmWrapper.realm.executeTransaction { realm ->
                            val resultDB = realm.where(ResultListEntityDB::class.java)
                                    .equalTo("id", mStressLists.id).findAll()
                            MeasureActivity.delete(resultDB)

                            realm.insertOrUpdate(MeasureActivity.convertResultEntityDB(mStressLists))
                        }
                    }

                    // Analytics depend on the mode: edit mode reports new tags and real memo
                    // changes, and new-entry mode also reports any memo and any shown location.
                    override fun onCompleted() {
                        Timber.d("編集更新成功")
                        if (mEditFlg) {
                            if (mAddTagFlg) {
                                EventTracker.sendEvent(EventTracker.Category.Result, "add_tag", "on_edit", null)
                            }
                            //編集前後ともメモが空なら送らない
                            if (!(mBeforeMemo.isNullOrBlank() && mMemoEditText.text.toString().isBlank())
                                    && mBeforeMemo != mMemoEditText.text.toString()) {
                                // Not sent when both memos are blank: null before and "" after
                                // sends nothing, while "a" before and "" after sends the event.
                                EventTracker.sendEvent(EventTracker.Category.Result, "add_memo", "on_edit", null)
                            }
                        } else {
                            if (mAddTagFlg) {
                                EventTracker.sendEvent(EventTracker.Category.Result, "add_tag", "on_create", null)
                            }
                            if (!mMemoEditText.text.toString().isBlank()) {
                                EventTracker.sendEvent(EventTracker.Category.Result, "add_memo", "on_create", null)
                            }
                            // A visible map stands for an attached location, so clearing it with
                            // the close button stops this event.
                            if(mMapVisibleLayout.visibility == View.VISIBLE){
                                EventTracker.sendEvent(EventTracker.Category.Result, "add_location", "", null)
                            }
                        }

                        // A short toast with a custom background and white text at the bottom,
                        // followed by back, which closes the screen with the updated result.
                        val toast = Toast.makeText(applicationContext, R.string.measure_edit_complete_toast, Toast.LENGTH_SHORT)
                        toast.view.setBackgroundResource(R.drawable.measure_edit_complete_bg)
                        val messageView = toast.view.findViewById(android.R.id.message) as TextView
                        messageView.setTextColor(applicationContext.resources.getColor(android.R.color.white))
                        toast.setGravity(Gravity.BOTTOM, 0, 0)
                        toast.show()
                        back()
                    }

                    // Errors are only logged; the screen stays open with the user's edits, and no
                    // dialog is shown.
                    override fun onError(e: Throwable?) {
                        e?.printStackTrace()
                        Timber.e("MeasureEditActivity edit error = ${e?.message}", e)
                        Timber.e("編集更新エラー = ${e?.message}", e)
                    }
                })
    }

    /**
     * 遷移元に値を渡して戻る
     */
    internal fun back() {
        // 遷移元に対して値を渡す
        val data = Intent()
        // RESULT_OK is returned even when the user leaves without saving, carrying mStressLists
        // with any tag changes made so far.
        data.putExtra(BaseSetting.IntentExtraName.RESULTLIST.intentName, mStressLists)
        setResult(AppCompatActivity.RESULT_OK, data)
        finish()
    }

    /**
     * map 読み込み時の処理
     * @param gMap マップ
     */
    override fun onMapReady(gMap: GoogleMap?) {

        // Uses the coordinates in the fields when the map finishes loading, whether they came from
        // the intent or from setGPS.
        val latLng = LatLng(gpsLatitude, gpsLongitude)
        if (gMap != null) {
            gMap.mapType = GoogleMap.MAP_TYPE_NORMAL
        }
        if (gMap != null) {
            gMap.addMarker(MarkerOptions().position(latLng))
        }

        // Centres on the marker at zoom level 13.
        val cameraPos = CameraPosition.builder().target(latLng).zoom(13f).build()
        if (gMap != null) {
            gMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPos))
        }


    }


    /**
     * Replaces the local tag cache with the server's tag list before the screen is drawn, so
     * initView and the tag grid read fresh data.
     */
    private fun getTagList() {

        val api = StressScanModel.getRestAdapter().create(StressScanApi::class.java)
        api.getTags("tags")
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ArrayList<TagEntity>> {
                    override fun onNext(list: ArrayList<TagEntity>?) {

                        // Clears all cached tags and inserts the fetched ones in one transaction,
                        // so the table matches the server response exactly.
                        realmWrapper.realm.use { realm ->          //realm.use

                            realm.executeTransaction { realm ->      //realm.executeTransaction

                                realm.where(TagEntityDB::class.java).findAll().deleteAllFromRealm()

                                for (tag in list!!) {
                                    val tagDB = TagEntityDB()
                                    tagDB.id = tag.id
                                    // The server's date strings are parsed back into Date values
                                    // for Realm; initView formats them again when it reads the
                                    // rows.
                                    tagDB.created = DateFormatUtil.getDateFromString(tag.created)
                                    tagDB.modified = DateFormatUtil.getDateFromString(tag.modified)
                                    tagDB.tagName = tag.tagName
                                    tagDB.user = tag.user
                                    realm.insertOrUpdate(tagDB)
                                }
                            }       //realm.executeTransaction
                        }           //realm.use

                    }

                    override fun onCompleted() {
                        // Drawing the screen waits until the tag sync is finished.
                        initView()
                    }

                    // On failure the screen is still drawn, from whatever tags are already cached.
                    override fun onError(e: Throwable?) {

                        Timber.e("MeasureEditActivity getTagList error = ${e?.message}", e)

                        //通信に失敗したらDBの情報から描画（一応タグ名だけも取得できれば）
                        initView()
                    }
                })
    }

    /**
     * Closes the Realm held by the wrapper once the activity is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        realmWrapper.realm.close()
    }

    /**
     * ネットワークエラー
     */
    private fun networkError() {
        // Shows the shared network error dialog for this activity, with null as its second
        // argument.
        NetworkErrorDialog.showErrorDialog(this ,null)
    }

}
