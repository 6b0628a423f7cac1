package com.zalrovik.facebookdownloader.model;

import com.jalrilix.imagecarousel.CarouselModel;

/**
 * One page of the help carousel: its picture and its title.
 */
public class IntroImage extends CarouselModel {
    private final int drawable;
    public final String title;

    public IntroImage(int drawable, String title) {
        this.drawable = drawable;
        this.title = title;
    }

    /**
     * The carousel draws the page from this resource id, exactly as passed to the constructor.
     */
    @Override
    public int getDrawableResource() {
        return drawable;
    }
}
