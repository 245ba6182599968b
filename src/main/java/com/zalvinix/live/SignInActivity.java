package com.zalvinix.live;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Sign in or create a Memoryq account; or leave Memoryq for the creator's own server. */
public class SignInActivity extends AppCompatActivity {

    private final ExecutorService pool = Executors.newSingleThreadExecutor();

    private EditText user;
    private EditText pass;
    private TextView err;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout col = Ui.page(this);

        col.addView(Ui.title(this, "Sign in to Memoryq"));
        Ui.add(col, Ui.note(this, "Memoryq gives you a free live channel. New here? Pick a username and "
                + "password and tap Create account."), 8);
        user = Ui.field(this, "Username", false);
        user.setText(Prefs.of(this).getString("username", ""));
        pass = Ui.field(this, "Password", true);
        Ui.add(col, user, 14);
        Ui.add(col, pass, 8);
        err = Ui.text(this, "", 13, Ui.LIVE, false);
        Ui.add(col, err, 6);

        Button in = Ui.button(this, "Sign in", Ui.ACCENT);
        in.setOnClickListener(v -> send("/api/login"));
        Ui.add(col, in, 12);
        Button create = Ui.flat(this, "Create account");
        create.setOnClickListener(v -> send("/api/signup"));
        Ui.add(col, create, 6);
        Button own = Ui.flat(this, "Stream to my own RTMP server instead  \u203a");
        own.setOnClickListener(v -> {
            Prefs.of(this).edit().putBoolean("ownOn", true).apply();
            startActivity(new Intent(this, SettingsActivity.class).putExtra(SettingsActivity.EXTRA_FIRST_OWN, true));
            finish();
        });
        Ui.add(col, own, 18);
    }

    private void send(String path) {
        String u = user.getText().toString().trim();
        String p = pass.getText().toString();
        if (u.isEmpty() || p.isEmpty()) {
            err.setText("Enter your username and password.");
            return;
        }
        err.setText("");
        String host = Prefs.host(this);
        pool.execute(() -> {
            Api.Result r = Api.post(host, path, Api.form("username", u, "password", p), null);
            runOnUiThread(() -> {
                if (isFinishing()) return;
                if (r.code != 200) { err.setText(r.error()); return; }
                JSONObject j = r.json();
                Prefs.of(this).edit().putString("session", j.optString("session"))
                        .putString("username", j.optString("username", u)).apply();
                startActivity(new Intent(this, LiveActivity.class));
                finish();
            });
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        pool.shutdownNow();
    }
}
