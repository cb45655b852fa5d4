/*
 * Backs a two-tab history pager whose fragments are built once with the adapter, so getItem always
 * returns the same instance for a position. Tab order follows tabItems: position 0 holds
 * CalendarTabFragment and position 1 holds TagTabFragment, each paired with a label read from
 * string resources.
 */
package com.dratefen.stressscan.view.adapters

import android.content.Context
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager

import com.dratefen.stressscan.R
import com.dratefen.stressscan.view.fragments.history.CalendarTabFragment
import com.dratefen.stressscan.view.fragments.history.TagTabFragment

class HistoryPagerAdapter(val mContext: Context, val mfm: FragmentManager) : FragmentPagerAdapter(mfm) {
    inner class TabItem(val fragment: Fragment, val text: String)

    val tabItems: List<TabItem> = listOf(
            TabItem(CalendarTabFragment(), mContext.resources.getString(R.string.history_calendar)),
            TabItem(TagTabFragment(), mContext.resources.getString(R.string.history_analysis))
    )

    override fun getItem(position: Int): Fragment? {
        return tabItems[position].fragment
    }

    override fun getCount(): Int {
        return tabItems.size
    }

    fun getFragment(viewPager: ViewPager?, position: Int): Fragment {
        // When a fragment is already attached for the position, instantiateItem returns that
        // fragment.
        return this.instantiateItem(viewPager, position) as Fragment
    }
}
