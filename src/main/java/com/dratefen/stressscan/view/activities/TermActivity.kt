/*
 * Shows the terms-of-use screen. It sets up a back-arrow toolbar, then reads the whole text asset
 * named by a string resource as UTF-8 into a TextView.
 */
package com.dratefen.stressscan.view.activities

import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.widget.TextView
import com.dratefen.stressscan.R
import java.io.InputStream
import java.io.InputStreamReader

class TermActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_term)


        val toolbar = findViewById(R.id.toolbar) as Toolbar
        toolbar.setNavigationIcon(R.drawable.ic_back_green)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = resources.getString(R.string.setting_usepolicy)

        val v: TextView = findViewById(R.id.tv_term_text) as TextView

        // open throws IOException if the named asset is missing, so onCreate fails.
        val stream: InputStream = assets.open(getString(R.string.term_asset_file_name))
        // use closes the reader and its underlying stream after readText, even if reading throws.
        v.text = InputStreamReader(stream, Charsets.UTF_8).use { it.readText() }
    }

}
