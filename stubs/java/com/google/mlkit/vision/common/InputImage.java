// Stand-in for ML Kit's InputImage (ML Kit is not on Maven Central): a bitmap with its rotation.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public class InputImage {
  private final Bitmap bitmap;
  private final int rotationDegrees;

  private InputImage(Bitmap bitmap, int rotationDegrees) {
    this.bitmap = bitmap;
    this.rotationDegrees = rotationDegrees;
  }

  public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
    return new InputImage(bitmap, rotationDegrees);
  }

  /** The width as the image stands upright, after its rotation. */
  public int getWidth() {
    return rotationDegrees % 180 == 0 ? bitmap.getWidth() : bitmap.getHeight();
  }

  /** The height as the image stands upright, after its rotation. */
  public int getHeight() {
    return rotationDegrees % 180 == 0 ? bitmap.getHeight() : bitmap.getWidth();
  }
}
