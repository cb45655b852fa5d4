/*
 * Shows a measured stress result and lets the user edit it or share a screenshot of the result
 * area to other apps. It also loads two chained sponsored blocks and counts an impression for each
 * as the user scrolls. onCreate reads the result entity and the targeting data from intent extras.
 * initView then binds the result views and builds the share-app grid, and loadAd requests the
 * advice block. When the advice block loads, its targeting text drives the native ad request. Both
 * display methods set flags that onScrollChanged checks before it records each impression once.
 */
package com.dratefen.stressscan.view.activities

import android.app.Activity
import android.content.Intent
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.design.widget.BottomSheetBehavior
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.ContentViewEvent
import com.dratefen.stressscan.R
import com.dratefen.stressscan.controller.utils.AdUtil
import com.dratefen.stressscan.controller.utils.EventTracker
import com.dratefen.stressscan.controller.utils.FileSave
import com.dratefen.stressscan.controller.utils.MeasureUtil
import com.dratefen.stressscan.model.entity.NativeAdEntity
import com.dratefen.stressscan.model.entity.ResultListEntity
import com.dratefen.stressscan.model.enumerate.BaseSetting
import com.dratefen.stressscan.view.adapters.ResultShareAdapter
import com.dratefen.stressscan.view.view.InductionAdviceView
import com.dratefen.stressscan.view.view.InductionNativeAdView
import com.dratefen.stressscan.view.widgets.ObservableScrollView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.doubleclick.PublisherAdRequest
import com.google.android.gms.ads.formats.NativeCustomTemplateAd
import timber.log.Timber
import java.io.File

/**
 * Serves as the share adapter's callback (onClick) and as the scroll listener that counts ad
 * impressions; both are registered in initView.
 */
class ResultActivity: BaseActivity(), ResultShareAdapter.resultShareCallback, ObservableScrollView.ScrollViewListener {

    /**
     * primaryAppOrder decides which share targets are listed first and in what order; other
     * installed targets follow them in initView.
     */
    companion object {
        //アプリ表示順序
        val primaryAppOrder = arrayListOf("jp.naver.line.android",
                "com.facebook.katana",
                "com.facebook.orca",
                "com.twitter.android",
                "com.instagram.android",
                "com.google.android.gm")

        /**
         * Builds an ACTION_SEND intent for one package; args are spread into
         * R.string.result_share_text as format arguments, so their number and types must match
         * that string's placeholders.
         */
        fun clickShareContents(act: Activity, packageName: String, file: File?, vararg args: Any?) {
            val sender = Intent(Intent.ACTION_SEND)
            // The authority must match the FileProvider declared with
            // R.string.file_provider_authorities. The image is sent through this content URI
            // rather than a file path; when the capture failed (no file), no image is attached.
            val fileUri = file?.let { FileProvider.getUriForFile(
                    act.applicationContext,
                    act.resources.getString(R.string.file_provider_authorities),
                    it) }

            // LINE gets only the image, Twitter and unlisted apps get text plus image, and the
            // Facebook app (katana) gets text only, without the image.
            when (packageName) {
            //Lineの場合image付き
                "jp.naver.line.android" -> {
                    sender.type = "image/jpeg"
                    sender.putExtra(Intent.EXTRA_STREAM, fileUri)
                }
            //Twitterの場合image付き
                "com.twitter.android" -> {
                    sender.type = "image/jpeg"
                    sender.putExtra(Intent.EXTRA_TEXT, act.resources.getString(R.string.result_share_text, *args))
                    sender.putExtra(Intent.EXTRA_STREAM, fileUri)
                }
            //Facebookの場合 text/plain
                "com.facebook.katana" -> {
                    sender.type = "text/plain"
                    sender.putExtra(Intent.EXTRA_TEXT, act.resources.getString(R.string.result_share_text, *args))
                    }
            //その他 textと画像を添付
                else -> {
                    sender.type = "image/jpeg"
                    sender.putExtra(Intent.EXTRA_TEXT, act.resources.getString(R.string.result_share_text, *args))
                    sender.putExtra(Intent.EXTRA_STREAM, fileUri)
                }
            }
            // The intent goes straight to the chosen package with no chooser; startActivity throws
            // ActivityNotFoundException if that package cannot handle it.
            sender.setPackage(packageName)
            act.startActivity(sender)
        }
    }


