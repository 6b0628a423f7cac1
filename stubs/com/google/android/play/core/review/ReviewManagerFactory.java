package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;

import com.google.android.play.core.tasks.Task;

/**
 * Stand-in for Play Core's in-app review, which no registry here serves in this form: there is no
 * store here, so every review flow answers as unavailable (an unsuccessful task).
 */
public class ReviewManagerFactory {
    public static ReviewManager create(Context context) {
        return new ReviewManager() {
            @Override
            public Task<ReviewInfo> requestReviewFlow() {
                return unavailable();
            }

            @Override
            public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
                return unavailable();
            }
        };
    }

    private static <T> Task<T> unavailable() {
        return new Task<>(null, new Exception("In-app review is not available: no store"));
    }
}
