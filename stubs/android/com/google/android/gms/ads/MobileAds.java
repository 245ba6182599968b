// Stand-in for the Google Mobile Ads SDK, which no registry here serves: no network, no real ads.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    public interface OnInitializationCompleteListener { void onInitializationComplete(Object status); }

    private MobileAds() {}

    /** Initialisation completes at once. */
    public static void initialize(Context c, OnInitializationCompleteListener l) { l.onInitializationComplete(null); }
}
