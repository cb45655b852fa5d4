// Stands in for the view properties that Kotlin Android Extensions generates for
// layout/activity_measure_tag.xml (its compiler plugin can't run in this build): each id of the
// layout that MeasureTagActivity uses, looked up in the activity's content view.
package kotlinx.android.synthetic.main.activity_measure_tag

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.dratefen.stressscan.R

val Activity.ly_measure_tag_list: RecyclerView get() = findViewById(R.id.ly_measure_tag_list)
val Activity.ly_measure_tag_complete: TextView get() = findViewById(R.id.ly_measure_tag_complete)
