/*
 * Checks the help screen. It has six carousel pages, and the first shows its picture and title.
 * Its button reads "skip" until the last page and "done" there. Pressing it starts the main
 * screen. The help screen then finishes, unless it was opened with PARENT_SPLASH set, in which
 * case it stays open.
 */
package com.zalrovik.facebookdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.rd.PageIndicatorView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest extends TestSupport {
    @Test
    public void sixPagesWithSkipUntilTheLastThenMain() {
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.viewPager);
        TextView button = activity.findViewById(R.id.btnSkip);
        assertEquals(6, pager.getAdapter().getCount());
        View first = pager.getChildAt(0);
        // getCreatedFromResId gives the drawable resource the image was loaded from, which
        // confirms the first page shows final0.
        assertEquals(R.drawable.final0, shadowOf(((ImageView) first.findViewById(R.id.imageView)).getDrawable()).getCreatedFromResId());
        assertEquals(activity.getString(R.string.title_carousel_0), ((TextView) first.findViewById(R.id.textView)).getText().toString());
        assertEquals("skip", button.getText().toString());

        // Index 4 is the second to last of six pages, so the label still reads "skip". Only index
        // 5 switches it to "done".
        pager.setCurrentItem(4);
        assertEquals("skip", button.getText().toString());
        pager.setCurrentItem(5);
        assertEquals("done", button.getText().toString());
        // The page indicator follows the pager, so its selection also reaches 5.
        assertEquals(5, ((PageIndicatorView) activity.findViewById(R.id.pageIndicatorView)).getSelection());

        button.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void helpOpenedFromTheSplashStaysOpen() {
        // The extra says the help screen was opened from the splash.
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class,
                new Intent().putExtra(AppPref.Constants.PARENT_SPLASH, true)).setup().get();
        activity.findViewById(R.id.btnSkip).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The main screen is still started, but with PARENT_SPLASH true the help activity does not
        // finish.
        assertFalse(activity.isFinishing());
    }
}
