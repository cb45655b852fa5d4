/*
 * Custom view, inflated from XML, that shows an advice card: a header tinted with tintColor and a
 * doctor icon, a body text and image, an optional sponsor line, and a loading spinner. initViews
 * runs once from the constructor and binds every child view, so setAdvice and the indicator
 * methods rely on it having run first. Callers can show the spinner while content loads; setAdvice
 * then hides it and fills in the content.
 */
package com.dratefen.stressscan.application.result

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import base.app.common.util.ColorHelper
import com.dratefen.stressscan.R

/**
 * 誘導用アドバイスView
 */
class InductionAdviceView : RelativeLayout {
    /**
     * Kept from initViews so that setAdvice can load the header icon drawable later.
     */
    private lateinit var mContext: Context
    /**
     * ARGB colour for the header text and icon in setAdvice. It defaults to 0, which is fully
     * transparent, so set it before calling setAdvice.
     */
    var tintColor = 0

    // region ViewCompoents
    private lateinit var adviceHeaderIcon: ImageView
    private lateinit var adviceHeader: TextView
    private lateinit var adviceIcon: ImageView
    private lateinit var adviceBody: TextView
    private lateinit var adviceSponsor: TextView
    private lateinit var loadIndicator: ProgressBar

    // endregion

    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0)
    /**
     * Both constructors need an AttributeSet, so this view is only built through XML inflation.
     */
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initViews(context)
    }

    /**
     * [View]のInit
     */
    private fun initViews(context: Context) {
        // With this as the root, the layout's children are attached directly to the view, and the
        // findViewById calls below can then find them.
        LayoutInflater.from(context).inflate(R.layout.view_induction_advice, this)
        mContext = context
        adviceHeader = findViewById<View>(R.id.tv_advice_header) as TextView
        adviceHeaderIcon = findViewById<View>(R.id.iv_advice_header_icon) as ImageView
        adviceIcon = findViewById<View>(R.id.iv_advice_icon) as ImageView
        adviceBody = findViewById<View>(R.id.tv_advice_body) as TextView
        adviceSponsor = findViewById<View>(R.id.tv_advice_sponsor) as TextView
        loadIndicator = findViewById<View>(R.id.pb_advice_loading) as ProgressBar
    }

    /**
     * [Drawable]と文字列を表示
     */
    fun setAdvice(image: Drawable, header: String, body: String, sponsor: String?) {
        hideLoadIndicator()
        // Resets the sponsor line first, so a sponsor from an earlier call goes away when sponsor
        // is null.
        adviceSponsor.visibility = View.GONE
        setWillNotDraw(false)
        adviceHeader.setTextColor(tintColor)
        adviceHeader.text = header
        // Icon Tint
        val icon = ColorHelper.getDrawable(mContext, R.drawable.ic_doctor)
        // The getDrawable result may be null, so the tint is applied only when a drawable came
        // back. SRC_ATOP recolours only the icon's opaque pixels.
        icon?.setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP)
        adviceHeaderIcon.setImageDrawable(icon)
        adviceBody.text = body
        adviceIcon.setImageDrawable(image)
        if (sponsor != null) {
            adviceSponsor.text = sponsor
            adviceSponsor.visibility = View.VISIBLE
        }
    }

    /**
     * ローディング表示
     */
    fun showLoadIndicator() {
        loadIndicator.visibility = View.VISIBLE
    }

    /**
     * ローディング非表示
     */
    fun hideLoadIndicator() {
        loadIndicator.visibility = View.GONE
    }
}
