/*
 * Tests USB sync between the phone and a DesktopPeer run on a separate thread. startSync finds a
 * free local port, hands it over through the etp.usb.port system property and starts sync on the
 * phone. It then runs the peer with one desktop medication. The test answers the phone's dialogs
 * by title and reads the peer's JSON result. UsbCable.plugIn must come first; without it the phone
 * opens no socket.
 */
package hu.lanvenor.etp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import hu.lanvenor.etp.stubs.DesktopPeer;
import hu.lanvenor.etp.stubs.UsbCable;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class UsbSyncTest extends App {
    /**
     * Set by startSync and by the cable test, which needs the same port to prove nothing listens
     * on it.
     */
    private int port;

    private FutureTask<JSONObject> startSync() throws Exception {
        // Port 0 lets the system pick a free port, and closing the socket leaves that port for the
        // phone side.
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        System.setProperty("etp.usb.port", String.valueOf(port));
        click("USB-szinkronizálás"); click("Szinkronizálás indítása");
        JSONObject records = new JSONObject().put("meds", new JSONArray().put(VaultStore.obj("id", "med_asztali", "name", "Asztali gyógyszer")));
        FutureTask<JSONObject> desktop = new FutureTask<>(() -> new DesktopPeer(port, records).run());
        // The peer runs on its own thread, so the test thread stays free to answer the phone's
        // dialogs during the exchange.
        new Thread(desktop).start();
        return desktop;
    }
    private void answer(String title, int button) throws Exception {
        // Waits until a dialog with exactly this title is showing before pressing the given
        // button, since dialogs appear asynchronously.
        await(() -> dialog() != null && dialog().isShowing() && title.equals(String.valueOf(shadowOf(dialog()).getTitle())));
        dialog().getButton(button).performClick();
    }
    private JSONObject desktopResult(FutureTask<JSONObject> desktop) throws Exception { await(desktop::isDone); return desktop.get(); }

    @Test public void acceptedSyncSavesTheDesktopRecordAndKeepsPhoneSettings() throws Exception {
        create("Anna");
        // The routine's timer sound label is stored as sos.wav, which the sync must leave as it
        // is.
        click("Rutinok és időzítők"); click("Új bejegyzés"); type("Név", "Séta"); type("Időpontok (ÓÓ:PP, vesszővel elválasztva)", "18:00"); choose("Hang", "Alarm – időzítő"); click("Mentés"); click("Vissza");
        String prefs = store().vault.getJSONObject("prefs").toString();
        UsbCable.plugIn(activity);
        FutureTask<JSONObject> desktop = startSync();
        answer("USB-kapcsolódási kérés", AlertDialog.BUTTON_POSITIVE);
        answer("Szinkronizált adatok mentése", AlertDialog.BUTTON_POSITIVE);
        assertTrue(desktopResult(desktop).getBoolean("saved"));
        await(() -> "A telefon mentette a szinkronizált adatokat. Ellenőrizd a számítógépen is a befejezést.".equals(message()));
        assertTrue(texts().contains("Gyógyszerek: 1"));
        assertEquals("sos.wav", VaultStore.list(store().vault, "routines").getJSONObject(0).getString("sound_choice"));
        // The sync brings in the desktop record yet leaves the phone's prefs and routine sound
        // unchanged.
        assertEquals(prefs, store().vault.getJSONObject("prefs").toString());
        // Reopening shows the desktop medication was written to the stored profile.
        lock(); open("Anna", PASS);
        assertEquals("Asztali gyógyszer", VaultStore.list(store().vault, "meds").getJSONObject(0).getString("name"));
    }

    @Test public void refusalAtTheFirstDialogSavesNothing() throws Exception {
        create("Anna"); UsbCable.plugIn(activity);
        FutureTask<JSONObject> desktop = startSync();
        answer("USB-kapcsolódási kérés", AlertDialog.BUTTON_NEGATIVE);
        // Refusing at the first dialog makes the peer report accepted as false, and no medication
        // is saved.
        assertFalse(desktopResult(desktop).getBoolean("accepted"));
        await(() -> "A kapcsolódást elutasítottad. Nem történt adatátvitel.".equals(message()));
        assertEquals(0, VaultStore.list(store().vault, "meds").length());
    }

    @Test public void withoutTheCableNoSocketIsOpened() throws Exception {
        create("Anna"); click("USB-szinkronizálás");
        assertTrue(texts().contains("Nem érzékelhető igazolt USB-adatkapcsolat."));
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        System.setProperty("etp.usb.port", String.valueOf(port));
        click("Szinkronizálás indítása");
        assertEquals("USB-adatkábel és engedélyezett USB-hibakeresés szükséges. A vezeték nélküli hibakeresést kapcsold ki.", message());
        // The connection must fail, showing that no socket was opened on the port.
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) { fail("A telefon nem nyithat portot kábel nélkül."); } catch (IOException expected) { }
    }
}
