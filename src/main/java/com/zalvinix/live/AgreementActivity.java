package com.zalvinix.live;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

/** First start: the terms have to be accepted before the live screen opens. */
public class AgreementActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout col = Ui.page(this);

        col.addView(Ui.title(this, "Welcome to Vstream"));
        Ui.add(col, Ui.note(this, "Before you go live, please read these documents. By tapping \"I agree\" "
                + "you accept them and confirm you are allowed to stream what your camera shows."), 8);
        LinearLayout card = Ui.card(this);
        for (String[] d : SettingsActivity.DOCS) {
            Button b = Ui.flat(this, d[0] + "  \u203a");
            b.setOnClickListener(v -> Ui.openDoc(this, d[1]));
            card.addView(b);
        }
        Ui.add(col, card, 14);

        Button agree = Ui.button(this, "I agree", Ui.ACCENT);
        agree.setOnClickListener(v -> {
            Prefs.of(this).edit().putLong("agreedAt", System.currentTimeMillis()).apply();
            startActivity(new Intent(this, LiveActivity.class));
            finish();
        });
        Ui.add(col, agree, 18);
    }
}
