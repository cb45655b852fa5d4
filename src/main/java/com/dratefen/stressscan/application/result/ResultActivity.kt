/*
 * Shows a stress measurement result passed in by intent, lets the user share a captured image of
 * it, and fills two ad slots whose display is reported while scrolling. onCreate reads the result,
 * questionnaire answers, age, gender and movie rows from the extras. setupViews then fills the
 * screen and wires the share sheet and movie carousel, and loadAds requests the advice ad followed
 * by the native ad. The share path runs from the share button through captureResultImage, which
 * writes a JPEG, to the bottom sheet grid of apps and on to shareResult. Views are looked up
 * through findCachedView, and the loaded flags set by the ad listeners gate the impression events
 * sent from onScrolled.
 */
package com.dratefen.stressscan.application.result

import android.app.Activity
import android.content.Intent
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.design.widget.BottomSheetBehavior
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.content.FileProvider
import android.support.v4.view.ViewPager
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import app.core.common.ViewIds
import app.core.common.util.Analytics
import app.core.common.util.Analytics.AnalyticsScreen
import app.core.common.util.AppConfig
import app.core.common.util.ColorHelper
import app.core.common.util.ColorResolver
import app.core.common.util.IntentExtra
import com.dratefen.stressscan.R
import com.dratefen.stressscan.application.BaseActivity
import com.dratefen.stressscan.application.measure.MeasureActivity
import com.dratefen.stressscan.application.widgets.IndicatorOvalLayout
import com.dratefen.stressscan.application.widgets.ObservableScrollView
import com.dratefen.stressscan.data.entity.Karte
import com.dratefen.stressscan.data.entity.ResultListEntity
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.doubleclick.PublisherAdRequest
import com.google.android.gms.ads.formats.NativeCustomTemplateAd
import debug.log.DebugLog
import java.io.File
import java.util.ArrayList
import java.util.HashMap

class ResultActivity: BaseActivity(), ShareAppAdapter.ShareTargetListener, ObservableScrollView.OnScrollViewListener {
    /**
     * Defaults only; onCreate overwrites age and gender from the intent extras before they are
     * used for ad targeting.
     */
    private var age: Int = 30
    private var gender: String = "F"
    private lateinit var mBottomSheetBehavior: BottomSheetBehavior<View>
    private lateinit var packageNameList: ArrayList<String>
    private lateinit var iconDrawableList: ArrayList<Drawable>
    private lateinit var iconLabelList: ArrayList<String>
    /**
     * Set each time the share button is tapped; it stays null if the capture failed, and
     * shareResult then does nothing.
     */
    private var shareImageFile: File? = null
    private val requestCodeSecond = 101
    private val requestCodeResult = 102
    private var resultReceived = false
    private val movieItems: ArrayList<MeasureActivity.MovieItem> = arrayListOf()
    /**
     * Filled by setAdviceAd and setNativeAd; the creative ids are sent with the scroll-driven
     * impression events.
     */
    private var adviceCreativeId: String = ""
    private var nativeCreativeId: String = ""
    private var adviceAd: NativeCustomTemplateAd? = null
    private var nativeAd: NativeCustomTemplateAd? = null
    /**
     * Set by the load listeners in loadAds and checked in onScrolled, so no impression is reported
     * for an ad that never arrived.
     */
    private var adviceAdLoaded: Boolean = false
    private var nativeAdLoaded: Boolean = false
    /**
     * One-shot flags: once both are true onScrolled returns at once, so each impression event is
     * sent at most once per activity instance.
     */
    private var adviceImpressionSent = false
    private var nativeImpressionSent = false
    /**
     * Created lazily by findCachedView and keyed by view id.
     */
    private var viewCache: HashMap<Int, View?>? = null

