/*
 * Stand-in for androidx.appcompat's AppCompatActivity: an android.app.Activity (through
 * androidx.activity's ComponentActivity) that applies AppCompatDelegate's default night mode to
 * its configuration, so resources, the theme and readers of uiMode see that mode.
 */
package androidx.appcompat.app;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.activity.ComponentActivity;

public class AppCompatActivity extends ComponentActivity {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        int night = AppCompatDelegate.nightBits(base);
        if (night != (base.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK)) {
            // An otherwise undefined configuration changes only the night bits.
            Configuration override = new Configuration();
            override.uiMode = night;
            applyOverrideConfiguration(override);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.track(this);
    }

    @Override
    protected void onDestroy() {
        AppCompatDelegate.untrack(this);
        super.onDestroy();
    }
}
