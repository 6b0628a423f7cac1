package com.google.android.play.core.tasks;

/**
 * Stand-in for Play Core's failure callback (see Task).
 */
public interface OnFailureListener {
    void onFailure(Exception e);
}
