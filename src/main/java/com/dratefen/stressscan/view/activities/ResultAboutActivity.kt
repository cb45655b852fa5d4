/*
 * Shows a fixed explanation screen with five description texts. Each text is loaded from a string
 * resource as HTML so its markup shows as styling. The toolbar's close icon ends the activity;
 * nothing else responds to input, and no data is read or saved.
 */
package com.dratefen.stressscan.view.activities

import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.text.Html
import android.widget.TextView

import com.dratefen.stressscan.R

class ResultAboutActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_result_about)

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        toolbar.title = toolbar.resources.getString(R.string.result_about_title)
        toolbar.setNavigationIcon(R.drawable.ic_close_green)
        // Closing calls finish() directly, because this toolbar is not set as the action bar and
        // has no up navigation.
        toolbar.setNavigationOnClickListener { this.finish() }

        // Html.fromHtml turns the resource markup into styled spans. BufferType.SPANNABLE makes
        // the TextView keep the text as a Spannable so those spans stay in place.
        findViewById<TextView>(R.id.tv_result_about_description_1)
                .setText(Html.fromHtml(resources.getString(R.string.result_about_question1_description)),
                        TextView.BufferType.SPANNABLE)
        findViewById<TextView>(R.id.tv_result_about_description_2)
                .setText(Html.fromHtml(resources.getString(R.string.result_about_question2_description)),
                        TextView.BufferType.SPANNABLE)
        findViewById<TextView>(R.id.tv_result_about_description_3)
                .setText(Html.fromHtml(resources.getString(R.string.result_about_question3_description)),
                        TextView.BufferType.SPANNABLE)
        findViewById<TextView>(R.id.tv_result_about_description_4)
                .setText(Html.fromHtml(resources.getString(R.string.result_about_question4_description)),
                        TextView.BufferType.SPANNABLE)
        findViewById<TextView>(R.id.tv_result_about_description_5)
                .setText(Html.fromHtml(resources.getString(R.string.result_about_question5_description)),
                        TextView.BufferType.SPANNABLE)
    }
}
