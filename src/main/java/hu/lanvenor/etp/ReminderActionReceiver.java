/*
 * Saves a response from a reminder notification action on a worker thread; goAsync keeps the
 * broadcast pending until finish runs in the finally block. If saving fails, a message is stored
 * under "reminder_error" in the "app" preferences.
 */
package hu.lanvenor.etp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class ReminderActionReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        PendingResult result = goAsync();
        new Thread(() -> {
            // The boolean that respond returns is not checked here. Only an exception counts as a
            // failure.
            try { Reminders.respond(context, intent.getStringExtra("token"), intent.getStringExtra("key"), intent.getStringExtra("response")); }
            catch (Exception error) { context.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putString("reminder_error", "A válasz nem menthető. Nyisd meg a profilt.").apply(); }
            finally { result.finish(); }
        }).start();
    }
}
