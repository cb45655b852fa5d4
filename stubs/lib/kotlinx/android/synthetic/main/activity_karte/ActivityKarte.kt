// Stands in for the view properties that Kotlin Android Extensions generates for
// layout/activity_karte.xml (its compiler plugin can't run in this build): each id of the layout
// that KarteActivity uses, looked up in the activity's content view.
package kotlinx.android.synthetic.main.activity_karte

import android.app.Activity
import android.support.v7.widget.Toolbar
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import com.dratefen.stressscan.R
import com.dratefen.stressscan.view.widgets.SwitchColorImageView

val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.wd_karte_stress_seek: SeekBar get() = findViewById(R.id.wd_karte_stress_seek)
val Activity.tv_karte_stress_cnt: TextView get() = findViewById(R.id.tv_karte_stress_cnt)
val Activity.wd_karte_sleep_seek: SeekBar get() = findViewById(R.id.wd_karte_sleep_seek)
val Activity.tv_karte_sleep_cnt: TextView get() = findViewById(R.id.tv_karte_sleep_cnt)
val Activity.iv_pose_stand: SwitchColorImageView get() = findViewById(R.id.iv_pose_stand)
val Activity.iv_pose_sit: SwitchColorImageView get() = findViewById(R.id.iv_pose_sit)
val Activity.iv_pose_lie: SwitchColorImageView get() = findViewById(R.id.iv_pose_lie)
val Activity.tv_pose_stand: TextView get() = findViewById(R.id.tv_pose_stand)
val Activity.tv_pose_sit: TextView get() = findViewById(R.id.tv_pose_sit)
val Activity.tv_pose_lie: TextView get() = findViewById(R.id.tv_pose_lie)
val Activity.ly_karte_tag: LinearLayout get() = findViewById(R.id.ly_karte_tag)
val Activity.tv_karte_tag_add: TextView get() = findViewById(R.id.tv_karte_tag_add)
