/*
 * On any received broadcast, reschedules reminders off the main thread.
 */
package hu.lanvenor.etp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        // goAsync keeps the broadcast pending until finish, which runs even if rescheduling
        // throws.
        PendingResult result = goAsync();
        new Thread(() -> { try { Reminders.reschedule(context.getApplicationContext()); } finally { result.finish(); } }).start();
    }
}
