/*
 * Stores and reads small app settings and one-time flags through Android SharedPreferences, with
 * one static getter and setter pair per setting. Most values live in the file named by
 * PREFERENCES. The version, the two first-run files and the export time each use a file of their
 * own, and TheBackupAgent lists preference files by name, so moving a key to another file changes
 * whether it is backed up. Each setter ends with apply, which updates the in-memory copy at once
 * and writes to disk in the background. Each plain getter returns a fixed default when its key was
 * never written.
 */
package by.jalteren.communal.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

public class SharedPreferenceHelper {

	/**
	 * Name of the preference file that holds most settings; it is also passed to SecurePreferences
	 * in isChecked and setChecked.
	 */
	public static final String PREFERENCES = "preferences";
	/**
	 * Used both as a preference file name and as the key inside that file, and so are the two
	 * first-run constants below.
	 */
	public static final String VERSION = "version";
	public static final String ISFIRSTRUNCOUNTER = "isFirstRunCounter";
	public static final String ISFIRSTRUNVALUE = "isFirstRunValue";

	/**
	 * Returns 0 when no version has been stored yet.
	 */
	public static int getVersion(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(VERSION, Context.MODE_PRIVATE);
		return preferences.getInt(VERSION, 0);
	}

	public static void setVersion(Context context, int version) {
		SharedPreferences preferences = context.getSharedPreferences(VERSION, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(VERSION, version);
		editor.apply();
	}

	/**
	 * True until activateFirstRunCounterActivity has been called once; "activate" here records
	 * that the first run has happened by writing false.
	 */
	public static boolean isFirstRunCounterActivity(Context context){
		SharedPreferences preferences = context.getSharedPreferences(ISFIRSTRUNCOUNTER, Context.MODE_PRIVATE);
		return preferences.getBoolean(ISFIRSTRUNCOUNTER, true);
	}

	public static void activateFirstRunCounterActivity(Context context){
		SharedPreferences preferences = context.getSharedPreferences(ISFIRSTRUNCOUNTER, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(ISFIRSTRUNCOUNTER, false);
		editor.apply();
	}

	/**
	 * Shares the isFirstRunCounter file with the first-run flag but uses its own key, so the two
	 * flags are cleared independently; both default to true.
	 */
	public static boolean isSecondRunCounterActivity(Context context){
		SharedPreferences preferences = context.getSharedPreferences(ISFIRSTRUNCOUNTER, Context.MODE_PRIVATE);
		return preferences.getBoolean("isSecondRunCounter2", true);
	}

	public static void activateSecondRunCounterActivity(Context context){
		SharedPreferences preferences = context.getSharedPreferences(ISFIRSTRUNCOUNTER, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("isSecondRunCounter2", false);
		editor.apply();
	}

	/**
	 * Kept in its own isFirstRunValue file; stays true until activateFirstRunValueActivity writes
	 * false.
	 */
	public static boolean isFirstRunValueActivity(Context context){
		SharedPreferences preferences = context.getSharedPreferences(ISFIRSTRUNVALUE, Context.MODE_PRIVATE);
		return preferences.getBoolean(ISFIRSTRUNVALUE, true);
	}

	public static void activateFirstRunValueActivity(Context context){
		SharedPreferences preferences = context.getSharedPreferences(ISFIRSTRUNVALUE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(ISFIRSTRUNVALUE, false);
		editor.apply();
	}

	/**
	 * Returns the value stored under the key isBulbOff, or true when that key is unset; toggleBulb
	 * flips that same key.
	 */
	public static boolean isBulbOn(Context context){
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		return preferences.getBoolean("isBulbOff", true);
	}

	public static void toggleBulb(Context context){
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// Reads with the same default of true as isBulbOn, so the first toggle writes false and
		// the second writes true. The read and the write are separate steps, so two toggles
		// running at once can both read the same old value.
		if (preferences.getBoolean("isBulbOff", true)){
			editor.putBoolean("isBulbOff", false);
		} else {
			editor.putBoolean("isBulbOff", true);
		}
		editor.apply();
	}

	/**
	 * Kept in its own exportTime file rather than in PREFERENCES, and separate from
	 * getExportExcelTime; returns 0 when never set.
	 */
	public static long getExportTime(Context context){
		SharedPreferences preferences = context.getSharedPreferences("exportTime", Context.MODE_PRIVATE);
		return preferences.getLong("exportTime", 0);
	}

	public static void setExportTime(Context context, long time) {
		SharedPreferences preferences = context.getSharedPreferences("exportTime", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong("exportTime", time);
		editor.apply();
	}

	/**
	 * Returns the empty string when no order was saved.
	 */
	public static String getSortOrder(Context context){
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		return preferences.getString("sortOrder", "");
	}

	public static void setSortOrder(Context context, String order) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("sortOrder", order);
		editor.apply();
	}

	/**
	 * False when no direction was saved.
	 */
	public static boolean getSortReverse(Context context){
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		return preferences.getBoolean("sortReverse", false);
	}

	public static void setSortReverse(Context context, boolean isReverse) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("sortReverse", isReverse);
		editor.apply();
	}

	/**
	 * The thanks, banner and interstitial flags all default to false and use keys ending in 3, so
	 * values saved under other key names are not read.
	 */
	public static boolean getShowThanks(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		return preferences.getBoolean("show_thanks3", false);
	}

	public static void setShowThanks(Context context, boolean set) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		// Same edit, put and apply steps as the earlier setters, chained in one expression.
		preferences.edit().putBoolean("show_thanks3", set).apply();
	}

	public static boolean getShowBanner(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		return preferences.getBoolean("show_banner3", false);
	}

	public static void setShowBanner(Context context, boolean set) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		preferences.edit().putBoolean("show_banner3", set).apply();
	}

	public static boolean getShowInterstitial(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		return preferences.getBoolean("show_interstitial3", false);
	}

	public static void setShowInterstitial(Context context, boolean set) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		preferences.edit().putBoolean("show_interstitial3", set).apply();
	}

