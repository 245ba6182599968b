/*
 * Builds the whole settings screen in code and keeps the user's choices in SharedPreferences: the
 * destination (Memoryq or an own RTMP server), the video quality, the legal links and the account
 * actions. The own-server switch controls the screen: refreshDestination, saveOwn and
 * loadPlatforms all read it to decide what to show, validate or fetch. The "Also stream to" list
 * loads only while the Advanced section is open. Network calls run on a single background thread,
 * and their results are drawn back on the UI thread from the platform list the server returns.
 * Done and the back button both go through done(), which only leaves for LiveActivity once the
 * own-server address passes validation.
 */
package com.zalvinix.live;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One screen for everything a streamer might want to change: where to stream,
 * at what quality, the other platforms (behind Advanced), and the legal
 * documents.
 */
public class SettingsActivity extends AppCompatActivity {

    /** Extra: focus the own server address field on open. */
    static final String EXTRA_FIRST_OWN = "firstOwn";

    /** The legal documents: title and page name on the service's site. */
    static final String[][] DOCS = {
            {"Terms of Use", "terms"},
            {"Streaming rules", "guidelines"},
            {"Privacy policy", "privacy"},
            {"Copyright and music", "copyright"},
            {"Other platforms and your own server", "platforms"},
            {"Disclaimers and safety", "disclaimer"}
    };

    /**
     * Preference store from Prefs.of; this screen writes the keys ownOn, ownUrl, ownKey and
     * quality.
     */
    private SharedPreferences prefs;
    /**
     * One worker thread, so restream requests run strictly in the order they are queued and never
     * overlap; onDestroy shuts it down.
     */
    private final ExecutorService pool = Executors.newSingleThreadExecutor();

    /**
     * The checked state of this switch is what refreshDestination, saveOwn and loadPlatforms all
     * read, not the stored ownOn value.
     */
    private Switch ownSwitch;
    private LinearLayout ownBox;
    private EditText ownUrl;
    private EditText ownKey;
    private TextView memoryqNote;

    /**
     * The visibility of advanced doubles as the flag for whether the platform list is on screen
     * and should be reloaded.
     */
    private Button advancedToggle;
    private LinearLayout advanced;
    private LinearLayout platformList;
    private TextView advancedNote;

