package by.jalteren.communal.data;

/**
 * How a reminder repeats. The ids are the positions in R.array.occurrs_array and R.array.occurs.
 */
public enum ReminderType {
  DAY(0),

  WEEK(1),

  MONTH(2),

  YEAR(3);

  private final int id;

  private ReminderType(int id) {
    this.id = id;
  }

  public int getId() {
    return id;
  }
}
