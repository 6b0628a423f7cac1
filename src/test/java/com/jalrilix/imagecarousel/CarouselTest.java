/*
 * Checks the carousel's paging with three pages shown in a bare fragment activity. previous() and
 * next() move the pager one page at a time and stop at both ends, and the listener records only
 * real page changes.
 */
package com.jalrilix.imagecarousel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.zalrovik.facebookdownloader.R;
import com.zalrovik.facebookdownloader.model.IntroImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CarouselTest {
    @Test
    public void nextAndPreviousMoveOnePageAndStopAtTheEnds() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        // The carousel is built with this container id, so the container must carry it and be the
        // content view before show() adds the carousel's fragment there.
        container.setId(R.id.fragment_container);
        activity.setContentView(container);
        ArrayList<IntroImage> pages = new ArrayList<>();
        for (int i = 0; i < 3; i++) pages.add(new IntroImage(R.drawable.final0, "page " + i));
        Carousel<IntroImage> carousel = new Carousel.Builder<IntroImage>(R.id.fragment_container, R.layout.fragment_carousel_item)
                .setCarousel(new Carousel.Layout<IntroImage>() {
                    @Override
                    public ArrayList<IntroImage> getCarousels() {
                        return pages;
                    }
                }).build();
        List<String> selected = new ArrayList<>();
        carousel.setListeners((position, model) -> selected.add(position + ":" + model.title));
        carousel.show(activity.getSupportFragmentManager());
        // show() goes through the fragment manager, so the main looper is idled to run that work
        // before the pager is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = activity.findViewById(R.id.viewPager);

        // At page 0 previous() leaves the pager where it is. Three next() calls from 0 then stop
        // at index 2, the last of the three pages.
        carousel.previous();
        assertEquals(0, pager.getCurrentItem());
        carousel.next();
        carousel.next();
        carousel.next();
        assertEquals(2, pager.getCurrentItem());
        carousel.previous();
        assertEquals(1, pager.getCurrentItem());
        // The listener fired only for real moves, 0 to 1, 1 to 2 and 2 to 1. The blocked
        // previous() at 0 and the third next() at 2 added nothing, and the first page shown was
        // never reported.
        assertEquals(List.of("1:page 1", "2:page 2", "1:page 1"), selected);
    }
}
