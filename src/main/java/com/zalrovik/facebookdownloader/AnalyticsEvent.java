/*
 * Wraps Firebase Analytics so callers can log an event with a single typed parameter or a prepared
 * bundle. The nested annotation types only group the event names and parameter keys used with it.
 * Each logEvent overload builds a fresh Bundle and sends it at once, keeping no state other than
 * the analytics handle.
 */
package com.zalrovik.facebookdownloader;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsEvent {
    private final FirebaseAnalytics analytics;
    /**
     * Created lazily by getInstance from the first context passed in; later contexts are ignored.
     */
    private static AnalyticsEvent INSTANCE;

    public AnalyticsEvent(@NonNull Context context) {
        analytics = FirebaseAnalytics.getInstance(context);
    }

    public static AnalyticsEvent getInstance(@NonNull Context context) {
        if (INSTANCE == null) {
            INSTANCE = new AnalyticsEvent(context);
        }
        return INSTANCE;
    }

    public void logEvent(String event, String key, String param) {
        Bundle bundle = new Bundle();
        bundle.putString(key, param);
        analytics.logEvent(event, bundle);
    }

    public void logEvent(String event, String key, int param) {
        Bundle bundle = new Bundle();
        bundle.putInt(key, param);
        analytics.logEvent(event, bundle);
    }

    public void logEvent(String event, String key, long param) {
        Bundle bundle = new Bundle();
        bundle.putLong(key, param);
        analytics.logEvent(event, bundle);
    }

    public void logEvent(String event, String key) {
        Bundle bundle = new Bundle();
        // Events without a value still carry the key, set to the integer 0.
        bundle.putInt(key, 0);
        analytics.logEvent(event, bundle);
    }

    public void logEvent(String event, Bundle bundle) {
        analytics.logEvent(event, bundle);
    }

    /**
     * Constant holders only; their fields are implicitly public static final Strings.
     */
    public @interface ReviewEvent {
        String KEY = "review_event";
        String REVIEW_ATTEMPTED = "review_attempted";
        String REVIEW_ASKED = "review_asked";
    }

    public @interface DownloadEvent {
        String KEY = "download_event";
        String DOWNLOAD_TOTAL = "download_total";
        String DOWNLOAD_START = "download_start";
        String DOWNLOAD_SUCCESS = "download_success";
        String DOWNLOAD_CANCELLED = "download_cancelled";
        String DOWNLOAD_FAILED = "download_failed";
    }

    public @interface AdEvent {
        String KEY = "ad_event";
        String AD_OPENED = "ad_opened";
    }


}
