/*
 * Robolectric tests of the live screen's destination chooser, the restream status chips, the list
 * of live and recorded streams, and the banner ad box. Each test sets prefs or a session against
 * the server on localhost, opens LiveActivity and drives it by tapping visible labels and
 * answering dialogs. It then checks views, the next started Intent or the server's API. The chip
 * and monitor tests sign up first because they save restream settings or read streams with the
 * session token.
 */
package com.zalvinix.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.GradientDrawable;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.media3.exoplayer.ExoPlayer;

import com.google.android.gms.ads.AdView;

import org.junit.Test;

/** Jobs 9, 10, 12 and 14: the destination chooser, the platform chips, the channel monitor, the banner. */
public class ScreenTest extends AppTest {

    /**
     * Clicks an entry of the dialog now showing, passing the index as both list position and row
     * id; the assertions below show that entry 0 is the hosted destination and entry 1 the own
     * server.
     */
    private static void pick(int item) {
        ((AlertDialog) dialog()).getListView().performItemClick(null, item, item);
        await(() -> true);
    }

    @Test
    public void destinationChooser() {
        ownServer("", "");
        LiveActivity a = live();
        click(a, "Own server - not set up yet");
        pick(1);
        assertEquals(SettingsActivity.class.getName(), next().getComponent().getClassName());
        pick(0);   // Memoryq while signed out
        assertEquals(SignInActivity.class.getName(), next().getComponent().getClassName());
        // Leaving for sign-in finishes this live screen, so the part below opens a fresh one.
        assertTrue(a.isFinishing());

        // Once signed in with an own server set, choosing entry 0 switches to the hosted
        // destination, whose channel is only picked at start.
        signUp();
        ownServer(OWN, "key");
        a = live();
        click(a, "Own server: localhost:1935");
        pick(0);
        assertTrue(shown(a).contains("Streaming to Memoryq"));
        assertTrue(shown(a).contains("Memoryq - a free channel is picked when you start"));
    }

    private void save(String token, String platform, boolean on, String url, String key) {
        Api.post("localhost", "/api/restream/save",
                Api.form("platform", platform, "on", String.valueOf(on), "url", url, "key", key), token);
    }

    @Test
    public void oneChipPerEnabledPlatform() {
        signUp();
        String t = Prefs.session(app);
        save(t, "youtube", true, "rtmp://a.rtmp.youtube.com/live2", "k1");
        save(t, "twitch", false, "rtmp://live.twitch.tv/app", "k2");
        save(t, "custom", true, OWN, "k3");
        LiveActivity a = live();
        click(a, "Start");
        awaitText(a, "● LIVE");
        save(t, "twitch", true, "rtmp://live.twitch.tv/app", "");   // on after the start: waiting
        // Lets time pass so the chips are refreshed with the platform switched on after the start.
        later(4);
        awaitText(a, "Twitch: waiting");
        LinearLayout chips = (LinearLayout) field(a, "chips");
        // All three saved platforms now count as enabled, so there are three chips in saved order:
        // the first fails because its host can't be reached here, with the text cut by an
        // ellipsis, the second waits and the third is live on the local server.
        assertEquals(3, chips.getChildCount());
        assertChip(chips, 0, "YouTube: failed: a.rtmp.youtube.com is not reachable from...", Ui.LIVE);
        assertChip(chips, 1, "Twitch: waiting", Ui.WARN);
        assertChip(chips, 2, "Custom RTMP server: live", Ui.OK);
    }

    private static void assertChip(LinearLayout chips, int i, String text, int colour) {
        TextView chip = (TextView) chips.getChildAt(i);
        assertEquals(text, chip.getText().toString());
        // The background keeps the status colour's RGB and forces alpha to 0xDD, so a colour
        // 0xFF112233 is expected as 0xDD112233.
        assertEquals(0xDD000000 | (colour & 0xFFFFFF),
                ((GradientDrawable) chip.getBackground()).getColor().getDefaultColor());
    }

    @Test
    public void channelMonitor() {
        String me = signUp();
        LiveActivity a = live();
        ((EditText) field(a, "titleField")).setText("My show");
        click(a, "Start");
        awaitText(a, "● LIVE");
        String ch = prefs().getString("channel", "");
        click(a, "Live streams");
        awaitText(a, "You · " + ch + "  · muted while you are live");   // your stream plays when it comes up
        LinearLayout list = (LinearLayout) field(a, "streamList");
        assertTrue(((TextView) list.getChildAt(0)).getText().toString().startsWith("You · " + ch + "  ● LIVE"));
        assertEquals(0f, ((ExoPlayer) field(a, "player")).getVolume(), 0f);

        click(a, "Stop");
        answer("End stream");
        await(() -> Api.get("localhost", "/api/streams/recent", null).body.contains("My show"));
        click(a, "Hide streams");
        click(a, "Live streams");
        awaitText(a, "My show · " + me);
        click(a, "My show · " + me);
        assertTrue(shown(a).contains("Recorded: My show"));
        assertEquals(1f, ((ExoPlayer) field(a, "player")).getVolume(), 0f);

        // A long press offers removal; once confirmed, the row leaves the list and the server's
        // recent list no longer names the show.
        find(list, "My show · " + me).performLongClick();
        answer("Remove");
        await(() -> find(list, "My show · " + me) == null);
        assertTrue(!Api.get("localhost", "/api/streams/recent", null).body.contains("My show"));
    }

    @Test
    public void bannerOnlyWhileNothingIsLive() {
        ownServer(OWN, "key");
        LiveActivity a = live();
        answer("Consent");
        FrameLayout box = (FrameLayout) field(a, "adBox");
        await(() -> box.getChildAt(0) instanceof AdView);
        click(a, "Start");
        awaitText(a, "● LIVE");
        // Going live empties the ad box, and stopping puts a new AdView back.
        assertEquals(0, box.getChildCount());
        click(a, "Stop");
        answer("End stream");
        await(() -> box.getChildAt(0) instanceof AdView);
    }
}
