/*
 * Supplies the three pages of the start pager. Positions 0 and 1 each get a StartPageFragment
 * built with that position, and position 2 gets the StartPageLastFragment.
 */
package com.dratefen.stressscan.view.adapters

import android.content.Context
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import com.dratefen.stressscan.view.fragments.prepare.StartPageLastFragment
import com.dratefen.stressscan.view.fragments.start.StartPageFragment

class StartPagerAdapter(val mFm: FragmentManager, val mContext: Context) : FragmentPagerAdapter(mFm) {

    override fun getItem(position: Int): Fragment? {
        var fragment: Fragment? = null
        when (position) {
            0, 1 -> fragment = StartPageFragment.newInstance(position)
            2-> fragment = StartPageLastFragment.newInstance()
            else -> fragment = null
        }
        return fragment
    }

    /**
     * This count must stay in step with the branches in getItem, because any position outside 0 to
     * 2 yields null.
     */
    override fun getCount(): Int {
        return 3
    }

}
