// Stand-in for the Google Mobile Ads SDK, which no registry here serves: no network, no real ads.
package com.google.android.gms.ads;

public class AdError {
    @SuppressWarnings("unused") private final String message;

    public AdError(String message) { this.message = message; }
}
