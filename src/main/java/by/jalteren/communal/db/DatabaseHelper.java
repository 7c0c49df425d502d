/*
 * Owns the app's single SQLite helper. It creates the five tables on a new file, adds missing
 * columns and tables to files from older versions, and after an upgrade runs data migrations
 * through DatabaseAdapter. getInstance builds the helper once and opens the database at once,
 * which makes the framework call onCreate or onUpgrade. onUpgrade stores the file's old version in
 * a static field, and getInstance then reads that field to pick the data steps.
 */
package by.jalteren.communal.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.widget.Toast;

import by.jalteren.communal.R;

import java.util.HashMap;

public class DatabaseHelper extends SQLiteOpenHelper implements DatabaseConsts {
  public static final String DATABASE_NAME = "communal.db";
  /**
   * Maps each table name to its CREATE TABLE IF NOT EXISTS text; onCreate runs all of them, and
   * upgrade reuses the reminder and group entries.
   */
  public static final HashMap<String, String> TABLES_CREATE = new HashMap<String, String>();
  /**
   * Stays 17 unless onUpgrade lowers it to the opened file's old version; getInstance compares it
   * with 8, 10 and 14 right after opening.
   */
  private static int databaseVersion = 17;
  private static DatabaseHelper instance;
  static {
    TABLES_CREATE
        .put(
            TABLE_COUNTERS,
            "CREATE TABLE IF NOT EXISTS " + TABLE_COUNTERS + " (" + TABLE_COUNTERS_ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT, " + TABLE_COUNTERS_TYPE + " NUMERIC, "
                + TABLE_COUNTERS_NAME + " TEXT, " + TABLE_COUNTERS_DATE + " INTEGER, "
                + TABLE_COUNTERS_VALUE + " INTEGER, " + TABLE_COUNTERS_DIFF + " INTEGER, "
                + TABLE_COUNTERS_TARIFF + " NUMERIC, " + TABLE_COUNTERS_UNIT + " TEXT, "
                + TABLE_COUNTERS_SUM + " REAL, " + TABLE_COUNTERS_DEC + " NUMERIC, "
                + TABLE_COUNTERS_VALUE_DEC + " REAL, " + TABLE_COUNTERS_DIFF_DEC + " REAL, "
                + TABLE_COUNTERS_COMMENT + " TEXT, " + TABLE_COUNTERS_USE_COMMENTS + " NUMERIC, "
                + TABLE_COUNTERS_PAID + " INTEGER, " + TABLE_COUNTERS_READING_MULTIPLIER + " REAL);");
    TABLES_CREATE.put(TABLE_VALUES,
        "CREATE TABLE IF NOT EXISTS " + TABLE_VALUES + " (" + TABLE_VALUES_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + TABLE_VALUES_COUNTER_ID + " NUMERIC, "
                + TABLE_VALUES_DATE + " INTEGER, " + TABLE_VALUES_VALUE + " INTEGER, " + TABLE_VALUES_DIFF + " INTEGER, "
                + TABLE_VALUES_SUM + " REAL, " + TABLE_VALUES_VALUE_DEC + " REAL, " + TABLE_VALUES_DIFF_DEC + " REAL, "
                + TABLE_VALUES_COMMENT + " TEXT, " + TABLE_VALUES_TARIFF + " INTEGER, " + TABLE_VALUES_PAID + " INTEGER);");

    TABLES_CREATE.put(TABLE_TARIFF, "CREATE TABLE IF NOT EXISTS " + TABLE_TARIFF + " (" + TABLE_TARIFF_ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT, " + TABLE_TARIFF_NAME + " TEXT, " + TABLE_TARIFF_CURRENCY + " TEXT, "
                + TABLE_TARIFF_COUNTERS_TYPE + " NUMERIC, " + TABLE_TARIFF_FACTOR + " REAL, " + TABLE_TARIFF_LIMIT + " REAL, "
                + TABLE_TARIFF_FLIMIT + " REAL, " + TABLE_TARIFF_LIMIT2 + " REAL, " + TABLE_TARIFF_FLIMIT2 + " REAL, "
                + TABLE_TARIFF_MONTHLY + " REAL, " + TABLE_TARIFF_PARENT_ID + " INTEGER, " + TABLE_TARIFF_DATE + " INTEGER, "
                + TABLE_TARIFF_ONE + " NUMERIC);");
    TABLES_CREATE.put(TABLE_REMINDER,
        "CREATE TABLE IF NOT EXISTS " + TABLE_REMINDER + " (" + TABLE_REMINDER_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + TABLE_REMINDER_ACTIVE + " NUMERIC, "
                + TABLE_REMINDER_TIME + " REAL, " + TABLE_REMINDER_OCCURS + " NUMERIC, " + TABLE_REMINDER_PERIODICITY + " INTEGER, "
                + TABLE_REMINDER_TEXT + " TEXT, " + TABLE_REMINDER_VIBRATE + " NUMERIC, " + TABLE_REMINDER_SOUND + " NUMERIC, "
                + TABLE_REMINDER_RINGTON + " REAL);");
    TABLES_CREATE.put(TABLE_GROUP, "CREATE TABLE IF NOT EXISTS " + TABLE_GROUP + " (" + TABLE_GROUP_ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT, " + TABLE_GROUP_NAME + " TEXT, " + TABLE_GROUP_COUNTER_IDS + " TEXT, "
                + TABLE_GROUP_SHOW_VALUE_SUM + " NUMERIC, " + TABLE_GROUP_SHOW_TARIFF_SUM + " NUMERIC, "
                + TABLE_GROUP_SHOW_COUNTER_SUM + " NUMERIC);");
  }

