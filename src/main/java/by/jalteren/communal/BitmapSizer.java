/*
 * Returns how many bytes a bitmap's pixels occupy through Bitmap.getByteCount, an API 12 call,
 * which is why it carries the TargetApi mark.
 */
package by.jalteren.communal;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;

class BitmapSizer {
  final ExFilePickerActivity activity;

  BitmapSizer(ExFilePickerActivity activity) {
    this.activity = activity;
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
  final int getBitmapSize(Bitmap bitmap) {
    return bitmap.getByteCount();
  }
}
