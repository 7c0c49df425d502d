package by.jalteren.communal;

import android.preference.PreferenceManager;

import com.google.android.gms.analytics.Tracker;

/**
 * Holds the app-wide text colour. tracker stays null: no tracking id exists, and every caller
 * checks for null before sending.
 */
public class Application extends android.app.Application {
    public static int textColor;
    public static Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        setTextColor();
    }

    /**
     * Reads the "text_color" preference; without one, the dark colour of theme 0.
     */
    public void setTextColor() {
        textColor = PreferenceManager.getDefaultSharedPreferences(this)
                .getInt("text_color", getResources().getColor(R.color.red_dark));
    }
}
