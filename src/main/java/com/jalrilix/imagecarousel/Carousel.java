package com.jalrilix.imagecarousel;

import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

/**
 * Class to handle carousel via {@link ViewPager} and {@link PageIndicatorView}
 */
public class Carousel<T extends CarouselModel> {
    /**
     * Kept so show() can read the container id, the per-page layout and the Layout callbacks.
     */
    private Builder<T> builder;
    CarouselFragment<T> carouselFragment;

    public Carousel(Builder<T> builder) {
        this.builder = builder;
        carouselFragment = new CarouselFragment<>();
    }

    public void show(FragmentManager fragmentManager) {
        fragmentManager
                .beginTransaction()
                .add(builder.fragmentContainerLayoutID, carouselFragment)
                .commit();
        // commit() only schedules the transaction, so the fragment's onViewCreated runs later and
        // finds the adapter created by this call.
        carouselFragment.setCarousel(builder.fragmentCarouselLayout, builder.layout);
    }

    /**
     * Can be set before or after show(); the fragment reads the field on each page change.
     */
    public void setListeners(Listeners<T> listeners) {
        carouselFragment.setListeners(listeners);
    }

    /**
     * Does nothing until the fragment's view has been created.
     */
    public void next() {
        carouselFragment.next();
    }

    public void previous() {
        carouselFragment.previous();
    }


    /**
     * Callbacks fired during update of layout
     *
     * @param <T> type which extends {@link CarouselModel}
     */
    public static abstract class Layout<T extends CarouselModel> {

        /**
         * Overridable method useful to modify other views whose id is passed by user
         *
         * @param carouselModel user object which extends {@link CarouselModel}
         * @param root          root layout managed by framework to contain fragment layout
         * @param position      current position of the carousel
         */
        public void inflateLayout(T carouselModel, View root, int position) {
            // The default requires the page layout to contain a view with id imageView.
            ImageView iv_image = root.findViewById(R.id.imageView);
            iv_image.setImageResource(carouselModel.getDrawableResource());
        }

        /**
         * Method to get list of models of user interested data
         *
         * @return List of models of type T
         */
        public abstract ArrayList<T> getCarousels();
    }

    public static class Builder<T extends CarouselModel> {
        private int fragmentContainerLayoutID;
        private int fragmentCarouselLayout;
        private Layout<T> layout;

        /**
         * The first id is the container the fragment is added to; the second is the layout
         * inflated for each page.
         */
        public Builder(int fragmentContainerLayoutID, int fragmentCarouselLayout) {
            this.fragmentContainerLayoutID = fragmentContainerLayoutID;
            this.fragmentCarouselLayout = fragmentCarouselLayout;
        }

        public Builder<T> setCarousel(Layout<T> carousel) {
            this.layout = carousel;
            return this;
        }

        /**
         * setCarousel must be called first, since the adapter reads the Layout for every page.
         */
        public Carousel<T> build() {
            return new Carousel<>(this);
        }
    }

    public interface Listeners<T> {
        void onPageSelected(int position, T carouselModel);
    }

}
