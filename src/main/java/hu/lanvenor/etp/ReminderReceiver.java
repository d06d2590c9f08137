/*
 * Runs Reminders.fire with the application context on a worker thread; goAsync keeps the broadcast
 * pending until finish runs in the finally block, even if fire throws.
 */
package hu.lanvenor.etp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReminderReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        PendingResult result = goAsync();
        new Thread(() -> {
            try {
                Reminders.fire(context.getApplicationContext());
            } finally {
                result.finish();
            }
        }).start();
    }
}
