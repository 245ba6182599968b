/*
 * Robolectric tests of streaming from LiveActivity: going live on the hosted destination or an own
 * server, retrying with a fresh key, pause, mute and camera switch, reconnecting after a drop,
 * stopping and leaving, and the StreamService notification. Local sockets play the server side. A
 * client Socket to port 1935 takes a channel by sending one line, and a ServerSocket on a free
 * port acts as the own server, reading one line and answering OK. Each test then waits for status
 * texts and checks fields of the activity or its stream.
 */
package com.zalvinix.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.widget.EditText;

import com.pedro.encoder.input.sources.audio.MicrophoneSource;
import com.pedro.encoder.input.sources.video.Camera2Source;
import com.pedro.library.rtmp.RtmpStream;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Jobs 4 to 8, 11, 13 and 20: going live, the controls while live, drops, leaving, the notification. */
public class StreamTest extends AppTest {

    @Test
    public void goLiveOnMemoryq() {
        signUp();
        LiveActivity a = live();
        ((EditText) field(a, "titleField")).setText("Hello there");
        click(a, "Start");
        awaitText(a, "You are live on live-host.example");
        awaitText(a, "● LIVE");
        String ch = prefs().getString("channel", "");
        // The service started for the stream carries the channel as its "label" extra.
        assertEquals(ch, shadowOf(app).getNextStartedService().getStringExtra("label"));
        JSONArray live = Api.get("localhost", "/channels", null).json().optJSONArray("channels");
        String title = null;
        // The public channel list is scanned for this channel to read the title it went live with.
        for (int i = 0; i < live.length(); i++) {
            if (live.optJSONObject(i).optString("channelId").equals(ch)) title = live.optJSONObject(i).optString("title");
        }
        assertEquals("Hello there", title);
    }

    @Test
    public void oneFreshKeyAfterARefusedFirstConnection() throws Exception {
        signUp();
        JSONObject c = Api.post("localhost", "/api/claim", Api.form("channel", "auto"), Prefs.session(app)).json();
        // While another socket holds the key's channel, the app first shows it is getting a fresh
        // key, and it goes live once that socket closes.
        try (Socket elsewhere = new Socket("localhost", 1935)) {
            // The channel is live from elsewhere, so the ingest closes this device's connection unanswered.
            assertEquals("OK", send(elsewhere, "/live/" + c.getString("streamKey")));
            LiveActivity a = live();
            click(a, "Start");
            awaitText(a, "Getting a fresh stream key...");
            elsewhere.close();
            // A short pause gives the ingest time to see the other connection gone before the
            // app's next attempt.
            Thread.sleep(300);
            awaitText(a, "You are live on live-host.example");

            click(a, "Stop");
            answer("End stream");
            // When the channel is taken again after a stop, the next start reports the closed
            // connection as an error rather than fetching another key.
            try (Socket again = new Socket("localhost", 1935)) {
                assertEquals("OK", send(again, "/live/" + c.getString("streamKey")));
                click(a, "Start");
                awaitText(a, "Could not connect: closed by the server before an answer");
            }
        }
    }

    /**
     * Sends one newline-ended line and returns the first reply line, or null if the server closes
     * without answering.
     */
    private static String send(Socket s, String line) throws Exception {
        s.getOutputStream().write((line + "\n").getBytes());
        return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
    }

    @Test
    public void goLiveToOwnServer() {
        ownServer("", "");
        LiveActivity a = live();
        click(a, "Start");
        // With no own server set up, Start opens the destination dialog instead of going live.
        assertTrue(texts(dialog().getWindow().getDecorView()).contains("Stream to"));
        dialog().dismiss();

        a = liveOn(OWN + "/");
        assertTrue(shown(a).contains("Own server: localhost:1935"));
        click(a, "Stop");
        answer("End stream");
        // A key the local ingest does not accept makes Start report a refused key.
        ownServer("rtmp://localhost:1935/live", "not-a-key");
        click(a, "Start");
        awaitText(a, "Your server did not accept the stream key - check it in Settings");
    }

    @Test
    public void pauseAndResume() {
        LiveActivity a = liveOn(OWN);
        click(a, "Pause");
        assertTrue(shown(a).contains("PAUSED - viewers see a black screen"));
        click(a, "Resume");
        assertTrue(shown(a).contains("You are live on your server"));
        assertTrue(shown(a).contains("Pause"));
    }

