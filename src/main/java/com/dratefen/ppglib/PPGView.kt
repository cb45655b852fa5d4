/*
 * Wraps an inflated measurement layout that callers drive in stages: initializeUIComponents resets
 * it, prepareForMeasure switches it to measuring, then addTrend, displayProgress and
 * displayHeartRate feed it samples, progress and rate. The tint color lives in a field that
 * setTintColor updates and displayProgress reads for the progress number. displayMessage fades a
 * message in and posts a FadeOutToastTask on a main-thread handler to run after the given delay.
 * An ad area is resized between zero height and a 16:9 box as wide as the display, and taps on two
 * icons go to a PPGViewDelegate.
 */
package com.dratefen.ppglib

import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.drawable.LayerDrawable
import android.os.Handler
import android.os.Looper
import android.support.v4.content.ContextCompat
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.MaskFilterSpan
import android.text.style.RelativeSizeSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.LinearLayout
import kotlinx.android.synthetic.main.layout_ppgview.view.*

class PPGView :  LinearLayout {

    // Set in both working constructors before inflation; it must hold a resolved color int, not a
    // resource id, because displayProgress passes it straight to a ForegroundColorSpan.
    private var tintColor: Int

    // Runs the fade-out of the message on screen; a newer message cancels the earlier one's.
    private val toastHandler = Handler(Looper.getMainLooper())

    constructor(context: Context) : super(context){
        this.tintColor = ContextCompat.getColor(getContext(), R.color.graph_tint)
        inflateLayout(context)
    }

