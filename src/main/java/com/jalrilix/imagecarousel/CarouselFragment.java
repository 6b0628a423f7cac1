/*
 * Hosts a ViewPager and page indicator, and ties them to an adapter built from the carousel
 * layout. setCarousel must run before onViewCreated, since that is where the stored adapter is
 * attached. The page-change callback then keeps the indicator in step and passes each selected
 * model to the optional listener. next and previous move one page with animation and do nothing
 * before the view exists.
 */
package com.jalrilix.imagecarousel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.rd.PageIndicatorView;

/**
 * Universal carousel fragment which is used to handle layout.
 */
public class CarouselFragment<T extends CarouselModel> extends Fragment {
    private ViewPager viewPager;
    private Carousel.Layout<T> carouselLayout;
    private Carousel.Listeners<T> listeners;
    /**
     * Null until setCarousel is called; onViewCreated hands it to the pager as it stands.
     */
    CarouselAdapter<T> adapter;

    public void setCarousel(int fragmentItem, Carousel.Layout<T> carouselLayout) {
        this.carouselLayout = carouselLayout;
        adapter = new CarouselAdapter<>(fragmentItem, carouselLayout);
    }

    public void setListeners(Carousel.Listeners<T> listeners) {
        this.listeners = listeners;
    }

    public CarouselFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_item_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        viewPager = view.findViewById(R.id.viewPager);
        viewPager.setAdapter(adapter);

        PageIndicatorView pageIndicatorView = view.findViewById(R.id.pageIndicatorView);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                pageIndicatorView.setSelection(position);

                // The listener is optional, so page changes still show on the indicator when none
                // is set.
                if (listeners != null)
                    listeners.onPageSelected(position, carouselLayout.getCarousels().get(position));
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    public void next() {
        if (viewPager != null) {
            // Clamped at the last page: with 6 pages and current item 5, the test 5 < 5 fails and
            // nothing moves.
            if (viewPager.getCurrentItem() < adapter.getCount() - 1) {
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
            }
        }
    }

    public void previous() {
        if (viewPager != null) {
            // Stops at the first page; on item 0 the call is ignored rather than wrapping around.
            if (viewPager.getCurrentItem() > 0) {
                viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
            }
        }
    }
}