    /**
     * Restores the close and share buttons that captureResultImage hid, then hides the sheet and
     * the shadow overlay; used by the close button, the shadow tap and the first back press.
     */
    private fun hideShareSheet() {
        val ly_result_close: RelativeLayout = findCachedView(ViewIds.ly_result_close) as RelativeLayout
        ly_result_close.visibility = View.VISIBLE
        val ly_result_share: RelativeLayout = findCachedView(ViewIds.ly_result_share) as RelativeLayout
        ly_result_share.visibility = View.VISIBLE
        mBottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        val fakeShadow: View = findCachedView(ViewIds.wd_result_fake_shadow)!!
        fakeShadow.visibility = View.GONE
    }

    /**
     * Opens the sheet only to its collapsed height and shows the shadow overlay, whose click
     * listener closes the sheet again.
     */
    private fun showShareSheet() {
        DebugLog.check("shareClick check")
        mBottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
        val fakeShadow: View = findCachedView(ViewIds.wd_result_fake_shadow)!!
        fakeShadow.visibility = View.VISIBLE
        Analytics.instance.send(AnalyticsScreen.Result, "share", "click", null)
    }

    /**
     * Returns the saved JPEG file, or null when the capture layout has no drawing cache.
     */
    private fun captureResultImage(): File? {
        DebugLog.log("画像書き込み処理")
        val name = resources.getString(R.string.result_share_image_name) + ".jpeg"
        // The close and share buttons are hidden before the capture so they are not part of the
        // image; they stay hidden until hideShareSheet shows them again.
        val ly_result_close: RelativeLayout = findCachedView(ViewIds.ly_result_close) as RelativeLayout
        ly_result_close.visibility = View.GONE
        val ly_result_share: RelativeLayout = findCachedView(ViewIds.ly_result_share) as RelativeLayout
        ly_result_share.visibility = View.GONE
        val ly_result_capture_area: LinearLayout = findCachedView(ViewIds.ly_result_capture_area) as LinearLayout
        ly_result_capture_area.isDrawingCacheEnabled = true
        val cache = ly_result_capture_area.drawingCache
        if (cache == null) {
            DebugLog.log("cache is null")
            return null
        }
        val bitmap = Bitmap.createBitmap(cache)
        // The file has a fixed name from resources, so the old image is deleted and each capture
        // replaces the previous one.
        FileUtil.delete(applicationContext, name)
        FileUtil.save(applicationContext, bitmap, name)
        ly_result_capture_area.isDrawingCacheEnabled = false
        return FileUtil.getPathObject(applicationContext, name)
    }

    /**
     * Only a successful return for requestCodeResult replaces the shown result entity; other
     * request codes and canceled results are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (resultCode == Activity.RESULT_OK && requestCode == requestCodeResult) {
            resultEntity = intent!!.extras.getSerializable(IntentExtra.RESULTLIST.intentName) as ResultListEntity
            resultReceived = true
        }
    }

    /**
     * A back press first closes an open or collapsed share sheet; only when the sheet is already
     * hidden does it leave the screen, then resets the app-wide elevation if it was raised.
     */
    override fun onBackPressed() {
        if (mBottomSheetBehavior.state != BottomSheetBehavior.STATE_HIDDEN) {
            hideShareSheet()
        } else {
            super.onBackPressed()
            if (AppConfig.instance.isElevated) AppConfig.instance.resetDefaultElevation()
        }
    }

    /**
     * Builds the request used for both ad slots; content is null for the advice ad and the advice
     * creative id for the native ad.
     */
    private fun createAdRequest(content: String? = null): PublisherAdRequest {
        // Rounds up to the next multiple of ten: a stress average of 43 gives ceil(4.3) * 10 =
        // "50", while 40 stays "40"; an age of 25 becomes "30" the same way. Throws if the result
        // entity or its stress average is null.
        val stress = (Math.ceil(resultEntity!!.stressAverage!! / 10.0) * 10).toInt().toString()
        val ageRange = (Math.ceil(age / 10.0) * 10).toInt().toString()

        val adRequest = PublisherAdRequest.Builder()
                .addCustomTargeting("gender", gender)
                .addCustomTargeting("stress_level_10", stress)
                .addCustomTargeting("age_10", ageRange)
                .addCustomTargeting("questions", mAnswerStringList)
                .addCustomTargeting("induction_targeting", content)

        return adRequest.build()
    }

