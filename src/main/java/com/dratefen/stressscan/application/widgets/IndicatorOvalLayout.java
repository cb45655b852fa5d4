/*
 * Draws a row of equal oval images and tints one of them to mark a selected position. The
 * attribute constructor reads size, spacing, count and tint color, then builds the row with the
 * first oval selected. selectOval rebuilds the whole row for a new index. setOvalCount only stores
 * the count, so the row changes at the next selectOval call.
 */
package com.dratefen.stressscan.application.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import base.app.core.Styleable;

import com.dratefen.stressscan.R;

public final class IndicatorOvalLayout extends LinearLayout {
  private Context context;

  private float ovalSize;

  private float ovalSpacing;

  private int ovalCount;

  private int color;

  public IndicatorOvalLayout(Context context) {
    super(context);
    this.context = context;
  }

  public IndicatorOvalLayout(Context context, AttributeSet attrs) {
    super(context, attrs);

    // Only this constructor reads the attributes and builds the ovals. The other constructors
    // build none.
    this.context = context;

    // Attribute indices map as 0 count, 1 spacing, 2 color, 3 size. A missing attribute falls back
    // to 0, and a count of 0 gives an empty row.
    TypedArray attributes = context.obtainStyledAttributes(attrs, Styleable.IndicatorOvalLayout);
    this.color = attributes.getColor(2, 0);
    this.ovalSize = attributes.getDimension(3, 0.0f);
    this.ovalSpacing = attributes.getDimension(1, 0.0f);
    this.ovalCount = attributes.getInteger(0, 0);
    attributes.recycle();

    this.updateOvals(0);
  }

  public IndicatorOvalLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    this.context = context;
  }

  /**
   * Removes and recreates every child on each call, so no view from the previous state is kept. An
   * index outside 0 to ovalCount-1 leaves every oval untinted.
   */
  private final void updateOvals(int selectedIndex) {
    removeAllViews();
    for (int index = 0; index < ovalCount; index++) {
      ImageView imageView = new ImageView(this.context);
      imageView.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.indicator_oval));

      // Float dimensions are truncated to whole pixels, so 12.7 becomes 12.
      LayoutParams layoutParams = new LayoutParams((int) this.ovalSize, (int) this.ovalSize);
      // Spacing goes to the right of every oval except the last, so 3 ovals get 2 gaps.
      if ((ovalCount - 1) != index) {
        layoutParams.rightMargin = (int) this.ovalSpacing;
      }

      imageView.setLayoutParams(layoutParams);

      if (index == selectedIndex) {
        imageView.setColorFilter(this.color);
      } else {
        imageView.setColorFilter(null);
      }

      addView(imageView);
    }
  }

  public final void selectOval(int index) {
    updateOvals(index);
  }

  public final int getOvalCount() {
    return ovalCount;
  }

  public final void setOvalCount(int count) {
    this.ovalCount = count;
  }
}
