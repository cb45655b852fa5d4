/*
 * Shows the measurement guide, with a back-arrow toolbar installed as the support action bar and a
 * close button wired to a MeasureCloseListener. The static closeGuide lets such listeners reach
 * the private close, which finishes the activity.
 */
package com.dratefen.stressscan.application.measure;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;

import com.dratefen.stressscan.R;
import com.dratefen.stressscan.application.BaseActivity;

import java.util.HashMap;

import common.app.core.ViewIds;

public final class MeasureGuideActivity extends BaseActivity {
  private HashMap viewCache;

  public static final void closeGuide(MeasureGuideActivity activity) {
    activity.close();
  }

  private final void close() {
    this.finish();
  }
  /**
   * Lazily built map from view id to view. A null lookup is not remembered between calls.
   */
  public View findCachedView(int viewId) {
    if(viewCache == null) {
      viewCache = new HashMap();
    }

    View view = (View)viewCache.get(Integer.valueOf(viewId));
    if(view == null) {
      view = this.findViewById(viewId);
      viewCache.put(Integer.valueOf(viewId), view);
    }
    return view;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.activity_measure_guide);
    Toolbar toolbar = (Toolbar)this.findCachedView(ViewIds.toolbar);
    toolbar.setNavigationIcon(R.drawable.ic_back_green);
    toolbar = (Toolbar)this.findCachedView(ViewIds.toolbar);
    // The toolbar must be installed here before getSupportActionBar can return it for the calls
    // below.
    this.setSupportActionBar(toolbar);
    ActionBar actionBar = this.getSupportActionBar();

    actionBar.d(true);
    actionBar = this.getSupportActionBar();

    actionBar.a(this.getResources().getString(R.string.measure_guide_bar_title));
    Button closeButton = (Button)this.findCachedView(ViewIds.bt_close_guide);
    MeasureCloseListener closeListener = new MeasureCloseListener(this);
    closeButton.setOnClickListener(closeListener);
  }
}
