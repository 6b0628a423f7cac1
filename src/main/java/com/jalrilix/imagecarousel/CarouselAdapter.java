/*
 * Builds one page view per model for a ViewPager, fills it through the carousel layout callback,
 * and takes the page count from that callback's list. The inflated view itself is the page key, so
 * isViewFromObject compares by equality and destroyItem removes that same view.
 */
package com.jalrilix.imagecarousel;

import android.app.Activity;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;

/**
 * Carousel adapter
 */
public class CarouselAdapter<T extends CarouselModel> extends PagerAdapter {
    private final Carousel.Layout<T> carouselLayout;
    private final int fragmentItem;

    public CarouselAdapter(int fragmentItem, Carousel.Layout<T> carouselLayout) {
        this.fragmentItem = fragmentItem;
        this.carouselLayout = carouselLayout;
    }


    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) (object));
    }

    @Override
    public int getCount() {
        // A null list counts as zero pages, so the pager shows nothing instead of failing; the
        // list is fetched again on every call.
        return carouselLayout.getCarousels() == null ? 0 : carouselLayout.getCarousels().size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view.equals(object);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // The container's context must be an Activity for this cast to succeed; attachToRoot is
        // false because the view is added explicitly below.
        View root = ((Activity) container.getContext()).getLayoutInflater().inflate(fragmentItem, container, false);
        carouselLayout.inflateLayout(carouselLayout.getCarousels().get(position), root, position);
        container.addView(root);
        return root;
    }

    @Override
    public void restoreState(@Nullable Parcelable ps, @Nullable ClassLoader cl) {
        super.restoreState(ps, cl);
    }

    @Nullable
    @Override
    public Parcelable saveState() {
        return super.saveState();
    }
}
