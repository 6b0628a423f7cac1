package com.google.android.play.core.review;

/**
 * Stand-in for Play Core's review flow token (see ReviewManagerFactory).
 */
public class ReviewInfo {
}