  public static DatabaseHelper getInstance(Context context) {
    if (null == instance) {
      instance = new DatabaseHelper(context);
      // Opening here makes the framework run onCreate or onUpgrade right away, so databaseVersion
      // is settled before the checks below and the data steps see every upgraded column.
      instance.getWritableDatabase();// force create db
      // Example: a file at version 7 gets updateDbV8, fixBugV9, updateTariffsParentIds and
      // updateValuesTariffs, while a file at 12 gets only the last two. Because instance is
      // already assigned, a nested getInstance returns it instead of building another.
      if (databaseVersion < 8) {
        DatabaseAdapter.getInstance(context).updateDbV8();
      }
      if (databaseVersion < 10) {
        DatabaseAdapter.getInstance(context).fixBugV9();
      }
      if (databaseVersion < 14) {
        DatabaseAdapter.getInstance(context).updateTariffsParentIds();
        DatabaseAdapter.getInstance(context).updateValuesTariffs();
      }
    }
    return instance;
  }

  /**
   * Drops the reference and the old version of the file it opened; the next getInstance builds
   * and opens a new helper, which judges the file now on disk.
   */
  public static void clearInstance() {
    instance = null;
    // Without this reset, a value lowered by an earlier upgrade would rerun the data steps on the
    // next open even when the file needs none.
    databaseVersion = 17;
  }

  private final Context context;

  private DatabaseHelper(Context context) {
    // The target version 17 must change together with databaseVersion's starting value, the reset
    // in clearInstance and a new guarded block in upgrade.
    super(context, DATABASE_NAME, null, 17);
    this.context = context;
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    Log.i(DatabaseHelper.class.getName(), "" + oldVersion);
    Log.i(DatabaseHelper.class.getName(), "" + newVersion);
    try {
      upgrade(db, oldVersion);

      // Reached only when every step succeeded.
      databaseVersion = oldVersion;
    } catch (SQLException e) {
      e.printStackTrace();
      // Rethrown, so the upgrade transaction rolls back and the file keeps its old version
      // instead of being marked 17 with steps missing.
      throw e;
    }

  }

