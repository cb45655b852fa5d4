package com.dratefen.stressscan.application.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import b.d.a.P;

public final class PicassoImageView extends ImageView implements P {
  public PicassoImageView(Context context) {
    super(context);
  }

  public PicassoImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public PicassoImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * Shows the delivered bitmap. The second argument is ignored.
   */
  @Override
  public void a(Bitmap bitmap, b.d.a.C.d_2 from) {
    setImageBitmap(bitmap);
  }

  /**
   * This callback and the next one are empty, so the image shown before stays in place.
   */
  @Override
  public void a(Drawable errorDrawable) {
  }

  @Override
  public void b(Drawable placeHolderDrawable) {
  }
}
