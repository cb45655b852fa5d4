/*
 * Feeds a FragmentPagerAdapter five pages: positions 0 to 3 each get a MeasurePreparePageFragment
 * built with that position, and position 4 gets a MeasurePreparePageLastFragment.
 */
package com.dratefen.stressscan.view.adapters

import android.content.Context
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

import com.dratefen.stressscan.view.fragments.prepare.MeasurePreparePageFragment
import com.dratefen.stressscan.view.fragments.prepare.MeasurePreparePageLastFragment

class MeasurePreparePagerAdapter(val mFm: FragmentManager, val mContext: Context) : FragmentPagerAdapter(mFm) {

    override fun getItem(position: Int): Fragment? {
        when (position) {
            0, 1, 2, 3 -> {
                return MeasurePreparePageFragment.newInstance(position)
            }
            4 -> {
                return MeasurePreparePageLastFragment.newInstance()
            }
        }
        // The pager asks only for positions below getCount, so with a count of 5 this null is not
        // reached.
        return null
    }

    override fun getCount(): Int = 5
}
