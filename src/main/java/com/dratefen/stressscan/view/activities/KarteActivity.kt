/*
 * Collects the inputs that come before a measurement (subjective stress level, hours of sleep,
 * posture and tags), packs them into a ResultListEntity and passes it to MeasureActivity. The seek
 * bars update their labels as they move, and the three pose icons act as one exclusive choice that
 * is written to mSelectPose. Tag choice is handed to MeasureTagActivity through
 * startActivityForResult; the lists it returns replace the held selections and rebuild the tag
 * chips. onKarteNextButtonTapped reads the seek bar progress directly, not the labels. Tracking
 * events are sent on show, close and confirm.
 */
package com.dratefen.stressscan.view.activities

import android.content.Intent
import android.content.res.TypedArray
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.widget.SeekBar
import android.widget.TextView

import com.dratefen.stressscan.R
import com.dratefen.stressscan.controller.utils.DateFormatUtil
import com.dratefen.stressscan.controller.utils.EventTracker
import com.dratefen.stressscan.model.data.KarteTagData
import com.dratefen.stressscan.model.data.TagData
import com.dratefen.stressscan.model.entity.MeasureInfoEntity
import com.dratefen.stressscan.model.entity.ResultListEntity
import com.dratefen.stressscan.model.enumerate.BaseSetting

import java.util.ArrayList
import java.util.Date

import kotlinx.android.synthetic.main.activity_karte.*

class KarteActivity : BaseActivity() {
    // Offset that turns stress seek bar progress into a level, so progress 0 shows and submits as
    // 1, and progress 4 as 5.
    private val minStressCnt = 1
    // Filled only in onKarteNextButtonTapped, with tags, commonTags and measureInfo, and then sent
    // as an intent extra.
    private val mStressLists = ResultListEntity()
    private var mTagCommonIDList : List<Int>? = null
    // Obtained in initView and released in onDestroy, because a TypedArray must be recycled after
    // use.
    private var mTagCommonNameList : TypedArray? = null
    // Matched in onActivityResult to recognise the result coming back from the tag screen.
    private val REQUEST_CODE_TAG = 100
    // Current tag selections. They are sent to the tag screen so it opens with them, and they are
    // replaced as a whole when it returns RESULT_OK.
    private var mCommonSelectedList = ArrayList<TagData>()
    private var mCustomSelectedList = ArrayList<TagData>()

    // Starts as sitting, which matches the sit icon and label that initView highlights.
    private var mSelectPose = BaseSetting.MeasurePoseString.SITTING.pose

    companion object {
        // Each seek bar step stands for half an hour of sleep
        fun getSleep(sleepTime:Double):Double {
            // Progress 15 gives 7.5 hours, which agrees with the 15 * 30 = 450 sleepMinutes
            // submitted in onKarteNextButtonTapped.
            return sleepTime/2
        }
    }

    override fun onCreate(savedInstanceState : Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before initView, because the synthetic view references resolve
        // against this content view.
        setContentView(R.layout.activity_karte)
        EventTracker.sendEvent(EventTracker.Category.Karte, "show", "", null)
        initView()
    }

    override fun onBackPressed() {
        // Sends the same close event as the toolbar navigation button, so both ways out are
        // counted alike.
        EventTracker.sendEvent(EventTracker.Category.Karte, "close", "", null)
        super.onBackPressed()
    }

    override fun onDestroy() {
        mTagCommonNameList?.recycle()
        super.onDestroy()
    }

