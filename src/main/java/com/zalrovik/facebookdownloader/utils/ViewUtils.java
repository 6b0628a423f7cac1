/*
 * Applies one visibility value to any number of views in a single call.
 */
package com.zalrovik.facebookdownloader.utils;

import android.view.View;

public class ViewUtils {

    public static void setVisibility(int visibility, View... views) {
        for (View view : views) {
            view.setVisibility(visibility);
        }
    }

}
