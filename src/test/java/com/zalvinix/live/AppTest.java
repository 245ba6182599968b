package com.zalvinix.live;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** What the tests share: the app pointed at the Memoryq replacement on this machine, and ways to drive it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void pointAtReplacement() {
        prefs().edit().putString("host", "localhost").putLong("agreedAt", 1L).apply();
    }

    SharedPreferences prefs() { return Prefs.of(app); }

    /** A new account on the replacement, signed in on the device. */
    String signUp() {
        String u = "u" + System.nanoTime();
        Api.Result r = Api.post("localhost", "/api/signup", Api.form("username", u, "password", "pw"), null);
        prefs().edit().putString("session", r.json().optString("session")).putString("username", u).apply();
        return u;
    }

    void ownServer(String url, String key) {
        prefs().edit().putBoolean("ownOn", true).putString("ownUrl", url).putString("ownKey", key).apply();
    }

    <T extends Activity> T start(Class<T> c) { return Robolectric.buildActivity(c).setup().get(); }

    ActivityController<LiveActivity> liveScreen;

    /** The live screen with camera and microphone allowed and its preview surface up. */
    LiveActivity live() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        liveScreen = Robolectric.buildActivity(LiveActivity.class).setup();
        liveScreen.get().surfaceCreated(null);
        return liveScreen.get();
    }

    /** The live screen, live on the own server {@code url}. */
    LiveActivity liveOn(String url) {
        ownServer(url, "key");
        LiveActivity a = live();
        click(a, "Start");
        awaitText(a, "You are live on your server");
        return a;
    }

    /** Runs the main thread's work until {@code ok} holds, for up to 15 s of real time. */
    static void await(BooleanSupplier ok) {
        for (int i = 0; i < 750; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ok.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        fail("timed out");
    }

    static final String OWN = "rtmp://localhost:1935/app";

    static void later(long seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds)); }

    static void awaitText(Activity a, String s) { await(() -> shown(a).contains(s)); }

    /** Every visible text on the screen, a line each. */
    static String shown(Activity a) { return texts(a.getWindow().getDecorView()); }

    static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        StringBuilder s = new StringBuilder();
        if (v instanceof TextView) s.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(texts(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    /** The visible control whose text or hint starts with {@code s}, or that is described as {@code s}. */
    static View find(View v, String s) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v.isClickable() && (s.equals(v.getContentDescription())
                || v instanceof TextView && ((TextView) v).getText().toString().startsWith(s)
                || v instanceof EditText && ((EditText) v).getHint().toString().startsWith(s))) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), s);
                if (f != null) return f;
            }
        }
        return null;
    }

    static void click(Activity a, String s) { tap(a.getWindow().getDecorView(), s); }

    static void tap(View root, String s) {
        View v = find(root, s);
        assertNotNull("no " + s, v);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Dialog dialog() { return ShadowDialog.getLatestDialog(); }

    static View dialogView() { return dialog().getWindow().getDecorView(); }

    /** Taps the button that reads {@code s} in the newest dialog. */
    static void answer(String s) { tap(dialogView(), s); }

    Intent next() { return shadowOf(app).getNextStartedActivity(); }

    static Object field(Object o, String name) { return set(o, name, null); }

    /** Reads a private field, and sets it first to {@code v} unless that is null. */
    static Object set(Object o, String name, Object v) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            if (v != null) f.set(o, v);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
