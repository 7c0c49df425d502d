/*
 * A plain serializable bean for one reminder. Each getter and setter reads or writes a single
 * field, with no checks. occurs and periodicity only make sense together, read through
 * ReminderType's ids. For example, occurs 2 (MONTH) with periodicity 3 repeats every three months.
 */
package by.jalteren.communal.data;

import java.io.Serializable;

/**
 * A reminder: time in ms, occurs is a ReminderType id, periodicity the number of those units
 * between occurrences (0 = once).
 */
public class Reminder implements Serializable {
  /**
   * Fixed at 1, so serialized reminders still read back after a recompile if the fields stay
   * compatible.
   */
  private static final long serialVersionUID = 1L;

  private int id;
  /**
   * A new reminder starts inactive, with time 0 and periodicity 0, which means it happens once.
   */
  private boolean active;
  private long time;
  private int occurs;
  private int periodicity;
  private String text;
  private boolean vibrate;
  private boolean sound;
  private String tonePath;

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public boolean isActive() {
    return active;
  }

  public void setActive(boolean active) {
    this.active = active;
  }

  public long getTime() {
    return time;
  }

  public void setTime(long time) {
    this.time = time;
  }

  public int getOccurs() {
    return occurs;
  }

  public void setOccurs(int occurs) {
    this.occurs = occurs;
  }

  public int getPeriodicity() {
    return periodicity;
  }

  public void setPeriodicity(int periodicity) {
    this.periodicity = periodicity;
  }

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }

  public boolean isVibrate() {
    return vibrate;
  }

  public void setVibrate(boolean vibrate) {
    this.vibrate = vibrate;
  }

  public boolean isSound() {
    return sound;
  }

  public void setSound(boolean sound) {
    this.sound = sound;
  }

  public String getTonePath() {
    return tonePath;
  }

  public void setTonePath(String tonePath) {
    this.tonePath = tonePath;
  }
}
