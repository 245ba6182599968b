// Stand-in for the Google Mobile Ads SDK, which no registry here serves: no network, no real ads.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/** A banner: a plain box that shows it holds an ad once loaded. */
public class AdView extends FrameLayout {
    private String unit;
    private AdSize size;

    public AdView(Context c) { super(c); }

    public void setAdUnitId(String id) { unit = id; }

    public void setAdSize(AdSize s) { size = s; }

    public void loadAd(AdRequest r) {
        if (unit == null || size == null) throw new IllegalStateException("ad unit and size come first");
        removeAllViews();
        TextView t = new TextView(getContext());
        t.setText("Ad");
        t.setTextColor(Color.BLACK);
        t.setGravity(Gravity.CENTER);
        t.setBackgroundColor(0xFFFFD54F);
        float d = getResources().getDisplayMetrics().density;
        addView(t, new LayoutParams((int) (size.getWidth() * d), (int) (size.getHeight() * d)));
    }

    /** Nothing refreshes here, so there is nothing to pause. */
    public void pause() { }

    public void resume() { }

    public void destroy() { removeAllViews(); }
}
