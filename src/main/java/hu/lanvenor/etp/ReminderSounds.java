/*
 * Maps reminder kinds to sound choices and Android notification channels, and decides when a
 * reminder should play silently. KINDS, CHOICES and LABELS are parallel arrays: the first four
 * choices are the bundled sounds for the four kinds in order, and the fifth, "none", means silent.
 * A choice is read from settings per kind, checked against SoundFiles or the built-in list, and
 * turned into a channel id that encodes both the kind and the choice. Android does not let an app
 * change a channel's sound after creating it, so a new choice gets its own channel, and
 * ensureChannel creates a channel only when it does not exist yet.
 */
package hu.lanvenor.etp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;

import java.time.LocalTime;

import org.json.JSONObject;

public final class ReminderSounds {
    private ReminderSounds() { }
    /**
     * Channel id for choice "none"; createDefaults creates it with no sound and no vibration.
     */
    public static final String SILENT = "etp_silent";
    public static final String[] KINDS = {"med","routine","measure","sos"};
    public static final String[] CHOICES = {"med.wav","routine.wav","measure.wav","sos.wav","none"};
    public static final String[] LABELS = {"E.T.P. gyógyszerhang","E.T.P. rutinhang","E.T.P. méréshang","Alarm – időzítő","Néma"};
    /**
     * Unknown kinds get the medication title, matching the "med" fallback in normalizeKind.
     */
    public static String title(String kind) { switch (kind) { case "routine": return "Rutin"; case "measure": return "Mérés"; case "sos": return "Időzítő"; default: return "Gyógyszer"; } }
    public static String normalizeKind(String value) { for (String kind : KINDS) if (kind.equals(value)) return kind; return "med"; }

    public static String choice(JSONObject settings, String kind) {
        // Reads "sound_<kind>_choice" with "<kind>.wav" as the default. For example, "routine"
        // reads "sound_routine_choice" and falls back to "routine.wav".
        String category = normalizeKind(kind); String value = settings.optString("sound_" + category + "_choice", category + ".wav");
        if (SoundFiles.valid(value)) return value;
        // Built-in choices, including "none", are kept. Anything else falls back to the kind's
        // bundled sound.
        for (String choice : CHOICES) if (choice.equals(value)) return value;
        return category + ".wav";
    }
    public static String label(String choice) {
        for (int i=0;i<CHOICES.length;i++) if (CHOICES[i].equals(choice)) return LABELS[i];
        // A choice not in CHOICES is labeled as a custom sound if SoundFiles accepts it, otherwise
        // as the default sound.
        return SoundFiles.valid(choice) ? "Saját hang" : "Alapértelmezett E.T.P.-hang";
    }

    public static Uri uri(Context context, String choice) {
        // A custom file that exists wins. A bundled choice maps to raw resource "etp_<kind>".
        // "none" sits at index 4, which this four-step loop never reaches, so it returns null.
        if (SoundFiles.exists(context, choice)) return SoundFiles.uri(context, choice);
        for (int i=0;i<KINDS.length;i++) if (CHOICES[i].equals(choice)) return Uri.parse("android.resource://" + context.getPackageName() + "/raw/etp_" + KINDS[i]);
        return null;
    }
    public static String channelId(String kind, String choice) {
        if ("none".equals(choice)) return SILENT;
        // For example, kind "measure" with choice "measure.wav" gives
        // "etp_sound_v3_measure_measure", and colons become underscores.
        return "etp_sound_v3_" + normalizeKind(kind) + "_" + choice.replace(".wav", "").replace(":", "_");
    }
    public static void createDefaults(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel silent = new NotificationChannel(SILENT, "E.T.P. csendes emlékeztetők", NotificationManager.IMPORTANCE_LOW);
        silent.setSound(null, null); silent.enableVibration(false); manager.createNotificationChannel(silent);
        // Empty settings give every kind its default choice, so each kind gets a channel with its
        // bundled sound.
        JSONObject defaults = new JSONObject(); for (String kind : KINDS) ensureChannel(context, kind, defaults);
    }
    public static String ensureChannel(Context context, String kind, JSONObject settings) {
        kind = normalizeKind(kind); String choice = choice(settings, kind);
        // Fall back to the bundled sound when a custom file is missing.
        if (SoundFiles.valid(choice) && !SoundFiles.exists(context, choice)) choice = kind + ".wav";
        String id = channelId(kind, choice); NotificationManager manager = context.getSystemService(NotificationManager.class);
        // An existing channel is reused as it is, so its current sound and importance remain.
        if (manager.getNotificationChannel(id) != null) return id;
        NotificationChannel channel = new NotificationChannel(id, "E.T.P. " + title(kind) + " · " +
                (SoundFiles.valid(choice) ? SoundFiles.label(context, choice) : label(choice)),
                "none".equals(choice) ? NotificationManager.IMPORTANCE_LOW : NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("A hangerőt, hangot és némítást az Android csatornabeállításai szabályozzák.");
        // With choice "none", uri returns null, so the channel has no sound.
        channel.setSound(uri(context, choice), new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        channel.enableVibration(!"none".equals(choice)); manager.createNotificationChannel(channel); return id;
    }

    public static boolean silent(JSONObject settings, String kind, LocalTime now) {
        // Silent when sound is turned off, the volume is 0, or the kind's choice is "none".
        if (!settings.optBoolean("sound_enabled", true) || settings.optInt("sound_volume", 100) == 0 ||
                "none".equals(choice(settings, kind))) return true;
        if (!settings.optBoolean("quiet_hours_enabled", false)) return false;
        // Quiet times that cannot be parsed make the reminder silent.
        try {
            LocalTime start = LocalTime.parse(settings.optString("quiet_start", "22:00"));
            LocalTime end = LocalTime.parse(settings.optString("quiet_end", "06:00"));
            // Equal start and end means quiet hours cover the whole day.
            boolean quiet = start.equals(end) || (start.isBefore(end)
                    ? (!now.isBefore(start) && now.isBefore(end))
                    : (!now.isBefore(start) || now.isBefore(end)));
            if (!quiet) return false;
            // Inside quiet hours only "sos" can sound, and only when quiet_allow_critical is true.
            return !"sos".equals(kind) || !settings.optBoolean("quiet_allow_critical", false);
        } catch (Exception error) { return true; }
    }
    public static int priority(String kind) {
        // sos 4, med 3, measure 2; routine and any other kind 1.
        switch (kind) { case "sos": return 4; case "med": return 3; case "measure": return 2; default: return 1; }
    }
}
