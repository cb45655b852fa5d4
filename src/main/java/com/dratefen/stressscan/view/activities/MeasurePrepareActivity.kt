/*
 * Runs a five-page preparation walkthrough in a ViewPager, with five oval page indicators plus
 * skip and next links. The activity listens to its own pager. On each page change it selects the
 * matching oval and shows the links on pages 0 to 3, but hides them on the last page, index 4.
 * Finishing the walkthrough is reported through prepareInterface.onComplete, which opens
 * KarteActivity and closes this screen. Opening the screen also records the prepare flag in shared
 * preferences.
 */
package com.dratefen.stressscan.view.activities

import android.content.Intent
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dratefen.stressscan.R
import com.dratefen.stressscan.controller.utils.SharedPreferencesUtil
import com.dratefen.stressscan.view.adapters.MeasurePreparePagerAdapter
import com.dratefen.stressscan.view.fragments.prepare.MeasurePreparePageLastFragment

class MeasurePrepareActivity : BaseActivity(),
        MeasurePreparePageLastFragment.prepareInterface,
        ViewPager.OnPageChangeListener {

    private lateinit var mPageOval1: ImageView
    private lateinit var mPageOval2: ImageView
    private lateinit var mPageOval3: ImageView
    private lateinit var mPageOval4: ImageView
    private lateinit var mPageOval5: ImageView
    private lateinit var mViewPager: ViewPager
    private lateinit var mSkipLink: TextView
    private lateinit var mNextLink: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_measure_prepare)

        initView()
    }

    private fun initView() {
        /* toolbar */
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_close_green)
        // Leaving through the close icon finishes the screen without opening KarteActivity.
        toolbar.setNavigationOnClickListener { _ -> finish() }
        toolbar.title = resources.getString(R.string.measure_prepare_title)

        mPageOval1 = findViewById(R.id.iv_measure_prepare_page_oval_1)
        mPageOval2 = findViewById(R.id.iv_measure_prepare_page_oval_2)
        mPageOval3 = findViewById(R.id.iv_measure_prepare_page_oval_3)
        mPageOval4 = findViewById(R.id.iv_measure_prepare_page_oval_4)
        mPageOval5 = findViewById(R.id.iv_measure_prepare_page_oval_5)

        /* viewpager */
        mViewPager = findViewById(R.id.wd_measure_prepare_pager)
        val adapter = MeasurePreparePagerAdapter(supportFragmentManager, applicationContext)
        mViewPager.adapter = adapter
        mViewPager.addOnPageChangeListener(this)

        mSkipLink = findViewById(R.id.tv_measure_prepare_skip)
        // Skip jumps straight to index 4, the last page, where onPageSelected hides both links.
        mSkipLink.setOnClickListener { _ -> mViewPager.currentItem = 4 }

        mNextLink = findViewById(R.id.tv_measure_prepare_next)
        // Next is visible only on pages 0 to 3, so the target never passes 4. For example, tapping
        // it on page 3 moves to page 4.
        mNextLink.setOnClickListener { _ -> mViewPager.currentItem = mViewPager.currentItem + 1 }

        /* prepare_flg */
        SharedPreferencesUtil.setPrepareFlg(applicationContext)

        /* init */
        onPageSelected(0)
    }

    /**
     * Implements prepareInterface. It finishes after starting KarteActivity, so going back does
     * not return to the walkthrough.
     */
    override fun onComplete() {
        val intent = Intent(this, KarteActivity::class.java)
        startActivity(intent)
        finish()
    }

    override fun onPageScrollStateChanged(state: Int) {

    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    /**
     * For any position outside 0 to 4, link visibility is left unchanged.
     */
    override fun onPageSelected(position: Int) {
        changeNavigation(position)
        when (position) {
            0, 1, 2, 3 -> {
                if (mSkipLink.visibility != View.VISIBLE) {
                    mSkipLink.visibility = View.VISIBLE
                }
                if (mNextLink.visibility != View.VISIBLE) {
                    mNextLink.visibility = View.VISIBLE
                }
            }
            4 -> {
                if (mSkipLink.visibility != View.GONE) {
                    mSkipLink.visibility = View.GONE
                }
                if (mNextLink.visibility != View.GONE) {
                    mNextLink.visibility = View.GONE
                }
            }
        }
    }

    private fun changeNavigation(position: Int) {
        // All ovals are cleared first, so exactly one is selected for positions 0 to 4 and none
        // for any other position.
        mPageOval1.isSelected = false
        mPageOval2.isSelected = false
        mPageOval3.isSelected = false
        mPageOval4.isSelected = false
        mPageOval5.isSelected = false

        when (position) {
            0 -> mPageOval1.isSelected = true
            1 -> mPageOval2.isSelected = true
            2 -> mPageOval3.isSelected = true
            3 -> mPageOval4.isSelected = true
            4 -> mPageOval5.isSelected = true
        }
    }

    /**
     * The empty override swallows the back button. The toolbar close icon and onComplete are the
     * only ways to leave.
     */
    override fun onBackPressed() {
    }

}
