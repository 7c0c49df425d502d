/*
 * Names the app's five SQLite tables and their columns. For each table it also keeps a list of its
 * columns in the order that DatabaseHelper's CREATE statements declare them. DatabaseHelper
 * implements this interface so it can use the names unqualified when it builds and upgrades the
 * schema. Every field is implicitly public, static and final, and each list is one shared
 * ColumnStorage instance.
 */
package by.jalteren.communal.db;

import java.util.List;

public interface DatabaseConsts {
  // counters table
  static final String TABLE_COUNTERS = "counters_table";
  /**
   * Every table uses "_id" as its autoincrement key, and names such as "date", "value" and
   * "comment" repeat across tables, so each table keeps its own constants.
   */
  static final String TABLE_COUNTERS_ID = "_id";
  static final String TABLE_COUNTERS_TYPE = "type";
  static final String TABLE_COUNTERS_NAME = "name";
  static final String TABLE_COUNTERS_DATE = "date";
  static final String TABLE_COUNTERS_VALUE = "value";
  static final String TABLE_COUNTERS_DIFF = "diff";
  static final String TABLE_COUNTERS_TARIFF = "tariff";
  static final String TABLE_COUNTERS_UNIT = "unit";
  /**
   * Stored as "summa", the same column name the values table uses for its sum.
   */
  static final String TABLE_COUNTERS_SUM = "summa";
  static final String TABLE_COUNTERS_DEC = "dec";
  static final String TABLE_COUNTERS_VALUE_DEC = "value_dec";
  static final String TABLE_COUNTERS_DIFF_DEC = "diff_dec";
  static final String TABLE_COUNTERS_COMMENT = "comment";
  static final String TABLE_COUNTERS_USE_COMMENTS = "use_comments";
  static final String TABLE_COUNTERS_PAID = "paid";
  static final String TABLE_COUNTERS_READING_MULTIPLIER = "reading_multiplier";

  /**
   * In CREATE order. Older files get unit, summa, dec, value_dec, diff_dec, comment, use_comments,
   * paid and reading_multiplier from upgrade steps, so a new column needs both a CREATE entry and
   * an ALTER step.
   */
  final List<String> COUNTERS_LIST_COLUMNS = new ColumnStorage(new String[]{TABLE_COUNTERS_ID,
          TABLE_COUNTERS_TYPE, TABLE_COUNTERS_NAME, TABLE_COUNTERS_DATE, TABLE_COUNTERS_VALUE,
          TABLE_COUNTERS_DIFF, TABLE_COUNTERS_TARIFF, TABLE_COUNTERS_UNIT, TABLE_COUNTERS_SUM,
          TABLE_COUNTERS_DEC, TABLE_COUNTERS_VALUE_DEC, TABLE_COUNTERS_DIFF_DEC,
          TABLE_COUNTERS_COMMENT, TABLE_COUNTERS_USE_COMMENTS, TABLE_COUNTERS_PAID, TABLE_COUNTERS_READING_MULTIPLIER});

  // values table
  static final String TABLE_VALUES = "values_table";
  static final String TABLE_VALUES_ID = "_id";
  static final String TABLE_VALUES_COUNTER_ID = "counter_id";
  static final String TABLE_VALUES_DATE = "date";
  static final String TABLE_VALUES_VALUE = "value";
  static final String TABLE_VALUES_DIFF = "diff";
  static final String TABLE_VALUES_SUM = "summa";
  static final String TABLE_VALUES_VALUE_DEC = "value_dec";
  static final String TABLE_VALUES_DIFF_DEC = "diff_dec";
  static final String TABLE_VALUES_COMMENT = "comment";
  static final String TABLE_VALUES_TARIFF = "tariff";
  static final String TABLE_VALUES_PAID = "paid";

  /**
   * In CREATE order; summa, value_dec, diff_dec, comment, tariff and paid reach older files
   * through upgrade steps at versions 7, 8, 13, 14 and 17.
   */
  final List<String> VALUES_LIST_COLUMNS = new ColumnStorage(new String[]{TABLE_VALUES_ID,
          TABLE_VALUES_COUNTER_ID, TABLE_VALUES_DATE, TABLE_VALUES_VALUE, TABLE_VALUES_DIFF,
          TABLE_VALUES_SUM, TABLE_VALUES_VALUE_DEC, TABLE_VALUES_DIFF_DEC, TABLE_VALUES_COMMENT,
          TABLE_VALUES_TARIFF, TABLE_VALUES_PAID});

