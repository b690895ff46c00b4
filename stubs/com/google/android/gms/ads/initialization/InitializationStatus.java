package com.google.android.gms.ads.initialization;

/** Stand-in for the ad service's initialization status (not rebuilt). */
public interface InitializationStatus {
}
