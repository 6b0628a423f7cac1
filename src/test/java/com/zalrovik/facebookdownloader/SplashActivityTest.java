/*
 * Checks that the first launch sends the splash to help with PARENT_SPLASH set and finishes the
 * splash. A second launch in the same test goes straight to main.
 */
package com.zalrovik.facebookdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest extends TestSupport {
    @Test
    public void firstLaunchOpensHelpFromSplashThenMainAfter() {
        SplashActivity first = Robolectric.setupActivity(SplashActivity.class);
        Intent help = shadowOf(first).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        assertTrue(help.getBooleanExtra(AppPref.Constants.PARENT_SPLASH, false));
        assertTrue(first.isFinishing());

        // No fresh process is set up between the two launches, so what the first launch stored
        // sends this one to main.
        SplashActivity next = Robolectric.setupActivity(SplashActivity.class);
        assertEquals(MainActivity.class.getName(),
                shadowOf(next).getNextStartedActivity().getComponent().getClassName());
    }
}
