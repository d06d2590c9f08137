/*
 * Follows reminders from alarm to answer. dueMedication saves a medication with a schedule due at
 * the current minute. The tests take the next alarm from the shadow AlarmManager, send its
 * PendingIntent by hand and wait until a notification or the log shows the result. Notification id
 * 1 carries a due reminder, and id 2 carries the sound tests started from settings. An answer
 * given on the notification or on ReminderAlertActivity is checked only after locking and
 * reopening the profile. The other tests cover rescheduling after boot, blocked notifications, the
 * reminder switch, quiet hours and custom sounds.
 */
package hu.lanvenor.etp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import hu.lanvenor.etp.stubs.Screen;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

public class RemindersTest extends App {
    /**
     * The current wall-clock time shifted by the given minutes, as HH:mm; LocalTime wraps past
     * midnight, so at 23:30, at(60) gives "00:30".
     */
    private static String at(int minutes) { return LocalTime.now().plusMinutes(minutes).format(DateTimeFormatter.ofPattern("HH:mm")); }
    private ShadowAlarmManager alarms() { return shadowOf(activity.getSystemService(AlarmManager.class)); }
    private ShadowNotificationManager notifications() { return shadowOf(activity.getSystemService(NotificationManager.class)); }
    /**
     * Menu item 1 opens the settings screen.
     */
    private void settings() { shadowOf(activity).clickMenuItem(1); }
    private void dueMedication() {
        create("Anna");
        click("Gyógyszerek"); click("Új bejegyzés"); type("Név", "Algopyrin"); click("Mentés"); click("Vissza");
        click("Időzítések"); click("Új bejegyzés"); choose("Gyógyszer", "Algopyrin"); type("Adag", "1 db");
        // Only the time is typed; dates and sound keep the form's defaults.
        type("Időpontok (ÓÓ:PP, vesszővel elválasztva)", at(0)); click("Mentés"); click("Vissza");
    }

    @Test public void dueReminderIsNotifiedAndItsAnswerReachesTheLog() throws Exception {
        dueMedication();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertNotNull(alarm);
        // Sending the operation plays the part of the alarm going off, and await polls until the
        // notification exists.
        alarm.operation.send();
        await(() -> notifications().getNotification(1) != null);
        Notification shown = notifications().getNotification(1);
        assertEquals(3, shown.actions.length);
        // The three actions in order are taken, skip and remind again in five minutes.
        assertArrayEquals(new String[]{"Bevettem", "Kihagyom", "5 perc múlva"}, new String[]{
                shown.actions[0].title.toString(), shown.actions[1].title.toString(), shown.actions[2].title.toString()});
        // The taken action clears notification 1, and after reopening, the log holds a "Bevéve"
        // entry.
        shown.actions[0].actionIntent.send();
        await(() -> notifications().getNotification(1) == null);
        lock(); open("Anna", PASS); click("Gyógyszernapló");
        assertTrue(texts(), texts().contains(" • Algopyrin • 1 db • Bevéve"));
    }

    @Test public void alertScreenAnswersAndBootReschedules() throws Exception {
        dueMedication();
        AlarmManager manager = activity.getSystemService(AlarmManager.class);
        // The pending alarm is cancelled first, so the alarm awaited after the boot broadcast must
        // come from rescheduling.
        manager.cancel(alarms().peekNextScheduledAlarm().operation);
        activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        await(() -> alarms().peekNextScheduledAlarm() != null);
        alarms().peekNextScheduledAlarm().operation.send();
        await(() -> notifications().getNotification(1) != null);
        // The notification's content intent is the one that opens the alert screen, so the screen
        // is built from that saved intent.
        Intent alert = shadowOf(notifications().getNotification(1).contentIntent).getSavedIntent();
        ReminderAlertActivity screen = Robolectric.buildActivity(ReminderAlertActivity.class, alert).setup().get();
        // Answering skip closes the screen, and the log then shows "Kihagyva".
        Screen.click(screen, "Kihagyom");
        await(screen::isFinishing);
        lock(); open("Anna", PASS); click("Gyógyszernapló");
        assertTrue(texts(), texts().contains(" • Algopyrin • 1 db • Kihagyva"));
    }

