// Stand-in for the Google Mobile Ads SDK, which no registry here serves: no network, no real ads.
package com.google.android.gms.ads;

import android.content.Context;

/** Banner size in dp. */
public final class AdSize {
    private final int width, height;

    private AdSize(int width, int height) { this.width = width; this.height = height; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    /** An anchored adaptive banner: the given width, a height of about a sixth of it, 50 to 90 dp. */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context c, int widthDp) {
        return new AdSize(widthDp, Math.max(50, Math.min(90, widthDp / 6)));
    }
}
