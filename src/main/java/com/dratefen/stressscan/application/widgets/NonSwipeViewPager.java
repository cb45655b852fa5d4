/*
 * A pager whose pages can only be changed from code, because it takes no touch input.
 */
package com.dratefen.stressscan.application.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public final class NonSwipeViewPager extends ViewPager {
  public NonSwipeViewPager(Context context) {
    super(context);
  }

  public NonSwipeViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  // Touch events are ignored so the user cannot swipe between pages.
  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    return false;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Returning false means the pager does not claim the gesture, so the touch is offered back to
    // its parent views.
    return false;
  }
}
