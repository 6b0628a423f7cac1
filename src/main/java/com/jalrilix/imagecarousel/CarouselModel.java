package com.jalrilix.imagecarousel;

/**
 * Model required for each item to display image in carousel
 */
public abstract class CarouselModel {
    /**
     * Drawable resource id that the default Layout loads into imageView.
     */
    public abstract int getDrawableResource();
}