    /**
     * Views are built first, then the content is set and the back callback added, and
     * refreshDestination runs last because it reads ownSwitch, ownBox, memoryqNote and advanced,
     * which must all exist by then.
     */
    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        prefs = Prefs.of(this);

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Ui.BG);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(this, 18);
        col.setPadding(pad, Ui.dp(this, 6), pad, Ui.dp(this, 40));
        scroll.addView(col);

        // Header
        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(Ui.title(this, "Settings"),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button done = Ui.button(this, "Done", Ui.ACCENT);
        done.setOnClickListener(v -> done());
        head.addView(done, new LinearLayout.LayoutParams(Ui.dp(this, 100), Ui.dp(this, 44)));
        col.addView(head);

        // ---- Destination ----
        Ui.add(col, Ui.section(this, "Destination"), 0);
        LinearLayout dest = Ui.card(this);

        memoryqNote = Ui.note(this, "");
        dest.addView(memoryqNote);

        ownSwitch = new Switch(this);
        ownSwitch.setText("Use my own RTMP server");
        ownSwitch.setTextColor(Ui.INK);
        ownSwitch.setTextSize(16);
        // The initial state is set before the listener is attached further down, so opening the
        // screen neither writes ownOn nor triggers the sign-in redirect.
        ownSwitch.setChecked(Prefs.ownServer(this));
        Ui.add(dest, ownSwitch, 12);

        ownBox = new LinearLayout(this);
        ownBox.setOrientation(LinearLayout.VERTICAL);
        ownUrl = Ui.field(this, "rtmp://your-server.com/live", false);
        ownUrl.setText(prefs.getString("ownUrl", ""));
        ownKey = Ui.field(this, "Stream key (if your server needs one)", true);
        ownKey.setText(prefs.getString("ownKey", ""));
        Ui.add(ownBox, Ui.note(this, "Server address (rtmp:// or rtmps://)"), 8);
        Ui.add(ownBox, ownUrl, 4);
        Ui.add(ownBox, Ui.note(this, "Stream key"), 10);
        Ui.add(ownBox, ownKey, 4);
        Ui.add(ownBox, Ui.note(this,
                "Vstream sends your stream straight to SERVER/KEY. Memoryq is not involved, and "
                        + "\"Also stream to\" is not available while this is on. You are responsible for your "
                        + "server - see Other platforms and your own server."), 10);
        Ui.add(dest, ownBox, 4);

        // ownOn is saved at once, before any check; switching to Memoryq while signed out leaves
        // for sign-in and closes this screen instead of refreshing it.
        ownSwitch.setOnCheckedChangeListener((b, on) -> {
            prefs.edit().putBoolean("ownOn", on).apply();
            if (!on && !Prefs.signedIn(this)) {
                // Memoryq needs an account - hand straight over to sign in.
                startActivity(new Intent(this, SignInActivity.class));
                finish();
                return;
            }
            refreshDestination();
        });

        Ui.add(col, dest, 0);

        // ---- Quality ----
        Ui.add(col, Ui.section(this, "Video quality"), 0);
        LinearLayout qcard = Ui.card(this);
        RadioGroup rg = new RadioGroup(this);
        // qs and ql are parallel arrays, so the label at index i describes the height at index i.
        int[] qs = {480, 720, 1080};
        String[] ql = {
                "480p - for weak connections (about 0.6 GB per hour)",
                "720p HD - recommended (about 1.2 GB per hour)",
                "1080p Full HD - needs a strong connection (about 2 GB per hour)"};
        for (int i = 0; i < qs.length; i++) {
            RadioButton rb = new RadioButton(this);
            // RadioGroup tracks the checked child by view id, so each button needs its own id for
            // the group to uncheck the others.
            rb.setId(View.generateViewId());
            rb.setText(ql[i]);
            rb.setTextColor(Ui.INK);
            // Checked before its listener is set, so restoring the saved choice writes nothing; a
            // stored quality outside 480, 720 and 1080 leaves all three unchecked.
            rb.setChecked(Prefs.quality(this) == qs[i]);
            final int q = qs[i];
            // A change fires for both the button turning off and the one turning on; only the one
            // turning on saves its height.
            rb.setOnCheckedChangeListener((b, on) -> {
                if (on) prefs.edit().putInt("quality", q).apply();
            });
            rg.addView(rb);
        }
        qcard.addView(rg);
        Ui.add(col, qcard, 0);

        // ---- Advanced: other platforms ----
        advancedToggle = Ui.flat(this, "Advanced settings  \u25b8");
        // This listener reads advanced, which is assigned below, which works because clicks only
        // arrive after onCreate finishes; each opening refetches the list.
        advancedToggle.setOnClickListener(v -> {
            boolean show = advanced.getVisibility() != View.VISIBLE;
            advanced.setVisibility(show ? View.VISIBLE : View.GONE);
            advancedToggle.setText(show ? "Advanced settings  \u25be" : "Advanced settings  \u25b8");
            if (show) loadPlatforms();
        });
        Ui.add(col, advancedToggle, 14);

        advanced = new LinearLayout(this);
        advanced.setOrientation(LinearLayout.VERTICAL);
        advanced.setVisibility(View.GONE);

        Ui.add(advanced, Ui.section(this, "Also stream to"), 0);
        LinearLayout acard = Ui.card(this);
        advancedNote = Ui.note(this, "");
        acard.addView(advancedNote);
        platformList = new LinearLayout(this);
        platformList.setOrientation(LinearLayout.VERTICAL);
        Ui.add(acard, platformList, 6);
        advanced.addView(acard);
        Ui.add(col, advanced, 0);

        // ---- Legal ----
        Ui.add(col, Ui.section(this, "Terms and policies"), 0);
        LinearLayout lcard = Ui.card(this);
        // Each entry's second element is the page name passed to Ui.openDoc; the first is the
        // button label.
        for (String[] d : DOCS) {
            Button b = Ui.flat(this, d[0] + "  \u203a");
            b.setOnClickListener(v -> Ui.openDoc(this, d[1]));
            lcard.addView(b);
        }
        if (Ads.privacyChoicesNeeded(this)) {
            Button pc = Ui.flat(this, "Privacy choices (ads)  \u203a");
            pc.setOnClickListener(v -> Ads.showPrivacyChoices(this));
            lcard.addView(pc);
        }
        // Stored as epoch milliseconds; the default of 0 means no agreement was recorded, and the
        // date is formatted in the device's default style.
        long agreed = prefs.getLong("agreedAt", 0L);
        if (agreed > 0) {
            Ui.add(lcard, Ui.note(this, "You agreed on "
                    + DateFormat.getDateInstance().format(new Date(agreed)) + "."), 4);
        }
        Ui.add(col, lcard, 0);

        // ---- Account ----
        Ui.add(col, Ui.section(this, "Account"), 0);
        LinearLayout ucard = Ui.card(this);
        // The account card is chosen once when the screen is built and is not rebuilt while it
        // stays open.
        if (Prefs.signedIn(this)) {
            ucard.addView(Ui.text(this, "Signed in as " + prefs.getString("username", ""),
                    16, Ui.INK, true));
            Button out = Ui.flat(this, "Sign out");
            out.setOnClickListener(v -> signOut());
            Ui.add(ucard, out, 6);
            Button del = Ui.flat(this, "Delete my account and data  \u203a");
            del.setTextColor(Ui.LIVE);
            del.setOnClickListener(v -> Ui.openWeb(this, Api.base(Prefs.host(this)) + "/privacy#delete"));
            ucard.addView(del);
        } else {
            ucard.addView(Ui.note(this, "Not signed in. Sign in to stream to Memoryq and to use "
                    + "\"Also stream to\"."));
            Button in = Ui.flat(this, "Sign in or create an account  \u203a");
            in.setOnClickListener(v -> {
                startActivity(new Intent(this, SignInActivity.class));
                finish();
            });
            Ui.add(ucard, in, 6);
        }
        Ui.add(col, ucard, 0);

        Ui.add(col, Ui.note(this, "Vstream 1.0 \u00b7 Memoryq \u00b7 support@streamhome.example"), 20);

        setContentView(scroll);
        Ui.edgeSafe(this);

        // Back is routed through done(), so leaving this way gets the same own-server validation
        // as the Done button.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                done();
            }
        });

        refreshDestination();
        // When opened with this extra, focus goes to the address field, placed after
        // refreshDestination has made ownBox visible for a checked switch.
        if (getIntent().getBooleanExtra(EXTRA_FIRST_OWN, false)) ownUrl.requestFocus();
    }

    /**
     * Example: with the switch off and channel "abc" the note reads "...free live channel - now
     * abc and your stream key...". With an empty channel the "- now" part is dropped. An open
     * Advanced section is reloaded so its note matches the switch.
     */
    private void refreshDestination() {
        boolean own = ownSwitch.isChecked();
        ownBox.setVisibility(own ? View.VISIBLE : View.GONE);
        String ch = prefs.getString("channel", "");
        memoryqNote.setText(own
                ? "Your stream goes to your own server."
                : "Memoryq (default): you get a free live channel"
                + (ch.isEmpty() ? "" : " - now " + ch)
                + " and your stream key is set up for you. Viewers watch on streamhome.example.");
        if (advanced.getVisibility() == View.VISIBLE) loadPlatforms();
    }

    /** Save the own-server fields. Returns false (and pins the error) if invalid. */
    private boolean saveOwn() {
        String url = ownUrl.getText().toString().trim();
        if (ownSwitch.isChecked() && !url.matches("(?i)^rtmps?://[^\\s/]+.*")) {
            ownUrl.setError("Start with rtmp:// or rtmps://");
            ownUrl.requestFocus();
            return false;
        }
        prefs.edit()
                .putString("ownUrl", url)
                .putString("ownKey", ownKey.getText().toString().trim())
                .apply();
        return true;
    }

    /**
     * On failure the screen stays open and a dialog offers to keep editing or to switch to
     * Memoryq; on success LiveActivity starts and this screen finishes.
     */
    private void done() {
        if (!saveOwn()) {
            // Explain why the screen won't close.
            new AlertDialog.Builder(this)
                    .setTitle("Your own server is not set up")
                    .setMessage("Enter its rtmp:// address, or go back to streaming on Memoryq.")
                    .setNegativeButton("Keep editing", null)
                    .setPositiveButton("Use Memoryq instead", (d, w) -> useMemoryq())
                    .show();
            return;
        }
        startActivity(new Intent(this, LiveActivity.class));
        finish();
    }

    /**
     * Clears the field error and stores ownOn as false without touching the switch, since the
     * screen finishes right away; signed-out users go to sign-in rather than LiveActivity.
     */
    private void useMemoryq() {
        ownUrl.setError(null);
        prefs.edit().putBoolean("ownOn", false).apply();
        startActivity(new Intent(this, Prefs.signedIn(this)
                ? LiveActivity.class : SignInActivity.class));
        finish();
    }

    private void signOut() {
        String host = Prefs.host(this);
        String token = Prefs.session(this);
        // Host and token are read before Prefs.signOut clears the session. The logout request runs
        // on its own thread, so closing this screen (which drops the pool's queue) cannot cancel
        // it; its result is ignored and the local sign-out does not wait for it.
        new Thread(() -> Api.post(host, "/api/logout", "", token)).start();
        Prefs.signOut(this);
        // Own-server mode is reset as well, so the next session starts with Memoryq as the
        // destination.
        prefs.edit().putBoolean("ownOn", false).apply();
        startActivity(new Intent(this, SignInActivity.class));
        finish();
    }

    // =================== Other platforms and your own server ===================

    private static String help(String platform) {
        switch (platform) {
            case "youtube":
                return "YouTube Studio - Create - Go live - Stream. Copy the Stream key. "
                        + "The server is filled in for you.";
            case "facebook":
                return "Facebook - Live video - Streaming software. Copy the Stream key. "
                        + "The secure (rtmps) server is filled in for you.";
            case "twitch":
                return "Twitch Creator Dashboard - Settings - Stream. Copy the Primary Stream key.";
            case "x":
                return "X Media Studio - Producer - Sources - create an RTMP source. Copy its RTMP URL "
                        + "and Stream key (X may require a Premium or verified account).";
            case "tiktok":
                return "TikTok LIVE Center / LIVE Studio - stream key. Copy the Server URL and Stream key "
                        + "(needs TikTok LIVE access).";
            default:
                return "Any RTMP or RTMPS server: its address and stream key.";
        }
    }

    /**
     * The list is cleared first. Own-server mode and being signed out each end with only a note.
     * Otherwise a "Loading..." placeholder is shown and the current host and token are captured
     * before the request is queued.
     */
    private void loadPlatforms() {
        platformList.removeAllViews();
        if (ownSwitch.isChecked()) {
            advancedNote.setText("\"Also stream to\" works when Memoryq is your destination. "
                    + "Turn off \"Use my own server\" to use it.");
            return;
        }
        if (!Prefs.signedIn(this)) {
            advancedNote.setText("Sign in to use \"Also stream to\".");
            return;
        }
        advancedNote.setText("When you go live on Memoryq, streamhome.example also sends your stream to the "
                + "platforms you switch on here, so you are live everywhere at once. Get a stream key from "
                + "each platform. Vstream is not affiliated with these platforms, and their own rules apply.");
        TextView loading = Ui.note(this, "Loading...");
        platformList.addView(loading);

        String host = Prefs.host(this);
        String token = Prefs.session(this);
        pool.execute(() -> {
            Api.Result r = Api.get(host, "/api/restream", token);
            runOnUiThread(() -> {
                // The reply can arrive after the screen has started closing, and then nothing is
                // drawn.
                if (isFinishing()) return;
                // On success drawPlatforms clears the list, placeholder included; on failure the
                // placeholder captured above is reused to show the message.
                if (r.code == 200) {
                    drawPlatforms(r.json().optJSONArray("platforms"));
                } else {
                    // 404: the server has no "Also stream to" - say so plainly.
                    loading.setText(r.code == 404
                            ? "This server does not offer \"Also stream to\" yet."
                            : r.error());
                }
            });
        });
    }

    /**
     * A missing array leaves the list empty, and entries that are not JSON objects are skipped. A
     * divider is added after every entry except the last index, so three entries give two
     * dividers.
     */
    private void drawPlatforms(JSONArray list) {
        platformList.removeAllViews();
        if (list == null) return;
        for (int i = 0; i < list.length(); i++) {
            JSONObject p = list.optJSONObject(i);
            if (p == null) continue;
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, Ui.dp(this, 10), 0, Ui.dp(this, 10));

            LinearLayout txt = new LinearLayout(this);
            txt.setOrientation(LinearLayout.VERTICAL);
            txt.addView(Ui.text(this, p.optString("label"), 16, Ui.INK, true));
            // Example: saved with keyHint "ab12" shows "Key ab12", and saved without a hint shows
            // "Key saved". A non-empty state adds " · last stream: " with the state passed through
            // Ui.mask.
            String sub = p.optBoolean("saved", false)
                    ? "Key " + p.optString("keyHint", "saved") : "Not set up";
            String st = p.optString("state", "");
            if (!st.isEmpty()) sub += " \u00b7 last stream: " + Ui.mask(st);
            txt.addView(Ui.note(this, sub));
            row.addView(txt, new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1));

            boolean saved = p.optBoolean("saved", false);
            Button edit = Ui.flat(this, saved ? "Edit" : "Set up");
            edit.setOnClickListener(v -> editPlatform(p));
            row.addView(edit, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, Ui.dp(this, 44)));

            Switch on = new Switch(this);
            // Checked before the listener is attached, so drawing the row never sends a save.
            on.setChecked(p.optBoolean("on", false));
            // A platform can only be switched on or off once a key has been saved for it.
            on.setEnabled(saved);
            on.setContentDescription("Stream to " + p.optString("label"));
            // Toggling resends the stored url with an empty key and no dialog. A failure is
            // toasted, and the list is reloaded from the server, which puts the switch back to the
            // server's state.
            on.setOnCheckedChangeListener((b, checked) ->
                    save(p.optString("platform"), checked, p.optString("url"), "", null));
            row.addView(on);

            platformList.addView(row);
            if (i < list.length() - 1) {
                View line = new View(this);
                line.setBackgroundColor(Ui.LINE);
                platformList.addView(line, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 1)));
            }
        }
    }

    /**
     * Opens a dialog to enter or change one platform's server and key. The server field is
     * prefilled with the saved url or, if that is empty, the server's defaultUrl.
     */
    private void editPlatform(JSONObject p) {
        String platform = p.optString("platform");
        String label = p.optString("label");
        boolean saved = p.optBoolean("saved", false);

        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(this, 20);
        box.setPadding(pad, Ui.dp(this, 6), pad, 0);
        box.addView(Ui.note(this, help(platform)));

        String current = p.optString("url", "");
        if (current.isEmpty()) current = p.optString("defaultUrl", "");
        EditText url = Ui.field(this, "rtmp:// or rtmps:// server address", false);
        url.setText(current);
        EditText key = Ui.field(this, saved
                ? "Saved (" + p.optString("keyHint") + ") - leave empty to keep" : "Stream key", true);
        Ui.add(box, Ui.note(this, "Server"), 12);
        Ui.add(box, url, 4);
        Ui.add(box, Ui.note(this, "Stream key"), 10);
        Ui.add(box, key, 4);
        Ui.add(box, Ui.note(this, "By saving you confirm you may stream to " + label
                + " and will follow its rules. Keep your key private - anyone with it can stream as you. "
                + "Sending to more platforms does not use more of your phone's data."), 10);

        // Errors show in the dialog itself.
        TextView err = Ui.text(this, "", 13, Ui.LIVE, false);
        Ui.add(box, err, 6);

        ScrollView sv = new ScrollView(this);
        sv.addView(box);
        AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setTitle(label)
                .setView(sv)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Save and switch on", null); // wired below so it doesn't auto-dismiss
        // Remove appears only for a saved platform and uses a normal builder listener, so the
        // dialog closes before the request finishes.
        if (saved) b.setNeutralButton("Remove", (d, w) -> remove(platform));
        AlertDialog d = b.create();
        d.setOnShowListener(x -> d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v ->
                save(platform, true, url.getText().toString().trim(),
                        key.getText().toString().trim(), d::dismiss, err)));
        d.show();
    }

    /**
     * Passing a null error view sends failures to the toast path and the list reload.
     */
    private void save(String platform, boolean on, String url, String key, Runnable ok) {
        save(platform, on, url, key, ok, null);
    }

    /** Save a platform override. {@code err}, when non-null, shows the failure in
     *  that view in the dialog; otherwise the failure becomes a toast. */
    private void save(String platform, boolean on, String url, String key, Runnable ok, TextView err) {
        String host = Prefs.host(this);
        String token = Prefs.session(this);
        String body = Api.form("platform", platform, "on", String.valueOf(on),
                "url", url, "key", key);
        pool.execute(() -> {
            Api.Result r = Api.post(host, "/api/restream/save", body, token);
            runOnUiThread(() -> {
                if (isFinishing()) return;
                if (r.code == 200) {
                    if (ok != null) ok.run();
                    drawPlatforms(r.json().optJSONArray("platforms"));
                } else if (err != null) {
                    err.setText(r.error());
                } else {
                    Ui.toast(this, r.error());
                    loadPlatforms();
                }
            });
        });
    }

    /**
     * Asks the server to drop a platform's settings, then redraws from the returned list or toasts
     * the error.
     */
    private void remove(String platform) {
        String host = Prefs.host(this);
        String token = Prefs.session(this);
        pool.execute(() -> {
            Api.Result r = Api.post(host, "/api/restream/remove", Api.form("platform", platform), token);
            runOnUiThread(() -> {
                if (r.code == 200) drawPlatforms(r.json().optJSONArray("platforms"));
                else Ui.toast(this, r.error());
            });
        });
    }

    /**
     * shutdownNow drops queued requests and interrupts the running one; results posted back
     * afterwards are skipped by the isFinishing checks in loadPlatforms and save.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        pool.shutdownNow();
    }
}
