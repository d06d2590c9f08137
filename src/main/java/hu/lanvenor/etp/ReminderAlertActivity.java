/*
 * Full-screen reminder alert that appears over the lock screen and keeps the screen on for the
 * active reminder named by a token. render asks Reminders.active for that reminder, builds the
 * view in code with answer buttons for each item, and closes the activity when nothing is active
 * or building fails. An answer is saved through Reminders.respond on a worker thread, and the busy
 * flag makes every button ignore taps until the result comes back on the UI thread. After a
 * successful save the screen is built again from the current active state.
 */
package hu.lanvenor.etp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ReminderAlertActivity extends Activity {
    /**
     * Comes from the latest intent and is replaced when a new intent arrives.
     */
    private String token;
    private boolean busy;

    /**
     * Rounds to the nearest pixel. For example, 52 dp at density 2.75 gives 143.0 + 0.5, which
     * truncates to 143.
     */
    private int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density + 0.5f); }
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // FLAG_SECURE keeps the health information out of screenshots and out of the recent-apps
        // preview.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SECURE);
        // From API 27 the activity methods are used; older releases need the equivalent window
        // flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) { setShowWhenLocked(true); setTurnScreenOn(true); }
        else getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        token = getIntent().getStringExtra("token"); render();
    }
    /**
     * setIntent makes getIntent return the newest reminder, and the view is rebuilt for its token.
     */
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); token = intent.getStringExtra("token"); render(); }
    private void text(LinearLayout root, String value, int size) {
        TextView v = new TextView(this); v.setText(value); v.setTextSize(size);
        v.setTextColor(Color.rgb(15,23,42)); v.setPadding(0,dp(8),0,dp(8)); root.addView(v);
    }
    private void button(LinearLayout root, String label, Runnable action) {
        Button b = new Button(this); b.setText(label); b.setAllCaps(false); b.setMinHeight(dp(52));
        // Taps are ignored while an earlier answer is still being saved.
        b.setOnClickListener(v -> { if (!busy) action.run(); });
        root.addView(b, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }
    private void answer(String key, String response) {
        busy = true; new Thread(() -> {
            Exception failure = null;
            // A false result means the reminder is no longer current, so it is raised as an error
            // carrying that message.
            try { if (!Reminders.respond(this, token, key, response)) throw new Exception("Ez a jelzés már nem aktuális. Nyisd meg a profilt."); }
            catch (Exception e) { failure = e; }
            final Exception saveFailure = failure;
            runOnUiThread(() -> {
                busy = false;
                // The activity may have been destroyed while the worker ran. busy is still
                // cleared, but no UI is shown.
                if (isDestroyed()) return;
                // An exception without a message falls back to the generic "cannot save" text.
                if (saveFailure != null) new AlertDialog.Builder(this).setMessage(saveFailure.getMessage() == null ?
                        "A válasz nem menthető. Nyisd meg a profilt." : saveFailure.getMessage())
                        .setPositiveButton("Rendben", null).show();
                else {
                    Toast.makeText(this, response.equals("snooze") ? "Új jelzés 5 perc múlva." :
                            "Válasz mentve. A napló a profil megnyitásakor frissül.", Toast.LENGTH_LONG).show();
                    render();
                }
            });
        }).start();
    }
    private void render() {
        try {
            JSONObject active = Reminders.active(this, token);
            // The reminder is no longer active or is unknown, so there is nothing to show.
            if (active == null) { finish(); return; }
            ScrollView scroll = new ScrollView(this);
            scroll.setBackgroundColor(Color.rgb(240,253,250)); scroll.setFitsSystemWindows(true);
            LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding(dp(24),dp(32),dp(24),dp(24)); scroll.addView(root);
            text(root, "E.T.P. figyelmeztetés", 28);
            text(root, "Elérkezett a beállított időpont. Válassz az alábbi lehetőségek közül.", 17);
            JSONArray items = active.getJSONArray("items");
            for (int i=0;i<items.length();i++) {
                JSONObject item = items.getJSONObject(i); String key = item.getString("key"); String kind = item.getString("kind");
                // Shows the part of the key after its last '|'. For example, key "s1|x" is shown
                // as "x", and a key without '|' is shown whole.
                text(root, ReminderSounds.title(kind) + " · " + key.substring(key.lastIndexOf('|') + 1), 23);
                // Medications get "taken" and "skip" buttons; every other kind gets only "done",
                // plus snooze.
                button(root, kind.equals("med") ? "Bevettem" : "Kész", () -> answer(key, "done"));
                if (kind.equals("med")) button(root, "Kihagyom", () -> answer(key, "skipped"));
                button(root, "5 perc múlva", () -> answer(key, "snooze"));
            }
            // Brings MainActivity to the front with CLEAR_TOP and closes the alert.
            button(root, "Részletek megnyitása", () -> { startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP)); finish(); });
            button(root, "Ablak bezárása", this::finish);
            text(root, "A részletes egészségadatokhoz PIN vagy jelszó szükséges. A mérési emlékeztető Kész gombja nem rögzít mérési értéket.", 14);
            setContentView(scroll);
        } catch (Exception e) { finish(); }
    }
}
