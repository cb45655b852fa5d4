/*
 * Shows one survey question with up to four answer areas and reports the tapped answer to a pager
 * delegate. newInstance packs the question and progress numbers into the argument bundle, and
 * onAttach takes the listener from the context when none was set. onCreateView inflates the
 * layout, then onStart reads the arguments back into fields and binds the views. Each answer area
 * carries its choice id as a view tag, and its click handler passes that id, with the question id,
 * progress and expiry, to questionClick.
 */
package com.dratefen.stressscan.view.fragments.measure

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import com.dratefen.stressscan.R
import com.dratefen.stressscan.model.entity.survey.SurveyItemsEntity
import com.dratefen.stressscan.view.adapters.MeasureQuestionsPagerAdapter

class QuestionsFragment : Fragment() {

    /**
     * Stays null until setQuestion runs in onStart; initView reads it, so setQuestion must come
     * before initView.
     */
    private var mSurveyItems: SurveyItemsEntity? = null
    private var mQuestionId: Int = 0
    private var mNowProgress: Int = 0
    private var mAllQuestion: Int = 0
    private lateinit var mContext: Context

    private var mListener: MeasureQuestionsPagerAdapter.MeasureQuestionsPagerDelegate? = null

    companion object {
        fun newInstance(question: SurveyItemsEntity,
                        nowProgress:Int,
                        allQuestion:Int,
                        listener: MeasureQuestionsPagerAdapter.MeasureQuestionsPagerDelegate): QuestionsFragment {
            val fragment = QuestionsFragment()
            val bundle = Bundle()
            bundle.putSerializable("question",question)

            bundle.putInt("nowProgress",nowProgress)
            bundle.putInt("allQuestion",allQuestion)

            fragment.arguments = bundle
            // The listener and question id are stored on this instance. A fragment recreated from
            // its arguments takes the question id from its question and the listener from its
            // activity (the pager's listener).
            fragment.mListener = listener
            // Throws NullPointerException here if the question has no id, so the fragment is never
            // returned.
            fragment.mQuestionId = question.id!!
            return fragment
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
        // The elvis keeps a listener already set by newInstance. Otherwise the context is used
        // only if it implements the delegate; if not, mListener stays null and taps are ignored by
        // the safe call.
        mListener = mListener ?: context as? MeasureQuestionsPagerAdapter.MeasureQuestionsPagerDelegate
    }

    override fun onStart() {
        super.onStart()
        // This runs on every onStart, so coming back to the fragment re-reads the arguments and
        // rebinds all texts and click listeners. The cast fails if the bundle has no "question"
        // entry.
        val question = arguments.getSerializable("question") as SurveyItemsEntity
        setQuestion(question)
        setQuestionProgress(arguments.getInt("nowProgress"),arguments.getInt("allQuestion"))
        // Depends on onCreateView having returned a view; a null inflater there yields null and
        // this throws.
        val view: View = view!!
        initView(view)
    }

    private fun setQuestion(question: SurveyItemsEntity) {
        this.mSurveyItems = question
        this.mQuestionId = question.id!!
    }

    private fun setQuestionProgress(nowProgress: Int, allQuestion: Int) {
        this.mNowProgress = nowProgress
        this.mAllQuestion = allQuestion
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_measure_question_area, container, false)
    }

