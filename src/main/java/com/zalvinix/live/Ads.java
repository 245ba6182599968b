package com.zalvinix.live;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

/** Ads on the Google Mobile Ads SDK, after the consent that Google's UMP SDK gathers. */
final class Ads {

    private static final String BANNER_UNIT = "ca-app-pub-3940256099942544/9214589741";
    private static final String AFTER_LIVE_UNIT = "ca-app-pub-3940256099942544/1033173712";
    /** A stream shorter than this shows no after-live ad. */
    static final long MIN_STREAM_FOR_AD = 60_000;

    private static volatile boolean ready;
    private static InterstitialAd afterLive;
    private static boolean loading;

    private Ads() {}

    /** Gathers consent, initialises the SDK, then runs {@code onReady}. */
    static void start(Activity a, Runnable onReady) {
        ConsentInformation ci = UserMessagingPlatform.getConsentInformation(a);
        Runnable init = () -> {
            if (!ci.canRequestAds()) return;
            MobileAds.initialize(a, status -> {
                ready = true;
                a.runOnUiThread(onReady);
            });
        };
        ci.requestConsentInfoUpdate(a, new ConsentRequestParameters.Builder().build(),
                () -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(a, e -> init.run()),
                e -> init.run());
    }

    static boolean ready() { return ready; }

    /** An adaptive banner as wide as {@code widthPx}, added to the box and loaded. */
    static AdView showBanner(Activity a, FrameLayout box, int widthPx) {
        AdView v = new AdView(a);
        v.setAdUnitId(BANNER_UNIT);
        float density = a.getResources().getDisplayMetrics().density;
        v.setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(a, (int) (widthPx / density)));
        hideBanner(box);
        box.addView(v);
        v.loadAd(new AdRequest.Builder().build());
        return v;
    }

    static void hideBanner(FrameLayout box) {
        for (int i = 0; i < box.getChildCount(); i++) {
            if (box.getChildAt(i) instanceof AdView) ((AdView) box.getChildAt(i)).destroy();
        }
        box.removeAllViews();
    }

    /** Loads the after-live interstitial ahead of time, once. */
    static void prepareAfterLive(Activity a) {
        if (!ready || afterLive != null || loading) return;
        loading = true;
        InterstitialAd.load(a, AFTER_LIVE_UNIT, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override public void onAdLoaded(InterstitialAd ad) { afterLive = ad; loading = false; }
            @Override public void onAdFailedToLoad(LoadAdError e) { loading = false; }
        });
    }

    /** Shows the loaded after-live ad when the stream lasted long enough; onDone runs when it closes. */
    static boolean showAfterLive(Activity a, long streamedMillis, Runnable onDone) {
        if (afterLive == null || streamedMillis < MIN_STREAM_FOR_AD) return false;
        InterstitialAd ad = afterLive;
        afterLive = null;
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override public void onAdDismissedFullScreenContent() { onDone.run(); }
            @Override public void onAdFailedToShowFullScreenContent(AdError e) { onDone.run(); }
        });
        ad.show(a);
        return true;
    }

    static boolean privacyChoicesNeeded(Context c) {
        return UserMessagingPlatform.getConsentInformation(c).getPrivacyOptionsRequirementStatus()
                == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    static void showPrivacyChoices(Activity a) {
        UserMessagingPlatform.showPrivacyOptionsForm(a, e -> { });
    }
}
