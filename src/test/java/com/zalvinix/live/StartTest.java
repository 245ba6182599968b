/*
 * Robolectric tests of the first steps: the agreement gate, sign-in and account creation, and the
 * camera preview with its permission request and quality cap. Each test drives one screen and
 * follows the next started Intent to check where the app goes.
 */
package com.zalvinix.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.pedro.library.rtmp.RtmpStream;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Jobs 1 to 3: the agreement, signing in and the camera preview. */
public class StartTest extends AppTest {

    @Test
    public void agreementComesFirstAndIsRecorded() {
        prefs().edit().remove("agreedAt").apply();
        // Without agreedAt, the live screen finishes at once and starts AgreementActivity;
        // agreeing stores a timestamp above 0 and leads back to the live screen.
        assertTrue(Robolectric.buildActivity(LiveActivity.class).setup().destroy().get().isFinishing());
        Intent i = next();
        assertEquals(AgreementActivity.class.getName(), i.getComponent().getClassName());
        click(start(AgreementActivity.class), "I agree");
        assertTrue(prefs().getLong("agreedAt", 0) > 0);
        assertEquals(LiveActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(shown(start(SettingsActivity.class)).contains("You agreed on"));
    }

    @Test
    public void signInOrCreateAnAccount() {
        start(LiveActivity.class);
        assertEquals(SignInActivity.class.getName(), next().getComponent().getClassName());
        SignInActivity s = start(SignInActivity.class);
        click(s, "Sign in");
        assertTrue(shown(s).contains("Enter your username and password."));
        // nanoTime makes the username unique, so creating the account does not clash with users
        // the server already has.
        String user = "u" + System.nanoTime();
        ((android.widget.EditText) field(s, "user")).setText(user);
        ((android.widget.EditText) field(s, "pass")).setText("secret");
        click(s, "Create account");
        await(s::isFinishing);
        assertEquals(LiveActivity.class.getName(), next().getComponent().getClassName());
        assertEquals(user, prefs().getString("username", ""));
        assertTrue(Prefs.signedIn(app));

        Prefs.signOut(app);
        s = start(SignInActivity.class);
        ((android.widget.EditText) field(s, "user")).setText(user);
        ((android.widget.EditText) field(s, "pass")).setText("wrong");
        click(s, "Sign in");
        awaitText(s, "Wrong username or password");
        // The own-server link turns own server on and opens settings with EXTRA_FIRST_OWN set.
        click(s, "Stream to my own RTMP server");
        Intent i = next();
        assertEquals(SettingsActivity.class.getName(), i.getComponent().getClassName());
        assertTrue(i.getBooleanExtra(SettingsActivity.EXTRA_FIRST_OWN, false));
        assertTrue(Prefs.ownServer(app));
    }

    @Test
    public void previewAsksForTheCameraAndStepsDownTheQuality() {
        ownServer("", "");
        LiveActivity a = start(LiveActivity.class);
        // Creating the surface triggers the permission request, and denying both permissions
        // leaves a message on screen.
        a.surfaceCreated(null);
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.CAMERA, asked[0]);
        int[] no = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        a.onRequestPermissionsResult(7, asked, no);
        assertTrue(shown(a).contains("Vstream needs the camera and microphone"));

        prefs().edit().putInt("quality", 1080).apply();
        // maxHeight is a static cap shared by every RtmpStream, so the finally block restores 1080
        // for later tests; with 1080 saved and a cap of 720, granting shows the step-down message
        // and starts the preview.
        RtmpStream.maxHeight = 720;
        try {
            shadowOf(app).grantPermissions(asked);
            a.onRequestPermissionsResult(7, asked, new int[]{0, 0});
        } finally {
            RtmpStream.maxHeight = 1080;
        }
        assertTrue(shown(a).contains("This phone streams at 720p at most"));
        assertTrue(((RtmpStream) field(a, "stream")).isOnPreview());
    }
}
