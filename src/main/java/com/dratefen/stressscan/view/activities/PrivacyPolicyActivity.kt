/*
 * Shows the privacy policy text in a TextView under a toolbar with an up arrow. The text comes
 * from an asset file whose name is taken from a string resource.
 */
package com.dratefen.stressscan.view.activities

import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.widget.TextView
import com.dratefen.stressscan.R
import java.io.InputStreamReader

class PrivacyPolicyActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_policy)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_back_green)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = resources.getString(R.string.setting_privacypolicy)

        val v = findViewById<TextView>(R.id.tv_privacy_text)
        val inputStream = assets.open(getString(R.string.privacy_asset_file_name))
        // Reads the whole asset as UTF-8 into one string. use closes the reader, and the stream
        // with it, even if reading throws.
        v.text = InputStreamReader(inputStream, Charsets.UTF_8).use { it.readText() }
    }
}
