/*
 * An image view whose selected state and tint change together. Selecting applies a color filter
 * from a color resource, and deselecting clears it.
 */
package com.dratefen.stressscan.view.widgets;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.dratefen.stressscan.R;

public final class SwitchColorImageView extends AppCompatImageView {
  /**
   * Set to the same resource in all three constructors, and used whenever no color resource is
   * given.
   */
  private final int brandColorRes;

  public SwitchColorImageView(Context context) {
    super(context);
    this.brandColorRes = R.color.brand_color_dark;
  }

  public SwitchColorImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.brandColorRes = R.color.brand_color_dark;
  }

  public SwitchColorImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    this.brandColorRes = R.color.brand_color_dark;
  }

  /**
   * Selects and tints with the brand color, or deselects and clears the tint.
   */
  public final void setSelectedAndColor(boolean isSelected) {
    setSelectedWithColor(isSelected, 0);
  }

  /**
   * A colorRes of 0 stands for the brand color. So (true, 0) tints with brand_color_dark, and
   * (true, some resource) tints with that resource. With isSelected false, colorRes is ignored and
   * the filter is cleared.
   */
  public final void setSelectedWithColor(boolean isSelected, int colorRes) {
    // The selected state is updated before the tint, so both change in the same call.
    super.setSelected(isSelected);
    if (isSelected) {
      int color;
      if (colorRes == 0) {
        Context context = this.getContext();
        color = ContextCompat.getColor(context, this.brandColorRes);
      } else {
        Context context = this.getContext();
        color = ContextCompat.getColor(context, colorRes);
      }
      this.setColorFilter(color);
    } else {
      this.setColorFilter(null);
    }

  }
}
