/*
 * Loads a media thumbnail for one file in the background and puts it into a list row's image view.
 * loadThumbnail picks the MediaStore video or image table by the file's extension, looks up the
 * file's path there, fetches the system thumbnail for the first matching row and hands any result
 * to ExFilePickerActivity.saveThumbnail. setThumbnail then runs on the UI thread and shows the
 * bitmap, or the launcher icon when nothing was found.
 */
package by.jalteren.communal;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Arrays;

class ThumbnailLoadTask extends AsyncTask<File, Integer, Bitmap> {
  private final WeakReference<ImageView> imageRef;
  final FileListAdapter adapter;

  @TargetApi(Build.VERSION_CODES.ECLAIR)
  @Override
  protected Bitmap doInBackground(File... param) {
    return loadThumbnail(param);
  }

  @Override
  protected void onPostExecute(Bitmap result) {
    setThumbnail(result);
  }

  public ThumbnailLoadTask(FileListAdapter adapter, ImageView imageView) {
    super();
    this.adapter = adapter;
    // Use a WeakReference to ensure the ImageView can be garbage
    // collected
    this.imageRef = new WeakReference<>(imageView);
  }

  @TargetApi(Build.VERSION_CODES.ECLAIR)
  protected Bitmap loadThumbnail(File... params) {
    // Only the first file is used; callers must pass at least one, and a null file yields the
    // placeholder icon.
    File file = params[0];
    Bitmap thumbnail = null;
    if (file != null) {
      try {
        ContentResolver contentResolver = adapter.activity.getContentResolver();

        // The video list is checked first, so an extension listed in both lists is treated as
        // video.
        if (Arrays.asList(adapter.activity.videoExtensions)
            .contains(ExFilePickerActivity.getFileExtension(adapter.activity, file.getName()))) {
          final String[] columns = {MediaStore.Video.Media._ID};
          Cursor cursor = contentResolver.query(
              MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
              columns,
              MediaStore.Video.Media.DATA + "=?",
              new String[]{file.getAbsolutePath()},
              null);
          if (cursor != null) {
            // The first row's _ID is the id the thumbnail lookup needs; a path that matches no row
            // leaves the thumbnail null.
            if (cursor.getCount() > 0) {
              int videoId;
              cursor.moveToFirst();
              videoId = cursor.getInt(0);
              
              // Videos get the small MICRO_KIND thumbnail, while images below ask for the larger
              // MINI_KIND.
              thumbnail = MediaStore.Video.Thumbnails.getThumbnail(
                  contentResolver,
                  videoId,
                  MediaStore.Video.Thumbnails.MICRO_KIND,
                  null);
            }
            cursor.close();
          }
        } else if (Arrays.asList(adapter.activity.imageExtensions)
            .contains(ExFilePickerActivity.getFileExtension(adapter.activity, file.getName()))) {
          final String[] columns = {MediaStore.Images.Media._ID};
          Cursor cursor = contentResolver.query(
              MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
              columns,
              MediaStore.Images.Media.DATA + "=?",
              new String[]{file.getAbsolutePath()},
              null);
          if (cursor != null) {
            if (cursor.getCount() > 0) {
              int imageID;
              cursor.moveToFirst();
              imageID = cursor.getInt(0);
              thumbnail = MediaStore.Images.Thumbnails.getThumbnail(
                  contentResolver,
                  imageID,
                  MediaStore.Images.Thumbnails.MINI_KIND,
                  null);
            }
            cursor.close();
          }
        }
      } catch (Exception | Error e) {
        // Errors are caught too, so a failure such as running out of memory while building a
        // bitmap leaves the result null instead of ending the worker thread.
        e.printStackTrace();
      }
    }
    // Only a thumbnail that was found is saved, keyed by the file's absolute path.
    if (thumbnail != null) {
      ExFilePickerActivity.saveThumbnail(adapter.activity, file.getAbsolutePath(), thumbnail);
    }

    return thumbnail;
  }

  protected void setThumbnail(Bitmap result) {
    if (imageRef != null) {
      ImageView imageView = imageRef.get();
      if (imageView != null) {
        // A null result comes from an unmatched path, an unlisted extension or a caught failure,
        // and shows the launcher icon; a collected view is skipped above.
        if (result == null) {
          imageView.setImageResource(R.drawable.ic_launcher);
        } else {
          imageView.setImageBitmap(result);
        }
      }
    }
  }
}
