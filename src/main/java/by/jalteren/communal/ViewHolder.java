/*
 * Holds the title, thumbnail, detail and checkbox views of one file list row, along with the
 * FileListAdapter that owns it.
 */
package by.jalteren.communal;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

class ViewHolder {
  public TextView titleView;
  public ImageView thumbnail;
  public TextView detailView;
  public CheckBox checkBox;
  final FileListAdapter owner;

  ViewHolder(FileListAdapter owner) {
    this.owner = owner;
  }
}
