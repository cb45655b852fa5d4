/*
 * Pages through a survey: each category gets a cover page followed by one page per question, and
 * mRandomMaxCount end pages follow the last category. The constructor turns category sizes into
 * cumulative thresholds, which getItem uses to map a pager position to a category and an offset
 * within it. Question pages and end pages are given mListener, through which they report back.
 */
package com.dratefen.stressscan.view.adapters

import android.content.Context
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager

import com.dratefen.stressscan.model.entity.RandomMameEntity
import com.dratefen.stressscan.model.entity.survey.SurveyItemsEntity
import com.dratefen.stressscan.view.fragments.measure.QuestionCoverFragment
import com.dratefen.stressscan.view.fragments.measure.QuestionsEndFragment
import com.dratefen.stressscan.view.fragments.measure.QuestionsFragment

class MeasureQuestionsPagerAdapter(
    val mFm: FragmentManager,
    val mContext: Context,
    val mCategories: ArrayList<QuestionCategory>,
    val mRandomMameList: ArrayList<RandomMameEntity>,
    val mRandomSetList: ArrayList<Int>,
    val mRandomMaxCount: Int,
    val mListener: MeasureQuestionsPagerDelegate
): FragmentPagerAdapter(mFm) {

    data class QuestionCategory(val id: Int, val questions: ArrayList<SurveyItemsEntity>)

    interface MeasureQuestionsPagerDelegate {
        fun questionClick(questionID: Int, selectID: Int, selectBody: String, nowPosition: Int, surveyItem: Int, expiredAt: String)
        fun nextRandomMame(nowPosition: Int, nextFlg: Boolean)
    }

    /**
     * Holds the start position of each category's cover page, plus a final entry equal to the
     * total. For example, categories of 3 and 2 questions give [0, 4, 7].
     */
    private var mPositionThresholds: Array<Int>
    private var mAllQuestionsPageCount: Int

    companion object {

        val CATEGORY_STRESSCHECK = 1
        val CATEGORY_ENQUETE = 2
    }

    init {
        var queCountSum = 0

        val thresholdsArray = ArrayList<Int>()
        thresholdsArray.add(0)

        // 各Categoryごとに「＋１（表紙選択）」の文を加算し最後の最後で合計を算出
        mCategories.forEach {
            queCountSum += it.questions.size + 1
            thresholdsArray.add(queCountSum)
        }
        mPositionThresholds = thresholdsArray.toTypedArray()
        mAllQuestionsPageCount = queCountSum
    }

    override fun getItem(position: Int): Fragment? {
        var pickedIndex: Int = -1

        // Picks the first category whose next threshold lies past position. A position beyond
        // every threshold ends at the last category, and the range check below then rejects it.
        for (index in 0..(mCategories.size - 1)) {

            if (position < mPositionThresholds[index + 1]) {
                pickedIndex = index
                break
            }
            if (index == (mCategories.size - 1)) {
                pickedIndex = index
                break
            }
        }

        if (pickedIndex != -1 && position < mAllQuestionsPageCount ) {

            if (position == mPositionThresholds[pickedIndex]) {
                return QuestionCoverFragment.newInstance(mCategories[pickedIndex].id)
            }

            val questions = mCategories[pickedIndex].questions
            // Offset 0 is the cover page, so question pages use 1-based offsets. For example,
            // position 6 with threshold 4 gives offset 2 and questions[1], and the fragment
            // receives the 1-based offset.
            val indexInCurrentQuestion = position - mPositionThresholds[pickedIndex]
            return QuestionsFragment.newInstance( questions[indexInCurrentQuestion - 1], indexInCurrentQuestion, questions.size, mListener)
        }

        // Positions at or past the total are end pages numbered from 0, so with no categories
        // every page is an end page.
        if (position >= mAllQuestionsPageCount) {
            val endPagePosition = position - mAllQuestionsPageCount
            return QuestionsEndFragment.newInstance(mRandomMameList, mRandomSetList, endPagePosition, mListener)
        }

        return null
    }

    override fun getCount(): Int {
        return mAllQuestionsPageCount + mRandomMaxCount   // ViewPagerで読み込むview数
    }

    /**
     * Returns the held or newly created fragment at position only when it is an end page, and null
     * otherwise.
     */
    fun findFragmentByPosition(viewPager: ViewPager, position: Int): Fragment? {

        return (instantiateItem(viewPager, position) as? QuestionsEndFragment)

    }

}