    private lateinit var shareButton: RelativeLayout
    private lateinit var captureLayout: LinearLayout        //写真で撮るエリア
    private lateinit var closeButton: RelativeLayout        //完了ボタン
    private lateinit var bottomSheetShadow: View            //bottomSheetが出た場合に背景影をつける

    private lateinit var mBottomSheetBehavior: BottomSheetBehavior<View>

    /**
     * The JPEG captured from captureLayout on the first successful share tap and reused for later
     * taps; it stays null when the drawing cache was unavailable, so the next tap tries the
     * capture again.
     */
    private var file: File? = null

    private var mStressLists: ResultListEntity? = null
    private lateinit var mAnswerStringList: ArrayList<String>
    /**
     * These are defaults only; onCreate overwrites both from the extras before any ad request uses
     * them.
     */
    private var mAge: Int = 30
    private var mGender: String = "F"

    private lateinit var mScrollView: ObservableScrollView
    private lateinit var mDFPView: LinearLayout

    private var mDescription: TextView? = null
    private var mDescriptionTitle: TextView? = null
    private var mDescriptionImage: ImageView? = null

    private val REQUEST_STORAGE = 101
    /**
     * Becomes true after MeasureEditActivity returns RESULT_OK, and is sent back to that activity
     * on the next edit launch.
     */
    private var mEditFlg: Boolean = false
    private val REQUEST_EDIT: Int = 102

    private lateinit var inductionAdviceView: InductionAdviceView
    private var mAdviceCreativeId: String = ""
    private var mAdviceTemplate: NativeCustomTemplateAd? = null
    /**
     * Displayed is set once the advice content is bound on the UI thread, and Imped once its
     * impression is recorded, so each impression is recorded at most once per activity instance.
     */
    private var mAdviceDisplayed: Boolean = false
    private var mAdviceImped: Boolean = false

    private lateinit var inductionNativeAdView: InductionNativeAdView
    private var mNativeAdCreativeId: String = ""
    private var mNativeAdTemplate: NativeCustomTemplateAd? = null
    private var mNativeAdDisplayed: Boolean = false
    private var mNativeAdImped: Boolean = false

