/*
 * An image view that Picasso can load into directly as a target. A loaded bitmap replaces the
 * current image, while the failure and placeholder callbacks do nothing.
 */
package com.dratefen.stressscan.view.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public final class PicassoImageView extends ImageView implements Target {
  public PicassoImageView(Context context) {
    super(context);
  }

  public PicassoImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public PicassoImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
    setImageBitmap(bitmap);
  }

  /**
   * Keeps whatever image is already shown, and the error drawable is not applied.
   */
  @Override
  public void onBitmapFailed(Drawable errorDrawable) {
  }

  /**
   * The placeholder is ignored too, so the previous image stays until a bitmap arrives.
   */
  @Override
  public void onPrepareLoad(Drawable placeHolderDrawable) {
  }
}
