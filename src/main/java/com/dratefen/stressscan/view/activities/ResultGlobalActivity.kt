/*
 * Shows one stress measurement passed in through the intent, and lets the user edit its karte
 * (sleep and posture), tags, memo and location, share a screenshot with another app, or delete it.
 * stressLists holds the result being edited. Each edit changes it or the location fields and then
 * calls saveResult, which sends the whole record to the server and, on success, replaces the
 * cached Realm row with the server's reply. onCreate must create realmWrapper and read stressLists
 * before bindResultViews runs, because binding reads both. The lateinit fields mapFragment and
 * bottomSheetBehavior are assigned during binding, and onBackPressed and requestLocation depend on
 * them.
 */
package com.dratefen.stressscan.view.activities

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.support.design.widget.BottomSheetBehavior
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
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
import android.widget.SeekBar
import android.widget.TextView
import com.dratefen.stressscan.R
import com.dratefen.stressscan.controller.utils.Const
import com.dratefen.stressscan.controller.utils.DateFormatUtil
import com.dratefen.stressscan.controller.utils.EventTracker
import com.dratefen.stressscan.controller.utils.FileSave
import com.dratefen.stressscan.controller.utils.KeyboardUtil
import com.dratefen.stressscan.controller.utils.MeasureUtil
import com.dratefen.stressscan.model.api.StressScanApi
import com.dratefen.stressscan.model.api.StressScanModel
import com.dratefen.stressscan.model.data.TagData
import com.dratefen.stressscan.model.db.RealmWrapper
import com.dratefen.stressscan.model.db.ResultListEntityDB
import com.dratefen.stressscan.model.entity.EditStressEntity
import com.dratefen.stressscan.model.entity.ResultListEntity
import com.dratefen.stressscan.model.entity.TagEntity
import com.dratefen.stressscan.model.enumerate.BaseSetting
import com.dratefen.stressscan.view.adapters.MeasureEditTag
import com.dratefen.stressscan.view.adapters.MeasureTagAdapter
import com.dratefen.stressscan.view.adapters.ResultShareAdapter
import com.dratefen.stressscan.view.widgets.SwitchColorImageView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapFragment
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.gson.GsonBuilder
import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response
import retrofit.mime.TypedByteArray
import retrofit.mime.TypedInput
import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber
import java.io.File
import java.math.BigDecimal
import java.util.Date
import kotlin.properties.Delegates

/**
 * The three callback interfaces route into this class: the share grid calls onClick, the map calls
 * onMapReady, and the tag grid calls onClickSelected, onClickUnSelect and addTag. The tag calls
 * end in saveResult.
 */
class ResultGlobalActivity : BaseActivity(), ResultShareAdapter.resultShareCallback, OnMapReadyCallback, MeasureTagAdapter.MeasureTagCallback {

    /**
     * onRequestPermissionsResult matches this code for the coarse-location request made from the
     * map prompt text.
     */
    private val permissionRequestCode = 1

    private val editRequestCode = 101

    /**
     * onActivityResult matches this code to take a replacement ResultListEntity for tags and memo.
     */
    private val resultListRequestCode = 102

    private val locationRequestCode = 103
    
    /**
     * Set on every tap of the share button. It is null when the drawing cache could not be read.
     * It is passed as is to ResultActivity.clickShareContents.
     */
    private var shareImageFile: File? = null
    
    private var shareTitle = ""
    
    /**
     * The location fields are filled only by requestLocation and cleared by the map delete button.
     * 0.0 means "no location" here. saveResult reads them on every save, and onMapReady reads
     * latitude and longitude.
     */
    private var latitude: Double = 0.0
    
    private var longitude: Double = 0.0
    
    private var altitude: Double = 0.0
    
    private var accuracy: Float = 0.toFloat()
    
    /**
     * Replaced in onActivityResult. Its tags, commonTags and measureInfo are changed in place by
     * the tag and karte handlers before each save.
     */
    private lateinit var stressLists: ResultListEntity
    
    private lateinit var mapFragment: MapFragment
    
    /**
     * These three lists run in parallel: index i in each describes the same share target. They are
     * filled together in bindResultViews and handed to ResultShareAdapter.
     */
    private lateinit var packageNameList: ArrayList<String>
    
    private lateinit var iconDrawableList: ArrayList<Drawable>
    
    private lateinit var iconLabelList: ArrayList<String>
    
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<View>
    
