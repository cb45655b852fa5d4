package com.dratefen.stressscan.view.view

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.dratefen.stressscan.R

/**
 * Reusable component for showing an advice with a header, an image and an optional sponsor line
 *
 * @constructor context and attributeSet, optionally followed by a default style
 */
class InductionAdviceView @JvmOverloads constructor(context: Context, attrs: AttributeSet,
                                                    defStyle: Int = 0) :
        RelativeLayout(context, attrs, defStyle) {

    /**
     * Kotlin runs init blocks and property initializers in textual order. The lateinit fields need
     * no initializer, so filling them here is fine, but tintColor's initializer runs after this
     * and would reset any value set during loadLayout.
     */
    init {
        loadLayout(context)
    }

    private lateinit var mContext: Context

    private lateinit var adviceHeader: TextView
    private lateinit var adviceHeaderIcon: ImageView
    private lateinit var adviceBody: TextView
    private lateinit var adviceSponsor: TextView
    private lateinit var adviceIcon: ImageView
    private lateinit var loadIndicator: ProgressBar

    /**
     * This is only read by displayAdvice and is not applied to views already showing. The default
     * 0 is a fully transparent colour, so the header text is invisible until this is set.
     */
    var tintColor: Int = 0

    private fun loadLayout(context: Context) {
        // Inflating with this as root attaches the children here, which the findViewById calls
        // below rely on.
        LayoutInflater.from(context).inflate(R.layout.view_induction_advice, this)
        mContext = context

        // Bind the view elements to fields.

        adviceHeader = findViewById(R.id.tv_advice_header) as TextView
        adviceHeaderIcon = findViewById(R.id.iv_advice_header_icon) as ImageView
        adviceIcon = findViewById(R.id.iv_advice_icon) as ImageView
        adviceBody = findViewById(R.id.tv_advice_body) as TextView
        adviceSponsor = findViewById(R.id.tv_advice_sponsor) as TextView
        loadIndicator = findViewById(R.id.pb_advice_loading) as ProgressBar
    }

    /**
     * Start showing the loading animation
     */
    fun startLoadingAnimation() {
        loadIndicator.visibility = View.VISIBLE
    }

    /**
     * Stop showing the loading animation
     */
    fun stopLoadingAnimation() {
        // GONE rather than INVISIBLE, so the indicator takes no layout space.
        loadIndicator.visibility = View.GONE
    }

    /**
     * Displays an advice, with the image, header, body and optional sponsor
     *
     * @param image The loaded image to show
     * @param header The title of the advice
     * @param body The content of the advice
     * @param sponsor The optional sponsor line, hidden when null
     */
    fun displayAdvice(image: Drawable, header: String, body: String, sponsor: String?) {
        stopLoadingAnimation()

        // Hide the sponsor line first so one left by an earlier call does not stay visible when
        // this call passes null.
        adviceSponsor.visibility = View.GONE

        // Enable drawing for this view
        setWillNotDraw(false)

        // Set all relevant texts
        adviceHeader.setTextColor(tintColor)
        adviceHeader.text = header

        val doctorIconDrawable = ContextCompat.getDrawable(mContext, R.drawable.ic_doctor)
        doctorIconDrawable.setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP)
        adviceHeaderIcon.setImageDrawable(doctorIconDrawable)

        adviceBody.text = body

        // Place the image in the ImageView for the advice
        adviceIcon.setImageDrawable(image)

        // Determine whether the sponsor banner should be shown
        if (sponsor != null) {
            adviceSponsor.text = sponsor
            adviceSponsor.visibility = View.VISIBLE
        }
    }
}
