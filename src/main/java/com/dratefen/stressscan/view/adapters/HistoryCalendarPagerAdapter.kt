/*
 * Pages calendar months as CalendarFragment instances sized to one grid box. The year, read once
 * at construction, anchors both the fragments and getDisplayCalendar. A position is turned into a
 * month only by CalendarFragment and CalendarUtil, and both are given the same mCurrentYear.
 */
package com.dratefen.stressscan.view.adapters

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.ViewPager

import com.dratefen.stressscan.controller.utils.CalendarUtil
import com.dratefen.stressscan.view.fragments.history.CalendarFragment

import java.util.Calendar

import timber.log.Timber

class HistoryCalendarPagerAdapter( mFm : FragmentManager, boxWidth: Int, boxHeight: Int) : FragmentStatePagerAdapter(mFm)  {
    private var mCurrentYear = Calendar.getInstance().get(Calendar.YEAR)
    private var mBoxWidth = boxWidth
    private var mBoxHeight = boxHeight

    override fun getItem(position: Int): Fragment? {
        Timber.d("HistoryCalendarPagerAdapter getItem " + position)
        return CalendarFragment.newInstance(mBoxWidth, mBoxHeight, position, mCurrentYear)
    }

    /**
     * Fixed at 156 positions, whatever data is stored.
     */
    override fun getCount(): Int = 12*13

    fun getDisplayCalendar(position: Int): Calendar {
        return CalendarUtil.getDisplayCalendar(position,mCurrentYear)
    }

    fun getFragment(viewPager: ViewPager?, position: Int): CalendarFragment? {
        Timber.d("HistoryCalendarPagerAdapter getItem " + position)
        // instantiateItem hands back the fragment already held for the position or builds one
        // through getItem, and as? gives null for any other type.
        return this.instantiateItem(viewPager, position) as? CalendarFragment
    }
}