    private var resultEntity: ResultListEntity? = null
    private lateinit var mAnswerStringList: ArrayList<String>

    /**
     * All extras are read before setupViews and loadAds, because both use the result entity, and
     * createAdRequest also needs the answers, age and gender.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_result)
        resultEntity = intent.extras.getSerializable(IntentExtra.RESULTLIST.intentName) as ResultListEntity
        mAnswerStringList = intent.extras.getStringArrayList(IntentExtra.TARGETINGQALIST.intentName)
        age = intent.extras.getInt(IntentExtra.TARGETINGAGE.intentName)
        gender = intent.extras.getString(IntentExtra.TARGETINGGENDER.intentName)
        // Movie rows are copied into movieItems; an empty list leaves the movie area hidden in
        // setupViews.
        val rows = intent.getSerializableExtra(IntentExtra.MOVIE_DATA.intentName) as ArrayList<MeasureActivity.MovieItem>

        if (!rows.isEmpty()) movieItems.addAll(rows)

        setupViews()
        loadAds()
    }

    /**
     * Looks up each id once and keeps the view in viewCache. A lookup that returns null is stored
     * as null, and because of the null check it is repeated on the next call.
     */
    fun findCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }

        var view = viewCache!![id]
        if (view == null) {
            view = findViewById(id)
            viewCache!![id] = view
        }

        return view
    }

    /**
     * Reads the advice template's assets, stores the ad and its creative id, and fills the advice
     * view.
     */
    private fun setAdviceAd(ad: NativeCustomTemplateAd) {
        var sub_string: String? = null
        val header_string: String
        val icon_drawable: Drawable? = ad.getImage("icon").drawable
        val body_string = ad.getText("body").toString()
        val ad_headerString: CharSequence? = ad.getText("ad_header")

        // An absent or empty ad_header falls back to a fixed title; the sponsor line is set only
        // when the template offers a sponsor asset, otherwise null is passed to setSubTitle.
        if (ad_headerString != null && ad_headerString.toString() != "") {
            header_string = ad_headerString.toString()
        } else {
            header_string = "専門家からのアドバイス"
        }

        val creativeId = ad.getText("creative_id").toString()
        if (ad.availableAssetNames.contains("sponsor")) {
            sub_string = ad.getText("sponsor").toString()
        }
        adviceCreativeId = creativeId
        adviceAd = ad

        val adviceView = findCachedView(ViewIds.vg_induction_advice) as InductionAdviceView
        with (adviceView) {
            setTintColor(ColorHelper.getColor(this@ResultActivity, R.color.brand_color))
            // The content is applied through post, on the view's message queue, and
            // hideLoadIndicator removes the spinner that loadAds showed.
            post {
                setAppIcon(icon_drawable)
                setTitle(header_string)
                setSubTitle(sub_string)
                setMainText(body_string)
                hideLoadIndicator()
            }
        }
        // The SDK impression is recorded as soon as the ad is bound; the separate analytics
        // impression waits for onScrolled.
        adviceAd?.recordImpression()
    }

    private fun setNativeAd(ad: NativeCustomTemplateAd) {
        // Maps the ad together with the stress average into the model the native view shows;
        // throws if the average is null.
        val viewModel = Karte.instance.mapNativeAd(ad, resultEntity!!.stressAverage!!)
        nativeCreativeId = ad.getText("creative_id").toString()
        nativeAd = ad

        val nativeAdView = findCachedView(ViewIds.vg_induction_nativead) as InductionNativeAdView
        nativeAdView.setTintColor(ColorHelper.getColor(this@ResultActivity, R.color.brand_color))
        nativeAdView.post {
            nativeAdView.showContent()
            nativeAdView.setContent(viewModel)
        }

        // ネイティブ広告インプレッション送信
        Analytics.instance.send(AnalyticsScreen.DFP_ad, "nvimp", AppConfig.instance.nativeAdUnitId(), mapOf("creative_id" to nativeCreativeId))
        nativeAd?.recordImpression()
    }

    /**
     * Fills the result views from resultEntity, then wires the share sheet, the share target grid,
     * the scroll listener, the tips text and the movie carousel.
     */
    private fun setupViews() {
        var layout: RelativeLayout = findCachedView(ViewIds.ly_measure_top) as RelativeLayout
        // The casts to Int throw if the result entity or its stress average is null, so this
        // relies on onCreate having read a result.
        layout.setBackgroundResource(ColorResolver.backgroundRes(resultEntity?.stressAverage as Int))

        layout = findCachedView(ViewIds.ly_result_top) as RelativeLayout
        layout.setBackgroundResource(ColorResolver.backgroundRes(resultEntity?.stressAverage as Int))

        layout = findCachedView(ViewIds.ly_feeling_tips) as RelativeLayout
        layout.setBackgroundResource(ColorResolver.backgroundRes(resultEntity?.stressAverage as Int))

        val faceView = findCachedView(ViewIds.iv_result_stress_face) as ImageView
        faceView.setImageDrawable(ColorHelper.getDrawable(this, ColorResolver.faceRes(resultEntity?.stressAverage as Int)))

        var view = findCachedView(ViewIds.tv_result_stress_text) as TextView
        view.setText(resources.getString(ColorResolver.stressTextRes(resultEntity?.stressAverage as Int)))

        view = findCachedView(ViewIds.tv_measure_stress_average) as TextView
        view.setText(resultEntity?.stressAverage.toString())

        view = findCachedView(ViewIds.tv_measure_heart_average) as TextView
        // Math.round on a Float rounds half up, so a heart average of 72.5 is shown as "73".
        view.setText(Math.round(resultEntity?.heartAverage as Float).toString())

        (findCachedView(ViewIds.bt_result_save_button) as Button).setOnClickListener{ onFinishRequested() }

        val ly_result_close: RelativeLayout = findCachedView(ViewIds.ly_result_close) as RelativeLayout
        ly_result_close.setOnClickListener{ hideShareSheet() }

        // ここから下がシェア用部分
        mBottomSheetBehavior = BottomSheetBehavior.from(findCachedView(ViewIds.ly_result_share_area) as LinearLayout)
        val ly_result_share: RelativeLayout = findCachedView(ViewIds.ly_result_share) as RelativeLayout
        ly_result_share.setOnClickListener{
            shareImageFile = captureResultImage()
            showShareSheet()
        }

        mBottomSheetBehavior = BottomSheetBehavior.from(findCachedView(ViewIds.ly_result_share_area) as LinearLayout)
        findCachedView(ViewIds.wd_result_fake_shadow)!!.setOnClickListener{ hideShareSheet() }

        // The sheet starts hidden; showShareSheet later moves it to the collapsed state.
        mBottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        mBottomSheetBehavior.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
            }
        })

        var targetsInfoList: List<ResolveInfo>
        // Share アプリの登録
        // 画像系
        val imageShareIntent = Intent(Intent.ACTION_SEND)
        imageShareIntent.type = "image/jpeg"
        // Queries every activity that accepts an image/jpeg ACTION_SEND. The three lists below
        // stay parallel, one entry per matching activity, and go together to ShareAppAdapter.
        targetsInfoList = getPackageManager().queryIntentActivities(imageShareIntent, 0)
        packageNameList = ArrayList()
        iconDrawableList = ArrayList()
        iconLabelList = ArrayList()

        // First pass adds the preferred packages in the order of shareTargetPackages, so they lead
        // the grid; a package with several matching activities is added once per activity.
        for (sender in shareTargetPackages) {
            for (info in targetsInfoList) {
                val packageName = info.activityInfo.packageName
                if(sender == packageName) {
                    packageNameList.add(packageName)
                    iconDrawableList.add(info.loadIcon(getPackageManager()))
                    iconLabelList.add(info.loadLabel(getPackageManager()).toString())
                }
            }
        }
        // Second pass appends every other activity in the order the package manager returned them,
        // skipping the preferred packages already added.
        for (info in targetsInfoList) {
            val packageName = info.activityInfo.packageName
            var skip = false
            for (sender in shareTargetPackages) {
                if(packageName == sender) {
                    skip = true
                    continue
                }
            }
            if(skip) continue
            packageNameList.add(packageName)
            iconDrawableList.add(info.loadIcon(getPackageManager()))
            iconLabelList.add(info.loadLabel(getPackageManager()).toString())
        }

        val recyclerView = findCachedView(ViewIds.lv_result_listview) as RecyclerView
        recyclerView.setHasFixedSize(true)
        // Three share targets per row.
        val manager = GridLayoutManager(this, 3)
        recyclerView.layoutManager = manager
        recyclerView.adapter = ShareAppAdapter(applicationContext, packageNameList, iconDrawableList, iconLabelList, this)

        val ly_result_scroll = findCachedView(ViewIds.ly_result_scroll) as ObservableScrollView
        ly_result_scroll.setOnScrollViewListener(this)

        // あなたの感じ方
        val feel_tips = findCachedView(ViewIds.tv_feeling_tips) as TextView
        // A missing feeling level or stress average falls back to 0 before the tips text is
        // chosen.
        val feelingLevel = resultEntity?.feeling?.level ?: 0
        val score = resultEntity?.stressAverage ?: 0
        feel_tips.setText(ColorResolver.feelingTips(applicationContext, feelingLevel, score))

        // ストレスとは
        val resultMessage= findCachedView(ViewIds.tv_result_about) as TextView
        resultMessage.setOnClickListener {
            onHistoryRequested()
        }

        // 動画の実装
        if (!movieItems.isEmpty()) {
            val movie_content_layout = findCachedView(ViewIds.ly_result_movie_area) as LinearLayout
            movie_content_layout.visibility = View.VISIBLE

            val movieAdapter: MoviePagerAdapter
            // カルーセル位置調整
            if (movieItems.size > 1) {
                val top = movieItems.first()
                val last = movieItems.last()

                // 最後の行をTOPに追加、TOPの行をlastに追加して表示幅を表現
                val carouselItems = ArrayList<MeasureActivity.MovieItem>()
                carouselItems.add(last)
                carouselItems.addAll(movieItems)
                carouselItems.add(top)
                movieAdapter = MoviePagerAdapter(carouselItems, supportFragmentManager)
            }
            else {
                movieAdapter = MoviePagerAdapter(movieItems, supportFragmentManager)
            }
            val pager = findCachedView(ViewIds.vp_result_movie) as ViewPager
            pager.adapter = movieAdapter
            // The page limit equals the page count, so every movie fragment stays created while
            // swiping.
            pager.setOffscreenPageLimit(movieAdapter.count)
            if (movieAdapter.count > 1) {
                pager.setClipToPadding(false)
                val decorWidth: Int = pager.getResources().getDimension(R.dimen.result_movie_margin).toInt()
                pager.pageMargin = decorWidth
                // Padding of twice the page margin on each side leaves part of the neighbouring
                // pages visible.
                pager.setPadding(decorWidth * 2, 0, decorWidth * 2, 0)
                (findCachedView(ViewIds.indicator) as IndicatorOvalLayout).setOvalCount(movieAdapter.count - 2)
                pager.currentItem = 1
            } else {
                (findCachedView(ViewIds.indicator) as IndicatorOvalLayout).setOvalCount(movieAdapter.count)
                pager.currentItem = 0
                // indicatorの非表示
                val indicator: IndicatorOvalLayout = findCachedView(ViewIds.indicator) as IndicatorOvalLayout
                indicator.visibility = View.INVISIBLE
            }
            pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
                // Landing on a duplicated edge page jumps without animation to its real page: with
                // 5 pages, position 0 goes to 3 and position 4 goes to 1. Other positions map to
                // oval position - 1, so page 2 selects oval 1.
                override fun onPageSelected(position: Int) {
                    val indicator = findCachedView(ViewIds.indicator) as IndicatorOvalLayout
                    if (movieAdapter.count > 1) {
                        // Jumps from the duplicated edge pages back to the real ones
                        when (position) {
                            0 -> pager.setCurrentItem(movieAdapter.count - 2, false)
                            movieAdapter.count - 1 -> pager.setCurrentItem(1, false)
                            else -> indicator.selectOval(position - 1)
                        }
                    } else {
                        indicator.selectOval(position)
                    }
                }
            })
            (findCachedView(ViewIds.indicator) as IndicatorOvalLayout).selectOval(0)
        } else {
            val movie_content_layout = findCachedView(ViewIds.ly_result_movie_area) as LinearLayout
            movie_content_layout.visibility = View.GONE
        }
    }

    /**
     * Chains two requests: the advice ad is requested first, and only its arrival triggers the
     * native request, with the advice creative id as induction targeting. If the advice ad fails,
     * its view is hidden and the native ad is never requested.
     */
    private fun loadAds() {
        val nativeAdView = findCachedView(ViewIds.vg_induction_nativead) as InductionNativeAdView
        nativeAdView.visibility = View.GONE

        // Click listeners are empty; clicks get no extra handling here.
        val adviceClickListener = { _: NativeCustomTemplateAd, _: String -> }
        val adviceAdListener = object : AdListener() {
            override fun onAdFailedToLoad(errorCode: Int) {
                (findCachedView(ViewIds.vg_induction_advice) as InductionAdviceView).visibility = View.GONE
            }
        }
        val nativeLoadedListener = { ad: NativeCustomTemplateAd ->
            setNativeAd(ad)
            nativeAdLoaded = true
        }
        val nativeClickListener = { _: NativeCustomTemplateAd, _: String -> }
        val nativeAdListener = object : AdListener() {
            override fun onAdFailedToLoad(errorCode: Int) {
                (findCachedView(ViewIds.vg_induction_nativead) as InductionNativeAdView).visibility = View.GONE
            }
        }

        val nativeAdLoader = AdLoader.Builder(this, AppConfig.instance.nativeAdUnitId())
                .forCustomTemplateAd(AppConfig.instance.nativeTemplateId(), nativeLoadedListener, nativeClickListener)
                .withAdListener(nativeAdListener)
                .build()

        // The native ad is requested once the advice ad has arrived
        val adviceLoadedListener = { ad: NativeCustomTemplateAd ->
            setAdviceAd(ad)
            adviceAdLoaded = true
            nativeAdLoader.loadAd(createAdRequest(ad.getText("creative_id").toString()))
        }
        val adviceAdLoader = AdLoader.Builder(this, AppConfig.instance.adviceAdUnitId())
                .forCustomTemplateAd(AppConfig.instance.adviceTemplateId(), adviceLoadedListener, adviceClickListener)
                .withAdListener(adviceAdListener)
                .build()

        val adviceView = findCachedView(ViewIds.vg_induction_advice) as InductionAdviceView
        // The spinner stays until setAdviceAd hides it; on failure the whole advice view is hidden
        // instead.
        adviceView.showLoadIndicator()
        adviceAdLoader.loadAd(createAdRequest())
    }

    /**
     * Shares the last captured image, passing the stress average as the format argument of the
     * share text.
     */
    override fun onShareTargetClick(packageName: String) {
        ResultActivity.shareResult(this, packageName, shareImageFile, resultEntity?.stressAverage)
    }

    override fun onScrolled(scrollView: ObservableScrollView, x: Int, y: Int, oldX: Int, oldY: Int) {
        if (adviceImpressionSent && nativeImpressionSent) { return }

        val scrollBottomY = y + scrollView.height
        val paddingY = 25f * resources.displayMetrics.density
        val scrollContentHeight = (scrollView.getChildAt(0)).height
        // Both trigger points are measured from the end of the scroll content: the native point is
        // half the native view above it, the advice point is the whole native view, half the
        // advice view and 25 dp above it. E.g. content 2000 px, native 400, advice 300, density 2:
        // native point 1800, advice point 2000 - 400 - 150 - 50 = 1400.
        val nativeAdPoint = scrollContentHeight - (findCachedView(ViewIds.vg_induction_nativead) as InductionNativeAdView).height / 2
        val adviceAdPoint = scrollContentHeight - (findCachedView(ViewIds.vg_induction_nativead) as InductionNativeAdView).height - (findCachedView(ViewIds.vg_induction_advice) as InductionAdviceView).height / 2 - paddingY.toInt()

        // An event is sent only once its ad has loaded and the visible bottom edge reaches its
        // point; a 900 px tall view scrolled to 600 has its bottom at 1500, so only the advice
        // event fires.
        if(!adviceImpressionSent && adviceAdLoaded && scrollBottomY >= adviceAdPoint) {
            adviceImpressionSent = true
            Analytics.instance.send(AnalyticsScreen.DFP_advice, "imp", AppConfig.instance.adviceAdUnitId(), mapOf("creative_id" to adviceCreativeId))
        }
        if(!nativeImpressionSent && nativeAdLoaded && scrollBottomY >= nativeAdPoint) {
            nativeImpressionSent = true
            Analytics.instance.send(AnalyticsScreen.DFP_ad, "imp", AppConfig.instance.nativeAdUnitId(), mapOf("creative_id" to nativeCreativeId))
        }
    }

    companion object {
        val movieBundleKey = "key_bundle_movie"
        /**
         * Preferred share targets, placed first in the grid and matched by package name in
         * shareResult.
         */
        val shareTargetPackages = arrayListOf("jp.naver.line.android", "com.facebook.katana", "com.facebook.orca", "com.twitter.android", "com.instagram.android", "com.google.android.gm")

        /**
         * Returns without sharing when no image file was captured. The file is exposed through
         * FileProvider with the authority from resources, and args are formatted into the share
         * text.
         */
        fun shareResult(act: Activity, packageName: String, file: File?, vararg args: Any?) {
            if(file == null) return
            val shareIntent = Intent(Intent.ACTION_SEND)
            val fileUri = FileProvider.getUriForFile(act.applicationContext, act.resources.getString(R.string.file_provider_authorities), file)
            // The first entry of shareTargetPackages gets only the image, the second only plain
            // text without the image, and the fourth and every other package get both text and
            // image.
            when (packageName) {
                "jp.naver.line.android" -> {
                    shareIntent.type = "image/jpeg"
                    shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri)
                }
                "com.facebook.katana" -> {
                    shareIntent.type = "text/plain"
                    shareIntent.putExtra(Intent.EXTRA_TEXT, act.resources.getString(R.string.result_share_text, *args))
                }
                "com.twitter.android" -> {
                    shareIntent.type = "image/jpeg"
                    var text = act.resources.getString(R.string.result_share_text, *args)
                    shareIntent.putExtra(Intent.EXTRA_TEXT, text)
                    shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri)
                }
                else -> {
                    shareIntent.type = "image/jpeg"
                    var text = act.resources.getString(R.string.result_share_text, *args)
                    shareIntent.putExtra(Intent.EXTRA_TEXT, text)
                    shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri)
                }
            }
            // Setting the package sends the intent straight to the chosen app instead of through a
            // chooser.
            shareIntent.`package` = packageName
            act.startActivity(shareIntent)
        }
    }

    /**
     * Creates one ResultFragment per movie item up front, so getItem returns the same prebuilt
     * instance for each position; duplicated carousel items get fragments of their own.
     */
    class MoviePagerAdapter(movieDataList: ArrayList<MeasureActivity.MovieItem>, fm: FragmentManager) : FragmentPagerAdapter(fm) {
        private val fragments: List<ResultFragment>

        init {
            val fragments = ArrayList<ResultFragment>()

            for (movieItem in movieDataList) {
                val fragment = ResultFragment()
                val args = Bundle()
                // Each fragment receives its movie item serialized under movieBundleKey.
                args.putSerializable(ResultActivity.movieBundleKey, movieItem)
                fragment.arguments = args
                fragments.addAll(listOf(fragment))
            }
            this.fragments = fragments
        }

        override fun getCount(): Int {
            return fragments.size
        }

        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }
    }
}
