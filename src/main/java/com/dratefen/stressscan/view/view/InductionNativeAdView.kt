/*
 * Shows a native ad card inside a RelativeLayout. The constructor inflates the layout, callers can
 * toggle a loading spinner, and then they pass a NativeAdViewModel to displayNativeAd, which fills
 * in the texts, image, colors and button actions. Child views are looked up lazily by id, so each
 * lookup runs only after inflation has attached the children. tintColor is read while the ad is
 * displayed, so it has to be set before displayNativeAd for the colors to apply.
 */
package com.dratefen.stressscan.view.view

import android.content.Context
import android.text.Html
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.dratefen.stressscan.R
import com.dratefen.stressscan.viewModel.NativeAdViewModel

class InductionNativeAdView : RelativeLayout {

    /**
     * Both constructors take a non-null AttributeSet, so this view is built from XML; defStyle 0
     * means no default style attribute is used.
     */
    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        loadLayout(context)
    }

    /**
     * Set in loadLayout and passed to the button handlers on each tap.
     */
    private lateinit var mContext: Context

    /**
     * Used for the balloon, header and headline text colors and the header bar background; the
     * default 0 is fully transparent.
     */
    var tintColor = 0

    // region UI Components
    private val ballonArea: RelativeLayout by lazy { findViewById<RelativeLayout>(R.id.ly_nativead_ballon) }
    private val ballonText: TextView by lazy { findViewById<TextView>(R.id.tv_nativead_ballon) }

    private val headlineBar: View by lazy { findViewById<View>(R.id.wg_header_bar) }
    private val headlineArea: RelativeLayout by lazy { findViewById<RelativeLayout>(R.id.ly_nativead_headline_area) }
    private val adHeader: TextView by lazy { findViewById<TextView>(R.id.tv_nativead_header) }
    private val adTitle: TextView by lazy { findViewById<TextView>(R.id.tv_nativead_headline) }

    private val adImage: ImageView by lazy { findViewById<ImageView>(R.id.iv_nativead_image) }
    private val adBodyAbove: TextView by lazy { findViewById<TextView>(R.id.tv_nativead_body_2) }
    private val adBodyBelow: TextView by lazy { findViewById<TextView>(R.id.tv_nativead_body) }
    private val adMainButton: Button by lazy { findViewById<Button>(R.id.bt_nativead_main) }
    private val adSubButton: TextView by lazy { findViewById<TextView>(R.id.bt_nativead_sub) }

    private val loadIndicator: ProgressBar by lazy { findViewById<ProgressBar>(R.id.pb_nativead_loading) }

    private val prLabel: ImageView by lazy {
        findViewById<ImageView>(R.id.iv_nativead_ispr)
    }
    // endregion

    /** レイアウトをinflateし、Contextを保持する */
    private fun loadLayout(context: Context) {
        // Passing this as the root attaches the inflated children here, which the lazy
        // findViewById lookups depend on.
        LayoutInflater.from(context).inflate(R.layout.view_induction_nativead, this)
        mContext = context
        // This is the first access to adMainButton, so its lazy lookup runs here and works only
        // because inflate ran just before it.
        adMainButton.visibility = GONE // hidden until an ad is displayed
    }

    fun startLoadingAnimation() {
        loadIndicator.visibility = VISIBLE
    }

    fun stopLoadingAnimation() {
        loadIndicator.visibility = GONE
    }

    /** VMでapplyする */
    fun displayNativeAd(viewModel: NativeAdViewModel) {

        // Showing an ad also hides the spinner, so callers do not have to stop it separately.
        stopLoadingAnimation()

        ballonArea.visibility = VISIBLE
        ballonText.apply {
            setTextColor(tintColor)
            text = "ストレス指数" + viewModel.stressLevel + "のあなたに"
        }

        adHeader.apply {
            setTextColor(tintColor)
            text = viewModel.nativeAdHeader
        }

        adTitle.apply {
            setTextColor(tintColor)
            text = viewModel.headline
        }

        headlineBar.setBackgroundColor(tintColor)

        viewModel.image.let {
            adImage.setImageDrawable(viewModel.image)
        }

        headlineArea.visibility = VISIBLE

        // The PR label is shown only when is_pr is true and hidden otherwise.
        if (viewModel.is_pr) {
            prLabel.visibility = VISIBLE
        } else {
            prLabel.visibility = GONE
        }

        // A non-null HTML body is used instead of the plain one; it is parsed with no image getter
        // and no tag handler.
        if (viewModel.htmlBodyUnderImage != null) {
            adBodyBelow.text = Html.fromHtml(viewModel.htmlBodyUnderImage, null, null)
        } else {
            adBodyBelow.text = viewModel.bodyUnderImage
        }

        if (viewModel.htmlBodyAboveImage != null) {
            adBodyAbove.text = Html.fromHtml(viewModel.htmlBodyAboveImage, null, null)
        } else {
            adBodyAbove.text = viewModel.bodyAboveImage
        }

        adMainButton.apply {
            visibility = VISIBLE
            text = viewModel.button1Title
            // The listener is replaced on every display, so a tap runs only the latest view
            // model's handler with the stored context.
            setOnClickListener { viewModel.button1Handler.invoke(mContext) }
        }

        // When button2Title is null, the sub button's visibility, text and listener stay as they
        // were.
        if (viewModel.button2Title != null) {
            adSubButton.visibility = VISIBLE
            adSubButton.text = viewModel.button2Title
            adSubButton.setOnClickListener {
                viewModel.button2Handler?.invoke(mContext)
            }
        }
    }
}
