/*
 * Collects a stress level, a sleep time, a pose and two groups of tags on one screen, then hands
 * them to MeasureActivity inside a ResultListEntity. Tags are picked in SelectTagActivity:
 * showTagSelect sends the current firstTags and secondTags, and onActivityResult replaces both
 * lists and rebuilds the chip row. The seek bar and pose listeners get this activity itself.
 * Nothing is stored until onKarteNextButtonTapped reads the seek bars, pose and tag lists.
 */
package com.dratefen.stressscan.application.measure

import android.content.Intent
import android.content.res.TypedArray
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.dratefen.stressscan.R
import com.dratefen.stressscan.application.BaseActivity
import com.dratefen.stressscan.data.entity.Karte
import com.dratefen.stressscan.data.entity.KarteTagData
import com.dratefen.stressscan.data.entity.ResultListEntity
import com.dratefen.stressscan.data.entity.TagData
import app.common.core.util.Analytics
import app.common.core.util.Analytics.AnalyticsScreen
import app.common.core.util.ColorHelper
import app.common.core.util.DateFormatter
import app.common.core.util.IntentExtra
import app.common.core.util.Pose
import kotlinx.android.synthetic.main.activity_karte.*
import java.util.Date

class KarteActivity : BaseActivity() {

    /**
     * Filled only in onKarteNextButtonTapped, just before it is sent to MeasureActivity.
     */
    private val resultList = ResultListEntity()

    /**
     * Seek bar progress starts at 0, so the shown and stored stress is progress plus one: progress
     * 4 gives 5. It is internal, so code in the same module can use it.
     */
    internal val stressOffset = 1
    /**
     * Each sleep step is thirty units: progress 3 shows 1.5 through half() and stores 90 as
     * sleepTime.
     */
    private val HALF_HOUR = 30
    /**
     * Marks the SelectTagActivity result in onActivityResult.
     */
    private val requestCode = 100

    /**
     * Starts as sitting, which matches the sit icon and label highlighted in initViews.
     */
    internal var pose = Pose.SITTING.value

    private lateinit var tagNumbers: List<Int>
    private lateinit var tagNames: TypedArray

    /**
     * These lists stay alive between picker rounds, so reopening the picker starts from the last
     * confirmed choice.
     */
    private var firstTags: ArrayList<TagData> = ArrayList()
    private var secondTags: ArrayList<TagData> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_karte)
        Analytics.logEvent(AnalyticsScreen.Karte, "show", "", null)
        initViews()
    }

    override fun onBackPressed() {
        Analytics.logEvent(AnalyticsScreen.Karte, "close", "", null)
        super.onBackPressed()
    }

    private fun initViews() {
        toolbar.title = resources.getString(R.string.karte_title)
        toolbar.setNavigationIcon(R.drawable.ic_close_green)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        wd_karte_stress_seek.setOnSeekBarChangeListener(StressSeekBarListener(this))
        wd_karte_sleep_seek.setOnSeekBarChangeListener(SleepSeekBarListener(this))

        iv_pose_stand.setOnClickListener(StandPoseClickListener(this))
        iv_pose_sit.setOnClickListener(SitPoseClickListener(this))
        iv_pose_lie.setOnClickListener(LiePoseClickListener(this))


        // Sets the first labels with the same formulas that onKarteNextButtonTapped uses for the
        // stored values.
        tv_karte_stress_cnt.text = (wd_karte_stress_seek.progress + stressOffset).toString()
        tv_karte_sleep_cnt.text = half(wd_karte_sleep_seek.progress.toDouble()).toString()
        iv_pose_sit.switchColor(true)
        tv_pose_sit.setTextColor(ColorHelper.getColor(this, R.color.brand_color))

        tagNumbers = resources.getIntArray(R.array.common_tag_no).toList()
        tagNames = resources.obtainTypedArray(R.array.common_tag_name)

    }

    /**
     * Sends both current lists so the picker opens with them already selected.
     */
    fun showTagSelect(view: View){
        val intent = Intent(applicationContext,SelectTagActivity::class.java)
        intent.putExtra(IntentExtra.MEASURE_TAG_LIST.key,KarteTagData(firstTags,secondTags))
        this.startActivityForResult(intent,requestCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled picker leaves the lists and chips as they were.
        if (resultCode != RESULT_OK) return

        when (requestCode) {
            this.requestCode -> {
                if (data != null) {
                    // SelectTagActivity puts this extra on every RESULT_OK it sends.
                    val tagList = data.getSerializableExtra(IntentExtra.MEASURE_TAG_LIST.key) as KarteTagData
                    // Old chips are removed first, or each confirm would add the whole list again.
                    this.ly_karte_tag.removeAllViews()

                    this.firstTags = tagList.firstTags
                    this.secondTags = tagList.secondTags

                    // With no tags at all, the add prompt comes back in place of the chip row.
                    if (this.firstTags.size == 0 && this.secondTags.size == 0) {
                        this.tv_karte_tag_add.visibility = View.VISIBLE
                        this.ly_karte_tag.visibility = View.GONE
                    } else {

                        this.ly_karte_tag.visibility = View.VISIBLE
                        this.tv_karte_tag_add.visibility = View.GONE

                        // Chips show first-group tags and then second-group tags, in list order.
                        val tags: ArrayList<TagData> = ArrayList(this.firstTags)
                        tags.addAll(this.secondTags)
                        for (i in 0..(tags.size - 1)) {
                            val layout = LayoutInflater.from(applicationContext).inflate(R.layout.include_measure_tag, null)
                            layout.findViewById<TextView>(R.id.tv_measure_tag_selected).setText(tags[i].name)
                            // Every chip gets the same kind of listener, whichever tag it shows.
                            layout.setOnClickListener(TagClickListener(this))
                            this.ly_karte_tag.addView(layout)
                        }
                    }
                }
            }
        }
    }

    /**
     * Tag ids are stored as strings, and the date is taken when the button is tapped. finish()
     * means going back from MeasureActivity does not return here.
     */
    fun onKarteNextButtonTapped(view: View) {
        val secondTags: List<String> = this.secondTags.map { tag -> tag.id.toString() }
        resultList.secondTagIds = secondTags

        val firstTags: List<String> = this.firstTags.map { tag -> tag.id.toString() }
        resultList.firstTagIds = firstTags

        val karte = Karte()
        karte.pose = pose
        karte.stress = wd_karte_stress_seek.progress + stressOffset
        karte.sleepTime = wd_karte_sleep_seek.progress * HALF_HOUR
        karte.date = DateFormatter(this).format(DateFormatter.DateFormat.standard(), Date())
        resultList.karte = karte

        val intent = Intent(this, MeasureActivity::class.java)
        intent.putExtra(IntentExtra.RESULTLIST.key, resultList)

        Analytics.logEvent(AnalyticsScreen.Karte, "confirm", "", null)

        startActivity(intent)
        finish()
    }

    companion object {

        // The sleep seek bar moves in half-hour steps
        fun half(value: Double): Double {
            return value / 2
        }

    }
}
