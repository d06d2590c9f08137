/*
 * Checks the PDF report and the password-protected backup. Both flows start a document picker that
 * pick() answers with a file in the cache folder. Report pages are counted with PDFBox. A backup
 * is restored after locking and becomes a new profile.
 */
package hu.lanvenor.etp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.json.JSONArray;
import org.junit.Test;

public class ReportBackupTest extends App {
    private File file(String name) { return new File(activity.getCacheDir(), name); }
    private int reportPages(String name) throws Exception {
        // The report covers the given range and is saved through ACTION_CREATE_DOCUMENT, then
        // loaded back with PDFBox.
        type("Riport kezdete (ÉÉÉÉ-HH-NN)", "2026-03-01"); type("Riport vége (ÉÉÉÉ-HH-NN)", "2026-03-31"); click("PDF-riport mentése");
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(activity).peekNextStartedActivityForResult().intent.getAction());
        pick(file(name));
        try (PDDocument pdf = Loader.loadPDF(file(name))) { return pdf.getNumberOfPages(); }
    }

    @Test public void reportIsWrittenToThePickedFileAndALongLogSpansPages() throws Exception {
        create("Anna");
        // No measurement type is chosen, so the form's default type is saved.
        click("Mérések"); click("Új bejegyzés"); type("Érték (vércukor mmol/L, testsúly kg)", "5,6"); type("Időpont (ÉÉÉÉ-HH-NNTÓÓ:PP)", "2026-03-01T07:00"); click("Mentés"); click("Vissza");
        assertEquals(1, reportPages("riport.pdf"));
        JSONArray log = VaultStore.list(store().vault, "log");
        // Sixty entries are put straight into the vault's log array, bypassing the form, on a day
        // inside the range, enough to spill past one page.
        for (int i = 0; i < 60; i++) log.put(VaultStore.obj("id", "l_" + i, "ts", "2026-03-02T08:00", "med_name", "Algopyrin", "dose", "1 db", "status", "taken"));
        assertTrue(reportPages("hosszu.pdf") > 1);
    }

    @Test public void backupRestoresAsANewProfileWithTheSameRecords() throws Exception {
        create("Anna");
        click("Eseti bevételek"); click("Új bejegyzés"); type("Gyógyszer neve", "Ibuprofen"); click("Mentés"); click("Vissza");
        // A backup password shorter than 12 characters is refused before any file is asked for.
        type("Mentési jelszó (legalább 12 karakter)", "rovid"); click("Mentés készítése");
        assertEquals("Legalább 12 karakteres mentési jelszó szükséges.", message());
        type("Mentési jelszó (legalább 12 karakter)", "mentes-jelszo-12"); click("Mentés készítése"); pick(file("mentes.json"));
        lock();
        type("A mentés jelszava", "mentes-jelszo-12"); click("Mentésfájl kiválasztása"); pick(file("mentes.json"));
        assertEquals("Anna", activity.getTitle().toString());
        assertEquals("Ibuprofen", VaultStore.list(store().vault, "sos").getJSONObject(0).getString("med_name"));
        // Restoring adds a second profile instead of replacing the existing one.
        assertEquals(2, store().profiles().size());
    }

    @Test public void restoreRefusesAWrongPasswordAndAForeignFile() throws Exception {
        create("Anna");
        type("Mentési jelszó (legalább 12 karakter)", "mentes-jelszo-12"); click("Mentés készítése"); pick(file("mentes.json"));
        lock();
        type("A mentés jelszava", "masik-jelszo-123"); click("Mentésfájl kiválasztása"); pick(file("mentes.json"));
        // A wrong backup password gives an error whose exact text is not checked, and the dialog
        // is dismissed before the next try.
        assertNotNull(message());
        dismiss();
        Files.write(file("idegen.json").toPath(), "{\"magic\":\"MAS\",\"format\":1}".getBytes());
        type("A mentés jelszava", "mentes-jelszo-12"); click("Mentésfájl kiválasztása"); pick(file("idegen.json"));
        // A JSON file with another magic value is refused as unsupported, and no profile is added
        // by either attempt.
        assertEquals("Nem támogatott ETP mentési formátum.", message());
        assertEquals(1, store().profiles().size());
    }
}
