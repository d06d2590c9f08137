/*
 * Queues reminder answers in an encrypted-named file per token and later merges them into the
 * vault logs. append reads the file, or starts a new one, adds a response with a fresh id,
 * due_key, status and timestamp, and writes it back through the Reminders file helpers. apply
 * reads the file named after store.profileId and turns each response into a row in "log" or
 * "routine_log". It saves the vault only if something changed, then deletes the file. Each applied
 * row stores the response id as reminder_action_id, so a response that is read again is skipped.
 */
package hu.lanvenor.etp;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

final class ReminderResponses {
    static void append(Context context, String token, String key, String status) throws Exception {
        File file = file(context, token);
        // A missing file starts as {"items": []}.
        JSONObject data = file.exists() ? Reminders.readFile(file) : VaultStore.obj("items", new JSONArray());
        data.getJSONArray("items").put(VaultStore.obj("id", VaultStore.id("response_"), "due_key", key,
                "status", status, "ts", VaultStore.now()));
        Reminders.writeFile(file, data);
    }

    static boolean apply(Context context, VaultStore store) throws Exception {
        File file = file(context, store.profileId); if (!file.exists()) return false;
        JSONArray responses = Reminders.readFile(file).getJSONArray("items");
        // The vault is restored from this copy if any response fails to apply.
        JSONObject backup = new JSONObject(store.vault.toString()); boolean changed = false;
        try {
            for (int i=0;i<responses.length();i++) {
                JSONObject response = responses.getJSONObject(i); String key = response.getString("due_key");
                // The schedule id is the due_key part before the first '|'. For example, "s1|x"
                // gives "s1", and a key without '|' is used whole.
                String id = key.split("\\|", -1)[0]; JSONObject schedule = VaultStore.find(VaultStore.list(store.vault, "schedules"), id);
                // Schedules are searched first, then routines. A response that matches neither is
                // skipped.
                boolean routine = schedule == null; if (routine) schedule = VaultStore.find(VaultStore.list(store.vault, "routines"), id);
                if (schedule == null) continue;
                JSONArray log = VaultStore.list(store.vault, routine ? "routine_log" : "log"); JSONObject actionMatch = null; JSONObject keyMatch = null;
                for (int j=0;j<log.length();j++) {
                    JSONObject row = log.getJSONObject(j);
                    if (response.getString("id").equals(row.optString("reminder_action_id"))) actionMatch = row;
                    if (key.equals(row.optString("due_key"))) keyMatch = row;
                }
                // Already applied earlier.
                if (actionMatch != null) continue;
                // Reuses an existing row with the same due_key; otherwise a new row is created
                // with an "rl_" or "l_" id prefix and the response timestamp as created_at.
                JSONObject row = keyMatch != null ? keyMatch : VaultStore.obj("id", VaultStore.id(routine ? "rl_" : "l_"), "due_key", key, "created_at", response.getString("ts"));
                if (keyMatch == null) log.put(row);
                // "done" becomes "done" for routines and "taken" for medications. Every other
                // status becomes "skipped".
                row.put("ts", response.getString("ts")); row.put("status", response.getString("status").equals("done") ? (routine ? "done" : "taken") : "skipped");
                row.put("reminder_action_id", response.getString("id"));
                // Name, dose and ids are copied from the current schedule or routine, and an empty
                // med_name is written if the medication no longer exists.
                if (routine) { row.put("routine_id", id); row.put("routine_name", schedule.optString("name")); }
                else { JSONObject med = VaultStore.find(VaultStore.list(store.vault, "meds"), schedule.optString("med_id")); row.put("schedule_id", id); row.put("med_id", schedule.optString("med_id")); row.put("med_name", med == null ? "" : med.optString("name")); row.put("dose", schedule.optString("dose")); }
                changed = true;
            }
            // The file is deleted even when nothing changed, so responses whose schedule no longer
            // exists are dropped.
            if (changed) store.save(); new AtomicFile(file).delete(); return changed;
        } catch (Exception error) { store.vault = backup; throw error; }
    }

    static void delete(Context context, String token) { new AtomicFile(file(context, token)).delete(); }
    private static File file(Context context, String token) {
        // Only letters, digits, '_' and '-' are allowed, so the token cannot add path separators
        // to the file name; anything else throws IllegalArgumentException.
        if (!token.matches("[a-zA-Z0-9_-]+")) throw new IllegalArgumentException(); return new File(context.getFilesDir(), "responses_" + token + ".enc");
    }
}