    private var resultUpdated = false

    /**
     * Delegates.notNull throws if this is read before onCreate assigns it.
     */
    private var realmWrapper: RealmWrapper by Delegates.notNull() //Realmラッパー

    override fun onCreate(savedInstanceState: Bundle?) {
        
        super.onCreate(savedInstanceState)
        // The layout must be set before bindResultViews calls findViewById. realmWrapper is
        // created before binding because setupTagGrid, reached through bindResultViews, reads it.
        setContentView(R.layout.activity_result_global)

        //realmラッパー初期化
        realmWrapper = RealmWrapper(this.applicationContext)

        // intentから解析したデータを取得
        // The extras must hold a ResultListEntity under this key. A missing entry or a different
        // type fails the cast here, before any view is bound.
        stressLists = (intent.extras.getSerializable(BaseSetting.IntentExtraName.RESULTLIST.intentName) as ResultListEntity)
        // ビューのバインド、初期設定
        bindResultViews()
    }

    override fun onDestroy() {
        super.onDestroy()
        // This closes the Realm instance used by the tag list, saves and delete.
        realmWrapper.realm.close()
    }

    /**
     * リジューム時（タグの更新のみ）
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only RESULT_OK combined with resultListRequestCode is handled. Every other result code
        // or request code is ignored.
        when (resultCode) {
            Activity.RESULT_OK -> when (requestCode) {
                resultListRequestCode // タグ, メモ
                -> {
                    // A null data throws here, so the reply must carry extras.
                    val bundle = data!!.extras
                    this.stressLists = bundle.getSerializable(BaseSetting.IntentExtraName.RESULTLIST.intentName) as ResultListEntity
                    // The list is replaced from the reply, and the flag records that it now
                    // differs from what onCreate received. The tag grid and memo show the reply's.
                    this.resultUpdated = true
                    setupTagGrid()
                    // The memo text is only placed in the field here. It reaches the server with
                    // the next saveResult call.
                    findViewById<EditText>(R.id.et_measure_edit_memo).setText(stressLists.memo)
                }
            }
        }
    }

    override fun onBackPressed() {

        // Any state other than hidden, such as collapsed or expanded, makes back close the sheet
        // instead of leaving the screen.
        if (bottomSheetBehavior.state != BottomSheetBehavior.STATE_HIDDEN) {
            // シェアシート表示中
            hideShareSheet()
        } else {
            super.onBackPressed()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == permissionRequestCode) {
            // Only a single denied result shows the dialog. An empty grantResults, as from a
            // cancelled request, goes to the else branch and calls requestLocation.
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
        // The marker uses the latitude and longitude that requestLocation stored just before
        // calling getMapAsync.
        markerOptions.position(latlng)

        // マーカー
        googleMap?.addMarker(markerOptions)

        // カメラ移動
        val cameraPosition = CameraPosition.builder()
                .target(latlng)
                .zoom(13f)
                .build()
        // With a null map, each safe call is skipped and nothing is drawn. Zoom 13 is a fixed
        // city-scale view centred on the marker.
        googleMap?.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
    }

    /**
     * 現在地を要求.
     */
    private fun requestLocation() {

        var bestLocation: Location? = null
        val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Providers are tried in the order getProviders(true) returns them, and the first one with
        // a cached fix wins. No new fix is requested and accuracy is not compared.
        for (provider in lm.getProviders(true)) {
            Timber.d("provider = $provider")
            val tmpLocation = lm.getLastKnownLocation(provider)
            if (tmpLocation != null) {
                Timber.d("get location")
                bestLocation = tmpLocation
                break
            }
        }

        // When no enabled provider has a cached fix, the location fields keep their previous
        // values and only the dialog is shown.
        if (bestLocation == null) {
            showGpsUnavailableDialog()
        } else {
            latitude = bestLocation.latitude
            longitude = bestLocation.longitude
            altitude = bestLocation.altitude
            accuracy = bestLocation.accuracy

            // The map loads asynchronously and then calls onMapReady. The map block is shown and
            // the prompt text hidden at once.
            mapFragment.getMapAsync(this)
            findViewById<RelativeLayout>(R.id.ly_measure_edit_location_layout).setVisibility(View.VISIBLE)
            findViewById<RelativeLayout>(R.id.ly_measure_edit_location_text_area).setVisibility(View.INVISIBLE)

            // The new coordinates are sent immediately, without waiting for the map to draw.
            saveResult()
        }
    }

