/*
 * A scroll view that passes every scroll position change to one registered listener, along with
 * itself and the new and old offsets.
 */
package com.dratefen.stressscan.view.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public final class ObservableScrollView extends ScrollView {
  private ScrollViewListener scrollViewListener;

  public ObservableScrollView(Context context) {
    super(context);
  }

  public ObservableScrollView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected void onScrollChanged(int x, int y, int oldx, int oldy) {
    // The base call runs first, so the view's own scroll handling finishes before the listener is
    // told.
    super.onScrollChanged(x, y, oldx, oldy);

      if (scrollViewListener != null) {
        scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
      }

  }

  /**
   * Holds one listener. A new call replaces the old one, and null stops notifications.
   */
  public final void setOnScrollViewListener(ScrollViewListener scrollViewListener) {
    this.scrollViewListener = scrollViewListener;
  }

  public interface ScrollViewListener {
    void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldX,  int oldY);
  }
}
