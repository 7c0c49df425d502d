/*
 * A string list filled with the given column names in array order; DatabaseConsts builds each of
 * its column lists with it.
 */
package by.jalteren.communal.db;

import java.util.ArrayList;

class ColumnStorage extends ArrayList<String> {
  public ColumnStorage(String[] rawColumns) {
    super();
    for (String column : rawColumns) {
      add(column);
    }
  }

  private static final long serialVersionUID = -2662074016427687701L;
}
