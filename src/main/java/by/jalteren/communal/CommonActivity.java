package by.jalteren.communal;

import android.app.Activity;
import android.os.Bundle;

/**
 * Base of the plain screens: applies the chosen language before the screen is built.
 */
public class CommonActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SettingActivity.setLanguage(this);
        super.onCreate(savedInstanceState);
    }
}