	public static boolean getReviewClicked(Context context){
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		return preferences.getBoolean("review", false);
	}

	public static void setReviewClicked(Context context, boolean set) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		preferences.edit().putBoolean("review", set).apply();
	}

	/**
	 * Stored in PREFERENCES under its own key, apart from the exportTime file used by
	 * getExportTime; 0 when never set.
	 */
	public static long getExportExcelTime(Context context){
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		return preferences.getLong("export_excel_time", 0);
	}

	public static void setExportExcelTime(Context context, long time) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		preferences.edit().putLong("export_excel_time", time).apply();
	}

	/**
	 * This getter, getLastExportCsvFolder and getAutoBackupFolder each return the empty string
	 * when no path was saved.
	 */
	public static String getLastExportFolder(Context context){
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		return preferences.getString("export_folder", "");
	}

	public static void setLastExportFolder(Context context, String path) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		preferences.edit().putString("export_folder", path).apply();
	}

	public static String getLastExportCsvFolder(Context context){
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		return preferences.getString("export_csv_folder", "");
	}

	public static void setLastExportCsvFolder(Context context, String path) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		preferences.edit().putString("export_csv_folder", path).apply();
	}

	public static String getAutoBackupFolder(Context context){
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		return preferences.getString("auto_backup_folder", "");
	}

	public static void setAutoBackupFolder(Context context, String path) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		preferences.edit().putString("auto_backup_folder", path).apply();
	}

	/**
	 * 0 when no auto backup time has been stored.
	 */
	public static long getAutoBackupTime(Context context){
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		return preferences.getLong("auto_backup_time", 0);
	}

	public static void setAutoBackupTime(Context context, long time) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		preferences.edit().putLong("auto_backup_time", time).apply();
	}

	/**
	 * Defaults to false until setUseKeyboard writes true.
	 */
	public static boolean useKeyboard(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		return preferences.getBoolean("use_keyboard", false);
	}

	public static void setUseKeyboard(Context context, boolean set) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		preferences.edit().putBoolean("use_keyboard", set).apply();
	}

	/**
	 * Joins the messages into one string with ",,," between them, so ["a", "b"] is stored as
	 * "a,,,b". A message that itself contains ",,," comes back from getSharingMessages as several
	 * entries.
	 */
	public static void setSharingMessages(Context context, List<String> messages) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		preferences.edit().putString("sharing_message", TextUtils.join(",,,", messages)).apply();
	}

	/**
	 * Returns null only when nothing has ever been saved. A saved empty list reads back as an
	 * empty list, because TextUtils.split returns an empty array for an empty string. The list
	 * from Arrays.asList has a fixed size, so callers cannot add or remove entries.
	 */
	public static List<String> getSharingMessages(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		String string = preferences.getString("sharing_message", null);
		if (string != null) {
			// For example "a,,,b" splits into ["a", "b"].
			return Arrays.asList(TextUtils.split(string, ",,,"));
		} else {
			return null;
		}
	}

	/**
	 * Returns group 0 when none was set.
	 */
	public static int getDefaultGroup(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		return preferences.getInt("group", 0);
	}

	public static void setDefaultGroup(Context context, int group) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		preferences.edit().putInt("group", group).apply();
	}

	/**
	 * Both fix flags default to false, so until the matching setter writes true the fix reads as
	 * not yet applied.
	 */
	public static boolean isNumberPickerFixed(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		return preferences.getBoolean("number_picker_fix", false);
	}

	public static void setNumberPickerFixed(Context context, boolean fixed) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		preferences.edit().putBoolean("number_picker_fix", fixed).apply();
	}

	public static boolean isRemindersFixed(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		return preferences.getBoolean("reminders_fix", false);
	}

	public static void setRemindersFixed(Context context, boolean fixed) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		preferences.edit().putBoolean("reminders_fix", fixed).apply();
	}

	/**
	 * Reads through SecurePreferences instead of plain SharedPreferences. Returns true only when
	 * the stored value equals the literal "checked"; calling equals on the literal keeps a null
	 * result from throwing.
	 */
	public static boolean isChecked(Context context) {
		SecurePreferences prefs = new SecurePreferences(context, PREFERENCES, "checked", true);
		String string = prefs.getString("checked");
		return "checked".equals(string);
	}

	/**
	 * Writes the same literal that isChecked compares against, so changing one requires changing
	 * the other. No method here clears it.
	 */
	public static void setChecked(Context context) {
		SecurePreferences prefs = new SecurePreferences(context, PREFERENCES, "checked", true);
		prefs.put("checked", "checked");
	}
}