    private fun initView() {
        toolbar.title = resources.getString(R.string.karte_title)
        toolbar.setNavigationIcon(R.drawable.ic_close_green)
        toolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override
            fun onClick(v:View) {
                EventTracker.sendEvent(EventTracker.Category.Karte, "close", "", null)
                finish()
            }
        })

        wd_karte_stress_seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener{
            override fun onProgressChanged(seekBar : SeekBar?, progress : Int, fromUser : Boolean) {
                tv_karte_stress_cnt.text = (minStressCnt+progress).toString()
            }
            override fun onStartTrackingTouch(seekBar : SeekBar?) {}
            override fun onStopTrackingTouch(seekBar : SeekBar?) {}
        })

        wd_karte_sleep_seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener{
            override fun onProgressChanged(seekBar : SeekBar?, progress : Int, fromUser : Boolean) {
                // Reads the seek bar's own progress instead of the progress argument; both hold
                // the same value at this point.
                tv_karte_sleep_cnt.text = getSleep(wd_karte_sleep_seek.progress.toDouble()).toString()
            }
            override fun onStartTrackingTouch(seekBar : SeekBar?) {}
            override fun onStopTrackingTouch(seekBar : SeekBar?) {}
        })

        // The three pose listeners work as one exclusive choice. Each one selects its own icon and
        // brand-colours its label, resets the other two to unselected and sub-text colour, then
        // stores the matching pose string.
        iv_pose_stand.setOnClickListener (object : View.OnClickListener{
            override fun onClick(it : View) {
                iv_pose_stand.setSelectedAndColor(true)
                iv_pose_sit.setSelectedAndColor(false)
                iv_pose_lie.setSelectedAndColor(false)
                tv_pose_stand.setTextColor(ContextCompat.getColor(this@KarteActivity, R.color.brand_color))
                tv_pose_sit.setTextColor(ContextCompat.getColor(this@KarteActivity, R.color.sub_text_color))
                tv_pose_lie.setTextColor(ContextCompat.getColor(this@KarteActivity, R.color.sub_text_color))
                mSelectPose = BaseSetting.MeasurePoseString.STANDING.pose
            }
        })

        iv_pose_sit.setOnClickListener (object : View.OnClickListener{
            override fun onClick(it : View) {
                iv_pose_stand.setSelectedAndColor(false)
                iv_pose_sit.setSelectedAndColor(true)
                iv_pose_lie.setSelectedAndColor(false)
                tv_pose_stand.setTextColor(ContextCompat.getColor(this@KarteActivity, R.color.sub_text_color))
                tv_pose_sit.setTextColor(ContextCompat.getColor(this@KarteActivity, R.color.brand_color))
                tv_pose_lie.setTextColor(ContextCompat.getColor(this@KarteActivity, R.color.sub_text_color))
                mSelectPose = BaseSetting.MeasurePoseString.SITTING.pose
            }
        })

        iv_pose_lie.setOnClickListener (object : View.OnClickListener{
            override fun onClick(it : View) {
                iv_pose_stand.setSelectedAndColor(false)
                iv_pose_sit.setSelectedAndColor(false)
                iv_pose_lie.setSelectedAndColor(true)
                tv_pose_stand.setTextColor(ContextCompat.getColor(this@KarteActivity, R.color.sub_text_color))
                tv_pose_sit.setTextColor(ContextCompat.getColor(this@KarteActivity, R.color.sub_text_color))
                tv_pose_lie.setTextColor(ContextCompat.getColor(this@KarteActivity, R.color.brand_color))
                mSelectPose = BaseSetting.MeasurePoseString.LYING.pose
            }
        })

        // Labels are filled here from the starting progress, because the change listeners only
        // fire when the progress moves.
        tv_karte_stress_cnt.text = (wd_karte_stress_seek.progress+minStressCnt).toString()
        tv_karte_sleep_cnt.text = getSleep(wd_karte_sleep_seek.progress.toDouble()).toString()
        // Only the sit pose is marked here; the stand and lie views keep their layout defaults.
        iv_pose_sit.setSelectedAndColor(true)
        tv_pose_sit.setTextColor(ContextCompat.getColor(this, R.color.brand_color))

        mTagCommonIDList = resources.getIntArray(R.array.common_tag_no).toList()
        mTagCommonNameList = resources.obtainTypedArray(R.array.common_tag_name)

    }

    fun onKarteNextButtonTapped(view:View) {
        // Custom and common tags are stored as lists of id strings. Both lists are empty if the
        // tag screen was never confirmed.
        mStressLists.tags = mCustomSelectedList.map { it.id.toString() }
        mStressLists.commonTags = mCommonSelectedList.map { it.id.toString() }
        val measureInfo = MeasureInfoEntity()
        measureInfo.posture = mSelectPose
        measureInfo.subjectiveStressLevel = wd_karte_stress_seek.progress+minStressCnt
        // Each step is 30 minutes, so progress 15 is stored as 450.
        measureInfo.sleepMinutes = wd_karte_sleep_seek.progress*30
        // The local time is taken when the button is tapped, not when the screen opened.
        measureInfo.localtime = DateFormatUtil.getFormatDateToStr(DateFormatUtil.format1, Date())

        mStressLists.measureInfo = measureInfo

        val nextActivityIntent = Intent(this@KarteActivity, MeasureActivity::class.java)
        nextActivityIntent.putExtra(BaseSetting.IntentExtraName.RESULTLIST.intentName, mStressLists)
        EventTracker.sendEvent(EventTracker.Category.Karte, "confirm", "", null)
        startActivity(nextActivityIntent)
        // Finishing takes this screen off the back stack, so going back from MeasureActivity does
        // not come back here.
        finish()
    }

    // Also reached from every tag chip, and always passes the current common and custom
    // selections.
    fun showTagSelect(view:View) {
        val intent = Intent(getApplicationContext(), MeasureTagActivity::class.java)
        intent.putExtra(BaseSetting.IntentExtraName.MEASURE_TAG_LIST.intentName,
                        KarteTagData(mCommonSelectedList, mCustomSelectedList))
        startActivityForResult(intent, REQUEST_CODE_TAG)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_CODE_TAG -> {
                if (resultCode == RESULT_OK) {
                    // Relies on the tag screen attaching a KarteTagData when it returns RESULT_OK;
                    // a null intent or a different type throws here. Any other result code leaves
                    // the selections and chips unchanged.
                    val karteTagData = data!!.getSerializableExtra(BaseSetting.IntentExtraName.MEASURE_TAG_LIST.intentName) as KarteTagData
                    // Old chips are removed before either branch, so repeated results never pile
                    // up duplicate chips.
                    ly_karte_tag.removeAllViews()
                    mCommonSelectedList = karteTagData.tagCommonList
                    mCustomSelectedList = karteTagData.tagCustomList
                    // With no tags in either list, the add prompt comes back in place of the chip
                    // container.
                    if (mCommonSelectedList.size == 0 && mCustomSelectedList.size == 0) {
                        tv_karte_tag_add.visibility = View.VISIBLE
                        ly_karte_tag.visibility = View.GONE
                    } else {
                        ly_karte_tag.visibility = View.VISIBLE
                        tv_karte_tag_add.visibility = View.GONE
                        // Common tags come first, then custom ones; for example, 2 common and 1
                        // custom give 3 chips in that order.
                        val allTagList = ArrayList<TagData>(mCommonSelectedList)
                        allTagList.addAll(mCustomSelectedList)
                        for (index in 0..allTagList.size-1) {
                            val tagView = LayoutInflater
                                    .from(getApplicationContext())
                                    .inflate(R.layout.include_measure_tag, null)
                            val tagText = tagView.findViewById<TextView>(R.id.tv_measure_tag_selected)
                            tagText.text = allTagList[index].labelString
                            // Tapping any chip reopens the tag screen with the full current
                            // selection, not just that one tag.
                            tagView.setOnClickListener(object : View.OnClickListener {
                                override fun onClick(v: View) {
                                    showTagSelect(v)
                                }
                            })
                            ly_karte_tag.addView(tagView)
                        }
                    }
                }
            }
        }
    }

}
