/*
 * Covers the profile screen: listing stored profiles including damaged files, the name and
 * password rules for creation, and opening and locking a profile. A null store().vault is the sign
 * that no profile is open, and the activity is rebuilt where a fresh start is needed.
 */
package hu.lanvenor.etp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ProfilesTest extends App {
    @Test public void startListsProfilesWithDamagedOnesAndShowsTheReminderErrorOnce() throws Exception {
        create("Anna"); lock();
        // A profile file that is not valid JSON is listed as damaged under its file name rather
        // than hidden.
        Files.write(new File(store().folder(), "rossz.json").toPath(), "{nem json".getBytes());
        activity.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putString("reminder_error", "Az értesítések le vannak tiltva.").commit();
        // Rebuilding the activity runs its start-up again, which reads the profile folder and the
        // stored reminder error.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(texts().contains("Anna\n"));
        assertTrue(texts().contains("Sérült profil – rossz.json"));
        assertTrue(texts().contains("Az értesítések le vannak tiltva."));
        // The reminder error is removed once shown, so it appears on one start only.
        assertNull(activity.getSharedPreferences("app", Context.MODE_PRIVATE).getString("reminder_error", null));
    }

    @Test public void createNeedsANameAndTwelveCharacters() {
        type("Profil neve", "Anna"); type("Jelszó (legalább 12 karakter)", "rovid"); click("Profil létrehozása");
        assertEquals("Név és legalább 12 karakteres jelszó szükséges.", message());
        // A name of a single space counts as missing even with a long enough password.
        type("Profil neve", " "); type("Jelszó (legalább 12 karakter)", PASS); click("Profil létrehozása");
        assertEquals("Név és legalább 12 karakteres jelszó szükséges.", message());
        assertTrue(store().profiles().isEmpty());
        create("Anna");
        assertEquals("Anna", activity.getTitle().toString());
        assertEquals(1, store().profiles().size());
    }

    @Test public void openWithPasswordAndLock() {
        create("Anna"); lock();
        assertEquals("E.T.P. – profilok", activity.getTitle().toString());
        assertNull(store().vault);
        open("Anna", "rossz-jelszo-123");
        // A wrong password leaves the vault null and the profile still listed.
        assertEquals("Hibás jelszó vagy sérült profil. Az adatok változatlanok.", message());
        assertTrue(texts().contains("Anna\n"));
        assertNull(store().vault);
        open("Anna", PASS);
        assertEquals("Anna", activity.getTitle().toString());
        assertTrue(texts().contains("Gyógyszerek: 0"));
        lock();
        assertNull(store().vault);
        assertFalse(texts().contains("Gyógyszerek: 0"));
    }
}
