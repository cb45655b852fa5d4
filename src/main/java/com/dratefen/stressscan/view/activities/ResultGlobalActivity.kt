package com.dratefen.stressscan.application.result

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.support.design.widget.BottomSheetBehavior
import android.support.v7.app.AlertDialog
import android.support.v7.widget.AppCompatSeekBar
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import app.shared.lib.data.MeasureLoader
import app.shared.lib.data.StressTagManager
import app.shared.lib.util.Analytics
import app.shared.lib.util.ColorHelper
import app.shared.lib.util.ColorResolver
import app.shared.lib.util.DateFormatter
import app.shared.lib.util.IntentExtra
import app.shared.lib.util.Pose
import app.shared.lib.util.ReviewPrompt
import app.shared.lib.util.ThemeHelper
import com.dratefen.stressscan.R
import com.dratefen.stressscan.application.BaseActivity
import com.dratefen.stressscan.application.measure.KarteActivity
import com.dratefen.stressscan.application.widgets.SwitchColorImageView
import com.dratefen.stressscan.application.widgets.TagAdapter
import com.dratefen.stressscan.application.widgets.TagGridAdapter
import com.dratefen.stressscan.data.entity.RecordValue
import com.dratefen.stressscan.data.entity.ResultListEntity
import com.dratefen.stressscan.data.entity.ResultRecord
import com.dratefen.stressscan.data.entity.TagData
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapFragment
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import debug.log.DebugLog
import java.io.File
import java.math.BigDecimal
import java.util.Date

class ResultGlobalActivity : BaseActivity(), ShareTargetAdapter.ShareTargetListener, OnMapReadyCallback, TagAdapter.TagChangeListener {

    private val permissionRequestCode = 1

    private val editRequestCode = 101

    private val resultListRequestCode = 102

    private val locationRequestCode = 103
    
    private var shareImageFile: File? = null
    
    private var shareTitle = ""
    
    private var latitude: Double = 0.0
    
    private var longitude: Double = 0.0
    
    private var altitude: Double = 0.0
    
    private var accuracy: Float = 0.toFloat()
    
    private lateinit var stressLists: ResultListEntity
    
    private lateinit var mapFragment: MapFragment
    
    private lateinit var packageNameList: ArrayList<String>
    
    private lateinit var iconDrawableList: ArrayList<Drawable>
    
    private lateinit var iconLabelList: ArrayList<String>
    
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<View>
    
    private var resultUpdated = false

    override fun onCreate(savedInstanceState: Bundle?) {
        
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_result_global)

        // intentから解析したデータを取得
        val intent = intent
        // The extras must hold a ResultListEntity under this key. A missing entry or a different
        // type fails the cast here, before any view is bound.
        stressLists = (intent.extras.getSerializable(IntentExtra.RESULTLIST.value()) as ResultListEntity)
        // ビューのバインド、初期設定
        bindResultViews()

