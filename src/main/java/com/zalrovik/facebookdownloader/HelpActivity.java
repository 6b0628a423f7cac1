/*
 * Shows a six-page intro carousel with a title over each image, and turns the skip button into a
 * done button on the last page. The activity builds the model list and supplies it through an
 * anonymous carousel layout. It then registers itself as page listener and adds the carousel
 * fragment to the fragment container.
 */
package com.zalrovik.facebookdownloader;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jalrilix.imagecarousel.Carousel;
import com.zalrovik.facebookdownloader.model.IntroImage;

import java.util.ArrayList;

public class HelpActivity extends AppCompatActivity implements Carousel.Listeners<IntroImage> {

    /**
     * Shared by the carousel layout and onPageSelected, so the page count and the last-page check
     * come from the same list.
     */
    private ArrayList<IntroImage> images;
    private TextView btnSkip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        btnSkip = findViewById(R.id.btnSkip);

        images = new ArrayList<>();
        images.add(new IntroImage(R.drawable.final0, getString(R.string.title_carousel_0)));
        images.add(new IntroImage(R.drawable.final1, getString(R.string.title_carousel_1)));
        images.add(new IntroImage(R.drawable.final2, getString(R.string.title_carousel_2)));
        images.add(new IntroImage(R.drawable.final3, getString(R.string.title_carousel_3)));
        images.add(new IntroImage(R.drawable.final4, getString(R.string.title_carousel_4)));
        images.add(new IntroImage(R.drawable.final5, getString(R.string.title_carousel_5)));

        Carousel<IntroImage> carousel = new Carousel.Builder<IntroImage>
                (R.id.fragment_container, R.layout.fragment_carousel_item).
                setCarousel(new Carousel.Layout<IntroImage>() {
                    @Override
                    public void inflateLayout(IntroImage introImage, View root, int position) {
                        // The base call sets the image from the model's drawable resource; the
                        // title is then placed in the item layout's text view.
                        super.inflateLayout(introImage, root, position);
                        TextView textView = root.findViewById(R.id.textView);
                        textView.setText(introImage.title);
                    }

                    @Override
                    public ArrayList<IntroImage> getCarousels() {
                        return images;
                    }
                }).build();

        // The fragment reads this listener at each page change, so it only needs to be set before
        // the user starts paging.
        carousel.setListeners(this);

        carousel.show(getSupportFragmentManager());
    }

    @Override
    public void onPageSelected(int position, IntroImage carouselModel) {
        // With six images the last index is 5, so only position 5 shows done; moving back sets
        // skip again.
        if (position == images.size() - 1) {
            btnSkip.setText(R.string.done);
        } else {
            btnSkip.setText(R.string.skip);
        }

    }

    // Opens the main screen; this screen stays open only when launched from the splash
    public void onClickSkip(View view) {
        startActivity(new Intent(this, MainActivity.class));
        if (!getIntent().getBooleanExtra(AppPref.Constants.PARENT_SPLASH, false))
            finish();
    }
}
