// Stand-in for the Google Mobile Ads SDK, which no registry here serves: no network, no real ads.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

/** A full-screen ad: a plain full-screen dialog that the user closes. */
public class InterstitialAd {
    private FullScreenContentCallback callback;

    /** Loads on the main thread's next turn, as the SDK answers later. */
    public static void load(Context c, String unit, AdRequest r, InterstitialAdLoadCallback cb) {
        new Handler(Looper.getMainLooper()).post(() -> cb.onAdLoaded(new InterstitialAd()));
    }

    public void setFullScreenContentCallback(FullScreenContentCallback cb) { callback = cb; }

    public void show(Activity a) {
        Dialog d = new Dialog(a, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout l = new LinearLayout(a);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setGravity(Gravity.CENTER);
        l.setBackgroundColor(0xFFFFD54F);
        TextView t = new TextView(a);
        t.setText("Ad");
        t.setTextColor(0xFF000000);
        t.setTextSize(32);
        Button close = new Button(a);
        close.setText("Close");
        close.setOnClickListener(v -> d.dismiss());
        l.addView(t);
        l.addView(close);
        d.setContentView(l);
        d.setOnDismissListener(x -> { if (callback != null) callback.onAdDismissedFullScreenContent(); });
        d.show();
    }
}
