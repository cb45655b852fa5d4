/*
 * Shows a cover page for one question category. The category id given at creation decides, on
 * every resume, which background drawable and which cover text the inflated layout gets. onAttach
 * must run before onResume, because the drawable and the string are loaded through the stored
 * context.
 */
package com.dratefen.stressscan.view.fragments.measure

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import com.dratefen.stressscan.R
import com.dratefen.stressscan.view.adapters.MeasureQuestionsPagerAdapter

/**
 *
 * ストレスチェック質問のカバーエリア
 *
 */
class QuestionCoverFragment : Fragment() {

    /**
     * Set only by newInstance. A value matching neither category constant in onResume leaves the
     * layout's own background and an empty cover text.
     */
    private var mCategoryId: Int = 0
    private lateinit var mContext: Context

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // Non-null asserted, so a null context fails here rather than later when onResume loads
        // resources through it.
        mContext = context!!
    }

    override fun onResume() {
        super.onResume()

        val coverText = view!!.findViewById(R.id.tv_question_cover) as TextView
        val layOut = view!!.findViewById(R.id.ly_question_cover) as RelativeLayout

        var subTitle = ""

        when (mCategoryId) {
            MeasureQuestionsPagerAdapter.CATEGORY_STRESSCHECK -> {
                // カテゴリによりレイアウト変更
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    layOut.background = ContextCompat.getDrawable(mContext, R.drawable.scheck_bg)
                }

                subTitle = mContext.getString(R.string.measure_stresscheck_cover)
            }
            MeasureQuestionsPagerAdapter.CATEGORY_ENQUETE -> {
                // カテゴリによりレイアウト変更
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    layOut.background = ContextCompat.getDrawable(mContext, R.drawable.enquete_bg)
                }

                subTitle = mContext.getString(R.string.measure_enquete_cover)
            }
        }

        coverText.text = subTitle
    }

    override fun onCreateView(
            inflater: LayoutInflater?,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        return inflater?.inflate(R.layout.fragment_measure_question_cover, container, false)!!
    }

    companion object {

        /**
         * Fragmentの生成処理
         */
        fun newInstance(categoryId: Int): QuestionCoverFragment {
            val instance = QuestionCoverFragment()
            instance.mCategoryId = categoryId

            return instance

        }
    }
}