    // Delegates to the three-argument constructor with style 0, so the tint is read and the layout
    // inflated only once.
    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle){
        this.tintColor = ContextCompat.getColor(getContext(), R.color.graph_tint)
        inflateLayout(context)
    }


    private fun inflateLayout(context: Context) {
        val inflater = LayoutInflater.from(context)
        // Inflates with this view as parent and attaches the result, so the synthetic references
        // below resolve against this view's children.
        inflater.inflate(R.layout.layout_ppgview, this)
    }

    /******************************************
            UI
     ******************************************/
    internal fun addTrend(value: Float){
        // The graph is invalidated after every sample so each new value gets a redraw.
        ppggraph.addSample(value)
        ppggraph.invalidate()
    }

    fun changeProgressText(text:String){
        tv_progress.text = text
    }

    fun clearMessage(){
        tv_custom_toast.text = ""
        ly_custom_toast.visibility = View.INVISIBLE
    }

    fun closeAdView(){
        // Uses a one-second resize.
        closeAdView(1000)
    }

    fun closeAdView(duration: Long){
        try {
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = wm.defaultDisplay
            val point = Point()
            display.getSize(point)
            val width = point.x
            // Integer division runs before the multiply: width 1080 gives 1080/16 = 67, then 67*9
            // = 603, not 607.5.
            val height = width/16*9
            val animation = ResizeAnimation(this, ly_ad_area, width, width, height, 0)
            animation.duration = duration
            // With fillAfter false, the collapsed size is not held after the animation ends.
            animation.fillAfter = false
            ly_ad_area.startAnimation(animation)
            // Children are removed at once, as the shrink starts, not when it ends.
            ly_ad_area.removeAllViews()
        } catch (ex: Exception) {

        }
    }


    fun displayAdView(adView: View){
        displayAdView(adView, 1000)
    }

    fun displayAdView(adView: View, duration: Long){
        try {
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = wm.defaultDisplay
            val point = Point()
            display.getSize(point)
            val width = point.x
            val height = width/16*9
            val animation = ResizeAnimation(this, ly_ad_area, width, width, 0, height)
            animation.duration = duration
            animation.fillAfter = true
            // The grow starts after 500 ms, and fillAfter keeps its final size once it ends.
            animation.startOffset = 500
            ly_ad_area.startAnimation(animation)
            // The ad is added at the full 16:9 size while its container grows from zero height.
            ly_ad_area.addView(adView, FrameLayout.LayoutParams(width, height))
        } catch (ex: Exception) {
        }
    }

    internal fun displayHeartRate(heartRate: Int){
        // Each call restarts the beat animation, so it pulses once per reported rate.
        val beatAnim = AnimationUtils.loadAnimation(context, R.anim.anime_heartbeat)
        iv_heart.startAnimation(beatAnim)

        val span = SpannableString(heartRate.toString())

        // A SOLID blur of radius 1.2 over the whole number softens the glyph edges.
        val blurMaskFilter = BlurMaskFilter(1.2f, BlurMaskFilter.Blur.SOLID)
        span.setSpan(MaskFilterSpan(blurMaskFilter), 0, span.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        tv_heartrate.text = span
    }

    fun displayMessage(text:String, durationInMillis: Long){
        tv_custom_toast.text = text
        val anime = AlphaAnimation(0f,1f)
        anime.duration = 200
        ly_custom_toast.startAnimation(anime)
        ly_custom_toast.visibility = View.VISIBLE
        // A null token clears every pending callback and message on this handler before the new
        // one is posted.
        toastHandler.removeCallbacksAndMessages(null)
        toastHandler.postDelayed(FadeOutToastTask(this), durationInMillis)
    }

    internal fun displayProgress(progress: Int){
        val prefix = context.getString(R.string.measure_running)
        val suffix = context.getString(R.string.measure_progress)
        // With a 5-character prefix, progress 42 and a 3-character suffix, the text has 12
        // characters: the number span covers 5 to 9 (" 42 ") and the suffix span 9 to 12.
        val text = prefix + " " + progress.toString() + " " + suffix
        val spannableStr = SpannableString(text)
        val bigSize = RelativeSizeSpan(1.52f)
        val colorSpan = ForegroundColorSpan(tintColor)
        val smallSpan = RelativeSizeSpan(0.8f)
        spannableStr.setSpan(bigSize, prefix.length, (text.length - suffix.length), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableStr.setSpan(colorSpan, prefix.length, (text.length - suffix.length), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableStr.setSpan(smallSpan, (text.length - suffix.length), text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        tv_progress.text = spannableStr
        // Sets no extra spacing and a multiplier of 1.
        tv_progress.setLineSpacing(0f, 1f)
        pb_measure.progress = progress
    }

    fun initializeUIComponents(){
        tv_progress.setText(R.string.measure_before)
        pb_measure.progress = 0
        ppggraph.reset()
        ppggraph.invalidate()
        iv_heart.visibility = View.INVISIBLE
        tv_heartrate.text = "---"
        tv_heartrate.visibility = View.INVISIBLE
        iv_finger_alert.visibility = View.INVISIBLE
        tv_finger_alert.visibility = View.INVISIBLE
        ly_goto_guide.visibility = View.VISIBLE
    }

    // Unlike initializeUIComponents, it leaves the graph for later addTrend calls to redraw and
    // hides the guide entry with GONE, so it takes no space.
    internal fun prepareForMeasure(){
        displayProgress(0)
        ppggraph.reset()
        iv_heart.visibility = View.VISIBLE
        tv_heartrate.visibility = View.VISIBLE
        iv_finger_alert.visibility = View.VISIBLE
        tv_finger_alert.visibility = View.VISIBLE
        ly_goto_guide.visibility = View.GONE
    }

    fun setTapListeners(listeners: PPGViewDelegate){
        ly_close.setOnClickListener(CloseIconClickListener(listeners))
        ly_goto_guide.setOnClickListener(GuideIconClickListener(listeners))
    }

    fun setTintColor(color: Int){
        tintColor = color
        ppggraph.setColor(color)
        tv_heartrate.setTextColor(color)

        // A fresh drawable is loaded on each call and its third layer tinted with SRC_ATOP, which
        // keeps that layer's shape and alpha but replaces its color.
        val shape = getResources().getDrawable(R.drawable.progress)
        val layerDrawable: LayerDrawable = shape as LayerDrawable
        val fill = layerDrawable.getDrawable(2)
        fill.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        pb_measure.progressDrawable = layerDrawable

        val closeButton = getResources().getDrawable(R.drawable.ic_close_green)
        closeButton.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        iv_close_button.setImageDrawable(closeButton)

        val heartImage = getResources().getDrawable(R.drawable.ic_heart_measure)
        heartImage.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        iv_heart.setImageDrawable(heartImage)
    }
}