    private fun initView(view: View) {

        //題目、進度
        val mQuestionTitle = view.findViewById(R.id.tv_measure_question_title) as TextView
        val mQuestionProgressTitle = view.findViewById(R.id.tv_measure_question_progress) as TextView

        //選項、區塊
        val mQuestionText1 = view.findViewById(R.id.tv_measure_question_1) as TextView
        val mQuestionArea1 = view.findViewById(R.id.ly_measure_question_1) as RelativeLayout
        val mQuestionText2 = view.findViewById(R.id.tv_measure_question_2) as TextView
        val mQuestionArea2 = view.findViewById(R.id.ly_measure_question_2) as RelativeLayout
        val mQuestionText3 = view.findViewById(R.id.tv_measure_question_3) as TextView
        val mQuestionArea3 = view.findViewById(R.id.ly_measure_question_3) as RelativeLayout
        val mQuestionText4 = view.findViewById(R.id.tv_measure_question_4) as TextView
        val mQuestionArea4 = view.findViewById(R.id.ly_measure_question_4) as RelativeLayout

        // Casting to non-null Int throws when the item or its id is null.
        val surveyId = this.mSurveyItems?.id as Int
        mQuestionTitle.text = this.mSurveyItems?.name
        // The format string gets the current position, then the total, for example 3 and 10.
        mQuestionProgressTitle.text = mContext.resources.getString(R.string.measure_question_progress, mNowProgress, mAllQuestion)

        // count advances only for choices whose surveyItem matches this item's id, so matches fill
        // slots in order. For surveyId 7 and choices tagged 7, 9, 7, the two 7s fill slots 1 and 2
        // and the 9 is skipped. Matches past the fourth hit no branch and are not shown; slots
        // left unfilled keep their layout text and get no listener.
        var count = 1
        this.mSurveyItems?.choices?.forEach { choice ->

            if (choice.surveyItem == surveyId) {

                when (count) {
                    1 -> {
                        mQuestionText1.text = choice.name
                        mQuestionArea1.tag = choice.id

                        mQuestionArea1.setOnClickListener {

                            // The tag holds choice.id and is turned back to Int through its string
                            // form; a null id would be stored as a null tag, and parsing "null"
                            // throws NumberFormatException.
                            val selectID = it.tag.toString().toInt()

                            // mNowProgress and mSurveyItems are read when tapped, not when bound.
                            // mQuestionId matches the item id after setQuestion, so both id
                            // arguments carry the same value. A null choice name or expiredAt
                            // throws at tap time.
                            mListener?.questionClick(
                                    mQuestionId,
                                    selectID,
                                    choice.name!!,
                                    mNowProgress,
                                    this.mSurveyItems!!.id!!,
                                    this.mSurveyItems!!.expiredAt!!
                            )
                        }
                    }

                    2 -> {
                        mQuestionText2.text = choice.name
                        mQuestionArea2.tag = choice.id

                        // Same handler as slot 1, bound to the second matching choice.
                        mQuestionArea2.setOnClickListener {

                            val selectID = it.tag.toString().toInt()

                            mListener?.questionClick(
                                    mQuestionId,
                                    selectID,
                                    choice.name!!,
                                    mNowProgress,
                                    this.mSurveyItems!!.id!!,
                                    this.mSurveyItems!!.expiredAt!!
                            )
                        }
                    }

                    3 -> {
                        mQuestionText3.text = choice.name
                        mQuestionArea3.tag = choice.id

                        // Same handler as slot 1, bound to the third matching choice.
                        mQuestionArea3.setOnClickListener {

                            val selectID = it.tag.toString().toInt()

                            mListener?.questionClick(
                                    mQuestionId,
                                    selectID,
                                    choice.name!!,
                                    mNowProgress,
                                    this.mSurveyItems!!.id!!,
                                    this.mSurveyItems!!.expiredAt!!
                            )
                        }
                    }

                    4 -> {
                        mQuestionText4.text = choice.name
                        mQuestionArea4.tag = choice.id

                        // Same handler as slot 1, bound to the fourth matching choice.
                        mQuestionArea4.setOnClickListener {

                            val selectID = it.tag.toString().toInt()

                            mListener?.questionClick(
                                    mQuestionId,
                                    selectID,
                                    choice.name!!,
                                    mNowProgress,
                                    this.mSurveyItems!!.id!!,
                                    this.mSurveyItems!!.expiredAt!!
                            )
                        }
                    }
                }

                // Incremented only inside the match check, so skipped choices leave the next slot
                // free.
                count++
            }
        }
    }
}