  /**
   * Brings an older schema up to 17 step by step. Each block runs when the file predates that
   * version, so a file at 12 runs the blocks for 13 through 17 in order. ALTER TABLE throws on a
   * column that already exists, so each guard must name the version that first had its columns;
   * versions 9 and 10 have no block here.
   */
  public void upgrade(SQLiteDatabase db, int oldVersion) {

    if (oldVersion < 6) {
      db.execSQL("ALTER TABLE " + TABLE_COUNTERS + " ADD COLUMN " + TABLE_COUNTERS_UNIT + " TEXT;");
    }
    if (oldVersion < 7) {
      db.execSQL("ALTER TABLE " + TABLE_TARIFF + " ADD COLUMN " + TABLE_TARIFF_LIMIT + " REAL;");
      db.execSQL("ALTER TABLE " + TABLE_TARIFF + " ADD COLUMN " + TABLE_TARIFF_FLIMIT + " REAL;");
      db.execSQL("ALTER TABLE " + TABLE_VALUES + " ADD COLUMN " + TABLE_VALUES_SUM + " REAL;");
      db.execSQL("ALTER TABLE " + TABLE_COUNTERS + " ADD COLUMN " + TABLE_COUNTERS_SUM + " REAL;");
    }
    if (oldVersion < 8) {
      db.execSQL("ALTER TABLE " + TABLE_TARIFF + " ADD COLUMN " + TABLE_TARIFF_LIMIT2 + " REAL;");
      db.execSQL("ALTER TABLE " + TABLE_TARIFF + " ADD COLUMN " + TABLE_TARIFF_FLIMIT2 + " REAL;");
      db.execSQL("ALTER TABLE " + TABLE_COUNTERS + " ADD COLUMN " + TABLE_COUNTERS_DEC + " NUMERIC;");
      db.execSQL("ALTER TABLE " + TABLE_COUNTERS + " ADD COLUMN " + TABLE_COUNTERS_VALUE_DEC + " REAL;");
      db.execSQL("ALTER TABLE " + TABLE_COUNTERS + " ADD COLUMN " + TABLE_COUNTERS_DIFF_DEC + " REAL;");
      db.execSQL("ALTER TABLE " + TABLE_VALUES + " ADD COLUMN " + TABLE_VALUES_VALUE_DEC + " REAL;");
      db.execSQL("ALTER TABLE " + TABLE_VALUES + " ADD COLUMN " + TABLE_VALUES_DIFF_DEC + " REAL;");
    }
    if (oldVersion < 11) {
      // Reuses the CREATE text. A column later added to the reminder CREATE therefore reaches only
      // new files and files below 11, and files that already hold the table need their own ALTER
      // step.
      db.execSQL(TABLES_CREATE.get(TABLE_REMINDER));
    }
    if (oldVersion < 12) {
      db.execSQL("ALTER TABLE " + TABLE_TARIFF + " ADD COLUMN " + TABLE_TARIFF_MONTHLY + " REAL;");
    }
    if (oldVersion < 13) {
      db.execSQL("ALTER TABLE " + TABLE_COUNTERS + " ADD COLUMN " + TABLE_COUNTERS_COMMENT + " TEXT;");
      db.execSQL("ALTER TABLE " + TABLE_COUNTERS + " ADD COLUMN " + TABLE_COUNTERS_USE_COMMENTS
                + " NUMERIC;");
      db.execSQL("ALTER TABLE " + TABLE_VALUES + " ADD COLUMN " + TABLE_VALUES_COMMENT + " TEXT;");
    }
    if (oldVersion < 14) {
      db.execSQL("ALTER TABLE " + TABLE_TARIFF + " ADD COLUMN " + TABLE_TARIFF_PARENT_ID + " INTEGER;");
      db.execSQL("ALTER TABLE " + TABLE_TARIFF + " ADD COLUMN " + TABLE_TARIFF_DATE + " INTEGER;");
      db.execSQL("ALTER TABLE " + TABLE_VALUES + " ADD COLUMN " + TABLE_VALUES_TARIFF + " INTEGER;");
    }
    
    if (oldVersion < 15) {
      // The same holds here: files from version 15 on need an ALTER step for any column later
      // added to the group CREATE text.
      db.execSQL(TABLES_CREATE.get(TABLE_GROUP));
    }
    
    if (oldVersion < 16) {
      db.execSQL("ALTER TABLE " + TABLE_TARIFF + " ADD COLUMN " + TABLE_TARIFF_ONE + " NUMERIC;");
    }
    
    if (oldVersion < 17) {
      db.execSQL("ALTER TABLE " + TABLE_VALUES + " ADD COLUMN " + TABLE_VALUES_PAID + " INTEGER;");
      db.execSQL("ALTER TABLE " + TABLE_COUNTERS + " ADD COLUMN " + TABLE_COUNTERS_PAID + " INTEGER;");
      db.execSQL("ALTER TABLE " + TABLE_COUNTERS + " ADD COLUMN " + TABLE_COUNTERS_READING_MULTIPLIER + " REAL;");
    }
    
  }

  @Override
  public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Replaces the framework default, which throws, so a file from a newer version still opens and
    // the user only sees this toast.
    Toast.makeText(context, context.getResources().getString(R.string.message_your_version_newer),
            Toast.LENGTH_LONG).show();
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // Creates every table at the current layout; no statement refers to another table, so
    // HashMap's unspecified order does not change the result. A new file skips onUpgrade, which
    // leaves databaseVersion at 17, so getInstance runs no data steps.
    for (String create : TABLES_CREATE.values()) {
      db.execSQL(create);
    }
  }
}
