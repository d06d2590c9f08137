/*
 * Covers PIN login, password change and profile deletion. The PIN can be enabled from the open
 * profile only with the right password, and only then is offered on the profile list. It locks out
 * after five wrong tries and is switched off by a password change. Password login keeps working
 * throughout.
 */
package hu.lanvenor.etp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SecurityTest extends App {
    private void enablePin() {
        // The PIN must be exactly four digits, so "12a4" below is refused.
        type("Jelszó a PIN-hez", PASS); type("Új PIN (4 számjegy)", "1234"); click("PIN bekapcsolása");
    }
    private void pin(String pin) { type("PIN", pin); click("Belépés PIN-nel"); }

    @Test public void pinIsOfferedOnlyOnceEnabledAndOpensTheProfile() {
        create("Anna"); lock(); click("Anna");
        // Before a PIN is enabled, selecting the profile offers no PIN login.
        assertFalse(texts().contains("Belépés PIN-nel"));
        open("Anna", PASS);
        type("Jelszó a PIN-hez", "rossz-jelszo-123"); type("Új PIN (4 számjegy)", "1234"); click("PIN bekapcsolása");
        assertNotNull(message());
        dismiss();
        type("Jelszó a PIN-hez", PASS); type("Új PIN (4 számjegy)", "12a4"); click("PIN bekapcsolása");
        assertEquals("Pontosan 4 számjegy szükséges.", message());
        enablePin();
        // Once enabled, the same screen offers to switch it off.
        assertTrue(texts().contains("PIN kikapcsolása"));
        lock(); click("Anna"); pin("1234");
        assertEquals("Anna", activity.getTitle().toString());
        click("PIN kikapcsolása"); lock(); click("Anna");
        assertFalse(texts().contains("Belépés PIN-nel"));
    }

    @Test public void wrongPinsLockOutAfterTheFifth() {
        create("Anna"); enablePin(); lock(); click("Anna");
        // Five wrong PINs each give the same message, and the sixth try is refused with a
        // 30-second lockout even though the PIN is right.
        for (int i = 0; i < 5; i++) {
            pin("9999");
            assertEquals("Hibás PIN vagy sérült PIN-beállítás. Jelszóval is beléphetsz.", message());
        }
        pin("1234");
        assertEquals("Túl sok hibás PIN. Próbáld újra 30 másodperc múlva, vagy lépj be jelszóval.", message());
        assertNull(store().vault);
        // The password still opens the profile during the PIN lockout.
        open("Anna", PASS);
        assertEquals("Anna", activity.getTitle().toString());
    }

    @Test public void changePasswordDropsThePinAndTheOldPassword() {
        create("Anna"); enablePin();
        type("Jelenlegi jelszó", "rossz-jelszo-123"); type("Új jelszó (legalább 12 karakter)", "uj-jelszo-uj-jelszo"); click("Jelszócsere");
        assertNotNull(message());
        dismiss();
        type("Jelenlegi jelszó", PASS); type("Új jelszó (legalább 12 karakter)", "rovid"); click("Jelszócsere");
        assertEquals("Legalább 12 karakter szükséges.", message());
        type("Jelenlegi jelszó", PASS); type("Új jelszó (legalább 12 karakter)", "uj-jelszo-uj-jelszo"); click("Jelszócsere");
        // A successful change switches the PIN off, so its enable button shows again and the old
        // password no longer opens the profile.
        assertTrue(texts().contains("PIN bekapcsolása"));
        lock(); click("Anna");
        assertFalse(texts().contains("Belépés PIN-nel"));
        open("Anna", PASS);
        assertEquals("Hibás jelszó vagy sérült profil. Az adatok változatlanok.", message());
        open("Anna", "uj-jelszo-uj-jelszo");
        assertEquals("Anna", activity.getTitle().toString());
    }

    @Test public void deleteNeedsThePassword() {
        create("Anna");
        // Deletion needs the profile password, and a wrong one leaves the profile in place.
        type("Jelszó a törléshez", "rossz-jelszo-123"); click("Profil törlése");
        assertNotNull(message());
        assertEquals(1, store().profiles().size());
        type("Jelszó a törléshez", PASS); click("Profil törlése");
        assertEquals("E.T.P. – profilok", activity.getTitle().toString());
        assertTrue(store().profiles().isEmpty());
        // After deletion the profile list is empty and shows its empty-list text.
        assertTrue(texts().contains("Még nincs profil."));
    }
}
