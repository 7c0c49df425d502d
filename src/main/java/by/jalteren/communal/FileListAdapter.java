/*
 * Supplies rows for a file picker list, taking all row data from the owning picker activity: its
 * file list, the set of selected names, the selection-mode flag, its extension lists and its
 * bitmap cache. Count and items are read straight from the activity's file list, so that list must
 * be changed on the activity before the adapter is asked to redraw. Each row shows a checkbox, a
 * folder, file or thumbnail image, the name and, for plain files, a size from formatFileSize.
 * Thumbnails not yet cached are loaded by a ThumbnailLoadTask that is given the row's image view.
 */
package by.jalteren.communal;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

class FileListAdapter extends BaseAdapter {

    /**
     * Package-visible owner whose fields supply every row's data and selection state.
     */
    final ExFilePickerActivity activity;
    private final Context context;
    private final int layoutId;

    public FileListAdapter(final ExFilePickerActivity activity, final Context context, final int layoutId) {
        this.activity = activity;
        this.context = context;
        this.layoutId = layoutId;
    }

    @Override
    public int getCount() {
        return this.activity.files.size();
    }

    @Override
    public Object getItem(final int position) {
        return this.activity.files.get(position);
    }

    @Override
    public long getItemId(final int i) {
        // The row position serves as the id, so ids shift whenever the activity's file list
        // changes.
        return i;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder holder = new ViewHolder(this);

        // A fresh row is inflated and its child views are looked up once, then kept in the view's
        // tag; a recycled row takes the holder from its tag, replacing the one made above.
        if (convertView == null) {
            convertView = LayoutInflater.from(this.context).inflate(layoutId, parent, false);

            holder.thumbnail = (ImageView) convertView.findViewById(R.id.file_picker_image);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.file_picker_checkbox);
            holder.titleView = (TextView) convertView.findViewById(R.id.file_picker_title);
            holder.detailView = (TextView) convertView.findViewById(R.id.file_picker_subtitle);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Selection is matched by file name, not by full path, and the activity also dims or
        // undims the whole row to match.
        final File f = this.activity.files.get(position);

        // set checkbox
        if (this.activity.selectedFiles.contains(f.getName())) {
            holder.checkBox.setChecked(true);
            this.activity.setAlpha(convertView, true);
        } else {
            holder.checkBox.setChecked(false);
            this.activity.setAlpha(convertView, false);
        }

        // The checkbox is shown only in selection mode, though its checked state is set either
        // way.
        if (this.activity.selectionMode) {
            holder.checkBox.setVisibility(View.VISIBLE);
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }

        // set image
        if (f.isDirectory()) {
            holder.thumbnail.setImageResource(R.drawable.ic_file_picker_folder);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR && ( // check only on Android 2.0 or newer
        Arrays.asList(this.activity.imageExtensions).contains(this.activity.getExt(f.getName())) ||
                Arrays.asList(this.activity.videoExtensions).contains(this.activity.getExt(f.getName())))) {
            final Bitmap thumb = this.activity.getCachedBitmap(f.getAbsolutePath());
            // On a cache miss, an async load targets this row's image view; on a hit, the cached
            // bitmap is shown at once.
            if (thumb == null) {
                new ThumbnailLoadTask(FileListAdapter.this, holder.thumbnail).execute(f);
            } else {
                holder.thumbnail.setImageBitmap(thumb);
            }
        } else {
            holder.thumbnail.setImageResource(R.drawable.ic_file_picker_file);
        }

        holder.titleView.setText(f.getName());
        // The subtitle view may be absent from the row layout, in which case only the name is
        // shown.
        if (null != holder.detailView) {
            if (f.isFile()) {
                // Add filesize
                holder.detailView.setText(FileListAdapter.this.formatFileSize(f.length()));
            } else {
                // blank it out
                holder.detailView.setText("");
            }
        }
        return convertView;
    }

    /**
     * Counts down from the last entry of size_units to the first power of 1024 that the size
     * reaches, then rounds to a whole number: for 1536 bytes, index 1 is the first that fits,
     * giving round(1.5) = 2 and units[1].
     */
    String formatFileSize(final long size) {
        final String[] units = FileListAdapter.this.activity.getResources().getStringArray(R.array.size_units);

        String result = null;
        for (int i = units.length - 1; i >= 0; i--) {
            if (size >= Math.pow(1024, i)) {
                result = Math.round(size / Math.pow(1024, i)) + " " + units[i];
                break;
            }
        }
        // Reached only for sizes below 1, such as zero, which match no unit, so the raw number
        // gets the first unit.
        if (result == null) {
            result = size + " " + units[0];
        }

        return result;
    }

}