    @Test
    public void stopAfterConfirmingThenTheAfterLiveAd() {
        ownServer(OWN, "key");
        LiveActivity a = live();
        answer("Consent");
        click(a, "Start");
        awaitText(a, "● LIVE");
        set(a, "liveSince", System.currentTimeMillis() - Ads.MIN_STREAM_FOR_AD);   // live long enough
        click(a, "Stop");
        answer("End stream");
        assertTrue(shown(a).contains("Stream ended"));
        assertTrue(shown(a).contains("OFFLINE"));
        // The after-live ad is loaded on the main looper's next turn, so time must pass before its
        // Close button can be answered.
        later(1);
        answer("Close");   // the after-live ad
    }

    @Test
    public void muteChosenBeforeGoingLiveAndSwitchCamera() {
        ownServer(OWN, "key");
        LiveActivity a = live();
        click(a, "Mute");
        assertTrue(shown(a).contains("You will go live with the microphone off"));
        click(a, "Start");
        awaitText(a, "You are live on your server");
        RtmpStream stream = (RtmpStream) field(a, "stream");
        assertTrue(((MicrophoneSource) stream.getAudioSource()).isMuted());
        click(a, "Unmute");
        assertTrue(!((MicrophoneSource) stream.getAudioSource()).isMuted());
        click(a, "Switch camera");
        assertTrue(((Camera2Source) stream.getVideoSource()).isFrontCamera());
    }

    @Test
    public void aDropReconnectsAndAStopNobodyAskedForSaysDisconnected() throws Exception {
        // Answering the first connection and closing it at once makes a drop that the app retries.
        try (ServerSocket own = new ServerSocket(0)) {
            ownServer("rtmp://localhost:" + own.getLocalPort() + "/app", "key");
            LiveActivity a = live();
            click(a, "Start");
            answerOk(own).close();
            awaitText(a, "Connection lost - reconnecting...");
            Object since = field(a, "liveSince");
            // Time passes for the reconnect attempt, which answerOk then accepts.
            later(5);
            try (Socket s = answerOk(own)) {
                awaitText(a, "You are live on your server");
                assertEquals(since, field(a, "liveSince"));   // the clock goes on
                ((RtmpStream) field(a, "stream")).stopStream();
                awaitText(a, "Disconnected");
            }
        }
    }

    /**
     * Blocks until the app connects, reads its first line and answers OK; the caller closes the
     * returned socket.
     */
    private static Socket answerOk(ServerSocket own) throws Exception {
        Socket s = own.accept();
        new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
        s.getOutputStream().write("OK\n".getBytes());
        return s;
    }

    @Test
    public void leavingAsksFirstWhileLive() {
        ownServer(OWN, "key");
        LiveActivity a = live();
        click(a, "Live streams");
        // Back with the stream list open only closes the list; while live, Back and Close each ask
        // before ending, and "End and close" finishes the screen.
        a.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shown(a).contains("Live streams"));
        click(a, "Start");
        awaitText(a, "● LIVE");
        a.getOnBackPressedDispatcher().onBackPressed();
        answer("End stream");
        assertTrue(shown(a).contains("Stream ended"));
        click(a, "Start");
        awaitText(a, "● LIVE");
        click(a, "Close");
        answer("End and close");
        assertTrue(a.isFinishing());
    }

    @Test
    public void foregroundNotificationSaysWhereAndEndsTheStream() {
        LiveActivity a = liveOn(OWN);
        Intent started = shadowOf(app).getNextStartedService();
        // Builds the service from the Intent the activity started and runs its start command, so
        // it posts its foreground notification.
        StreamService s = Robolectric.buildService(StreamService.class, started).create().startCommand(0, 1).get();
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("Streaming to your own server", n.extras.getString(Notification.EXTRA_TEXT));
        // Handing the notification's first action Intent back to the live screen ends the stream.
        liveScreen.newIntent(shadowOf(n.actions[0].actionIntent).getSavedIntent());
        awaitText(a, "Stream ended");

        click(a, "Start");
        awaitText(a, "● LIVE");
        // Removing the task while live finishes the activity.
        s.onTaskRemoved(null);
        assertTrue(a.isFinishing());
    }
}