    /**
     * 計測結果のタグを設定
     */
    private fun setupTagGrid() {
        // タググリッドを表示
        val tagList = MeasureTagActivity.getTagList(this, realmWrapper)

        // 編集可否（10個未満であれば）
        val isEditableTag = Const.TAG_MAXCNT > tagList.dbTagSize
        // 編集ボタン表示可否
        val viewCount = if (isEditableTag) 1 else 0
        // タグ追加ボタン(+)を含めたカウント
        val tagListSize = tagList.tagDataList.size + viewCount
        // 選択済のタグIDリスト
        val selectedTags = ArrayList<Int>()
        // Firstを追加
        for (firstTag in stressLists.commonTags) {
            // Stored tag ids are numeric strings. A non-numeric entry throws NumberFormatException
            // here. First and second ids go into one selection list for the adapter.
            selectedTags.add(Integer.parseInt(firstTag))
        }
        // Secondを追加
        for (secondTag in stressLists.tags) {
            selectedTags.add(Integer.parseInt(secondTag))
        }

        // The count includes one extra cell for the add button when isEditableTag is true. For
        // example, 12 tag entries give 13 when dbTagSize is below Const.TAG_MAXCNT, and 12
        // otherwise. Each call installs a fresh adapter, so the grid fully reflects stressLists.
        val adapter = MeasureEditTag(this, tagListSize, tagList.tagDataList, selectedTags, isEditableTag, this)
        val gridView: GridView = findViewById(R.id.ly_measure_edit_tag)
        gridView.setAdapter(adapter)
    }

    /**
     * シェアシートの表示
     */
    private fun showShareSheet() {
        Timber.d("shareClick check")
        // Collapsed makes the hidden sheet appear. The fake shadow covers the rest of the screen,
        // and tapping it calls hideShareSheet.
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
        findViewById<View>(R.id.wd_result_fake_shadow).setVisibility(View.VISIBLE)

        // 解析（ページ・アクション・インテント）
        EventTracker.sendEvent(EventTracker.Category.Result, "share", "click", null)
    }

    /**
     * アラートダイアログ（位置情報取得が利用不可能）
     */
    private fun showGpsUnavailableDialog() {

        // Reached both when the location permission is denied and when no provider has a cached
        // fix.
        val alertDialogBuilder = AlertDialog.Builder(this)

        alertDialogBuilder.setMessage(resources.getString(R.string.measure_edit_measure_map_not_gps))

        alertDialogBuilder.setPositiveButton(resources.getString(R.string.dialog_positive)) { dialog, _ ->
            dialog.dismiss()
            // OKで位置情報の設定画面へ (some devices have no such screen; that is only logged)
            try {
                startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            } catch (e: ActivityNotFoundException) {
                Timber.d("GPS機能無し")
            }
        }

        val alertDialog = alertDialogBuilder.create()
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
        // The file name comes from a string resource, so every share writes to the same single
        // file.
        fileName += ".jpeg"

        Timber.i("画像書き込み処理")

        // 画面全体をキャプチャ
        findViewById<RelativeLayout>(R.id.ly_result_close).setVisibility(View.GONE)
        // The close button is hidden so that it is left out of the image. It stays hidden until
        // hideShareSheet shows it again.
        val contentView = findViewById<LinearLayout>(R.id.ly_result_capture_area)
        contentView.isDrawingCacheEnabled = true

        // キャッシュの取得
        val viewBmp = findViewById<LinearLayout>(R.id.ly_result_capture_area).drawingCache
        // On a null cache the method returns null, so shareImageFile becomes null for the
        // following share click.
        if (viewBmp == null) {
            Timber.i("cache is null")
            return null
        }
        val setBmp = Bitmap.createBitmap(viewBmp)
        // JpegFileに保存
        FileSave.deleteFile(applicationContext, fileName)
        FileSave.saveJpeg(applicationContext, setBmp, fileName)
        // キャッシュをやめる
        findViewById<LinearLayout>(R.id.ly_result_capture_area).isDrawingCacheEnabled = false

        // The file is looked up again by name, not taken from saveJpeg.
        return FileSave.getFile(applicationContext, fileName)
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
        // The new id goes first, followed by the old list. For example, tags ["3","5"] plus "7"
        // become ["7","3","5"]. An id already present is added again.
        newList.add(tagId)

        // 追加
        if (isSecond) {
            newList.addAll(stressLists.tags)
            stressLists.tags = newList
        } else {
            newList.addAll(stressLists.commonTags)
            stressLists.commonTags = newList
        }

        // 変更を保存
        saveResult()
    }

