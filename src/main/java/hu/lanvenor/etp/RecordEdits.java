/*
 * Deletes medications, schedules or routines, and measurements from a vault JSON object while
 * keeping its logs readable. Before a medication, schedule or routine is removed, each log entry
 * that refers to it gets the record's name, and for schedules also the dose, copied in where those
 * fields are empty. Deleting a medication also deletes every schedule whose med_id points to it.
 * Each deletion appends a tombstone to "deleted_records". Measurements are only marked with
 * deleted_at and stay in their list.
 */
package hu.lanvenor.etp;

import org.json.JSONArray;
import org.json.JSONObject;

final class RecordEdits {
    /**
     * Creates the "deleted_records" array on first use and stores it in the vault, so later
     * tombstones are appended to the same array.
     */
    private static void tombstone(JSONObject vault, String type, String id) throws Exception {
        JSONArray deleted = vault.optJSONArray("deleted_records");
        if (deleted == null) { deleted = new JSONArray(); vault.put("deleted_records", deleted); }
        deleted.put(VaultStore.obj("type", type, "id", id, "deleted_at", VaultStore.now()));
    }

    static void medication(JSONObject vault, String id) throws Exception {
        JSONObject med = VaultStore.find(VaultStore.list(vault, "meds"), id);
        if (med == null) return;
        JSONArray log = VaultStore.list(vault, "log");
        for (int i=0;i<log.length();i++) {
            JSONObject entry = log.getJSONObject(i);
            // The name is filled in only when it is empty, so an existing med_name in a log entry
            // is never overwritten.
            if (id.equals(entry.optString("med_id")) && entry.optString("med_name").isEmpty()) entry.put("med_name", med.optString("name"));
        }
        JSONArray schedules = VaultStore.list(vault, "schedules");
        // Runs from the end because schedule may remove entries from this array, and removals
        // would then shift only elements that were already visited.
        for (int i=schedules.length()-1;i>=0;i--) if (id.equals(schedules.getJSONObject(i).optString("med_id"))) schedule(vault, schedules.getJSONObject(i).getString("id"), false);
        VaultStore.remove(VaultStore.list(vault, "meds"), id); tombstone(vault, "meds", id);
    }

    static void schedule(JSONObject vault, String id, boolean routine) throws Exception {
        String field = routine ? "routines" : "schedules";
        JSONObject item = VaultStore.find(VaultStore.list(vault, field), id);
        if (item == null) return;
        JSONArray log = VaultStore.list(vault, routine ? "routine_log" : "log");
        for (int i=0;i<log.length();i++) {
            JSONObject entry = log.getJSONObject(i);
            // An entry matches by its id field or by a due_key that starts with the id followed by
            // '|'. For example, id "s1" matches "s1|x" but not "s10|x".
            if (!id.equals(entry.optString(routine ? "routine_id" : "schedule_id")) && !entry.optString("due_key").startsWith(id + "|")) continue;
            if (routine) {
                if (entry.optString("routine_name").isEmpty()) entry.put("routine_name", item.optString("name"));
            } else {
                // The medication may already be gone, and then med_name is left as it is.
                JSONObject med = VaultStore.find(VaultStore.list(vault, "meds"), item.optString("med_id"));
                if (entry.optString("med_name").isEmpty() && med != null) entry.put("med_name", med.optString("name"));
                if (entry.optString("dose").isEmpty()) entry.put("dose", item.optString("dose"));
            }
        }
        VaultStore.remove(VaultStore.list(vault, field), id); tombstone(vault, field, id);
    }

    static void measurement(JSONObject vault, String id) throws Exception {
        JSONObject row = VaultStore.find(VaultStore.list(vault, "measurements"), id);
        // A row that is already soft-deleted is skipped, so repeated calls add no duplicate
        // tombstones.
        if (row == null || row.has("deleted_at")) return;
        row.put("deleted_at", VaultStore.now()); row.put("updated_at", VaultStore.now()); tombstone(vault, "measurements", id);
    }
}
