package by.jalteren.communal;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Base of the screens with support fragments: applies the chosen language before the screen is
 * built.
 */
public class CommonFragmentActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SettingActivity.setLanguage(this);
        super.onCreate(savedInstanceState);
    }
}
