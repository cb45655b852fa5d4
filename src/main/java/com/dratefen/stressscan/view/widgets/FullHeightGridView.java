/*
 * A grid that measures itself tall enough for all its rows instead of limiting its height to the
 * space its parent offers. Width is measured as given.
 */
package com.dratefen.stressscan.view.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public final class FullHeightGridView extends GridView {
  public FullHeightGridView(Context context) {
    super(context);
  }

  public FullHeightGridView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public FullHeightGridView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Measure with the largest AT_MOST height so every row is laid out.
    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0x1fffffff,
        MeasureSpec.AT_MOST));
  }
}