  // tariff table
  static final String TABLE_TARIFF = "tariff_table";
  static final String TABLE_TARIFF_ID = "_id";
  static final String TABLE_TARIFF_NAME = "name";
  static final String TABLE_TARIFF_CURRENCY = "currency";
  static final String TABLE_TARIFF_COUNTERS_TYPE = "type";
  static final String TABLE_TARIFF_FACTOR = "factor";
  static final String TABLE_TARIFF_LIMIT = "lim";
  static final String TABLE_TARIFF_FLIMIT = "flim";
  static final String TABLE_TARIFF_LIMIT2 = "limS";
  static final String TABLE_TARIFF_FLIMIT2 = "flimS";
  static final String TABLE_TARIFF_MONTHLY = "monthly";
  static final String TABLE_TARIFF_PARENT_ID = "parent_id";
  static final String TABLE_TARIFF_DATE = "date";
  static final String TABLE_TARIFF_ONE = "one";

  /**
   * In CREATE order; lim through flimS, monthly, parent_id, date and one reach older files through
   * upgrade steps at versions 7, 8, 12, 14 and 16.
   */
  final List<String> TARIFF_LIST_COLUMNS = new ColumnStorage(new String[]{TABLE_TARIFF_ID,
          TABLE_TARIFF_NAME, TABLE_TARIFF_CURRENCY, TABLE_TARIFF_COUNTERS_TYPE, TABLE_TARIFF_FACTOR,
          TABLE_TARIFF_LIMIT, TABLE_TARIFF_FLIMIT, TABLE_TARIFF_LIMIT2, TABLE_TARIFF_FLIMIT2,
          TABLE_TARIFF_MONTHLY, TABLE_TARIFF_PARENT_ID, TABLE_TARIFF_DATE, TABLE_TARIFF_ONE});

  // reminder table
  static final String TABLE_REMINDER = "reminder_table";
  static final String TABLE_REMINDER_ID = "_id";
  static final String TABLE_REMINDER_ACTIVE = "active";
  static final String TABLE_REMINDER_TIME = "time";
  static final String TABLE_REMINDER_OCCURS = "occurs";
  static final String TABLE_REMINDER_PERIODICITY = "periodicity";
  static final String TABLE_REMINDER_TEXT = "text";
  static final String TABLE_REMINDER_VIBRATE = "vibrate";
  static final String TABLE_REMINDER_SOUND = "sound";
  static final String TABLE_REMINDER_RINGTON = "ringtone";

  /**
   * In CREATE order; files older than version 11 get the whole table from this same statement
   * during the upgrade.
   */
  final List<String> REMINDER_LIST_COLUMNS = new ColumnStorage(new String[]{TABLE_REMINDER_ID,
          TABLE_REMINDER_ACTIVE, TABLE_REMINDER_TIME, TABLE_REMINDER_OCCURS,
          TABLE_REMINDER_PERIODICITY, TABLE_REMINDER_TEXT, TABLE_REMINDER_VIBRATE,
          TABLE_REMINDER_SOUND, TABLE_REMINDER_RINGTON});

  // group table
  static final String TABLE_GROUP = "group_table";
  static final String TABLE_GROUP_ID = "_id";
  static final String TABLE_GROUP_NAME = "name";
  static final String TABLE_GROUP_COUNTER_IDS = "counter_ids";
  static final String TABLE_GROUP_SHOW_VALUE_SUM = "show_value_sum";
  static final String TABLE_GROUP_SHOW_TARIFF_SUM = "show_tariff_sum";
  static final String TABLE_GROUP_SHOW_COUNTER_SUM = "show_counter_sum";

  /**
   * In CREATE order; files older than version 15 get the whole table from the upgrade.
   */
  final List<String> GROUP_LIST_COLUMNS = new ColumnStorage(new String[]{TABLE_GROUP_ID,
          TABLE_GROUP_NAME, TABLE_GROUP_COUNTER_IDS, TABLE_GROUP_SHOW_VALUE_SUM,
          TABLE_GROUP_SHOW_TARIFF_SUM, TABLE_GROUP_SHOW_COUNTER_SUM});
}
