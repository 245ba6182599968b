/*
 * Robolectric tests of SettingsActivity: the own-server switch and its URL check, the saved
 * quality, the per-platform "Also stream to" list, the legal links and the account section. Each
 * test opens the screen and changes its widgets through private fields or by tapping labels. It
 * then checks prefs, the next started Intent, or the server's restream API read with the session
 * token from signUp. Some checks follow a setting into the next screen, such as the quality a
 * fresh LiveActivity prepares for.
 */
package com.zalvinix.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;

import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Jobs 15 to 19: the settings screen. */
public class SettingsTest extends AppTest {

    private String nextScreen() { return next().getComponent().getClassName(); }

    @Test
    public void ownServerIsCheckedOnDoneAndBack() {
        signUp();
        SettingsActivity s = start(SettingsActivity.class);
        ((Switch) field(s, "ownSwitch")).setChecked(true);
        ((EditText) field(s, "ownUrl")).setText("ftp://example");
        // An ftp URL is refused on Done with a dialog, and keeping on editing leaves the screen
        // open; Back then offers the hosted destination, which turns own server off and returns to
        // the live screen.
        click(s, "Done");
        answer("Keep editing");
        assertFalse(s.isFinishing());
        s.getOnBackPressedDispatcher().onBackPressed();
        answer("Use Memoryq instead");
        assertFalse(Prefs.ownServer(app));
        assertEquals(LiveActivity.class.getName(), nextScreen());

        s = start(SettingsActivity.class);
        ((Switch) field(s, "ownSwitch")).setChecked(true);
        ((EditText) field(s, "ownUrl")).setText("rtmps://my.server:443/app");
        ((EditText) field(s, "ownKey")).setText("secret");
        // With a valid rtmps URL and a key, Back saves both and finishes without asking.
        s.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(s.isFinishing());
        assertEquals("rtmps://my.server:443/app", prefs().getString("ownUrl", ""));
        assertEquals("secret", prefs().getString("ownKey", ""));
        assertTrue(Prefs.ownServer(app));
    }

    @Test
    public void qualityIsKeptAndUsedByTheNextPreview() {
        ownServer(OWN, "key");
        click(start(SettingsActivity.class), "480p");
        assertEquals(480, Prefs.quality(app));
        // A fresh LiveActivity reads the saved quality, so its preview is prepared for 480.
        assertEquals(480, field(live(), "preparedFor"));
    }

    private JSONObject twitch(String token) {
        // Index 2 of the platforms array is read as Twitch, matching the third row of the settings
        // list.
        return Api.get("localhost", "/api/restream", token).json().optJSONArray("platforms").optJSONObject(2);
    }

    @Test
    public void alsoStreamTo() {
        signUp();
        String t = Prefs.session(app);
        SettingsActivity s = start(SettingsActivity.class);
        click(s, "Advanced settings");
        awaitText(s, "Twitch");
        LinearLayout list = (LinearLayout) field(s, "platformList");
        tap(list.getChildAt(4), "Set up");   // rows and dividers alternate; Twitch is the third row
        answer("Save and switch on");
        // Saving with an empty key keeps the dialog open with an error; with a key entered, the
        // row shows only its last four characters, so live_123456 gives ••••3456, and the server
        // reports the platform on.
        await(() -> texts(dialogView()).contains("Enter the stream key first"));
        ((EditText) find(dialogView(), "Stream key")).setText("live_123456");
        answer("Save and switch on");
        awaitText(s, "Key ••••3456");
        assertFalse(dialog().isShowing());
        assertTrue(twitch(t).optBoolean("on"));

        tap(list, "Stream to Twitch");   // the switch
        // Turning the row's switch off and then removing the platform are each checked on the
        // server, as "on" going false and then "saved" going false.
        await(() -> !twitch(t).optBoolean("on"));
        tap(list.getChildAt(4), "Edit");
        answer("Remove");
        await(() -> !twitch(t).optBoolean("saved"));

        ((Switch) field(s, "ownSwitch")).setChecked(true);
        // With own server on, the list only explains that restreaming needs the hosted
        // destination; switching it off while signed out sends the user to sign in.
        awaitText(s, "\"Also stream to\" works when Memoryq is your destination");
        Prefs.signOut(app);
        ((Switch) field(s, "ownSwitch")).setChecked(false);
        assertEquals(SignInActivity.class.getName(), nextScreen());
        s = start(SettingsActivity.class);
        click(s, "Advanced settings");
        assertTrue(shown(s).contains("Sign in to use \"Also stream to\"."));
    }

    @Test
    public void termsAndPrivacyChoices() {
        SettingsActivity s = start(SettingsActivity.class);
        for (String[] d : SettingsActivity.DOCS) {
            click(s, d[0]);
            // Each DOCS entry pairs a label with a path, which opens under the configured host,
            // localhost here.
            assertEquals("https://localhost/" + d[1], next().getDataString());
        }
        click(s, "Privacy choices (ads)");
        assertTrue(texts(dialogView()).contains("Your privacy choices"));
    }

    @Test
    public void accountSignOutDeleteAndSignIn() throws Exception {
        String user = signUp();
        String t = Prefs.session(app);
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity s = c.get();
        assertTrue(shown(s).contains("Signed in as " + user));
        click(s, "Delete my account and data");
        assertEquals("https://localhost/privacy#delete", next().getDataString());
        // ServerSocket(0) binds a free port and never answers, so the list's request is still
        // pending when Sign out runs and the activity is destroyed; the host is set back first so
        // that sign-out reaches the real server.
        try (ServerSocket silent = new ServerSocket(0)) {   // the list's request waits for an answer
            prefs().edit().putString("host", "localhost:" + silent.getLocalPort()).apply();
            click(s, "Advanced settings");
            prefs().edit().putString("host", "localhost").apply();
            click(s, "Sign out");
            c.destroy();
        }
        assertFalse(Prefs.signedIn(app));
        assertEquals(SignInActivity.class.getName(), nextScreen());
        // Sign-out ends the session on the server too, so the old token is later refused with 401.
        await(() -> Api.get("localhost", "/api/me", t).code == 401);

        click(start(SettingsActivity.class), "Sign in or create an account");
        assertEquals(SignInActivity.class.getName(), nextScreen());
    }
}
