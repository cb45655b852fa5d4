// Stands in for the view properties that Kotlin Android Extensions generates for
// layout_ppgview.xml (its compiler plugin cannot run under kotlin-maven-plugin). Only the ids that
// com.dratefen.ppglib.PPGView uses, typed as it uses them.
package kotlinx.android.synthetic.main.layout_ppgview.view

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.dratefen.ppglib.PPGGraph
import com.dratefen.ppglib.R

val View.ppggraph: PPGGraph get() = findViewById(R.id.ppggraph)
val View.tv_progress: TextView get() = findViewById(R.id.tv_progress)
val View.tv_custom_toast: TextView get() = findViewById(R.id.tv_custom_toast)
val View.ly_custom_toast: LinearLayout get() = findViewById(R.id.ly_custom_toast)
val View.ly_ad_area: FrameLayout get() = findViewById(R.id.ly_ad_area)
val View.iv_heart: ImageView get() = findViewById(R.id.iv_heart)
val View.tv_heartrate: TextView get() = findViewById(R.id.tv_heartrate)
val View.pb_measure: ProgressBar get() = findViewById(R.id.pb_measure)
val View.iv_finger_alert: ImageView get() = findViewById(R.id.iv_finger_alert)
val View.tv_finger_alert: TextView get() = findViewById(R.id.tv_finger_alert)
val View.ly_goto_guide: LinearLayout get() = findViewById(R.id.ly_goto_guide)
val View.ly_close: LinearLayout get() = findViewById(R.id.ly_close)
val View.iv_close_button: ImageView get() = findViewById(R.id.iv_close_button)
