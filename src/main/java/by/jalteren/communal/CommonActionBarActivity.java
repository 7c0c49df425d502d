package by.jalteren.communal;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the screens with the support action bar: applies the chosen language before the screen
 * is built.
 */
public class CommonActionBarActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SettingActivity.setLanguage(this);
        super.onCreate(savedInstanceState);
    }
}
