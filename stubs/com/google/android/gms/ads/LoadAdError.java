package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' load error (see MobileAds); the stand-in's loads never fail.
 */
public class LoadAdError {
}
