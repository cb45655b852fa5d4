/*
 * Walks the user through measurement preparation: a ViewPager filled by PrepareFragmentAdapter, an
 * oval page indicator, skip and next links, and a close icon. initViews builds all of this once
 * from onCreate, initializes the MeasureSetup singleton and then applies page 0. b(int) moves the
 * indicator and shows the skip and next links on pages 0 to 3 but hides them on page 4. goToKarte,
 * the fragment step callback, opens KarteActivity and finishes this screen.
 */
package com.dratefen.stressscan.application.measure;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.dratefen.stressscan.R;
import com.dratefen.stressscan.application.BaseActivity;
import com.dratefen.stressscan.application.widgets.IndicatorOvalLayout;

import java.util.HashMap;

import common.app.core.ViewIds;
import common.app.core.util.MeasureSetup;

public final class PrepareMeasureActivity extends BaseActivity implements PrepareMeasureFragment.MeasureStepListener, ViewPager.OnPageChangeListener {
   private HashMap viewCache;

   private final void initViews() {
      Toolbar toolbar = (Toolbar)this.findCachedView(ViewIds.toolbar);
      toolbar.setNavigationIcon(R.drawable.ic_close_green);
      ((Toolbar)this.findCachedView(ViewIds.toolbar)).setNavigationOnClickListener(new PrepareBackListener(this));
      toolbar = (Toolbar)this.findCachedView(ViewIds.toolbar);
      toolbar.setTitle(toolbar.getResources().getString(R.string.measure_prepare_title));
      ViewPager pager = (ViewPager)this.findCachedView(ViewIds.wd_measure_prepare_pager);
      FragmentManager fragmentManager = this.getSupportFragmentManager();
      Context applicationContext = this.getApplicationContext();
      pager.setAdapter(new PrepareFragmentAdapter(fragmentManager, applicationContext));
      pager.a(this);
      ((TextView)this.findCachedView(ViewIds.tv_measure_prepare_skip)).setOnClickListener(new PrepareSkipListener(this));
      ((TextView)this.findCachedView(ViewIds.tv_measure_prepare_next)).setOnClickListener(new PrepareNextListener(this));
      // MeasureSetup is initialized with the application context, not with this activity, each
      // time the screen is created.
      MeasureSetup setup = MeasureSetup.INSTANCE;
      Context setupContext = this.getApplicationContext();
      setup.initialize(setupContext);
      ((IndicatorOvalLayout)this.findCachedView(ViewIds.indicator)).selectOval(0);
      // Calls the page handler for position 0 directly, so the indicator and links are already
      // correct for the first page when the screen opens.
      this.b(0);
   }

   /**
    * Finishing right after starting KarteActivity takes this screen off the back stack, so
    * pressing back from there does not return here.
    */
   @Override
   public void goToKarte() {
      this.startActivity(new Intent(this, KarteActivity.class));
      this.finish();
   }

   /**
    * Empty override: the interface requires this callback, but this screen ignores it.
    */
   @Override
   public void a(int position) {
   }

   @Override
   public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
   }

   /**
    * Positions outside 0 to 4 change only the indicator and leave the links as they were. For
    * example, reaching 4 sets both links to GONE, and swiping back to 3 makes both VISIBLE again.
    */
   @Override
   public void b(int position) {
      ((IndicatorOvalLayout)this.findCachedView(ViewIds.indicator)).selectOval(position);
      // Pages 0 to 3 show skip and next. Each set is skipped when the view is already in that
      // state.
      if(position == 0 || position == 1 || position == 2 || position == 3) {
         TextView skipView = (TextView)this.findCachedView(ViewIds.tv_measure_prepare_skip);
         if(skipView.getVisibility() != View.VISIBLE) {
            skipView = (TextView)this.findCachedView(ViewIds.tv_measure_prepare_skip);
            skipView.setVisibility(View.VISIBLE);
         }

         TextView nextView = (TextView)this.findCachedView(ViewIds.tv_measure_prepare_next);
         if(nextView.getVisibility() != View.VISIBLE) {
            nextView = (TextView)this.findCachedView(ViewIds.tv_measure_prepare_next);
            nextView.setVisibility(View.VISIBLE);
         }
      } else if(position == 4) {
         TextView lastSkipView = (TextView)this.findCachedView(ViewIds.tv_measure_prepare_skip);
         if(lastSkipView.getVisibility() != View.GONE) {
            lastSkipView = (TextView)this.findCachedView(ViewIds.tv_measure_prepare_skip);
            lastSkipView.setVisibility(View.GONE);
         }

         TextView lastNextView = (TextView)this.findCachedView(ViewIds.tv_measure_prepare_next);
         if(lastNextView.getVisibility() != View.GONE) {
            lastNextView = (TextView)this.findCachedView(ViewIds.tv_measure_prepare_next);
            lastNextView.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Caches views per id in a lazily created map. A null result is stored but is not treated as a
    * hit, so that id is looked up again next time.
    */
   public View findCachedView(int viewId) {
      if(this.viewCache == null) {
         this.viewCache = new HashMap();
      }

      View view = (View)this.viewCache.get(Integer.valueOf(viewId));
      if(view == null) {
         view = this.findViewById(viewId);
         this.viewCache.put(Integer.valueOf(viewId), view);
      }

      return view;
   }

   /**
    * Left empty and without calling super, so the system back key does nothing on this screen.
    */
   @Override
   public void onBackPressed() {
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.activity_prepare_measure);
      this.initViews();
   }
}
