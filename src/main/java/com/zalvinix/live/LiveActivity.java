/*
 * Runs the single camera-streaming screen: it builds its whole view tree in code, keeps a camera
 * preview on a SurfaceView and pushes camera and microphone to an RTMP URL through RtmpStream. The
 * URL is either the creator's own server or, after a background sign-in and channel-claim step
 * picks a stream key, the app's hosted server. Control runs goLive, then fetchKey on the pool
 * thread for the hosted destination, then connect; the ConnectChecker callbacks then set
 * everConnected, start the clock and restream polling, retry, or call stopLive. The flags
 * starting, paused, everConnected and stoppedByUser are shared by these paths, and refreshUi
 * redraws every button and badge from them after each change. A side monitor panel polls the
 * server's live channel list and recordings on the main Handler and plays one of them in an
 * ExoPlayer that stays silent while this device streams.
 */
package com.zalvinix.live;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import com.google.android.gms.ads.AdView;
import com.pedro.common.ConnectChecker;
import com.pedro.encoder.input.sources.audio.MicrophoneSource;
import com.pedro.encoder.input.sources.audio.NoAudioSource;
import com.pedro.encoder.input.sources.video.Camera2Source;
import com.pedro.encoder.input.sources.video.NoVideoSource;
import com.pedro.library.rtmp.RtmpStream;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class LiveActivity extends AppCompatActivity implements ConnectChecker, SurfaceHolder.Callback {

    /**
     * Request code for requestPermissions; the result handler does not compare it and simply
     * re-checks both permissions.
     */
    private static final int REQUEST_PERMISSIONS = 7;

    /** Background work: server API calls. */
    private final ExecutorService pool = Executors.newFixedThreadPool(2);
    /**
     * Main-thread handler that schedules the repeating runnables tick, pollRestream and
     * pollChannels; each is removed before it is posted again so only one copy of each loop runs,
     * and onDestroy clears the handler completely.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    private SurfaceView preview;
    private LinearLayout streamList;
    private FrameLayout adBox;
    private AdView banner;
    /**
     * Their text and colours are rewritten by refreshUi after every state change, so styles set in
     * buildUi are only the starting look.
     */
    private Button startBtn, stopBtn, streamsBtn, switchBtn, muteBtn, gearBtn, closeBtn;
    private TextView badge;
    private TextView status;
    private TextView dest;
    private TextView monitorNote;
    private EditText titleField;

    private HorizontalScrollView chipScroll;
    private LinearLayout chips;

    /**
     * Created once in onCreate; it stays null when onCreate leaves early for the agreement screen,
     * which is why onResume and onDestroy test it before touching views.
     */
    private RtmpStream stream;
    /**
     * Set after the single stream-key refetch allowed when a first connection to the hosted server
     * fails; goLive resets it for each new stream.
     */
    private boolean retriedKey;
    /**
     * Destination fixed at goLive: true for the hosted server, false for an own RTMP URL; it
     * selects the status texts, restream polling and the key-retry path in onConnectionFailed.
     */
    private boolean toMemoryq;
    /**
     * Wall-clock milliseconds of the first acknowledged connection; 0 means not live yet, so a
     * reconnect after a drop keeps the original start time.
     */
    private long liveSince;
    /**
     * True while a stream is being set up before stream.isStreaming() reports it, mainly during
     * the background key fetch; busyNow and isMyStreamOn count it as busy.
     */
    private boolean starting;
    /**
     * True while video and audio are replaced by empty sources, so viewers get black silence while
     * the RTMP link stays open.
     */
    private boolean paused;
    /**
     * Maintained by the SurfaceHolder callbacks; the preview can only start while the surface
     * exists.
     */
    private boolean surfaceReady;
    /**
     * The user's mute choice, kept even while no microphone source exists and applied each time a
     * new MicrophoneSource is attached.
     */
    private boolean muted;
    private boolean everConnected;   // identifies start/resume failures vs. drops of a live stream
    private boolean stoppedByUser;   // suppress the ERROR state a teardown/force-close can produce
    /**
     * A value of 0 means the encoder was never prepared, so the first prepare() call always runs.
     */
    private int preparedFor = 0;     // quality (video height) the encoder was last prepared for

    /** Ends a running stream and closes the app; set while this screen exists. */
    static volatile Runnable stopNow;
    /** Intent extra asking this screen to end the stream. */
    static final String EXTRA_STOP = "stop";

    // --- Channel monitor (side panel, toggled with the Live streams button) ---
    private LinearLayout monitor;
    /**
     * Overlay on the player showing the current item or the last playback problem.
     */
    private TextView playerLabel;
    private SurfaceView playerSurface;
    /**
     * Created lazily by ensurePlayer and set back to null by releasePlayer when the panel closes
     * or the activity stops.
     */
    private ExoPlayer player;
    private String playingId;        // channel currently in the player, or null
    /**
     * Last successful /channels answer; drawStreams and isLiveOnServer read it, and a failed poll
     * leaves it unchanged.
     */
    private JSONArray lastChannels = new JSONArray();
    /**
     * Recorded streams from /api/streams/recent or from the answer to a delete request.
     */
    private JSONArray recent = new JSONArray();
    /**
     * Time of the last successful recordings fetch; 0 forces a fetch on the next poll and makes
     * drawRecent show "Loading...".
     */
    private long recentAt;
    private static final String REC = "rec:"; // playingId prefix for a recorded stream

    /**
     * Rewrites the badge once a second with the time since liveSince; it stops rescheduling itself
     * once the stream is down or not yet acknowledged, so onConnectionSuccess has to post it
     * again.
     */
    private final Runnable tick = new Runnable() {
        public void run() {
            if (stream == null || !stream.isStreaming() || !everConnected) return;
            long s = (System.currentTimeMillis() - liveSince) / 1000;
            // Example: s = 3725 gives 3725/3600 = 1 hour, (3725/60)%60 = 62%60 = 2 minutes and
            // 3725%60 = 5 seconds, so the badge reads "● LIVE  1:02:05".
            badge.setText(String.format(Locale.ROOT, "%s  %d:%02d:%02d",
                    paused ? "❚❚ PAUSED" : "● LIVE", s / 3600, (s / 60) % 60, s % 60));
            ui.postDelayed(this, 1000);
        }
    };

    /** Polls /api/restream while streaming to memoryq so the per-platform chips stay current. */
    private final Runnable pollRestream = new Runnable() {
        // The guard ends the loop once streaming stops or the stream goes to an own server;
        // onConnectionSuccess starts it 4 s after each connection.
        public void run() {
            if (stream == null || !stream.isStreaming() || !toMemoryq) return;
            // Host and session are read on the main thread and handed to the background task as
            // effectively final locals.
            String h = Prefs.host(LiveActivity.this);
            String tok = Prefs.session(LiveActivity.this);
            pool.execute(() -> {
                Api.Result r = Api.get(h, "/api/restream", tok);
                // Only a 200 answer redraws the chips; a failed poll leaves the previous chips on
                // screen.
                if (r.code == 200) runOnUiThread(() -> showChips(r.json().optJSONArray("platforms")));
            });
            // Rescheduled whatever the request's outcome, so a 6 s cadence continues until the
            // guard above stops it.
            ui.postDelayed(this, 6000);
        }
    };

    /**
     * Sets the screen up in a fixed order: agreement check, view tree, RtmpStream, surface
     * callback, permission request, ads, back handling, the stopNow hook, and finally any stop
     * request carried by the launching intent.
     */
    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // The agreement has to be accepted before anything else.
        if (!Prefs.agreed(this)) {
            startActivity(new Intent(this, AgreementActivity.class));
            finish();
            // Returning here leaves stream and every view null; onResume and onDestroy check
            // stream for exactly this case.
            return;
        }
        // Keeps the display on for as long as this window is shown, so preview and stream are not
        // cut by screen timeout.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        buildUi();

        // The activity is its own ConnectChecker, so connection events arrive in the onConnection*
        // methods below.
        stream = new RtmpStream(this, this);
        // Extra retry headroom for reconnects.
        stream.getStreamClient().setReTries(10);
        // preview exists only after buildUi; surfaceCreated then sets surfaceReady and tries to
        // start the preview.
        preview.getHolder().addCallback(this);

        if (!hasPermissions()) askPermissions(); // preview starts once granted + surface ready

        Ads.start(this, this::adsReady);         // banner + after-live ad once ads are ready
        Ui.edgeSafe(this);                       // keep edge buttons clear of the system gesture zone

        // Back: confirm before ending a running stream, else close the monitor, else leave the app.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            public void handleOnBackPressed() {
                // busyNow is tested first, so Back during setup or streaming always asks before
                // ending; only with nothing busy does it close the monitor, and only with the
                // monitor closed does it leave through closeApp.
                if (busyNow()) confirmStop();
                else if (monitor.getVisibility() == View.VISIBLE) toggleMonitor();
                else closeApp();
            }
        });

        // Lets other components end the stream and close the app.
        stopNow = () -> runOnUiThread(() -> {
            // showAd is false because the task is removed immediately afterwards, so no after-live
            // ad is scheduled.
            if (busyNow()) stopLive("Stream ended", false);
            finishAndRemoveTask();
        });
        // The launching intent is checked here and later intents through onNewIntent, so a stop
        // request works whether or not the screen already exists.
        handleStopIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets handleStopIntent remove the extra from the intent the
        // activity keeps.
        setIntent(intent);
        handleStopIntent(intent);
    }

    private void handleStopIntent(Intent intent) {
        // Only an explicit true extra counts; with nothing busy the extra is just cleared and no
        // stream state changes.
        if (intent != null && intent.getBooleanExtra(EXTRA_STOP, false)) {
            intent.removeExtra(EXTRA_STOP);   // so a config change can't replay it
            if (busyNow()) stopLive("Stream ended");
        }
    }

    /** Leave the app entirely - not just this screen - ending a running stream after a confirmation.
     *  Back and the close button both end up here. */
    private void closeApp() {
        // A running or starting stream gets a confirmation dialog first; declining it leaves
        // everything unchanged.
        if (busyNow()) {
            new AlertDialog.Builder(this)
                    .setTitle("End your live stream and close Vstream?")
                    .setNegativeButton("Keep streaming", null)
                    .setPositiveButton("End and close", (d, w) -> {
                        // The stream is ended without the after-live ad, since the task is removed
                        // on the next line.
                        stopLive("Stream ended", false);
                        finishAndRemoveTask();
                    }).show();
            return;
        }
        finishAndRemoveTask();   // nothing is live; close-button = leave the app
    }

    /** Paused or between takes there is NO microphone - not a muted one: it is replaced with
     *  {@link NoAudioSource}. */
    private void micOff() {
        // A RuntimeException from swapping the source is swallowed, so callers continue as if the
        // microphone were off.
        try {
            // The instanceof check makes repeated calls no-ops instead of building a new empty
            // source each time.
            if (!(stream.getAudioSource() instanceof NoAudioSource)) stream.changeAudioSource(new NoAudioSource());
        } catch (RuntimeException ignored) {}
    }

    /** Counterpart of {@link #micOff()}: give the encoder a fresh microphone, honouring 'mute'. */
    private void micOn() {
        try {
            // A microphone already attached is left alone, so its current mute state is kept.
            if (!(stream.getAudioSource() instanceof MicrophoneSource)) {
                MicrophoneSource mic = new MicrophoneSource();
                stream.changeAudioSource(mic);
                // Mute is applied after the source is attached, carrying over a choice made while
                // no microphone existed.
                if (muted) mic.mute();
            }
        } catch (RuntimeException e) {
            // Failure is reported only in the status line; the stream still goes ahead without
            // sound.
            setStatus("The microphone could not start: " + e.getMessage());
        }
    }

    /** Everything that needs the microphone or the camera yields to these. */
    private boolean busyNow() { return stream != null && (stream.isStreaming() || starting); }

    /**
     * Callback passed to Ads.start; skipped once the screen is closing or busy, because refreshUi
     * shows the banner later when the stream ends.
     */
    private void adsReady() {
        if (isFinishing() || isDestroyed() || busyNow()) return;
        showBanner();
        Ads.prepareAfterLive(this);
    }

    /** Shows the banner once the ad box has been laid out, so its width is known. */
    private void showBanner() {
        // No banner is added while ads are not ready, while one is already shown, or while a
        // stream is active.
        if (!Ads.ready() || banner != null || busyNow()) return;
        // Posting defers the work until after layout, when adBox reports its real width.
        adBox.post(() -> {
            // Conditions are checked again because a stream may have started or the activity begun
            // finishing between post and run.
            if (banner != null || busyNow() || isFinishing() || isDestroyed()) return;
            // The fallback width subtracts 112 dp, which equals the 92 dp tool column plus the
            // bottom dock's 10 dp padding on each side; on a 1080 px wide screen at density 2 that
            // is 1080 - 224 = 856 px.
            int w = adBox.getWidth() > 0 ? adBox.getWidth()
                    : getResources().getDisplayMetrics().widthPixels - Ui.dp(this, 112);
            banner = Ads.showBanner(this, adBox, w);
        });
    }

    /**
     * Clearing the field lets showBanner create a fresh banner the next time nothing is busy.
     */
    private void hideBanner() {
        Ads.hideBanner(adBox);
        banner = null;
    }

    /**
     * The root LinearLayout is horizontal by default and holds the camera stage, the hidden
     * monitor and a 92 dp tool column; this method only creates views and listeners, while
     * state-dependent looks come from refreshUi.
     */
    private void buildUi() {
        LinearLayout root = new LinearLayout(this);
        root.setBackgroundColor(Color.BLACK);
        FrameLayout stage = new FrameLayout(this);
        preview = new SurfaceView(this);
        stage.addView(preview, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        // Shared 10 dp inset for the top bar and the bottom dock.
        int p = Ui.dp(this, 10);

        // Top bar over the camera: LIVE badge + destination only.
        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.VERTICAL);
        top.setPadding(p, p, p, 0);

        badge = Ui.text(this, "OFFLINE", 13, Color.WHITE, true);
        badge.setPadding(Ui.dp(this, 10), Ui.dp(this, 4), Ui.dp(this, 10), Ui.dp(this, 4));
        badge.setBackground(Ui.round(this, 0xAA000000, 8, 0));
        top.addView(badge, new LinearLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        dest = Ui.text(this, "", 13, Color.WHITE, true);
        dest.setShadowLayer(4, 0, 1, Color.BLACK); // readable over the camera
        dest.setPadding(0, Ui.dp(this, 4), 0, Ui.dp(this, 4));
        // Tapping the destination line opens the chooser, which refuses while a stream is busy.
        dest.setOnClickListener(v -> chooseDestination());
        status = Ui.text(this, "", 12, 0xFFDDE3EA, false);
        status.setShadowLayer(4, 0, 1, Color.BLACK);
        Ui.add(top, dest, 6);
        top.addView(status);
        stage.addView(top, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        // Bottom dock: banner -> per-platform chips -> title. Chips only while something restreams.
        LinearLayout bottom = new LinearLayout(this);
        bottom.setOrientation(LinearLayout.VERTICAL);
        bottom.setPadding(p, 0, p, p);
        adBox = new FrameLayout(this); // banner container; placed above chips and title
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ap.bottomMargin = Ui.dp(this, 6);
        bottom.addView(adBox, ap);

        chipScroll = new HorizontalScrollView(this);
        chipScroll.setHorizontalScrollBarEnabled(false);
        chips = new LinearLayout(this);
        chipScroll.addView(chips);
        // Hidden until showChips finds at least one enabled platform.
        chipScroll.setVisibility(View.GONE);
        bottom.addView(chipScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        titleField = Ui.field(this, "Stream title (optional)", false);
        titleField.setBackground(Ui.round(this, 0xCC0F1419, 12, 0x55FFFFFF));
        // The last title is restored here; goLive saves the field again before each stream.
        titleField.setText(Prefs.of(this).getString("title", ""));
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tp.topMargin = Ui.dp(this, 6);
        bottom.addView(titleField, tp);
        stage.addView(bottom, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        // Width 0 with weight 1 lets stage and monitor split the free width equally; while the
        // monitor is GONE it takes no space and the stage fills it all.
        root.addView(stage, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        // Channel monitor: a player for the selected stream plus the live list. Hidden by
        // default (the camera keeps the full screen); toggled by the Live streams button.
        monitor = new LinearLayout(this);
        monitor.setOrientation(LinearLayout.VERTICAL);
        monitor.setBackgroundColor(Ui.BG);
        monitor.setPadding(Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8), 0);

        FrameLayout pf = new FrameLayout(this);
        pf.setBackgroundColor(Color.BLACK);
        playerSurface = new SurfaceView(this);
        pf.addView(playerSurface, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        playerLabel = Ui.text(this, "", 12, Color.WHITE, true);
        playerLabel.setPadding(Ui.dp(this, 8), Ui.dp(this, 3), Ui.dp(this, 8), Ui.dp(this, 3));
        playerLabel.setBackground(Ui.round(this, 0xAA000000, 6, 0));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
        lp.setMargins(Ui.dp(this, 6), Ui.dp(this, 6), 0, 0);
        pf.addView(playerLabel, lp);
        // Weight 1.1 against the list's 1 makes the player slightly taller than the list below it.
        monitor.addView(pf, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.1f));

        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 2));
        head.addView(Ui.text(this, "Live now", 14, Ui.INK, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        monitorNote = Ui.text(this, "", 11, Ui.MUTED, false);
        head.addView(monitorNote);
        monitor.addView(head);

        ScrollView ls = new ScrollView(this);
        streamList = new LinearLayout(this);
        streamList.setOrientation(LinearLayout.VERTICAL);
        ls.addView(streamList);
        monitor.addView(ls, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // Hidden at start; toggleMonitor shows it and starts polling.
        monitor.setVisibility(View.GONE);
        root.addView(monitor, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        // Right-hand tool menu - large buttons, live tools on top, Close - the one that
        // leaves the app - last.
        ScrollView menuScroll = new ScrollView(this);
        menuScroll.setBackgroundColor(0xFF111820);
        // Fill-viewport lets the weighted buttons stretch to the full height, while the 50 dp
        // minimum below makes the column scroll on short screens.
        menuScroll.setFillViewport(true);
        LinearLayout menu = new LinearLayout(this);
        menu.setOrientation(LinearLayout.VERTICAL);
        menu.setGravity(Gravity.CENTER_HORIZONTAL);
        menu.setPadding(Ui.dp(this, 6), Ui.dp(this, 6), Ui.dp(this, 6), Ui.dp(this, 6));
        menuScroll.addView(menu);

        startBtn    = menuButton("●", "Start");
        stopBtn     = menuButton("■", "Stop");
        streamsBtn  = menuButton("▦", "Live streams");
        switchBtn   = menuButton("⇄", "Switch camera");
        muteBtn     = menuButton("🎤", "Mute");
        gearBtn     = menuButton("⚙", "Settings");
        closeBtn    = menuButton("✕", "Close");
        startBtn.setOnClickListener(v -> onStartPause());
        stopBtn.setOnClickListener(v -> confirmStop());
        streamsBtn.setOnClickListener(v -> toggleMonitor());
        switchBtn.setOnClickListener(v -> switchCamera());
        muteBtn.setOnClickListener(v -> toggleMute());
        gearBtn.setOnClickListener(v -> openSettings());
        closeBtn.setOnClickListener(v -> closeApp());
        // The array order is the top-to-bottom order of the column.
        Button[] all = {startBtn, stopBtn, streamsBtn, switchBtn, muteBtn, gearBtn, closeBtn};
        for (Button b : all) {
            // Height 0 with weight 1 gives every button an equal share of the column.
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
            bp.topMargin = Ui.dp(this, 3); bp.bottomMargin = Ui.dp(this, 3);
            menu.addView(b, bp);
            b.setMinHeight(Ui.dp(this, 50));
        }
        root.addView(menuScroll, new LinearLayout.LayoutParams(Ui.dp(this, 92), ViewGroup.LayoutParams.MATCH_PARENT));

        setContentView(root);
    }

    /** One tool button: two-line label, icon big, word small. */
    private Button menuButton(String glyph, String label) {
        // The initial grey background is replaced by refreshUi on its first run.
        Button b = new Button(this);
        b.setAllCaps(false);
        b.setTextColor(Color.WHITE);
        b.setTextSize(11);
        b.setPadding(0, Ui.dp(this, 2), 0, Ui.dp(this, 2));
        b.setStateListAnimator(null);
        setMenu(b, glyph, label, 0xFF223040);
        return b;
    }

    private void setMenu(Button b, String glyph, String label, int bg) {
        // The newline puts the glyph on the first line and the word on the second.
        SpannableString s = new SpannableString(glyph + "\n" + label);
        // The span covers glyph.length() UTF-16 units, so a two-unit emoji such as the microphone
        // is enlarged whole and the label stays at normal size.
        s.setSpan(new RelativeSizeSpan(1.8f), 0, glyph.length(), 0);   // icon big, word small
        b.setText(s);
        b.setContentDescription(label);          // TalkBack gets the word, as the button's state changes
        // The background drawable is rebuilt on every call, so colour follows each state change.
        b.setBackground(Ui.round(this, bg, 12, 0));
    }

    /**
     * Derives every button, badge and destination text from stream state and the flags; it is
     * called on the main thread after each change, so callers never style views themselves.
     */
    private void refreshUi() {
        boolean live = stream != null && stream.isStreaming();
        // busy covers both an active stream and a setup still in progress.
        boolean busy = live || starting;
        if (!busy) {
            // Idle: Start in the live colour; busy and paused: Resume; busy and running: Pause.
            setMenu(startBtn, "●", "Start", Ui.LIVE);
        } else if (paused) {
            setMenu(startBtn, "▶", "Resume", Ui.OK);
        } else {
            setMenu(startBtn, "❚❚", "Pause", 0xFF3A4654);
        }
        // Disabled while a setup is in progress, except that paused keeps Resume reachable.
        startBtn.setEnabled(!starting || paused);
        enable(stopBtn, busy);
        // Stop is tinted red only while there is something to stop.
        setMenu(stopBtn, "■", "Stop", busy ? 0xFF5A2328 : 0xFF223040);

        boolean mon = monitor.getVisibility() == View.VISIBLE;
        setMenu(streamsBtn, "▦", mon ? "Hide streams" : "Live streams", mon ? Ui.ACCENT : 0xFF223040);
        // Camera switch and mute are disabled while paused, because the active sources are the
        // empty placeholders then.
        enable(switchBtn, !paused);
        setMenu(muteBtn, muted ? "🔇" : "🎤", muted ? "Unmute" : "Mute", muted ? 0xFFB3261E : 0xFF223040);
        enable(muteBtn, !paused);
        // Settings are locked while busy, matching the guard inside openSettings.
        enable(gearBtn, !busy);

        // Settings are locked mid-stream; keep the title off the camera while streaming.
        titleField.setVisibility(busy ? View.GONE : View.VISIBLE);
        // No banner while streaming.
        if (busy) hideBanner(); else showBanner();

        // Idle state: reset the badge, hide the chips and describe where the next stream will go.
        if (!busy) {
            badge.setText("OFFLINE");
            badge.setBackground(Ui.round(this, 0xAA000000, 8, 0));
            chipScroll.setVisibility(View.GONE);
            SharedPreferences sp = Prefs.of(this);
            if (Prefs.ownServer(this)) {
                String u = sp.getString("ownUrl", "");
                dest.setText((u.isEmpty() ? "Own server - not set up yet" : "Own server: " + hostOf(u)) + "  ▾ change");
            } else {
                String ch = sp.getString("channel", "");
                // An empty channel means none has been claimed yet; fetchKey picks one at start.
                dest.setText((ch.isEmpty() ? "Memoryq - a free channel is picked when you start" : "Memoryq · " + ch) + "  ▾ change");
            }
        } else if (!everConnected) {
            // CONNECTING during the negotiation (may include the stream-key refresh), LIVE only
            // once the ingest actually accepted the stream.
            badge.setText("CONNECTING");
            // Amber badge while waiting for the server to accept the stream, which can include a
            // stream-key refetch.
            badge.setBackground(Ui.round(this, 0xCCE0A21B, 8, 0));
        } else {
            // Only the colour is set while live; tick rewrites the text every second.
            badge.setBackground(Ui.round(this, paused ? 0xCC3A4654 : Ui.LIVE, 8, 0));
        }

        // Running on every redraw keeps the player volume in step with Start, Pause and Stop.
        applyPlayerVolume(); // audio follows streaming state either way
    }

    /**
     * Disabled buttons are also faded to 40 % so the state is visible.
     */
    private static void enable(Button b, boolean on) {
        b.setEnabled(on);
        b.setAlpha(on ? 1f : 0.4f);
    }

    private static String hostOf(String url) {
        String s = url.replaceFirst("^rtmps?://", "");
        int i = s.indexOf('/');
        return i > 0 ? s.substring(0, i) : s;
    }

    private void setStatus(String s) { status.setText(s); }

    // --- Channel monitor: watch live streams without leaving the app ---

    private void toggleMonitor() {
        // Hiding stops polling and releases the player, so the closed panel neither fetches nor
        // plays.
        if (monitor.getVisibility() == View.VISIBLE) {
            monitor.setVisibility(View.GONE);
            ui.removeCallbacks(pollChannels);
            releasePlayer();
        } else {
            monitor.setVisibility(View.VISIBLE);
            monitorNote.setText("Loading...");
            recentAt = 0;                      // fetch the archive now, not up to 30s from now
            ensurePlayer();
            // Any pending poll is removed before posting, so reopening cannot start a second
            // polling loop.
            ui.removeCallbacks(pollChannels);
            ui.post(pollChannels);
        }
        // Redraws so the Live streams button shows its open or closed state.
        refreshUi();
    }

    /** Polls the public server list every few seconds while the monitor is open. */
    private final Runnable pollChannels = new Runnable() {
        // Every 5 s: /channels is fetched without a token, and /api/streams/recent with the
        // session only when the last successful fetch is over 30 s old; both run on the pool and
        // results are applied on the main thread.
        public void run() {
            if (monitor.getVisibility() != View.VISIBLE) return;   // stop polling once hidden
            String host = Prefs.host(LiveActivity.this);
            pool.execute(() -> {
                Api.Result r = Api.get(host, "/channels", null);
                Api.Result rec = null;
                // recentAt = 0 always passes this test, which is how opening the panel forces an
                // immediate fetch.
                if (System.currentTimeMillis() - recentAt > 30000)
                    rec = Api.get(host, "/api/streams/recent", Prefs.session(LiveActivity.this));
                // Final copy so the main-thread lambda can read the optional result.
                final Api.Result recRes = rec;
                runOnUiThread(() -> {
                    // Recordings are stored even if the panel closed meanwhile, so the next
                    // opening shows fresh data.
                    if (recRes != null && recRes.code == 200) {
                        JSONArray ra = recRes.json().optJSONArray("streams");
                        recent = ra != null ? ra : new JSONArray();
                        recentAt = System.currentTimeMillis();
                    }
                    if (isFinishing() || monitor.getVisibility() != View.VISIBLE) return;
                    // On failure lastChannels keeps the previous list and the note shows the error
                    // text instead.
                    if (r.code == 200) {
                        JSONArray a = r.json().optJSONArray("channels");
                        lastChannels = a != null ? a : new JSONArray();
                        monitorNote.setText("");
                    } else monitorNote.setText(r.error());
                    // Redrawn after every poll, which also syncs the player with channels that
                    // ended.
                    drawStreams();
                });
            });
            // Rescheduled on every run; the visibility guard at the top ends the loop.
            ui.postDelayed(this, 5000);
        }
    };

    /** The memoryq channel of this device, or "" when streaming to an own server. */
    private String ownChannel() {
        // Returns the saved channel when the last stream went to the hosted server or own-server
        // mode is off; the value is empty if no channel was ever claimed.
        return toMemoryq || !Prefs.ownServer(this)
                ? Prefs.of(this).getString("channel", "") : "";
    }

    /**
     * Linear scan of the last channel list for an exact channelId match.
     */
    private boolean isLiveOnServer(String id) {
        for (int i = 0; i < lastChannels.length(); i++) {
            JSONObject c = lastChannels.optJSONObject(i);
            if (c != null && id.equals(c.optString("channelId"))) return true;
        }
        return false;
    }

    /**
     * Rebuilds the list from scratch on each call: the "You" row, every other live channel, a note
     * when nobody else is live, then the recordings section, and finally syncs the player.
     */
    private void drawStreams() {
        streamList.removeAllViews();
        String own = ownChannel();
        // An empty own channel counts as not live, so no lookup is made.
        boolean ownLive = !own.isEmpty() && isLiveOnServer(own);
        // Explicit "You" row FIRST so the creator always knows which stream is theirs.
        String ownText;
        if (Prefs.ownServer(this)) {
            ownText = "You · your own server (not shown on Memoryq)";
        } else if (own.isEmpty()) {
            ownText = "You · not live yet";
        } else {
            ownText = "You · " + own + (ownLive ? "  ● LIVE  (what viewers see, a few seconds behind)" : "  · not live");
        }
        // Passing null as id makes the row dim and unclickable while this device's channel is not
        // live.
        streamList.addView(row(ownLive ? own : null, ownText, true));

        // Collects every listed id, including this device's own, for the empty check and the
        // offline check below.
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < lastChannels.length(); i++) {
            JSONObject c = lastChannels.optJSONObject(i);
            if (c == null) continue;
            String id = c.optString("channelId");
            ids.add(id);
            if (id.equals(own)) continue;   // already shown as "You" above - never twice
            String title = c.optString("title", "");
            int viewers = c.optInt("viewers", 0);
            // Rows show "title · id" or just the id when the title is empty, with the viewer count
            // on a second line.
            streamList.addView(row(id, (title.isEmpty() ? id : title + " · " + id)
                            + "\n● LIVE · " + viewers + " watching", false));
        }
        // Example: ids = [own] shows the note, ids = [own, x] does not, and an empty list shows it
        // too.
        if (ids.isEmpty() || (ids.size() == 1 && ids.get(0).equals(own))) {
            TextView none = Ui.note(this, "No one else is live right now.");
            none.setPadding(Ui.dp(this, 4), Ui.dp(this, 8), 0, 0);
            streamList.addView(none);
        }
        // After the lists, a live channel in the player that has left the list is stopped, and
        // with nothing playing this device's live channel is auto-played; play calls drawStreams
        // again, but playingId is then set, so this recursion ends after one level.
        drawRecent();
        // Stop a channel currently in the player once it has gone offline.
        if (playingId != null && !playingId.startsWith(REC) && !ids.contains(playingId)) {
            // Recordings are skipped by the REC prefix test, since they never appear in the live
            // list.
            stopPlaying(playingId.equals(own) ? "Your stream is not on Memoryq right now"
                    : playingId + " has ended");
        }
        // Your stream just came up -> show your own feed first.
        if (playingId == null && ownLive) play(own);
    }

    /** Recorded streams, playable from the list. */
    private void drawRecent() {
        // Always adds the section header; the body is a loading note, an empty note, or one row
        // per recording.
        TextView head = Ui.text(this, "Recent streams", 14, Ui.INK, true);
        head.setPadding(Ui.dp(this, 4), Ui.dp(this, 14), 0, Ui.dp(this, 6));
        streamList.addView(head);
        // An empty list with recentAt still 0 means no fetch has succeeded yet, hence "Loading..."
        // rather than the empty message.
        if (recent.length() == 0) {
            TextView none = Ui.note(this, recentAt == 0 ? "Loading..."
                    : "No recorded streams yet. Streams on Memoryq can be watched again here for 30 days.");
            none.setPadding(Ui.dp(this, 4), 0, 0, 0);
            streamList.addView(none);
            return;
        }
        // Dates and times in the local zone and phone style.
        java.text.DateFormat df = java.text.DateFormat.getDateTimeInstance(
                java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT);
        // Null entries are skipped without breaking the loop.
        for (int i = 0; i < recent.length(); i++) {
            JSONObject r = recent.optJSONObject(i);
            if (r == null) continue;
            String title = r.optString("title", "");
            String user = r.optString("user", "");
            long secs = r.optLong("seconds", 0);
            // "started" is taken as milliseconds since the epoch; a missing value gives the epoch
            // itself.
            String when = df.format(new java.util.Date(r.optLong("started", 0)));
            // Example: 3725 s formats as 1:02:05 and 125 s as 2:05.
            String len = secs >= 3600 ? String.format(Locale.ROOT, "%d:%02d:%02d", secs / 3600, (secs / 60) % 60, secs % 60)
                    : String.format(Locale.ROOT, "%d:%02d", secs / 60, secs % 60);
            String text = (title.isEmpty() ? r.optString("channel") : title)
                    + (user.isEmpty() ? "" : " · " + user)
                    + "\n▶ " + when + " · " + len
                    + (r.optBoolean("mine") ? " · yours (hold to remove)" : "");
            // The id uses the REC prefix plus the path, so row highlighting matches the playingId
            // set by playRecording.
            View v = row(REC + r.optString("path"), text, false);
            // This listener replaces the play(id) listener that row installs for any non-null id.
            v.setOnClickListener(x -> playRecording(r));
            // Holding your own row removes the recording.
            if (r.optBoolean("mine")) v.setOnLongClickListener(x -> { removeRecording(r); return true; });
            // Only recordings marked "mine" get the long-press removal listener.
            streamList.addView(v);
        }
    }

    /**
     * Recordings come from the server base URL plus the entry's relative "url", unlike live
     * channels, which use the HLS base.
     */
    private void playRecording(JSONObject r) {
        ensurePlayer();
        playingId = REC + r.optString("path");
        player.setMediaItem(MediaItem.fromUri(Api.base(Prefs.host(this)) + r.optString("url")));
        player.prepare();
        player.play();
        // Volume is reapplied so a recording started while this device is live stays silent.
        applyPlayerVolume();
        String title = r.optString("title", "");
        playerLabel.setText("Recorded: " + (title.isEmpty() ? r.optString("channel") : title)
                + (isMyStreamOn() ? "  · muted while you are live" : ""));
        // Redraws the list so the chosen recording is highlighted.
        drawStreams();
    }

    /** Long-press removal of your own recording, after a confirmation. */
    private void removeRecording(JSONObject r) {
        // Deletion runs only after the dialog's positive button; host and token are read on the
        // main thread before the pool task starts.
        new AlertDialog.Builder(this)
                .setTitle("Remove this recording?")
                .setMessage("It is deleted from Memoryq and no one can watch it again.")
                .setNegativeButton("Keep it", null)
                .setPositiveButton("Remove", (d, w) -> {
                    String host = Prefs.host(this), token = Prefs.session(this);
                    String path = r.optString("path");
                    pool.execute(() -> {
                        Api.Result res = Api.post(host, "/api/streams/delete",
                                Api.form("path", path), token);
                        runOnUiThread(() -> {
                            // The delete answer carries the updated recordings list, which
                            // replaces recent directly without another fetch.
                            if (res.code == 200) {
                                JSONArray ra = res.json().optJSONArray("streams");
                                recent = ra != null ? ra : new JSONArray();
                                // A recording deleted while playing is stopped so the player does
                                // not keep a removed item.
                                if ((REC + path).equals(playingId)) stopPlaying("Recording removed");
                                drawStreams();
                                Ui.toast(this, "Recording removed");
                            } else Ui.toast(this, res.error());
                        });
                    });
                }).show();
    }

    /**
     * self rows are bold with a darker background; any row whose id equals playingId gets the blue
     * selected style.
     */
    private View row(String id, String text, boolean self) {
        TextView t = Ui.text(this, text, 13, Ui.INK, self);
        t.setPadding(Ui.dp(this, 10), Ui.dp(this, 8), Ui.dp(this, 10), Ui.dp(this, 8));
        boolean selected = id != null && id.equals(playingId);
        t.setBackground(Ui.round(this, selected ? 0xFF1F4FB0 : (self ? 0xFF1E2A36 : Ui.PANEL),
                10, selected ? Ui.ACCENT : Ui.LINE));
        // Rows with an id play it on tap; rows without one are faded to 70 %.
        if (id != null) t.setOnClickListener(v -> play(id));
        else t.setAlpha(0.7f);   // nothing to play for this row
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = Ui.dp(this, 6);
        t.setLayoutParams(lp);
        return t;
    }

    /**
     * Safe to call repeatedly; it builds the player once, binds it to the monitor surface and
     * reports playback errors in the label instead of letting them surface.
     */
    private void ensurePlayer() {
        if (player != null) return;
        player = new ExoPlayer.Builder(this).build();
        player.setVideoSurfaceView(playerSurface);
        player.addListener(new Player.Listener() {
            // Errors only change the label; playingId stays set, so tapping the row calls play
            // again and retries.
            public void onPlayerError(PlaybackException e) {
                // An ended stream leaves a stale playlist that errors - show it, don't crash.
                playerLabel.setText((playingId == null ? "" : playingId + ": ")
                        + "cannot play (it may have just started - tap it again)");
            }
        });
        // A player created while this device streams starts silent.
        applyPlayerVolume();
    }

    /**
     * Live channels play over HLS at <hls base>/live/<id>/index.m3u8; for example id "c7" loads
     * <hls base>/live/c7/index.m3u8.
     */
    private void play(String id) {
        ensurePlayer();
        playingId = id;
        String own = ownChannel();
        String h = Prefs.host(this);
        player.setMediaItem(MediaItem.fromUri(Api.hls(h) + "/live/" + id + "/index.m3u8"));
        player.prepare();
        player.play();
        applyPlayerVolume();
        playerLabel.setText((id.equals(own) ? "You · " : "")
                + id + (isMyStreamOn() ? "  · muted while you are live" : ""));
        drawStreams();   // re-highlight the selected row
    }

    /**
     * Stops playback but keeps the player for reuse; only releasePlayer frees it.
     */
    private void stopPlaying(String why) {
        playingId = null;
        if (player != null) player.stop();
        playerLabel.setText(why);
    }

    /** True while THIS device is streaming; the monitor player stays silent then. */
    private boolean isMyStreamOn() {
        // Same condition as busyNow, used for the player's audio.
        return stream != null && (stream.isStreaming() || starting);
    }

    /** Player volume follows streaming state (applied on start, on every play, and from
     *  {@link #refreshUi()} so it also covers the Start/Pause/Stop buttons). */
    private void applyPlayerVolume() {
        // 0 while this device streams and 1 otherwise; without a player there is nothing to set.
        if (player != null) player.setVolume(isMyStreamOn() ? 0f : 1f);
    }

    /**
     * Frees the player's decoders; ensurePlayer builds a new one when the panel opens or the
     * activity resumes.
     */
    private void releasePlayer() {
        playingId = null;
        if (player != null) { player.release(); player = null; }
        playerLabel.setText("");
    }

    private boolean hasPermissions() {
        // Only camera and microphone are required; the notification permission is asked for but
        // not needed to stream.
        return checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    private void askPermissions() {
        // POST_NOTIFICATIONS became a runtime permission at API 33, so it is asked for only from
        // there on.
        String[] perms = Build.VERSION.SDK_INT >= 33
                ? new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                               Manifest.permission.POST_NOTIFICATIONS}
                : new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        requestPermissions(perms, REQUEST_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        // Permissions are re-checked rather than reading results, so a refused notification
        // permission alone does not block the preview.
        if (hasPermissions()) {
            setStatus("Ready");
            startPreviewIfPossible();
        } else {
            setStatus("Vstream needs the camera and microphone. Allow them in Android Settings - Apps - Vstream.");
        }
    }

    /**
     * Prepare the encoders at the quality the user picked. Not every phone can do every mode,
     * so step down until one works. Re-runs when the quality preference changes.
     */
    private boolean prepare() {
        // The quality preference is a video height; a repeated call with the same height returns
        // at once.
        int want = Prefs.quality(this);
        if (preparedFor == want) return true;
        // width, height, kbps
        int[][] modes = {{1920, 1080, 4500}, {1280, 720, 2500}, {854, 480, 1200}};
        for (int[] m : modes) {
            // Example: want = 720 skips 1080 and tries 720, then 480; a preference below 480 skips
            // every mode and the method returns false.
            if (m[1] > want) continue;
            try {
                // Video bitrate is converted from kbps to bps (2500 becomes 2 500 000); audio is
                // always 44.1 kHz stereo at 128 kbps, and both must succeed.
                if (stream.prepareVideo(m[0], m[1], m[2] * 1000) && stream.prepareAudio(44100, true, 128 * 1000)) {
                    // The wanted height is stored, not the one that worked, so a phone that falls
                    // back is not re-probed on each call; for example want 1080 with 720 working
                    // stores 1080 and reports 720p as the limit.
                    preparedFor = want;
                    if (m[1] != want) setStatus("This phone streams at " + m[1] + "p at most");
                    return true;
                }
            } catch (IllegalArgumentException ignored) {
                // Mode rejected by the encoder; try the next, smaller one.
            }
        }
        return false;
    }

    private void startPreviewIfPossible() {
        // Called from surfaceCreated, the permission result and onResume; it does nothing until
        // both a surface and the permissions exist.
        if (!surfaceReady || !hasPermissions()) return;
        // Quality changed in Settings while we were not streaming -> drop the preview so prepare() takes effect.
        if (preparedFor != 0 && preparedFor != Prefs.quality(this) && !stream.isStreaming() && stream.isOnPreview())
            stream.stopPreview();
        // A preview stopped by the quality check above falls through here, so prepare runs with
        // the new quality.
        if (stream.isOnPreview()) return;
        if (prepare()) {
            // No microphone before a stream exists; connect() gives the encoder one.
            if (!busyNow()) micOff();
            // The microphone is removed first so a preview with no stream never holds the
            // microphone.
            stream.startPreview(preview);
        } else {
            // Reported in the status line only; the camera stays dark until prepare succeeds.
            setStatus("This phone's video encoder could not start");
        }
    }

    /**
     * The preview can only start once the surface exists, so readiness is recorded before trying.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) { surfaceReady = true; startPreviewIfPossible(); }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

    /**
     * Only the preview is stopped here; a running stream continues without the surface.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        if (stream != null && stream.isOnPreview()) stream.stopPreview();
    }

    // --- Streaming controls ---

    private void onStartPause() {
        // One button with three meanings: start when idle, resume when paused, pause when live; a
        // tap while still connecting does nothing.
        if (!stream.isStreaming() && !starting) { goLive(); return; }
        if (paused) resume();
        else if (everConnected) pause();   // no ingest link to pause while still connecting
    }

    /** Viewers get a black, silent stream until Resume. */
    private void pause() {
        // Swapping sources keeps the RTMP link open, so resuming needs no reconnect.
        try {
            stream.changeVideoSource(new NoVideoSource());
            stream.changeAudioSource(new NoAudioSource());
            // paused is set only after both swaps succeed; a failure leaves it false and reports
            // the error.
            paused = true;
            setStatus("PAUSED - viewers see a black screen and hear nothing. Tap Resume to continue.");
        } catch (RuntimeException e) {
            setStatus("Cannot pause: " + e.getMessage());
        }
        refreshUi();
    }

    private void resume() {
        try {
            // A new Camera2Source is built on each resume with the application context.
            stream.changeVideoSource(new Camera2Source(getApplicationContext()));
            MicrophoneSource mic = new MicrophoneSource();
            stream.changeAudioSource(mic);
            // Mute is reapplied to the new microphone so a muted creator stays muted after
            // resuming.
            if (muted) mic.mute();
            paused = false;
            // The status text depends on the destination chosen at goLive.
            setStatus(toMemoryq ? "You are live on live-host.example" : "You are live on your server");
        } catch (RuntimeException e) {
            setStatus("Cannot resume: " + e.getMessage());
        }
        refreshUi();
    }

    /**
     * Order matters: permissions, encoder preparation, saving the title, resetting the per-stream
     * flags, then either a direct connect to an own server or the hosted server's key fetch.
     */
    private void goLive() {
        if (!hasPermissions()) { askPermissions(); return; }
        if (!prepare()) { setStatus("This phone's video encoder could not start"); return; }
        hideKeyboard();

        String title = titleField.getText().toString().trim();
        // The title is saved before connecting because titleQuery reads it back from preferences.
        Prefs.of(this).edit().putString("title", title).apply();

        // Per-stream flags are reset so nothing carries over from a previous stream or failure.
        stoppedByUser = false; everConnected = false; retriedKey = false; paused = false;
        toMemoryq = !Prefs.ownServer(this);

        if (!toMemoryq) {
            // Own RTMP server: let the creator enter it before connecting.
            SharedPreferences sp = Prefs.of(this);
            String url = sp.getString("ownUrl", "").trim();
            String key = sp.getString("ownKey", "").trim();
            // The scheme check is case-insensitive; an invalid or empty URL opens the destination
            // chooser instead of connecting.
            if (!url.matches("(?i)^rtmps?://.+")) { chooseDestination(); return; }
            while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
            dest.setText("Own server: " + hostOf(url));
            connect(key.isEmpty() ? url : url + "/" + key, "your own server");
            return;
        }

        // The hosted server needs a session, so a signed-out user is sent to sign in and this
        // screen closes.
        if (!Prefs.signedIn(this)) { startActivity(new Intent(this, SignInActivity.class)); finish(); return; }
        // starting is set before the network step so Back, Stop and the lock on settings apply
        // during the fetch.
        starting = true;
        refreshUi();
        setStatus("Getting your channel...");
        fetchKey(); // account + free-channel setup runs off the UI thread
    }

    /** Claim ANY free channel: "auto" first, then each FREE channel of the pool. */
    private static Api.Result claimFree(String host, String token) {
        // Tries "auto" first; any answer other than 400, success, sign-out or another error, is
        // returned as it is.
        Api.Result c = Api.post(host, "/api/claim", Api.form("channel", "auto"), token);
        if (c.code != 400) return c;
        Api.Result list = Api.get(host, "/api/pool", token);
        JSONArray pool = list.json().optJSONArray("pool");
        // A failed pool request is returned itself; a 200 without a pool array returns the auto
        // claim's 400.
        if (list.code != 200 || pool == null) return list.code == 200 ? c : list;
        // Default result when no FREE entry is listed or every claim fails.
        Api.Result last = new Api.Result(409, "{\"error\":\"all channels are in use right now - please try again in a few minutes\"}");
        for (int i = 0; i < pool.length(); i++) {
            JSONObject e = pool.optJSONObject(i);
            if (e == null || !"FREE".equals(e.optString("status"))) continue;
            Api.Result r = Api.post(host, "/api/claim", Api.form("channel", e.optString("channelId")), token);
            // Stops at success or at 401; other failures are remembered and the next FREE channel
            // is tried.
            if (r.code == 200 || r.code == 401) return r;
            last = r;
        }
        return last;
    }

    /** Background: /api/me -> reuse the linked channel's key, or claim a free channel -> key + id. */
    private void fetchKey() {
        // Works on the pool thread: a key on the account is preferred, then one from an existing
        // claim, then a fresh claim; the outcome is applied on the main thread.
        String host = Prefs.host(this);
        String token = Prefs.session(this);
        pool.execute(() -> {
            String key = "", channel = "", error = null;
            boolean signedOut = false;

            Api.Result me = Api.get(host, "/api/me", token);
            // 401 means the session is no longer valid and leads to a new sign-in rather than an
            // error text.
            if (me.code == 401) signedOut = true;
            else if (me.code != 200) error = me.error();
            else {
                JSONObject j = me.json();
                JSONObject claim = j.optJSONObject("claim");
                if (!j.optString("streamKey", "").isEmpty()) {
                    key = j.optString("streamKey"); channel = j.optString("channelId", "");
                } else if (claim != null && !claim.optString("streamKey", "").isEmpty()) {
                    key = claim.optString("streamKey"); channel = claim.optString("channelId", "");
                } else {
                    Api.Result c = claimFree(host, token);
                    if (c.code == 200) { key = c.json().optString("streamKey", ""); channel = c.json().optString("channelId", ""); }
                    else if (c.code == 401) signedOut = true;
                    else error = c.error();
                }
            }

            // Final copies for the main-thread lambda.
            final String k = key, ch = channel, err = error;
            final boolean out = signedOut;
            runOnUiThread(() -> {
                // Ignore a stale callback if the user backed out meanwhile.
                if (isFinishing() || !starting) return;
                // A stale result, after the screen began finishing or the user stopped meanwhile,
                // is ignored by the check just above.
                if (out) {
                    starting = false;
                    // The session is dropped before opening sign-in so the new screen starts
                    // signed out.
                    Prefs.signOut(this);
                    Ui.toast(this, "Please sign in again");
                    startActivity(new Intent(this, SignInActivity.class));
                    finish();
                    return;
                }
                // A 200 without a key is treated like an error, with a fixed message.
                if (err != null || k.isEmpty()) {
                    starting = false;
                    setStatus(err != null ? err : "No channel is available right now - please try again in a few minutes");
                    refreshUi();
                    return;
                }
                // Key and channel are saved; ownChannel and the destination text read the channel
                // back.
                Prefs.of(this).edit().putString("key", k).putString("channel", ch).apply();
                dest.setText("Memoryq · " + ch); // make the destination unambiguous
                connect("rtmp://" + Prefs.host(this) + ":1935/live/" + k + titleQuery(k), ch);
            });
        });
    }

    /** Query part carrying the stream title (at most 40 characters), or "" without a title. */
    private String titleQuery(String key) {
        // Returns "" for an empty saved title, so the URL then carries no query.
        String title = Prefs.of(this).getString("title", "");
        if (title.isEmpty()) return "";
        // The cut counts UTF-16 units, so 41 or more characters become exactly 40.
        if (title.length() > 40) title = title.substring(0, 40);
        try {
            // "&" is used when the key already contains a query; URLEncoder turns spaces into "+".
            return (key.contains("?") ? "&" : "?") + "title=" + java.net.URLEncoder.encode(title, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) { return ""; }
    }

    /**
     * Order matters: preview, foreground service, microphone, then startStream; starting stays
     * true until startStream returns.
     */
    private void connect(String url, String label) {
        starting = true;
        // A preview is started here if none runs yet and the surface exists.
        if (!stream.isOnPreview() && surfaceReady) stream.startPreview(preview);
        setStatus("Connecting...");
        Intent i = new Intent(this, StreamService.class);
        i.putExtra("label", label);
        // From API 26 a background-started service must be launched as a foreground service.
        if (Build.VERSION.SDK_INT >= 26) startForegroundService(i); else startService(i);
        micOn(); // from here on the microphone belongs to the encoder, not the preview
        stream.startStream(url);
        // After startStream returns the busy state relies on stream.isStreaming() instead.
        starting = false;
        refreshUi();
    }

    private void confirmStop() {
        // Nothing to confirm when idle, so the dialog is skipped.
        if (stream == null || (!stream.isStreaming() && !starting)) return;
        new AlertDialog.Builder(this)
                .setTitle("End your live stream?")
                .setNegativeButton("Keep streaming", null)
                .setPositiveButton("End stream", (d, w) -> stopLive("Stream ended"))
                .show();
    }

    /** Ends the stream; showAd=false when the app is closing right after. */
    private void stopLive(String why) { stopLive(why, true); }

    /**
     * Teardown order: duration, flags and timers first, then service, stream, camera restore,
     * microphone and redraw, and only last the optional after-live ad.
     */
    private void stopLive(String why, boolean showAd) {
        // Durations only after an acknowledged connection.
        long streamed = everConnected && liveSince > 0 ? System.currentTimeMillis() - liveSince : 0;
        // Only the exact text "Stream ended" counts as ended by the user; failure texts never lead
        // to the after-live ad.
        boolean endedByYou = "Stream ended".equals(why);
        liveSince = 0;
        stoppedByUser = true; // suppress the ERROR callback a teardown can trigger
        // Clearing starting also makes a fetchKey result that arrives later be ignored.
        starting = false;
        everConnected = false;
        ui.removeCallbacks(tick);
        ui.removeCallbacks(pollRestream);
        // The foreground service is stopped before the stream itself.
        stopService(new Intent(this, StreamService.class));
        if (stream != null && stream.isStreaming()) stream.stopStream();
        // A paused stream still holds NoVideoSource, so the camera is restored for the idle
        // preview.
        if (paused) {
            try { stream.changeVideoSource(new Camera2Source(getApplicationContext())); }
            catch (RuntimeException ignored) {}
            paused = false;
        }
        micOff(); // the microphone is the encoder's only while it runs
        setStatus(why);
        refreshUi();
        // Callers that close the app pass false and stop here.
        if (!showAd) return;
        // Ad shortly after the stream has stopped; otherwise prefetch the next one.
        // Runs 700 ms later and does nothing if a new stream has started meanwhile.
        ui.postDelayed(() -> {
            // A stream started within the 700 ms cancels the ad step entirely.
            if (busyNow()) return;
            // If the stream was not ended by the user, or Ads.showAfterLive returns false, the
            // next ad is only prepared.
            if (!endedByYou || !Ads.showAfterLive(this, streamed, () -> Ads.prepareAfterLive(this))) {
                Ads.prepareAfterLive(this);
            }
        }, 700);
    }

    /**
     * Only a Camera2Source can switch, so the button does nothing while paused.
     */
    private void switchCamera() {
        try {
            Object src = stream.getVideoSource();
            if (src instanceof Camera2Source) ((Camera2Source) src).switchCamera();
        } catch (RuntimeException e) {
            // Fail by status only; an uncaught click exception is worse than denying one camera switch.
            setStatus("Cannot switch camera: " + e.getMessage());
        }
    }

    /**
     * With a microphone attached the change is immediate; otherwise only the flag changes and
     * micOn or resume applies it later.
     */
    private void toggleMute() {
        try {
            Object src = stream.getAudioSource();
            if (src instanceof MicrophoneSource) {
                MicrophoneSource mic = (MicrophoneSource) src;
                if (muted) { mic.unMute(); } else { mic.mute(); }
                // The flag flips only after mute or unmute succeeded; a thrown exception leaves it
                // unchanged.
                muted = !muted;
                setStatus(muted ? "Microphone off - viewers hear nothing" : "Microphone on");
            } else {
                // No microphone yet - remember the choice so it is honoured once the stream starts.
                muted = !muted;
                setStatus(muted ? "You will go live with the microphone off" : "You will go live with the microphone on");
            }
        } catch (RuntimeException e) {
            setStatus("Cannot change the microphone: " + e.getMessage());
        }
        refreshUi();
    }

    // --- Per-destination status for the multiplexed stream ---

    /**
     * One chip per enabled fan-out platform: "live", "waiting", or masked error state,
     * from the server's per-destination state (/api/restream).
     */
    private void showChips(JSONArray platforms) {
        // Rebuilds the chips on every poll; a missing platforms array hides the row.
        chips.removeAllViews();
        if (platforms == null) { chipScroll.setVisibility(View.GONE); return; }
        int shown = 0;
        for (int k = 0; k < platforms.length(); k++) {
            JSONObject p = platforms.optJSONObject(k);
            // Platforms not switched "on" get no chip.
            if (p == null || !p.optBoolean("on", false)) continue;
            String state = p.optString("state", "");
            String label = p.optString("label", p.optString("platform"));
            // Colour by state: "live" uses OK, any state starting with "failed" uses the live red,
            // anything else uses WARN.
            int color = state.equals("live") ? Ui.OK
                    : (state.startsWith("failed") ? Ui.LIVE : Ui.WARN);
            // An empty state reads "waiting"; other non-live states pass through Ui.mask before
            // display.
            String text = label + ": " + (state.isEmpty() ? "waiting" : (state.equals("live") ? "live" : Ui.mask(state)));
            // Example: a 70-character text becomes its first 57 characters plus "...", 60 in
            // total.
            if (text.length() > 60) text = text.substring(0, 57) + "...";
            TextView chip = Ui.text(this, text, 12, Color.WHITE, true);
            chip.setPadding(Ui.dp(this, 10), Ui.dp(this, 5), Ui.dp(this, 10), Ui.dp(this, 5));
            // Keeps the colour's RGB and replaces its alpha with 0xDD; for example 0xFF2E7D32
            // becomes 0xDD2E7D32.
            chip.setBackground(Ui.round(this, 0xDD000000 | (color & 0x00FFFFFF), 14, 0));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.rightMargin = Ui.dp(this, 6);
            chips.addView(chip, lp);
            shown++;
        }
        // The row shows only if at least one chip was added.
        chipScroll.setVisibility(shown > 0 ? View.VISIBLE : View.GONE);
    }

    /** Pick where the stream goes: Memoryq (default) or the creator's own RTMP server. */
    private void chooseDestination() {
        // The destination cannot change while a stream is busy, since the URL is already in use.
        if (stream != null && (stream.isStreaming() || starting)) {
            Ui.toast(this, "End the stream to change where it goes");
            return;
        }
        boolean own = Prefs.ownServer(this);
        String url = Prefs.of(this).getString("ownUrl", "");
        // Index 0 is the hosted server and index 1 the own server; the current mode is
        // preselected.
        String[] items = {"Memoryq (free channel, default)", url.isEmpty() ? "My own RTMP server (set it up)" : "My own server: " + hostOf(url)};
        new AlertDialog.Builder(this)
                .setTitle("Stream to")
                .setSingleChoiceItems(items, own ? 1 : 0, (d, which) -> {
                    // Choosing an entry closes the dialog at once, without a confirm button.
                    d.dismiss();
                    if (which == 0) {
                        Prefs.of(this).edit().putBoolean("ownOn", false).apply();
                        // Switching to the hosted server while signed out opens sign-in and closes
                        // this screen.
                        if (!Prefs.signedIn(this)) { startActivity(new Intent(this, SignInActivity.class)); finish(); return; }
                        setStatus("Streaming to Memoryq");
                        refreshUi();
                    } else {
                        // A valid saved URL just switches modes; otherwise own mode is saved and
                        // Settings open so the URL can be entered.
                        if (url.matches("(?i)^rtmps?://.+")) {
                            Prefs.of(this).edit().putBoolean("ownOn", true).apply();
                            setStatus("Streaming to your own server");
                            refreshUi();
                        } else { Prefs.of(this).edit().putBoolean("ownOn", true).apply(); openSettings(); }
                    }
                }).setNegativeButton("Cancel", null).show();
    }

    private void openSettings() {
        // Settings are locked while busy, matching the disabled gear button.
        if (stream != null && (stream.isStreaming() || starting)) {
            Ui.toast(this, "End the stream to change settings");
            return;
        }
        startActivity(new Intent(this, SettingsActivity.class));
    }

    /** Close the keyboard before going live. */
    private void hideKeyboard() {
        InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // The token of the title field identifies the window whose keyboard is hidden.
        if (im != null) im.hideSoftInputFromWindow(titleField.getWindowToken(), 0);
        titleField.clearFocus();
    }

    // --- ConnectChecker callbacks (may arrive off the UI thread) ---

    @Override public void onConnectionStarted(String url) { }

    /**
     * Marks the stream as accepted, starts the clock only on the first success, then restarts the
     * badge timer, the restream poll for the hosted server and, if open, the monitor poll.
     */
    @Override public void onConnectionSuccess() {
        runOnUiThread(() -> {
            // From here failures count as drops of a live stream rather than start failures.
            everConnected = true;
            // A reconnect after a drop keeps the clock; stopLive() resets it for the next stream.
            if (liveSince == 0) liveSince = System.currentTimeMillis();
            setStatus(toMemoryq ? "You are live on live-host.example" : "You are live on your server");
            refreshUi();
            // Callbacks are removed before each post so a reconnect does not start a second timer.
            ui.removeCallbacks(tick);
            ui.post(tick);
            ui.removeCallbacks(pollRestream);
            // The first restream poll waits 4 s, then pollRestream repeats every 6 s.
            if (toMemoryq) ui.postDelayed(pollRestream, 4000);
            if (monitor.getVisibility() == View.VISIBLE) {
                ui.removeCallbacks(pollChannels);
                ui.postDelayed(pollChannels, 3000);   // show YOUR stream, seconds behind live
            }
        });
    }

    /**
     * Ignored after a user stop; a drop of a live stream tries the library's retry, a first
     * failure to the hosted server refetches the key once, and anything else ends the stream.
     */
    @Override public void onConnectionFailed(String reason) {
        runOnUiThread(() -> {
            // Teardown can raise failure callbacks; stoppedByUser keeps them from replacing the
            // stop message.
            if (stoppedByUser) return;
            // When reTry refuses (retries exhausted), the code falls through to stopLive below.
            if (everConnected) {
                // Dropped while streaming: let the library's retry reconnect.
                if (stream.getStreamClient().reTry(5000, reason, null)) {
                    // The stream stays up while the library retries after 5 s.
                    setStatus("Connection lost - reconnecting...");
                    return;
                }
            } else if (toMemoryq && !retriedKey) {
                // Never came up -> fetch the key once more.
                retriedKey = true;
                // The failed attempt is stopped before the key is fetched again.
                if (stream.isStreaming()) stream.stopStream();
                // The saved key is removed; fetchKey takes its key from the account answer, not
                // from this entry.
                Prefs.of(this).edit().remove("key").apply();
                // starting must be true, or fetchKey's stale-result check would drop the new key.
                starting = true;
                setStatus("Getting a fresh stream key...");
                fetchKey();
                return;
            }
            // The reason passes through Ui.mask before being shown.
            stopLive("Could not connect: " + Ui.mask(reason));
        });
    }

    @Override public void onNewBitrate(long bitrate) {
    }

    @Override public void onDisconnect() {
        runOnUiThread(() -> {
            // A disconnect during setup, after a user stop, or while still streaming is ignored;
            // otherwise the stream is ended with "Disconnected".
            if (!stoppedByUser && !starting && !stream.isStreaming()) stopLive("Disconnected");
        });
    }
    @Override public void onAuthError() {
        // Auth failures end the stream immediately with advice for the current destination.
        runOnUiThread(() -> stopLive(toMemoryq
                ? "Memoryq did not accept the stream key - sign out and in again"
                : "Your server did not accept the stream key - check it in Settings"));
    }
    @Override public void onAuthSuccess() { }

    @Override // the ad pauses WITH the activity, never ahead of it
    protected void onPause() {
        if (banner != null) banner.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        // With stream null the agreement redirect is in progress and nothing else is done.
        super.onResume();
        // onCreate returned early (agreement not accepted yet): nothing is set up.
        if (stream == null) return;
        if (banner != null) banner.resume();
        // Idle only: check sign-in for the hosted destination and restart the preview, for example
        // after returning from Settings with a new quality.
        if (!stream.isStreaming() && !starting) {
            // Memoryq needs sign-in; own-server streaming does not.
            if (!Prefs.ownServer(this) && !Prefs.signedIn(this)) {
                startActivity(new Intent(this, SignInActivity.class));
                finish();
                return;
            }
            startPreviewIfPossible();
        }
        // A monitor left open resumes with a new player and an immediate poll, since onStop
        // released both.
        if (monitor.getVisibility() == View.VISIBLE) {
            ensurePlayer();
            ui.removeCallbacks(pollChannels);
            ui.post(pollChannels);
        }
        refreshUi();
    }

    /** Monitor playback must not continue when the Activity leaves the screen. */
    @Override
    protected void onStop() {
        // Polling stops and the player is released whenever the screen is no longer visible.
        super.onStop();
        ui.removeCallbacks(pollChannels);
        if (player != null) releasePlayer();
    }

    @Override
    protected void onDestroy() {
        // Cleans up in order: static hook, scheduled callbacks, banner, background pool, player,
        // service, then stream and preview.
        super.onDestroy();
        // Clearing the static hook stops other components from reaching a destroyed activity.
        stopNow = null;
        // Removes every pending runnable, including the delayed after-live ad step.
        ui.removeCallbacksAndMessages(null);
        // onCreate returned early (agreement not accepted yet): no views were built.
        if (stream != null) hideBanner();
        // shutdownNow drops queued API requests and interrupts running ones.
        pool.shutdownNow();
        if (stream != null) releasePlayer();
        // The foreground service is stopped even when onCreate left early, since stopService on a
        // stopped service does nothing.
        stopService(new Intent(this, StreamService.class));
        if (stream != null) {
            // A stream still running here is stopped with the activity, before the preview.
            if (stream.isStreaming()) stream.stopStream();
            if (stream.isOnPreview()) stream.stopPreview();
        }
    }
}
