package by.jalteren.communal;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Base of the settings screen: applies the chosen language before the preferences are built.
 */
public class CommonPreferenceActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SettingActivity.setLanguage(this);
        super.onCreate(savedInstanceState);
    }
}
