package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/** Stand-in for the ad service (not rebuilt): initializing does nothing. */
public class MobileAds {
    /**
     * Never calls the listener, which the real SDK calls when initialization completes.
     */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
    }
}