    @Test public void alarmWithNotificationsOffStillSetsTheNextOne() throws Exception {
        dueMedication();
        notifications().setNotificationsEnabled(false);
        ShadowAlarmManager.ScheduledAlarm fired = alarms().peekNextScheduledAlarm();
        // Cancelling before firing means any alarm seen afterwards was newly set by the receiver.
        activity.getSystemService(AlarmManager.class).cancel(fired.operation);
        fired.operation.send();
        await(() -> alarms().peekNextScheduledAlarm() != null);
        // The new alarm is at least 25 minutes away, so firing did not just re-arm the same
        // moment.
        assertTrue(alarms().peekNextScheduledAlarm().triggerAtTime >= System.currentTimeMillis() + 25 * 60_000L);
        assertNull(notifications().getNotification(1));
        lock();
        // With notifications blocked nothing is posted, and the failure is reported on the profile
        // screen after locking.
        assertTrue(texts(), texts().contains("Az értesítések le vannak tiltva."));
    }

    @Test public void turningRemindersOffCancelsTheAlarm() {
        dueMedication();
        assertNotNull(alarms().peekNextScheduledAlarm());
        // The click turns reminders off, and the volume of 35 is saved with it as an integer in
        // prefs.
        settings(); click("Emlékeztetők bekapcsolva"); type("Hangerő (0–100)", "35"); click("Beállítások mentése");
        assertNull(alarms().peekNextScheduledAlarm());
        assertEquals(false, store().vault.optJSONObject("prefs").optBoolean("reminders_enabled"));
        assertEquals(35, store().vault.optJSONObject("prefs").opt("sound_volume"));
    }

    @Test public void quietHoursSilenceAMedicationButNotAnAllowedTimer() {
        create("Anna"); settings();
        // A window from an hour ago to an hour ahead contains the current time.
        click("Csendes órák"); type("Csendes órák kezdete (ÓÓ:PP)", at(-60)); type("Csendes órák vége (ÓÓ:PP)", at(60));
        // Without the allow option, even the timer sound test goes to the silent channel.
        click("Hangpróba: Időzítő");
        assertEquals(ReminderSounds.SILENT, notifications().getNotification(2).getChannelId());
        // Once timers are allowed, the medication sound stays silent but the timer uses its own
        // channel.
        click("Időzítő csendes órákban is szólhat");
        click("Hangpróba: Gyógyszer");
        assertEquals(ReminderSounds.SILENT, notifications().getNotification(2).getChannelId());
        click("Hangpróba: Időzítő");
        assertEquals("etp_sound_v3_sos_sos", notifications().getNotification(2).getChannelId());
    }

    @Test public void ownSoundGivesAChannelWithItAndAMissingFileFallsBack() throws Exception {
        create("Anna"); settings();
        File picked = new File(activity.getCacheDir(), "csengo.wav");
        // Seven bytes that begin with "RIFF" are enough for the file to be offered as a choice.
        Files.write(picked.toPath(), new byte[]{'R', 'I', 'F', 'F', 1, 2, 3});
        click("Saját hang hozzáadása"); pick(picked);
        choose("Gyógyszer hangja", "csengo.wav"); click("Beállítások mentése");
        // The stored choice is an id that SoundFiles.valid accepts, and the channel id is derived
        // from it.
        String choice = store().vault.getJSONObject("prefs").getString("sound_med_choice");
        assertTrue(choice, SoundFiles.valid(choice));
        settings(); click("Hangpróba: Gyógyszer");
        String channel = notifications().getNotification(2).getChannelId();
        assertEquals(ReminderSounds.channelId("med", choice), channel);
        Uri sound = activity.getSystemService(NotificationManager.class).getNotificationChannel(channel).getSound();
        assertEquals("content", sound.getScheme());
        // The channel's content URI serves the copied file; reading back all seven bytes shows the
        // copy is complete.
        try (InputStream in = activity.getContentResolver().openInputStream(sound)) { assertEquals(7, VaultStore.readAll(in, 100).length); }
        // The copy lies in the app's sounds folder, named by the choice without its first seven
        // characters; once it is deleted, the next test falls back to the built-in medication
        // channel and raw resource.
        assertTrue(new File(new File(activity.getFilesDir(), "sounds"), choice.substring(7)).delete());
        click("Hangpróba: Gyógyszer");
        channel = notifications().getNotification(2).getChannelId();
        assertEquals("etp_sound_v3_med_med", channel);
        assertEquals("android.resource://hu.lanvenor.etp/raw/etp_med", activity.getSystemService(NotificationManager.class).getNotificationChannel(channel).getSound().toString());
    }
}
