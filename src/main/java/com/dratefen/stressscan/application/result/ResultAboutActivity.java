/*
 * Shows a static explanation of the result screen. It has a close icon that finishes the activity
 * and five description texts whose string resources are turned into styled text by
 * ColorHelper.getStyledText before being set on their views.
 */
package com.dratefen.stressscan.application.result;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import app.core.common.ViewIds;
import app.core.common.util.ColorHelper;

import com.dratefen.stressscan.R;
import com.dratefen.stressscan.application.BaseActivity;

public final class ResultAboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result_about);

        //toolbar設定
        Toolbar toolbar = (Toolbar) findViewById(ViewIds.toolbar);
        toolbar.setTitle(toolbar.getResources().getString(R.string.result_about_title));
        // A close icon rather than a back arrow; tapping it finishes at once, with no confirmation
        // dialog as on the notice screens.
        toolbar.setNavigationIcon(R.drawable.ic_close_green);
        toolbar.setNavigationOnClickListener(v -> {
            //リザルト画面を閉じる
            finish();
        });

        //本文のパース
        ((TextView) findViewById(ViewIds.tv_result_about_description_1)).setText(ColorHelper.getStyledText(this, R.string.result_about_question1_description));
        ((TextView) findViewById(ViewIds.tv_result_about_description_2)).setText(ColorHelper.getStyledText(this, R.string.result_about_question2_description));
        ((TextView) findViewById(ViewIds.tv_result_about_description_3)).setText(ColorHelper.getStyledText(this, R.string.result_about_question3_description));
        ((TextView) findViewById(ViewIds.tv_result_about_description_4)).setText(ColorHelper.getStyledText(this, R.string.result_about_question4_description));
        ((TextView) findViewById(ViewIds.tv_result_about_description_5)).setText(ColorHelper.getStyledText(this, R.string.result_about_question5_description));
    }
}