    /**
     * リザルトの最終保存をする（メモ・タグ・カルテ・位置情報）.
     */
    private fun saveResult() {
        // serializeNulls makes the cleared GPS fields appear as JSON null rather than being left
        // out of the body.
        val gson = GsonBuilder().serializeNulls().create()
        val record = EditStressEntity()

        // メモ
        val memo = findViewById<EditText>(R.id.et_measure_edit_memo)
        // The memo is read from the view on every save, so any edit also sends the current text,
        // even before the memo loses focus.
        record.memo = memo.text.toString()

        // カルテ
        val karte = stressLists.measureInfo
        // Without a karte, measureInfo is left unset on the record.
        if (karte != null) {
            // カルテ（体調・姿勢通知）
            record.measureInfo = karte
        }

        // タグ（Second）
        record.tags = stressLists.tags
        // タグ（First）
        record.commonTags = stressLists.commonTags

        // 緯度, 経度, 高度, 精度
        val roundedLatitude = BigDecimal(latitude)
                .setScale(8, BigDecimal.ROUND_HALF_UP)
                .toDouble()
        // The value is rounded half up to 8 decimal places; for example, 35.123456789 becomes
        // 35.12345679. A latitude of exactly 0.0 is sent as null.
        record.gpsLatitude = if (this.latitude == 0.0) null else roundedLatitude.toString()

        val roundedLongitude = BigDecimal(longitude)
                .setScale(8, BigDecimal.ROUND_HALF_UP)
                .toDouble()
        // Same rule as latitude. A stored 0.0 is treated as no location, not as a real coordinate.
        record.gpsLongitude = if (longitude == 0.0) null else roundedLongitude.toString()

        var altitudeValue = 0f
        // Both branches give the same result for 0.0, so gpsAltitude is simply the altitude as a
        // float. It is sent as 0, never null, when there is no fix.
        altitudeValue = if (this.altitude == 0.0) altitudeValue else this.altitude.toFloat()
        record.gpsAltitude = altitudeValue
        var accuracyValue = 0f
        // As with altitude, the accuracy is always sent as a number, 0 when there is no fix.
        accuracyValue = if (this.accuracy == 0f) accuracyValue else this.accuracy
        record.gpsHorizontalAccuracy = accuracyValue

        // 日時
        // The date is the time of this save, not the time of the measurement.
        val now = DateFormatUtil.getFormatDateToStr(DateFormatUtil.format1, Date())
        record.localtime = now

        // 保存・非同期処理（成功・失敗）
        val editStr = gson.toJson(record)
        // The logged JSON contains the memo and the coordinates.
        Timber.i("editStr =  $editStr")
        // The JSON string is wrapped as raw bytes, so Retrofit sends it unchanged as the request
        // body. Kotlin's toByteArray encodes it as UTF-8.
        val ins: TypedInput = TypedByteArray("application/json", editStr.toByteArray())
        val api = StressScanModel.getRestAdapter().create(StressScanApi::class.java)
        // Each save starts its own request on a new thread, and its result is delivered on the
        // main thread.
        api.editStress(stressLists.id.toString(), ins)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResultListEntity> {

                    // The server's copy replaces the cached one: the old rows for this id are
                    // deleted and the result inserted in one transaction. stressLists stays the
                    // object the karte and tag views edit.
                    override fun onNext(result: ResultListEntity?) {
                        // This runs on the main thread using the activity's Realm instance, which
                        // onDestroy closes.
                        realmWrapper.realm.executeTransaction { realm ->
                            val resultDB = realm.where(ResultListEntityDB::class.java)
                                    .equalTo("id", stressLists.id).findAll()
                            // Every cached row with this id is passed for deletion before the
                            // reply is inserted.
                            MeasureActivity.delete(resultDB)

                            // The reply must not be null; a null result throws here, inside the
                            // transaction.
                            realm.insertOrUpdate(MeasureActivity.convertResultEntityDB(result!!))
                        }
                    }

                    override fun onCompleted() {
                        Timber.d("編集更新成功")
                    }

                    // A failed save only logs. The edits stay on screen and go with the next save.
                    override fun onError(e: Throwable?) {
                        Timber.e("編集更新エラー = ${e?.message}", e)
                    }
                })
    }

    /**
     * 計測結果を表示（画像・ストレス値・共有リスト）
     */
    private fun bindResultViews() {
        // 画像とストレス値を表示
        // 背景色（計測画面用）
        findViewById<RelativeLayout>(R.id.ly_measure_top).setBackgroundResource(MeasureUtil.getStressColor(stressLists.stressLevel as Int))
        // 背景色（計測結果用）
        findViewById<RelativeLayout>(R.id.ly_result_top).setBackgroundResource(MeasureUtil.getStressColor(stressLists.stressLevel as Int))
        // 背景色（共有シート部分）
        findViewById<RelativeLayout>(R.id.ly_result_share).setBackgroundResource(MeasureUtil.getStressColor(stressLists.stressLevel as Int))
        // 背景色 (feeling tips)
        findViewById<RelativeLayout>(R.id.ly_feeling_tips).setBackgroundResource(MeasureUtil.getStressColor(stressLists.stressLevel as Int))

        // アイコン画像
        findViewById<ImageView>(R.id.iv_result_stress_face).setImageDrawable(ContextCompat.getDrawable(this, MeasureUtil.getStressFaceImage(stressLists.stressLevel as Int)))
        // ストレス値のテキスト（強さ、よわい、良いストレスなど）
        findViewById<TextView>(R.id.tv_result_stress_text).text = resources.getString(MeasureUtil
                .getStressString(stressLists.stressLevel as Int))
        // ストレス値
        findViewById<TextView>(R.id.tv_measure_stress_average).text = stressLists.stressLevel.toString()
        // 平均心拍
        findViewById<TextView>(R.id.tv_measure_heart_average).text = java.lang.Math.round(stressLists.averageHeartRate as Float).toString()

        // 初期化
        bottomSheetBehavior = BottomSheetBehavior.from(findViewById<LinearLayout>(R.id.ly_result_share_area))
        // Each tap captures the screen again, while the sheet is still hidden, and then opens the
        // sheet.
        findViewById<Button>(R.id.bt_result_share_button).setOnClickListener {
            // 画面をキャプチャしてシェアシートを表示
            shareImageFile = captureShareImage()
            showShareSheet()
        }
        // Closing needs no final save, because each edit was already sent when it happened.
        findViewById<RelativeLayout>(R.id.ly_result_close).setOnClickListener { finish() }

        // Both lookups use the same view. This second assignment is the object the hidden state
        // and callback below are set on.
        bottomSheetBehavior = BottomSheetBehavior.from(findViewById<LinearLayout>(R.id.ly_result_share_area))
        findViewById<View>(R.id.wd_result_fake_shadow).setOnClickListener { hideShareSheet() }

        // シェアシートの初期化
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        bottomSheetBehavior.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // Swiping the sheet away restores the close button and hides the shadow.
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    hideShareSheet()
                }
            }

            // Sliding needs no handling; only the final hidden state matters.
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
            }
        })


        // インテント作成
        val intent = Intent(android.content.Intent.ACTION_SEND)
        intent.type = "image/jpeg"
        val pm = packageManager
        // With flags 0, this lists every activity that accepts ACTION_SEND for image/jpeg. Each
        // entry can become a share target.
        val list = pm.queryIntentActivities(intent, 0)

        // リスト初期化
        packageNameList = ArrayList()
        iconDrawableList = ArrayList()
        iconLabelList = ArrayList()

        // 各インテントでアクセスするコンテクストのパッケージ名を確認

        // まず指定のアプリのアクセスを確認
        ResultActivity.primaryAppOrder.forEach { sharePackage ->
            for (resInfo in list) {
                // Primary apps come first, in the order of primaryAppOrder. A package with several
                // matching activities adds one entry for each activity.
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
        shareApps@for (resInfo in list) {

            val packageName = resInfo.activityInfo.packageName

            // 指定のアプリはスルーする
            for (primaryPackage in ResultActivity.primaryAppOrder) {
                if (packageName == primaryPackage) {
                    // The labelled continue skips primary packages here, so they are not listed a
                    // second time. A primary package that is not installed simply never appears.
                    continue@shareApps
                }
            }

            // The remaining targets keep the order the package manager returned them in.
            packageNameList.add(packageName)
            iconDrawableList.add(resInfo.loadIcon(pm))
            iconLabelList.add(resInfo.loadLabel(pm).toString())
        }

        // 共有リストをリサイクラービュー with グリッドレイアウト（3カラム）
        val rv = findViewById<RecyclerView>(R.id.lv_result_listview)
        rv.setHasFixedSize(true)
        val layoutManager = GridLayoutManager(this, 3)
        rv.setLayoutManager(layoutManager)
        // The adapter gets this activity as its callback, so a tap arrives in onClick with the
        // package name.
        rv.setAdapter(ResultShareAdapter(applicationContext, packageNameList, iconDrawableList, iconLabelList, this))

        //アドバイスの表示非表示
        findViewById<RelativeLayout>(R.id.ly_feeling_tips).setVisibility(View.GONE)

        val karte = stressLists.measureInfo
        if (karte != null) {
            // The tips are shown only when a karte exists. A null subjectiveStressLevel or
            // stressLevel becomes 0 for the text lookup.
            findViewById<RelativeLayout>(R.id.ly_feeling_tips).setVisibility(View.VISIBLE)
            val feelingId = karte.subjectiveStressLevel ?: 0
            val stressValue = stressLists.stressLevel ?: 0
            findViewById<TextView>(R.id.tv_feeling_tips).text = MeasureUtil.getFeelingTipsText(applicationContext, feelingId, stressValue)
        }

        // 説明リンク
        findViewById<TextView>(R.id.tv_result_about).setOnClickListener {
            EventTracker.sendEvent(EventTracker.Category.Result, "show_help", "", null)
            // Opens the help screen and records a help event first.
            startActivity(Intent(this, ResultAboutActivity::class.java))
        }

        // カルテ、タグ
        bindKarteViews()
    }

    /**
     * カルテ情報（睡眠、姿勢、タグ）.
     */
    private fun bindKarteViews() {
        // The handlers below capture this karte object and write sleep and posture into it before
        // each save.
        val karte = stressLists.measureInfo
        if (karte != null) {
            findViewById<LinearLayout>(R.id.ly_measure_edit_karte).setVisibility(View.VISIBLE)

            // 睡眠時間
            findViewById<AppCompatSeekBar>(R.id.wd_karte_sleep_seek).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    // The label follows the slider while dragging. Saving waits until release.
                    findViewById<TextView>(R.id.tv_karte_sleep_cnt).text = KarteActivity.getSleep(progress.toDouble()).toString()
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {}

                // The sleep time is written and saved when the user lets go of the slider.
                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    // Progress is turned back into minutes; for example, progress 15 gives 450.
                    karte.sleepMinutes = findViewById<AppCompatSeekBar>(R.id.wd_karte_sleep_seek).progress * 30
                    saveResult()
                }
            })
            // Each seek step covers 30 units of karte.sleepMinutes, with the remainder dropped. For
            // example, 450 gives 15 and 59 gives 1. A null sleep starts at 0.
            findViewById<AppCompatSeekBar>(R.id.wd_karte_sleep_seek).setProgress(if (karte.sleepMinutes == null) 0 else karte.sleepMinutes!! / 30)
            // If setProgress does not change the value, as with 0 on a new bar, no change callback
            // fires. The label is set here directly for that case.
            findViewById<TextView>(R.id.tv_karte_sleep_cnt).text = KarteActivity.getSleep(findViewById<AppCompatSeekBar>(R.id.wd_karte_sleep_seek).progress.toDouble()).toString()

            // 姿勢 (the tapped pose is selected, the other two cleared, and the karte saved)
            findViewById<SwitchColorImageView>(R.id.iv_pose_stand).setOnClickListener {
                findViewById<SwitchColorImageView>(R.id.iv_pose_stand).setSelectedAndColor(true)
                findViewById<SwitchColorImageView>(R.id.iv_pose_sit).setSelectedAndColor(false)
                findViewById<SwitchColorImageView>(R.id.iv_pose_lie).setSelectedAndColor(false)
                karte.posture = BaseSetting.MeasurePoseString.STANDING.pose
                saveResult()
            }
            findViewById<SwitchColorImageView>(R.id.iv_pose_sit).setOnClickListener {
                findViewById<SwitchColorImageView>(R.id.iv_pose_stand).setSelectedAndColor(false)
                findViewById<SwitchColorImageView>(R.id.iv_pose_sit).setSelectedAndColor(true)
                findViewById<SwitchColorImageView>(R.id.iv_pose_lie).setSelectedAndColor(false)
                karte.posture = BaseSetting.MeasurePoseString.SITTING.pose
                saveResult()
            }
            findViewById<SwitchColorImageView>(R.id.iv_pose_lie).setOnClickListener {
                findViewById<SwitchColorImageView>(R.id.iv_pose_stand).setSelectedAndColor(false)
                findViewById<SwitchColorImageView>(R.id.iv_pose_sit).setSelectedAndColor(false)
                findViewById<SwitchColorImageView>(R.id.iv_pose_lie).setSelectedAndColor(true)
                karte.posture = BaseSetting.MeasurePoseString.LYING.pose
                saveResult()
            }
            // Only the matching pose is selected on load. A null or unknown posture leaves all
            // three unselected.
            val pose = karte.posture
            if (pose == BaseSetting.MeasurePoseString.STANDING.pose) {
                // 立っています
                findViewById<SwitchColorImageView>(R.id.iv_pose_stand).setSelectedAndColor(true)
            } else if (pose == BaseSetting.MeasurePoseString.SITTING.pose) {
                // 座っています
                findViewById<SwitchColorImageView>(R.id.iv_pose_sit).setSelectedAndColor(true)
            } else if (pose == BaseSetting.MeasurePoseString.LYING.pose) {
                // 横になっています
                findViewById<SwitchColorImageView>(R.id.iv_pose_lie).setSelectedAndColor(true)
            }

        } else {
            // Without a karte, the section is hidden and no sleep or posture handlers are
            // attached.
            findViewById<LinearLayout>(R.id.ly_measure_edit_karte).setVisibility(View.GONE)
        }

        // タグ
        setupTagGrid()

        // メモ (when the memo loses focus the keyboard closes and the memo is saved)
        findViewById<EditText>(R.id.et_measure_edit_memo).setOnFocusChangeListener { view, hasFocus ->
            if (!hasFocus) {
                // The keyboard is closed using the view that lost focus.
                KeyboardUtil.closeKeyboard(this.applicationContext, view)
                saveResult()
            }
        }

        // マップ削除 (0.0 marks "no location"; saveResult sends it as null)
        findViewById<ImageView>(R.id.iv_measure_edit_map_delete).setOnClickListener {
            latitude = 0.0
            longitude = 0.0
            altitude = 0.0
            accuracy = 0f
            findViewById<RelativeLayout>(R.id.ly_measure_edit_location_layout).setVisibility(View.INVISIBLE)
            findViewById<RelativeLayout>(R.id.ly_measure_edit_location_text_area).setVisibility(View.VISIBLE)
            saveResult()
        }

        // 現在地取得
        mapFragment = fragmentManager.findFragmentById(R.id.map_measure_edit_location) as MapFragment

        // テキスト（取得ボタン）
        findViewById<TextView>(R.id.tv_measure_edit_map_text).apply {
            // The prompt text opens the location flow. With the permission already granted, it
            // reads the location at once.
            text = resources.getString(R.string.measure_edit_measure_map_text_new)
            setOnClickListener {
                // The permission answer arrives in onRequestPermissionsResult with this request code.
                if (ContextCompat.checkSelfPermission(this@ResultGlobalActivity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // The answer arrives in onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(this@ResultGlobalActivity, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), permissionRequestCode)
                } else {
                    requestLocation()
                }
            }
        }

        // On every bind, the map starts hidden and the prompt visible, whatever location the
        // result already holds. The location fields also start at 0.0.
        findViewById<RelativeLayout>(R.id.ly_measure_edit_location_layout).setVisibility(View.INVISIBLE)
        findViewById<RelativeLayout>(R.id.ly_measure_edit_location_text_area).setVisibility(View.VISIBLE)

        // 削除
        findViewById<TextView>(R.id.tv_result_global_delete).setOnClickListener {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(resources.getString(R.string.measure_result_measure_deletemsg_message))
            // deleteResult only sends the request. Its callback may run after this activity has
            // finished.
            builder.setPositiveButton(resources.getString(R.string.dialog_positive)) { dialog, _ ->
                deleteResult()
                // イベントを送信
                EventTracker.sendEvent(EventTracker.Category.Result, "delete", "", null)
                dialog.dismiss()
                // The request is only sent here; the screen closes without waiting for it.
                finish()
            }.setNegativeButton(resources.getString(R.string.dialog_negative)) { dialog, _ -> dialog.dismiss() }.create().show()
        }
    }

    /**
     * 計測結果を削除（サーバー、成功したらRealmからも）
     */
    private fun deleteResult() {
        // The cached copy is removed only after the server reports success.
        val apiService = StressScanModel.getRestAdapter().create(StressScanApi::class.java)
        apiService.deleteResult(stressLists.id.toString(), object : Callback<Response> {
            override fun success(responses: Response, response: Response) {
                // Realm does not cascade deletes, so linked tags, measureInfo and common tags are
                // removed before the parent row. use closes this Realm instance after the
                // transaction.
                val realmWrapperTemp = RealmWrapper(this@ResultGlobalActivity)
                realmWrapperTemp.realm.use { realm ->
                    realm.executeTransaction {
                        // 削除
                        val delete = it.where(ResultListEntityDB::class.java).equalTo("id", stressLists.id).findFirst()
                        // Children are deleted before the parent, because a Realm object's fields
                        // cannot be read once it is deleted.
                        delete.tags.deleteAllFromRealm()
                        delete.measureInfo?.deleteFromRealm()
                        delete.commonTags.deleteAllFromRealm()
                        delete.deleteFromRealm()
                    }
                }
            }

            // On failure the server copy and the cached row stay in place, while the screen has
            // already closed.
            override fun failure(error: RetrofitError?) {
                Timber.e("ResultGlobalActivity deleteResult error = " + error?.message, error)
            }
        })
    }

    /**
     * シェアシートを閉じる
     */
    private fun hideShareSheet() {
        // The close button comes back here after captureShareImage hid it, whether the sheet is
        // closed by back, by the shadow or by a swipe.
        findViewById<RelativeLayout>(R.id.ly_result_close).setVisibility(View.VISIBLE)
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        findViewById<View>(R.id.wd_result_fake_shadow).setVisibility(View.GONE)
    }

    // タグの削除
    override fun onClickUnSelect(tagData: TagData, customFlg: Boolean) {
        // 新しくリストを作成してタグを追加
        val newList = ArrayList<String>()

        // 追加
        if (customFlg) {
            // In this method customFlg selects the second (custom) tags. Every entry whose parsed
            // id equals tagData.id is dropped, including duplicates.
            for (i in 0 until stressLists.tags.size) {
                // Secondタグの時
                if (Integer.parseInt(stressLists.tags[i]) != tagData.id) {
                    newList.add(stressLists.tags[i])
                }
            }
            // The filtered copy replaces the list, and saveResult sends the new tags.
            stressLists.tags = newList
        } else {
            for (i in 0 until stressLists.commonTags.size) {
                // Firstタグの時
                if (Integer.parseInt(stressLists.commonTags[i]) != tagData.id) {
                    newList.add(stressLists.commonTags[i])
                }
            }
            // Same filtering for the first (common) tags, which are selected when customFlg is
            // false.
            stressLists.commonTags = newList
        }

        // 変更を保存
        saveResult()
    }

    /**
     * 選択されたタグを計測結果に追加.
     *
     * @param tagData  タグ
     * @param customFlg 二段目タグか
     */
    override fun onClickSelected(tagData: TagData, customFlg: Boolean) {
        // A true customFlg adds the id to tags, and false adds it to commonTags; either way it
        // goes first and is saved.
        addStressTag(tagData.id.toString(), customFlg)
    }

    /**
     * 計測結果でタグを追加.
     *
     * @param value タグ
     */
    override fun addTag(value: TagEntity) {
        // 新しくタグを追加
        // The new tag is stored before it is attached and before the grid is rebuilt. That way the
        // rebuilt grid loads it and shows it as selected.
        MeasureTagActivity.dbAddTag(value, realmWrapper)
        // ストレスにタグを追加
        addStressTag(value.id.toString(), true)
        // タグ表示更新
        setupTagGrid()
    }

    /**
     * シェアターゲットをクリックした時の処理.
     *
     * @param packageName パッケージ名
     */
    override fun onClick(packageName: String) {
        // インテント作成
        ResultActivity.clickShareContents(
                this,
                packageName,
                shareImageFile,
                // フォーマットで、ストレス値は数値の引数
                stressLists.stressLevel)
    }
}