        if (ReviewPrompt.instance.isReady) {
            ReviewPrompt.instance.show()
        }
    }

    /**
     * リジューム時（タグの更新のみ）
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only RESULT_OK with resultListRequestCode is acted on. Every other code or result leaves
        // stressLists as it was.
        when (resultCode) {
            Activity.RESULT_OK -> when (requestCode) {
                resultListRequestCode // タグ, メモ
                -> {
                    // A RESULT_OK reply for this request must carry data, because the !! throws on
                    // null.
                    val bundle = data!!.extras
                    this.stressLists = bundle.getSerializable(IntentExtra.RESULTLIST.value()) as ResultListEntity
                    // The list is replaced from the reply, and the flag records that it now
                    // differs from what onCreate received.
                    this.resultUpdated = true
                }
            }
        }
    }

    override fun onBackPressed() {

        // Both collapsed and expanded count as showing, so the first back press closes the share
        // sheet and a later one leaves the screen.
        if (bottomSheetBehavior.state != BottomSheetBehavior.STATE_HIDDEN) {
            // シェアシート表示中
            hideShareSheet()
        } else {
            super.onBackPressed()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == permissionRequestCode) {
            // The dialog appears only for a single denied result. An empty result array goes to
            // requestLocation just like a grant.
            if (grantResults.size == 1 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // 位置情報の権限が拒否された
                showGpsUnavailableDialog()
            } else {
                requestLocation()
            }
        }
    }

    /**
     * グーグルマップの操作
     *
     * @param googleMap GoogleMap
     */
    override fun onMapReady(googleMap: GoogleMap?) {

        // 緯度・経度
        val latlng = LatLng(latitude, longitude)

        // タイプ設定
        googleMap?.setMapType(GoogleMap.MAP_TYPE_NORMAL)

        // マーカー設定
        val markerOptions = MarkerOptions()
        markerOptions.position(latlng)

        // マーカー
        googleMap?.addMarker(markerOptions)

        // カメラ移動
        val cameraPosition = CameraPosition.builder()
                .target(latlng)
                .zoom(13f)
                .build()
        googleMap?.a(CameraUpdateFactory.newCameraPosition(cameraPosition))
    }

    /**
     * 現在地を要求.
     */
    private fun requestLocation() {

        var bestLocation: Location? = null
        val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Only enabled providers are asked. The first one with a cached last-known fix wins, and
        // later providers are not compared.
        for (provider in lm.getProviders(true)) {
            DebugLog.debug("provider = $provider")
            val tmpLocation = lm.getLastKnownLocation(provider)
            if (tmpLocation != null) {
                DebugLog.debug("get location")
                bestLocation = tmpLocation
                break
            }
        }

        // With no cached fix anywhere, the stored coordinates stay as they were and nothing is
        // saved.
        if (bestLocation == null) {
            showGpsUnavailableDialog()
        } else {
            latitude = bestLocation.latitude
            longitude = bestLocation.longitude
            altitude = bestLocation.altitude
            accuracy = bestLocation.accuracy

            // onMapReady reads latitude and longitude, so those fields must be set before this
            // call.
            mapFragment.getMapAsync(this)
            findViewById<RelativeLayout>(R.id.ly_measure_edit_location_layout).setVisibility(View.VISIBLE)
            findViewById<RelativeLayout>(R.id.ly_measure_edit_location_text_area).setVisibility(View.INVISIBLE)

            // This persists the new coordinates together with the current memo and tags.
            saveResult()
        }
    }

    /**
     * 計測結果のタグを設定
     */
    private fun setupTagGrid() {
        // タググリッドを表示
        val tagLoader = StressTagManager(this)
        val tagList = tagLoader.load()

        // 編集可否（10個未満であれば）
        val isEditableTag = 10 > tagList.count()
        // 編集ボタン表示可否
        val viewCount = if (isEditableTag) 1 else 0
        // タグ追加ボタン(+)を含めたカウント
        val tagListSize = tagList.tags().size + viewCount
        // 選択済のタグIDリスト
        val selectedTags = ArrayList<Int>()
        // Firstを追加
        for (firstTag in stressLists.firstTags) {
            // Tag ids are stored as strings and must parse as integers, because a non-numeric
            // entry throws here. First tags come before second tags.
            selectedTags.add(Integer.parseInt(firstTag))
        }
        // Secondを追加
        for (secondTag in stressLists.secondTags) {
            selectedTags.add(Integer.parseInt(secondTag))
        }

        val adapter = TagGridAdapter(this, tagListSize, tagList.tags(), selectedTags, isEditableTag, this)
        val gridView: GridView = findViewById(R.id.ly_measure_edit_tag)
        gridView.setAdapter(adapter)
    }

    /**
     * シェアシートの表示
     */
    private fun showShareSheet() {
        DebugLog.debug("shareClick check")
        // The fake shadow is shown together with the sheet so a tap outside hides it again.
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
        findViewById<View>(R.id.wd_result_fake_shadow).setVisibility(View.VISIBLE)

        // 解析（ページ・アクション・インテント）
        Analytics.Analytics.sendEvent(Analytics.AnalyticsScreen.Result, "share", "click", null)
    }

    /**
     * アラートダイアログ（位置情報取得が利用不可能）
     */
    private fun showGpsUnavailableDialog() {

        val alertDialogBuilder = AlertDialog.Builder(this)

        alertDialogBuilder.a(resources.getString(R.string.measure_edit_measure_map_not_gps))

        alertDialogBuilder.c(resources.getString(R.string.dialog_positive), GpsUnavailableDialogClickListener(this))

        val alertDialog = alertDialogBuilder.a()
        alertDialog.show()
    }

    /**
     * 共有用の画像をキャプチャして保存する.
     */
    private fun captureShareImage(): File? {

        /**
         * 画像の作成と保存
         */
        var fileName = resources.getString(R.string.result_share_image_name)
        fileName += ".jpeg"

        DebugLog.info("画像書き込み処理")

        // 画面全体をキャプチャ
        findViewById<RelativeLayout>(R.id.ly_result_close).setVisibility(View.GONE)
        val contentView = findViewById<LinearLayout>(R.id.ly_result_capture_area)
        // The drawing cache must be on for drawingCache to produce a bitmap.
        contentView.isDrawingCacheEnabled = true

        // キャッシュの取得
        val viewBmp = findViewById<LinearLayout>(R.id.ly_result_capture_area).drawingCache
        // When no bitmap can be built, no file is written and null is returned.
        if (viewBmp == null) {
            DebugLog.info("cache is null")
            return null
        }
        val setBmp = Bitmap.createBitmap(viewBmp)
        // JpegFileに保存
        ShareImageStore.instance.deleteImage(applicationContext, fileName)
        ShareImageStore.instance.saveImage(applicationContext, setBmp, fileName)
        // キャッシュをやめる
        findViewById<LinearLayout>(R.id.ly_result_capture_area).isDrawingCacheEnabled = false

        return ShareImageStore.instance.getJepgFile(applicationContext, fileName)
    }

    /**
     * 計測データを読み込む
     */
    private fun shareStressList() {
        // ストレスリストをロード
        val measureLoader = MeasureLoader(this)
        measureLoader.load(stressLists.measureId, MeasuredLoadedCallback.instance, MeasureLoadErrorCallback.instance)
    }

    /**
     * ストレス値にタグを追加.
     *
     * @param tagId     タグID
     * @param isSecond 二段目タグか
     */
    private fun addStressTag(tagId: String, isSecond: Boolean) {

        // 新しくリストを作成してタグを追加
        val newList = ArrayList<String>()
        // The new id is placed first, ahead of the existing tags. An id that is already present is
        // not filtered out.
        newList.add(tagId)

        // 追加
        if (isSecond) {
            newList.addAll(stressLists.secondTags)
            stressLists.secondTags = newList
        } else {
            newList.addAll(stressLists.firstTags)
            stressLists.firstTags = newList
        }

        // 変更を保存
        saveResult()
    }

    /**
     * リザルトの最終保存をする（メモ・タグ・カルテ・位置情報）.
     */
    private fun saveResult() {
        // A fresh record is built on every call, so memo, karte, tags, location and date are all
        // sent each time, not just the changed field.
        val record = ResultRecord()

        // メモ
        val memo = findViewById<EditText>(R.id.et_measure_edit_memo)
        // The memo is read from the text field at save time, so unsaved typing is included in any
        // save.
        record.setMemo(memo.text.toString())

        // カルテ
        val karte = stressLists.karte
        if (karte != null) {
            // カルテ（体調・姿勢通知）
            record.setKarte(karte)
        }

        // タグ（Second）
        record.setSecondTags(stressLists.secondTags)
        // タグ（First）
        record.setFirstTags(stressLists.firstTags)

        // 緯度, 経度, 高度, 精度
        val latitudeText = BigDecimal(latitude)
                .setScale(8, BigDecimal.ROUND_HALF_UP)
                .toDouble()
        // A latitude of exactly 0.0 is stored as null, meaning no location. Otherwise it is
        // rounded half-up to 8 decimals, so 35.123456789 becomes "35.12345679".
        record.setLatitude(if (this.latitude == 0.0) null else latitudeText.toString())

        val longitudeText = BigDecimal(longitude)
                .setScale(8, BigDecimal.ROUND_HALF_UP)
                .toDouble()
        // The same rule applies to longitude: 0.0 becomes null, and any other value is rounded to
        // 8 decimals.
        record.setLongitude(if (longitude == 0.0) null else longitudeText.toString())

        var altitudeValue = 0f
        // Altitude is narrowed to Float, and 0.0 is written as 0f.
        altitudeValue = if (this.altitude == 0.0) altitudeValue else this.altitude.toFloat()
        record.setAltitude(altitudeValue)
        var accuracyValue = 0f
        accuracyValue = if (this.accuracy == 0f) accuracyValue else this.accuracy
        record.setAccuracy(accuracyValue)

        // 日時
        val df = DateFormatter(this)
        // The date is the time of this save, not the time of the measurement.
        val now = df.format(DateFormatter.DateFormat.current(), Date())
        record.setDate(now)

        // 保存・非同期処理（成功・失敗）
        val measureLoader = MeasureLoader(this)
        measureLoader.save(record, stressLists.measureId, SaveSuccessCallback(this), SaveErrorCallback(this), SaveCancelCallback.instance)
    }

    /**
     * 計測結果を表示（画像・ストレス値・共有リスト）
     */
    private fun bindResultViews() {
        // 画像とストレス値を表示
        // 背景色（計測画面用）
        findViewById<RelativeLayout>(R.id.ly_measure_top).setBackgroundResource(ColorResolver.instance.backgroundResource(stressLists.stressValue as Int))
        // 背景色（計測結果用）
        findViewById<RelativeLayout>(R.id.ly_result_top).setBackgroundResource(ColorResolver.instance.backgroundResource(stressLists.stressValue as Int))
        // 背景色（共有シート部分）
        findViewById<RelativeLayout>(R.id.ly_result_share).setBackgroundResource(ColorResolver.instance.backgroundResource(stressLists.stressValue as Int))
        // 背景色 (feeling tips)
        findViewById<RelativeLayout>(R.id.ly_feeling_tips).setBackgroundResource(ColorResolver.instance.backgroundResource(stressLists.stressValue as Int))

        // アイコン画像
        (findViewById<ImageView>(R.id.iv_result_stress_face) as ImageView).setImageDrawable(ColorHelper.drawableFor(this, ColorResolver.instance.faceResource(stressLists.stressValue as Int)))
        // ストレス値のテキスト（強さ、よわい、良いストレスなど）
        (findViewById<TextView>(R.id.tv_result_stress_text) as TextView).text = resources.getString(ColorResolver
                .instance
                .textResource(stressLists.stressValue as Int))
        // ストレス値
        (findViewById<TextView>(R.id.tv_measure_stress_average) as TextView).text = stressLists.stressValue.toString()
        // 平均心拍
        (findViewById<TextView>(R.id.tv_measure_heart_average) as TextView).text = java.lang.Math.round(stressLists.average as Float).toString()

        // 初期化
        bottomSheetBehavior = BottomSheetBehavior.from(findViewById<LinearLayout>(R.id.ly_result_share_area))
        findViewById<Button>(R.id.bt_result_share_button).setOnClickListener(ShareButtonClickListener(this))
        findViewById<RelativeLayout>(R.id.ly_result_close).setOnClickListener(CloseClickListener(this))

        bottomSheetBehavior = BottomSheetBehavior.from(findViewById<LinearLayout>(R.id.ly_result_share_area))
        findViewById<View>(R.id.wd_result_fake_shadow).setOnClickListener(HideShareSheetClickListener(this))

        // シェアシートの初期化
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        bottomSheetBehavior.setBottomSheetCallback(ShareSheetCallback(this))


        // インテント作成
        val intent = Intent(android.content.Intent.ACTION_SEND)
        intent.type = "image/jpeg"
        val pm = packageManager
        // Only activities that accept ACTION_SEND with a JPEG appear as share targets.
        val list = pm.queryIntentActivities(intent, 0)

        // リスト初期化
        packageNameList = ArrayList()
        iconDrawableList = ArrayList()
        iconLabelList = ArrayList()

        // 各インテントでアクセスするコンテクストのパッケージ名を確認

        // まず指定のアプリのアクセスを確認
        ResultActivity.shareHelper.targetPackages.forEach { sharePackage ->
            for (resInfo in list) {
                val packageName = resInfo.activityInfo.packageName
                if (sharePackage == packageName) {
                    // 名前が一致した場合、アイコンを取得
                    packageNameList.add(packageName)
                    iconDrawableList.add(resInfo.loadIcon(pm))
                    iconLabelList.add(resInfo.loadLabel(pm).toString())
                }
            }
        }

        // 続いて指定以外の対応アプリを追加する
        answer@for (resInfo in list) {

            val packageName = resInfo.activityInfo.packageName

            // 指定のアプリはスルーする
            for (str in ResultActivity.shareHelper.targetPackages) {
                if (packageName == str) {
                    continue@answer
                }
            }

            packageNameList.add(packageName)
            iconDrawableList.add(resInfo.loadIcon(pm))
            iconLabelList.add(resInfo.loadLabel(pm).toString())
        }

        // 共有リストをリサイクラービュー with グリッドレイアウト（3カラム）
        val rv = findViewById<RecyclerView>(R.id.lv_result_listview)
        rv.setHasFixedSize(true)
        val layoutManager = GridLayoutManager(this, 3)
        rv.setLayoutManager(layoutManager)
        rv.setAdapter(ShareTargetAdapter(applicationContext, packageNameList, iconDrawableList, iconLabelList, this))

        //アドバイスの表示非表示
        findViewById<RelativeLayout>(R.id.ly_feeling_tips).setVisibility(View.GONE)

        val karte = stressLists.karte
        if (karte != null) {
            findViewById<RelativeLayout>(R.id.ly_feeling_tips).setVisibility(View.VISIBLE)
            val feelingId = karte.feelingId ?: 0
            val stressValue = stressLists.stressValue ?: 0
            (findViewById<TextView>(R.id.tv_feeling_tips) as TextView).text = ColorResolver.instance.tipText(applicationContext, feelingId, stressValue)
        }

        // 説明リンク
        findViewById<TextView>(R.id.tv_result_about).setOnClickListener(AboutClickListener(this))

        // カルテ、タグ
        bindKarteViews()
    }

    /**
     * カルテ情報（睡眠、姿勢、タグ）.
     */
    private fun bindKarteViews() {
        val karte = stressLists.karte
        if (karte != null) {
            findViewById<LinearLayout>(R.id.ly_measure_edit_karte).setVisibility(View.VISIBLE)

            // 睡眠時間
            findViewById<AppCompatSeekBar>(R.id.wd_karte_sleep_seek).setOnSeekBarChangeListener(SleepSeekChangeListener(this, karte))
            // Each seek step covers 30 units of karte.sleep, with the remainder dropped. For
            // example, 450 gives 15 and 59 gives 1. A null sleep starts at 0.
            findViewById<AppCompatSeekBar>(R.id.wd_karte_sleep_seek).setProgress(if (karte.sleep == null) 0 else karte.sleep!! / 30)
            (findViewById<TextView>(R.id.tv_karte_sleep_cnt) as TextView).text = KarteActivity.half(findViewById<AppCompatSeekBar>(R.id.wd_karte_sleep_seek).progress).toString()

            // 姿勢
            findViewById<SwitchColorImageView>(R.id.iv_pose_stand).setOnClickListener(PoseStandClickListener(this, karte))
            findViewById<SwitchColorImageView>(R.id.iv_pose_sit).setOnClickListener(PoseSitClickListener(this, karte))
            findViewById<SwitchColorImageView>(R.id.iv_pose_lie).setOnClickListener(PoseLieClickListener(this, karte))
            val pose = karte.pose
            // A pose that matches none of the three values leaves every pose icon unselected.
            if (pose == Pose.STANDING.value()) {
                // 立っています
                findViewById<SwitchColorImageView>(R.id.iv_pose_stand).setSelectedWithColor(true)
            } else if (pose == Pose.SITTING.value()) {
                // 座っています
                findViewById<SwitchColorImageView>(R.id.iv_pose_sit).setSelectedWithColor(true)
            } else if (pose == Pose.LYING.value()) {
                // 横になっています
                findViewById<SwitchColorImageView>(R.id.iv_pose_lie).setSelectedWithColor(true)
            }

        } else {
            // Without a karte, the sleep and pose section is hidden entirely, while tags, memo and
            // map stay available.
            findViewById<LinearLayout>(R.id.ly_measure_edit_karte).setVisibility(View.GONE)
        }

        // タグ
        setupTagGrid()

        // メモ
        findViewById<EditText>(R.id.et_measure_edit_memo).setOnFocusChangeListener(MemoFocusChangeListener(this))

        // フォント
        ThemeHelper.instance.applyTheme(applicationContext, findViewById<LinearLayout>(R.id.ly_result_global_parent))

        // マップ削除
        findViewById<ImageView>(R.id.iv_measure_edit_map_delete).setOnClickListener(MapDeleteClickListener(this))

        // 現在地取得
        mapFragment = fragmentManager.findFragmentById(R.id.map_measure_edit_location) as MapFragment

        // テキスト（取得ボタン）
        findViewById<TextView>(R.id.tv_measure_edit_map_text).apply {
            text = resources.getString(R.string.measure_edit_measure_map_text_new)
            setOnClickListener(MapTextClickListener(this@ResultGlobalActivity))
        }

        // The map stays hidden and the fetch text is shown until requestLocation finds a fix and
        // swaps the two.
        findViewById<RelativeLayout>(R.id.ly_measure_edit_location_layout).setVisibility(View.INVISIBLE)
        findViewById<RelativeLayout>(R.id.ly_measure_edit_location_text_area).setVisibility(View.VISIBLE)

        // 削除
        findViewById<TextView>(R.id.tv_result_global_delete).setOnClickListener(DeleteClickListener(this))
    }

    /**
     * シェアシートを閉じる
     */
    private fun hideShareSheet() {
        findViewById<RelativeLayout>(R.id.ly_result_close).setVisibility(View.VISIBLE)
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        findViewById<View>(R.id.wd_result_fake_shadow).setVisibility(View.GONE)
    }

    // タグの削除
    override fun onTagRemoved(tagData: TagData, addButton: Boolean) {
        // 新しくリストを作成してタグを追加
        val newList = ArrayList<String>()

        // 追加
        if (addButton) {
            // In this method addButton selects the second tags. Every entry whose parsed id equals
            // tagData.id() is dropped, including duplicates.
            for (i in 0 until stressLists.secondTags.size) {
                // Secondタグの時
                if (Integer.parseInt(stressLists.secondTags[i]) != tagData.id()) {
                    newList.add(stressLists.secondTags[i])
                }
            }
            stressLists.secondTags = newList
        } else {
            for (i in 0 until stressLists.firstTags.size) {
                // Firstタグの時
                if (Integer.parseInt(stressLists.firstTags[i]) != tagData.id()) {
                    newList.add(stressLists.firstTags[i])
                }
            }
            stressLists.firstTags = newList
        }

        // 変更を保存
        saveResult()
    }

    /**
     * 選択されたタグを計測結果に追加.
     *
     * @param tagData  タグ
     * @param isSecond 二段目タグか
     */
    override fun onTagAdded(tagData: TagData, isSecond: Boolean) {
        // Tag ids are kept as strings in stressLists, so the numeric id is converted here.
        addStressTag(tagData.id().toString(), isSecond)
    }

    /**
     * 計測結果でタグを追加.
     *
     * @param newTag タグ
     */
    override fun onTagCreated(newTag: RecordValue) {
        // 新しくタグを追加
        val manager = StressTagManager(this)
        // The new tag is stored before it is attached and before the grid is rebuilt. That way the
        // rebuilt grid loads it and shows it as selected.
        manager.add(newTag)
        // ストレスにタグを追加
        addStressTag(newTag.value().toString(), true)
        // タグ表示更新
        setupTagGrid()
    }

    /**
     * シェアターゲットをクリックした時の処理.
     *
     * @param packageName パッケージ名
     */
    override fun onShareTargetClick(packageName: String) {
        // インテント作成
        ResultActivity.shareHelper.share(
                this,
                packageName,
                shareImageFile,
                // フォーマットで、ストレス値は数値の引数
                stressLists.stressValue)
    }

    /**
     * These internal extensions give other classes in the module access to private members under
     * fixed JVM names. The names must stay unique within this companion.
     */
    companion object {
        @JvmName("callHideShareSheet")
        internal fun ResultGlobalActivity.hideShareSheet() = hideShareSheet()

        @JvmName("callRequestLocation")
        internal fun ResultGlobalActivity.requestLocation() = requestLocation()

        @JvmName("callShowShareSheet")
        internal fun ResultGlobalActivity.showShareSheet() = showShareSheet()

        @JvmName("callShowGpsDialog")
        internal fun ResultGlobalActivity.showGpsUnavailableDialog() = showGpsUnavailableDialog()


        @JvmName("getPermissionRequestCode")
        internal fun ResultGlobalActivity.getPermissionRequestCode() = permissionRequestCode
        
        @JvmName("setShareImageFile")
        internal fun ResultGlobalActivity.setShareImageFile(file: File?) { shareImageFile = file }

        @JvmName("callCaptureShareImage")
        internal fun ResultGlobalActivity.captureShareImage() = captureShareImage()

        @JvmName("getShareImageFile")
        internal fun ResultGlobalActivity.getShareImageFile() = shareImageFile
        
        @JvmName("getShareTitle")
        internal fun ResultGlobalActivity.getShareTitle() = shareTitle

        @JvmName("setShareTitle")
        internal fun ResultGlobalActivity.setShareTitle(title: String) { shareTitle = title }

        @JvmName("setLatitude")
        internal fun ResultGlobalActivity.setLatitude(latitude: Double) { this.latitude = latitude }

        @JvmName("getLatitude")
        internal fun ResultGlobalActivity.getLatitude() = latitude

        @JvmName("setLongitude")
        internal fun ResultGlobalActivity.setLongitude(longitude: Double) { this.longitude = longitude }

        @JvmName("getLongitude")
        internal fun ResultGlobalActivity.getLongitude() = longitude

        @JvmName("setAltitude")
        internal fun ResultGlobalActivity.setAltitude(altitude: Double) { this.altitude = altitude }

        @JvmName("getAltitude")
        internal fun ResultGlobalActivity.getAltitude() = altitude

        @JvmName("setAccuracy")
        internal fun ResultGlobalActivity.setAccuracy(accuracy: Float) { this.accuracy = accuracy }

        @JvmName("setStressLists")
        internal fun ResultGlobalActivity.setStressLists(stressLists: ResultListEntity) { this.stressLists = stressLists }

        @JvmName("getStressLists")
        internal fun ResultGlobalActivity.getStressLists() = stressLists

        @JvmName("shareStressList")
        internal fun ResultGlobalActivity.shareStressList() = shareStressList()

        @JvmName("saveResult")
        internal fun ResultGlobalActivity.saveResult() = saveResult()
    }
}
