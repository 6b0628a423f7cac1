package com.zalrovik.facebookdownloader;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Routes to the help screen on first launch and to MainActivity after that, then finishes so Back
 * does not return here.
 */
public class SplashActivity extends AppCompatActivity {
    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        if (AppPref.getInstance(this).isFirstLaunch()) {
            // CLEAR_TASK with NEW_TASK starts a fresh task with the help screen at the root;
            // PARENT_SPLASH true tells it it came from the splash.
            startActivity(new Intent(this, HelpActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    .putExtra(AppPref.Constants.PARENT_SPLASH, true));
        } else {
            startActivity(new Intent(this, MainActivity.class));
        }
        // Cleared after routing, so the help screen is shown on the first launch only.
        AppPref.getInstance(this).setFirstLaunch(false);
        finish();
    }
}
