/*
 * Holds an integer pixel position and tests it against a bitmap; call isInView first, since
 * getPixel needs coordinates inside the bitmap.
 */
package com.galbezo.plugin.models.ui;

import android.graphics.Bitmap;
import android.graphics.Color;

public class PixelCoordinate {
  private int x;
  private int y;

  public PixelCoordinate(int x, int y) {
    this.x = x;
    this.y = y;
  }

  public boolean isInView(Bitmap bitmap) {
    boolean inViewX = x >= 0 && x < bitmap.getWidth();
    boolean inViewY = y >= 0 && y < bitmap.getHeight();
    return inViewX && inViewY;
  }

  public boolean isTransparentInView(Bitmap bitmap) {
    return bitmap.getPixel(x, y) == Color.TRANSPARENT;
  }
}
