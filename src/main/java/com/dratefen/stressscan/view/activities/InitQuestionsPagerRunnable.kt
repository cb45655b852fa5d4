/*
 * Builds the measurement question pager once calibration has finished, and polls again every 3000
 * ms until it has. Stress-check questions come first, then enquete questions, each non-empty list
 * forming a category headed by a cover page. Before creating the adapter, it writes the cover
 * positions and the first and last question IDs back into the activity. When a cover sits at
 * position 0, a delayed task moves past it after 5000 ms.
 */
package com.dratefen.stressscan.view.activities

import android.view.View
import android.widget.RelativeLayout
import com.dratefen.stressscan.R
import com.dratefen.stressscan.controller.utils.EventTracker
import com.dratefen.stressscan.controller.utils.EventTracker.Category
import com.dratefen.stressscan.view.adapters.MeasureQuestionsPagerAdapter
import com.dratefen.stressscan.view.adapters.MeasureQuestionsPagerAdapter.QuestionCategory
import com.dratefen.stressscan.view.adapters.MeasureQuestionsPagerAdapter.Companion.CATEGORY_ENQUETE
import com.dratefen.stressscan.view.adapters.MeasureQuestionsPagerAdapter.Companion.CATEGORY_STRESSCHECK
import com.dratefen.stressscan.view.widgets.NonSwipeViewPager

internal class InitQuestionsPagerRunnable(private val activity: MeasureActivity) : Runnable {
    override fun run() {
        if (activity.calibrationCompleted) {
            activity.findViewById<RelativeLayout>(R.id.ly_measure_prepare_area).visibility = View.GONE
            val questionCategories = arrayListOf<QuestionCategory>()
            // sumIndex counts pages already laid out, and each non-empty list takes size + 1 of
            // them (cover plus questions). With 5 stress-check and 3 enquete questions, positions
            // become [0, 6] and sumIndex becomes 10.
            var sumIndex = 0
            val positions = arrayListOf<Int>()
            // Both IDs are reset on every run, so an empty list cannot leave an old value behind.
            // The first ID comes from the first non-empty list and the last ID from the last one.
            activity.firstQuestionId = null
            activity.lastQuestionId = null
            if (activity.mStressCheckList.size != 0) {
                val category = QuestionCategory(CATEGORY_STRESSCHECK, activity.mStressCheckList)
                activity.firstQuestionId = activity.mStressCheckList.first().id
                activity.lastQuestionId = activity.mStressCheckList.last().id
                questionCategories.add(category)
                // カバー画面のpositionを登録する（問題はその次のpositionから表示される）
                positions.add(sumIndex)
                sumIndex += (activity.mStressCheckList.size + 1)
            }
            if (activity.mEnqueteList.size != 0) {
                val category = QuestionCategory(CATEGORY_ENQUETE, activity.mEnqueteList)
                // Set here only when the stress-check list was empty; otherwise the enquete list
                // supplies just the last ID.
                if (activity.firstQuestionId == null) {
                    activity.firstQuestionId = activity.mEnqueteList.first().id
                }
                activity.lastQuestionId = activity.mEnqueteList.last().id
                questionCategories.add(category)
                // カバー画面のpositionを登録する（問題はその次のpositionから表示される）
                positions.add(sumIndex)
                sumIndex += (activity.mEnqueteList.size + 1)
            }
            activity.mPositionsForCover = positions
            activity.mAdapter = MeasureQuestionsPagerAdapter(activity.supportFragmentManager, activity.applicationContext, questionCategories, activity.mRandomMameList, activity.mRandomSetList, activity.randomMax, activity)
            activity.findViewById<NonSwipeViewPager>(R.id.ly_measure_question_pager).adapter = activity.mAdapter
            activity.findViewById<NonSwipeViewPager>(R.id.ly_measure_question_pager).visibility = View.VISIBLE
            // The activity is registered as the page listener only after the adapter is attached.
            activity.findViewById<NonSwipeViewPager>(R.id.ly_measure_question_pager).addOnPageChangeListener(activity)
            // 先頭がカバー画面なら5秒後に次のページへ進める
            if (activity.mPositionsForCover.indexOf(0) >= 0) {
                android.os.Handler(android.os.Looper.getMainLooper())
                        .postDelayed({
                            if (sumIndex != 0) {
                                EventTracker.sendEvent(Category.Measure, "enquete_ready", "", null)
                            }
                            // Records when the cover is left, using uptimeMillis, which does not
                            // count deep sleep.
                            activity.answeredAt = android.os.SystemClock.uptimeMillis()
                            // Moves one page on from the current item rather than to a fixed
                            // index.
                            activity.findViewById<NonSwipeViewPager>(R.id.ly_measure_question_pager).currentItem = activity.findViewById<NonSwipeViewPager>(R.id.ly_measure_question_pager).currentItem + 1
                        }, 5000)
            }
        } else {
            // Not calibrated yet: the activity's mInitializeQuestionPager is rescheduled in 3000
            // ms, and this repeats until calibrationCompleted is true.
            android.os.Handler(android.os.Looper.getMainLooper())
                    .postDelayed(activity.mInitializeQuestionPager, 3000)
        }
    }
}
