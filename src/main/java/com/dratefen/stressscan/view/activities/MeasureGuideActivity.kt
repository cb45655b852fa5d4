/*
 * Shows the measurement guide screen with a back-arrow toolbar, a close button and a contact link.
 * The close button finishes the activity, and the contact link passes this activity to
 * MailUtil.showMailer.
 */
package com.dratefen.stressscan.view.activities

import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.widget.Button
import android.widget.TextView
import com.dratefen.stressscan.R
import com.dratefen.stressscan.controller.utils.MailUtil

class MeasureGuideActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_measure_guide)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_back_green)
        setSupportActionBar(toolbar)
        // The !! assertions depend on the call order: supportActionBar is only set once
        // setSupportActionBar has run on the line above.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = resources.getString(R.string.measure_guide_bar_title)

        val bt_close_guide = findViewById<Button>(R.id.bt_close_guide)
        bt_close_guide.setOnClickListener { closeGuideButtonTapped() }


        // Looked up as a TextView. A Button in the layout would also match, because Button extends
        // TextView.
        val tv_contact_action = findViewById<TextView>(R.id.bt_contact_action)
        tv_contact_action.setOnClickListener { contactButtonTapped() }
    }

    private fun closeGuideButtonTapped() {
        finish()
    }

    private fun contactButtonTapped() {
        MailUtil.showMailer(this)
    }
}