    /**
     * The three lists are parallel: index i of each describes the same share target, and they go
     * together to ResultShareAdapter.
     */
    private lateinit var packageNameList: ArrayList<String> // 表示する対象のアプリの名前
    private lateinit var iconDrawableList: ArrayList<Drawable> // 表示する対象のアイコン
    private lateinit var iconLabelList: ArrayList<String>  //表示するテキスト


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_result)

        // The extras bundle must be present and hold the result entity, the answer list and the
        // gender, or these lines throw; a missing age reads as 0. initView's `as Int` casts also
        // need stressLevel to be non-null.
        mStressLists = intent.extras.getSerializable(BaseSetting.IntentExtraName.RESULTLIST.intentName) as ResultListEntity
        mAnswerStringList = intent.extras.getStringArrayList(BaseSetting.IntentExtraName.TARGETINGQALIST.intentName)
        mAge = intent.extras.getInt(BaseSetting.IntentExtraName.TARGETINGAGE.intentName)
        mGender = intent.extras.getString(BaseSetting.IntentExtraName.TARGETINGGENDER.intentName)

        // Extras are read before both calls because initView binds mStressLists, and the ad
        // targeting also uses age, gender and answers.
        initView()
        loadAd()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a successful return from the edit screen replaces the held entity, and data must
        // then be non-null; the replaced entity is what later edit launches and share texts use.
        if (resultCode == RESULT_OK && requestCode == REQUEST_EDIT) {
            mStressLists = data!!.extras.getSerializable(BaseSetting.IntentExtraName.RESULTLIST.intentName) as ResultListEntity
            mEditFlg = true
        }
    }

    /**
     * view初期化
     */
    private fun initView() {
        //背景色変更・表示切替
        (findViewById(R.id.ly_measure_top) as RelativeLayout).setBackgroundResource(MeasureUtil.getStressColor(mStressLists?.stressLevel as Int))
        (findViewById(R.id.ly_result_top) as RelativeLayout).setBackgroundResource(MeasureUtil.getStressColor(mStressLists?.stressLevel as Int))
        (findViewById(R.id.ly_feeling_tips) as RelativeLayout).setBackgroundResource(MeasureUtil.getStressColor(mStressLists?.stressLevel as Int))

        //表情アイコン表示
        (findViewById(R.id.measure_stress_face) as ImageView).setImageDrawable(resources.getDrawable(MeasureUtil.getStressFaceImage(mStressLists?.stressLevel as Int)))
        //ストレス段階
        (findViewById(R.id.result_top_stress_level) as TextView).text = resources.getString(MeasureUtil.getStressString(mStressLists?.stressLevel as Int))
        //スコア
        (findViewById(R.id.result_dispstress_level) as TextView).setText(mStressLists?.stressLevel.toString())
        //平均心拍数
        (findViewById(R.id.result_aveheart_rate) as TextView).setText(Math.round(mStressLists?.averageHeartRate as Float).toString())

        //計測編集画面へ
        (findViewById(R.id.bt_result_save_button) as Button).setOnClickListener {
            // Sends the current entity and edit flag; the edited entity comes back through
            // onActivityResult under REQUEST_EDIT.
            val myIntent: Intent = Intent(getApplicationContext(), MeasureEditActivity::class.java)
            myIntent.putExtra(BaseSetting.IntentExtraName.RESULTLIST.intentName, mStressLists)
            myIntent.putExtra(BaseSetting.IntentExtraName.EDITFLG.intentName, mEditFlg)
            myIntent.putExtra(BaseSetting.IntentExtraName.RESULTFLG.intentName, true)
            startActivityForResult(myIntent, REQUEST_EDIT)
        }

        //閉じるボタンクリック
        closeButton = findViewById(R.id.ly_result_close) as RelativeLayout
        // The interstitial is shown only if already loaded, and finish runs either way, so closing
        // never waits for an ad.
        closeButton.setOnClickListener {
            //インタースティシャル広告表示チェック
            if (AdUtil.isInterstitialReady())
                AdUtil.showInterstitial()
            finish()
        }

        mBottomSheetBehavior = BottomSheetBehavior.from(findViewById(R.id.ly_result_share_area))
        //シェアボタンクリック
        shareButton = findViewById(R.id.result_share_button) as RelativeLayout
        captureLayout = findViewById(R.id.ly_result_capture_area) as LinearLayout
        // writeStorage hides the close and share buttons so they stay out of the image; they
        // reappear only through setBottomSheetHidden when the sheet closes.
        shareButton.setOnClickListener {
            if (file == null) {
                file = writeStorage()
            }
            shareClick()
        }

        //bottomSheet
        mBottomSheetBehavior = BottomSheetBehavior.from(findViewById(R.id.ly_result_share_area))
        //bottomSheet表示時に背景クリックで消す
        bottomSheetShadow = findViewById(R.id.wd_result_fake_shadow)
        // Tapping the shadow behind the open sheet closes it and restores the hidden buttons.
        bottomSheetShadow.setOnClickListener {
            setBottomSheetHidden()
        }

        //bottomSheetが出た時にイベント追加
        mBottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        // A drag that hides the sheet also goes through setBottomSheetHidden, so buttons and
        // shadow reset the same way as after a shadow tap or a back press.
        mBottomSheetBehavior.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                when (newState) {
                    BottomSheetBehavior.STATE_HIDDEN ->{
                        setBottomSheetHidden()
                    }
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {

            }
        })
        //画像をシェアできるアプリを取得
        val sender : Intent = Intent(Intent.ACTION_SEND)
        sender.type = "image/jpeg"

        // Lists activities that accept an image/jpeg ACTION_SEND; a package with several such
        // activities gives several entries, so it can appear more than once in the lists.
        val resInfo : List<ResolveInfo> = packageManager.queryIntentActivities(sender,0)

        packageNameList= ArrayList<String>()
        iconDrawableList= ArrayList<Drawable>()
        iconLabelList= ArrayList<String>()

        // The first pass adds primary apps in primaryAppOrder order, not resolver order; for
        // example, LINE is listed before Twitter even if Twitter resolves first, and uninstalled
        // primary apps are simply absent.
        primaryAppOrder.forEach { targetApp ->
            resInfo.forEach {
                val pkg = it.activityInfo.packageName
                if (targetApp == pkg){
                    packageNameList.add(pkg)
                    iconDrawableList.add(it.loadIcon(packageManager))
                    iconLabelList.add(it.loadLabel(packageManager).toString())
                }
            }
        }

        //プライマリーじゃないアプリを 下部に表示するよう処理
        resInfo.forEach {
            val pkg = it.activityInfo.packageName
            var showFlg = true
            // return@forEach only moves on to the next primary name; the loop keeps checking, and
            // once showFlg is cleared it stays false.
            primaryAppOrder.forEach {
                if (pkg == it){
                    showFlg = false
                    return@forEach
                }
            }
            // Non-primary packages keep the order queryIntentActivities returned and come after
            // all primary entries.
            if (showFlg){
                packageNameList.add(pkg)
                iconDrawableList.add(it.loadIcon(packageManager))
                iconLabelList.add(it.loadLabel(packageManager).toString())
            }
        }

        //シェアするアプリを表示
        val iconListView : RecyclerView = findViewById(R.id.lv_result_listview) as RecyclerView
        iconListView.setHasFixedSize(true)
        // Share targets are laid out three per row.
        val layoutManager = GridLayoutManager(this, 3)
        iconListView.layoutManager = layoutManager
        iconListView.adapter = ResultShareAdapter(this.applicationContext, packageNameList, iconDrawableList, iconLabelList, this)


        mScrollView = findViewById(R.id.ly_result_scroll) as ObservableScrollView
        // From here on, every scroll calls onScrollChanged, which records the ad impressions.
        mScrollView.setOnScrollViewListener(this)


        mDFPView = findViewById(R.id.ly_result_dfp_area) as LinearLayout

        //フィーリングに関するコメント表示
        (findViewById(R.id.tv_feeling_tips) as TextView).text = MeasureUtil.getFeelingTipsText(applicationContext,
                mStressLists?.measureInfo?.subjectiveStressLevel?.toInt() ?: 0,
                mStressLists?.stressLevel?.toInt() ?: 0 )

        //ストレスレベルアバウト表示
        (findViewById(R.id.tv_result_about) as TextView).setOnClickListener {
            // Logs the help view to both EventTracker and Answers before opening
            // ResultAboutActivity.
            EventTracker.sendEvent(EventTracker.Category.Result,
                    "show_help", "", null)
            Answers.getInstance().logContentView(ContentViewEvent().putContentName("StressLevelHelp"))
            startActivity(Intent(this, ResultAboutActivity::class.java))
        }
    }

    //bottomSheetを消す
    private fun setBottomSheetHidden(){
        // Undoes writeStorage's hiding of the two buttons; this is reached from the shadow tap,
        // the sheet callback and onBackPressed.
        closeButton.visibility = View.VISIBLE
        shareButton.visibility = View.VISIBLE
        mBottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        bottomSheetShadow.visibility = View.GONE
    }

    //各アプリクリック時のリスナー
    override fun onClick(packageName: String) {
        // Passes the cached file, which is null if the capture failed, and the stress level as the
        // single format argument of result_share_text.
        clickShareContents(this, packageName, file, mStressLists?.stressLevel)
    }

    //画像を保存
    private fun writeStorage(): File? {
        Timber.d("画像書き込み処理")

        // The name is fixed, so every capture replaces the same file: the old one is deleted
        // before the new JPEG is saved.
        val fileName = resources.getString(R.string.result_share_image_name) + ".jpeg"

        // The buttons are hidden before the cache is built so they are not in the captured bitmap.
        closeButton.visibility = View.GONE
        shareButton.visibility = View.GONE

        // Enabling the cache lets drawingCache render the layout's current look; if it returns
        // null, the method returns early and leaves the cache enabled.
        captureLayout.isDrawingCacheEnabled = true
        val cache = captureLayout.drawingCache
        if (cache == null) {
            Timber.d("cache is null")
            return null
        } else {
            val screenShot = Bitmap.createBitmap(cache)
            FileSave.deleteFile(applicationContext, fileName)
            FileSave.saveJpeg(applicationContext,screenShot, fileName)

            captureLayout.isDrawingCacheEnabled = false
            // Returns whatever FileSave.getFile yields for the name, and the share button's
            // listener keeps it in file.
            return FileSave.getFile(applicationContext,fileName)
        }
    }

    private fun shareClick() {
        Timber.i("shareClick check")
        // COLLAPSED shows the sheet at its peek height, and the shadow becomes visible to catch
        // taps outside it.
        mBottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
        bottomSheetShadow.visibility = View.VISIBLE

        EventTracker.sendEvent(EventTracker.Category.Result,
                "share", "click", null)
    }

    override fun onScrollChanged(scrollView: ObservableScrollView, x: Int, y: Int, oldX: Int, oldY: Int) {
        // Once both impressions are recorded, scrolling does no further work here.
        if (mAdviceImped && mNativeAdImped) return

        val scrollViewHeight = scrollView.height
        // All thresholds are content Y positions; scrollViewY is the content position currently at
        // the viewport's bottom edge.
        val scrollViewY = y + scrollViewHeight // スクロールバー下部のY位置

        val scrollViewChild = scrollView.getChildAt(0)
        val childHeight = scrollViewChild.height
        // Example: child height 2000, native ad 400, advice 300, density 2 gives adsY 1800,
        // adsYTop 1600 and adviceY 1600-150-50=1400. With an 800 viewport, advice counts at y ≥
        // 600 and the native ad at y ≥ 1000. While the native view is GONE its height is 0, so
        // both ad values equal childHeight.
        val adsY =  childHeight - inductionNativeAdView.height / 2
            val adsYTop =  childHeight - inductionNativeAdView.height
        val adviceY = adsYTop - inductionAdviceView.height / 2 - (25f * resources.displayMetrics.density).toInt()

        // The displayed flag must already be set, so passing the threshold before binding finishes
        // counts nothing until a later scroll event.
        if (!mAdviceImped && mAdviceDisplayed && scrollViewY >= adviceY) {
            mAdviceImped = true
            mAdviceTemplate?.recordImpression()
            EventTracker.sendEvent(EventTracker.Category.DFP_advice, "imp",
                    AdUtil.ADUNIT_ADVICE, mapOf("creative_id" to mAdviceCreativeId))
        }

        if (!mNativeAdImped && mNativeAdDisplayed && scrollViewY >= adsY) {
            mNativeAdImped = true
            mNativeAdTemplate?.recordImpression()
            EventTracker.sendEvent(EventTracker.Category.DFP_ad, "imp",
                    AdUtil.ADUNIT_NATIVEAD, mapOf("creative_id" to mNativeAdCreativeId))
        }
    }


    /**
     * Builds the request used by both loads; the held entity and its stressLevel must be non-null,
     * or this throws.
     */
    private fun createTargeting(induction_targeting: String? = null): PublisherAdRequest {
        val stressLevel = mStressLists!!.stressLevel!!

        // Rounds up to a multiple of ten: stress 47 gives "50" and 50 stays "50", age 31 gives
        // "40", and 0 stays "0".
        val stress_level_10 = (Math.ceil(stressLevel.toDouble()/10.0)*10).toInt().toString()
        val age_10 = (Math.ceil(mAge.toDouble()/10.0)*10).toInt().toString()
        // induction_targeting is null on the advice request and carries the advice ad's text on
        // the native ad request.
        return PublisherAdRequest.Builder()
                .addCustomTargeting("gender", mGender)
                .addCustomTargeting("stress_level_10", stress_level_10)
                .addCustomTargeting("age_10", age_10)
                .addCustomTargeting("questions", mAnswerStringList)
                .addCustomTargeting("induction_targeting", induction_targeting)
                .build()
    }

    /**
     * Reads the advice template's assets; the header falls back to a fixed text when ad_header is
     * missing or empty, and sponsor stays null unless the template offers that asset.
     */
    private fun displayAdvice(ad: NativeCustomTemplateAd) {

        val icon = ad.getImage("icon").drawable
        val body = ad.getText("body").toString()
        val header: String = if (ad.getText("ad_header") != null && ad.getText("ad_header").toString() != "") {
            ad.getText("ad_header").toString()
        } else {
            "専門医からのアドバイス"
        }
        var sponsor: String? = null
        val creativeId = ad.getText("creative_id").toString()
        if (ad.availableAssetNames.contains("sponsor")) {
            sponsor = ad.getText("sponsor").toString()
        }

        // The creative ID and template are kept for onScrollChanged, which records the impression
        // and sends the ID with the tracking event.
        mAdviceCreativeId = creativeId
        mAdviceTemplate = ad

        (findViewById(R.id.vg_induction_advice) as InductionAdviceView).tintColor = ContextCompat.getColor(this, R.color.brand_color)

        (findViewById(R.id.vg_induction_advice) as InductionAdviceView).post {
            // Binding runs in post, after the view is laid out, and mAdviceDisplayed is set only
            // then, so impressions wait until the content is shown.
            val adviceView = findViewById(R.id.vg_induction_advice) as InductionAdviceView
            adviceView.displayAdvice(icon, header, body, sponsor)
            mAdviceDisplayed = true
        }
    }

    private fun displayNativeAd(ad: NativeCustomTemplateAd) {
        val stressLevel = mStressLists!!.stressLevel!!
        // NativeAdEntity is built from the template and the stress level, which must be non-null
        // here.
        val nativeAd = NativeAdEntity.createInstance(this, ad, stressLevel)

        mNativeAdCreativeId = ad.getText("creative_id").toString()
        mNativeAdTemplate = ad

        (findViewById(R.id.vg_induction_nativead)as InductionNativeAdView).tintColor = ContextCompat.getColor(this, R.color.brand_color)
        (findViewById(R.id.vg_induction_nativead)as InductionNativeAdView).post {
            (findViewById(R.id.vg_induction_nativead)as InductionNativeAdView).displayNativeAd(nativeAd)
            // As with the advice, mNativeAdDisplayed is set only after displayNativeAd has run in
            // the posted callback.
            mNativeAdDisplayed = true
        }
    }

    private fun loadAd() {
        inductionAdviceView = findViewById(R.id.vg_induction_advice) as InductionAdviceView
        inductionNativeAdView = findViewById(R.id.vg_induction_nativead) as InductionNativeAdView
        // The native ad view stays hidden until the advice ad loads; if the advice request fails,
        // the native ad is never requested and stays GONE.
        inductionNativeAdView.visibility = View.GONE

        //アドバイス広告ロード・表示
        val adviceAdListener = object : AdListener() {
            override fun onAdFailedToLoad(errorCode: Int) {
                super.onAdFailedToLoad(errorCode)
                // On failure only the loading animation stops; mAdviceDisplayed stays false, so no
                // advice impression is ever counted.
                inductionAdviceView.stopLoadingAnimation()

            }
        }

        //ネイティブ広告ロード・表示
        val nativeAdListener = object : AdListener() {
            override fun onAdFailedToLoad(errorCode: Int) {
                super.onAdFailedToLoad(errorCode)
                inductionNativeAdView.stopLoadingAnimation()
                // Hiding the view on failure gives it zero height, which onScrollChanged's
                // thresholds then reflect.
                inductionNativeAdView.visibility = View.GONE
            }
        }

        //ネイティブ広告ロード・表示
        val nativeAdLoader = AdLoader.Builder(this,AdUtil.ADUNIT_NATIVEAD)
                .forCustomTemplateAd(AdUtil.ADTEMPLATE_NATIVEAD, NativeCustomTemplateAd.OnCustomTemplateAdLoadedListener { ad ->
                    displayNativeAd(ad)
                }, NativeCustomTemplateAd.OnCustomClickListener { ad, assetName ->
                    Timber.d(assetName)
                })
                .withAdListener(nativeAdListener)
                .build()

        //アドバイス広告ロード・表示
        val adviceLoader = AdLoader.Builder(this, AdUtil.ADUNIT_ADVICE)
                .forCustomTemplateAd(AdUtil.ADTEMPLATE_ADVICE, NativeCustomTemplateAd.OnCustomTemplateAdLoadedListener { ad ->
                    displayAdvice(ad)

                    // アドバイス広告のターゲティングでネイティブ広告を読み込み
                    val targeting = ad.getText("induction_feed_targeting").toString()

                    inductionNativeAdView.visibility = View.VISIBLE
                    inductionNativeAdView.startLoadingAnimation()
                    // nativeAdLoader was built above, so it is captured here; the native request
                    // carries the advice ad's induction_feed_targeting text and runs only after
                    // the advice has been handed to displayAdvice.
                    nativeAdLoader.loadAd(createTargeting(targeting))
                }, NativeCustomTemplateAd.OnCustomClickListener { ad, assetName ->
                    Timber.d(assetName)
                }).withAdListener(adviceAdListener)
                .build()
        // Only the advice request starts here, with no induction targeting; the native ad request
        // follows from its loaded callback.
        inductionAdviceView.startLoadingAnimation()
        adviceLoader.loadAd(createTargeting())
    }

    //戻るボタン
    override fun onBackPressed() {
        //bottomSheetが出てる場合、消すだけ
        if (mBottomSheetBehavior.state != BottomSheetBehavior.STATE_HIDDEN) {
            // Back with the sheet showing only closes it; otherwise the activity finishes, and the
            // interstitial is shown if ready, as with the close button.
            setBottomSheetHidden()
        } else {
            super.onBackPressed()
            //インタースティシャル広告表示チェック
            if (AdUtil.isInterstitialReady()) {
                AdUtil.showInterstitial()
            }
        }
    }
}
