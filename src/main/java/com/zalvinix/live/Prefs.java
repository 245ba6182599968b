package com.zalvinix.live;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's settings, all in one SharedPreferences. */
final class Prefs {

    private Prefs() {}

    static SharedPreferences of(Context c) {
        return c.getSharedPreferences("vstream", Context.MODE_PRIVATE);
    }

    /** The Memoryq host; "host" points the app at another server, such as one on this machine. */
    static String host(Context c) { return of(c).getString("host", "live-host.example"); }

    /** The sign-in token, "" when signed out. */
    static String session(Context c) { return of(c).getString("session", ""); }

    static boolean signedIn(Context c) { return !session(c).isEmpty(); }

    /** Forgets the session and the account's values. */
    static void signOut(Context c) {
        of(c).edit().remove("session").remove("username").remove("key").remove("channel").apply();
    }

    static boolean ownServer(Context c) { return of(c).getBoolean("ownOn", false); }

    /** Video height; 720 is the recommended choice in Settings. */
    static int quality(Context c) { return of(c).getInt("quality", 720); }

    static boolean agreed(Context c) { return of(c).getLong("agreedAt", 0L) > 0; }
}
