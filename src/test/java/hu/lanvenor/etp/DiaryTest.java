/*
 * Drives the diary screens of MainActivity through App's label-based helpers, then checks both the
 * list texts shown and the JSON records in the open vault. Each test creates a profile, adds
 * records through the forms, edits them and deletes them. The records cover medications,
 * schedules, intake and routine logs, measurements and as-needed intakes. The tests also assert
 * what deletion does to linked records. addMed ends with "Vissza" so the next menu click can
 * follow at once. addSchedule stops right after "Mentés", so a test can read an error message left
 * on the still-open form.
 */
package hu.lanvenor.etp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class DiaryTest extends App {
    /**
     * Reads one kind of record straight from the store's vault, so assertions see what was saved
     * rather than what is displayed.
     */
    private JSONArray list(String kind) { return VaultStore.list(store().vault, kind); }
    private void addMed(String name) {
        click("Gyógyszerek"); click("Új bejegyzés");
        // Every medication gets the same strength and the tablet form, which is why the list
        // labels below read "name • 500 mg • Tabletta".
        type("Név", name); type("Hatáserősség", "500 mg"); choose("Gyógyszerforma", "Tabletta"); click("Mentés"); click("Vissza");
    }
    private void addSchedule(String med, String times, String start, String end) {
        click("Időzítések"); click("Új bejegyzés");
        // Times are one comma-separated HH:MM string; an empty end date is kept as JSON null, as
        // the first schedule test asserts.
        choose("Gyógyszer", med); type("Adag", "1 db"); type("Időpontok (ÓÓ:PP, vesszővel elválasztva)", times);
        type("Kezdő dátum (ÉÉÉÉ-HH-NN)", start); type("Záró dátum (üresen: nincs vége)", end); choose("Hang", "E.T.P. rutinhang"); click("Mentés");
    }

    @Test public void medicationsAddEditArchiveAndDelete() throws Exception {
        create("Anna"); addMed("Algopyrin");
        JSONObject med = list("meds").getJSONObject(0);
        assertEquals("Tabletta", med.getString("form"));
        click("Gyógyszerek"); click("Algopyrin • 500 mg • Tabletta");
        // Choosing the placeholder clears the stored form and unticking the active box archives
        // the record, so the label shows an empty segment between two bullets.
        choose("Gyógyszerforma", "Válassz gyógyszerformát…"); click("Aktív (kikapcsolva archivált)"); click("Mentés");
        assertTrue(texts().contains("Algopyrin • 500 mg •  • Archivált"));
        assertEquals("", list("meds").getJSONObject(0).getString("form"));
        assertFalse(list("meds").getJSONObject(0).getBoolean("active"));
        // A stored form that is not among the standard ones stays selectable.
        list("meds").getJSONObject(0).put("form", "Tapasz");
        // The vault object was changed in place, and reopening the list rebuilds the labels from
        // it, so the custom form shows in the entry title.
        click("Vissza"); click("Gyógyszerek"); click("Algopyrin • 500 mg • Tapasz • Archivált");
        assertTrue(texts().contains("Tapasz\n"));
        // Deletion removes the medication and leaves a record in deleted_records whose type names
        // the list it came from.
        click("Törlés");
        assertEquals(0, list("meds").length());
        assertEquals("meds", list("deleted_records").getJSONObject(0).getString("type"));
    }

    @Test public void schedulesAreValidatedAndNothingIsKeptOnError() throws Exception {
        create("Anna"); addMed("Algopyrin");
        addSchedule("Algopyrin", "08:00, 20:00", "2026-01-01", "");
        JSONObject schedule = list("schedules").getJSONObject(0);
        // "08:00, 20:00" is split at the comma into two stored strings; addSchedule sets no days,
        // yet seven are stored, and the sound label maps to routine.wav.
        assertEquals("[\"08:00\",\"20:00\"]", schedule.getJSONArray("times").toString());
        assertEquals(7, schedule.getJSONArray("days").length());
        assertEquals(list("meds").getJSONObject(0).getString("id"), schedule.getString("med_id"));
        assertEquals("routine.wav", schedule.getString("sound_choice"));
        assertTrue(schedule.isNull("end_date"));
        click("Vissza");
        // An hour of 25 is refused, and the message names the offending entry.
        addSchedule("Algopyrin", "25:00", "2026-01-01", "");
        assertTrue(message(), message().contains("25:00"));
        // The form stays open, so only the fields are retyped; an end date before the start date
        // is refused as a bad range.
        type("Időpontok (ÓÓ:PP, vesszővel elválasztva)", "09:00"); type("Kezdő dátum (ÉÉÉÉ-HH-NN)", "2026-02-01"); type("Záró dátum (üresen: nincs vége)", "2026-01-01"); click("Mentés");
        assertEquals("Hibás dátumtartomány", message());
        // Neither failed save adds a record, so only the first schedule remains.
        assertEquals(1, list("schedules").length());
        click("Vissza"); click("Algopyrin • 1 db • 08:00, 20:00"); click("Törlés");
        assertEquals(0, list("schedules").length());
    }

    @Test public void deletingAMedicationKeepsItsNameOnTheLogAndDropsItsSchedules() throws Exception {
        create("Anna"); addMed("Algopyrin"); addSchedule("Algopyrin", "08:00", "2026-01-01", ""); click("Vissza");
        click("Gyógyszernapló"); click("Új bejegyzés");
        // "Kihagyva" marks a skipped dose; the edit below switches it to "Bevéve", taken.
        choose("Gyógyszer", "Algopyrin"); type("Adag", "2 db"); type("Időpont (ÉÉÉÉ-HH-NNTÓÓ:PP)", "2026-03-01T08:05"); choose("Állapot", "Kihagyva"); click("Mentés");
        assertTrue(texts().contains("2026-03-01T08:05 • Algopyrin • 2 db • Kihagyva"));
        click("2026-03-01T08:05 • Algopyrin • 2 db • Kihagyva"); choose("Állapot", "Bevéve"); click("Mentés");
        assertTrue(texts().contains("2026-03-01T08:05 • Algopyrin • 2 db • Bevéve"));
        click("Vissza"); click("Gyógyszerek"); click("Algopyrin • 500 mg • Tabletta"); click("Törlés");
        // Deleting the medication also removes its schedule, while the log entry keeps its own
        // copy of the name, so its label is unchanged.
        assertEquals(0, list("schedules").length());
        assertEquals("Algopyrin", list("log").getJSONObject(0).getString("med_name"));
        click("Vissza"); click("Gyógyszernapló");
        assertTrue(texts().contains("2026-03-01T08:05 • Algopyrin • 2 db • Bevéve"));
    }

    @Test public void measurementsShowTypeAndUnitAndLeaveTheListWhenDeleted() throws Exception {
        create("Anna"); click("Mérések"); click("Új bejegyzés");
        // The decimal comma in "5,6" is accepted and shown as 5.6.
        choose("Mérés típusa", "Vércukor"); type("Érték (vércukor mmol/L, testsúly kg)", "5,6"); choose("Mérés körülménye", "Étkezés után");
        type("Időpont (ÉÉÉÉ-HH-NNTÓÓ:PP)", "2026-03-01T07:00"); click("Mentés");
        click("Új bejegyzés"); choose("Mérés típusa", "Vérnyomás"); type("Szisztolés (Hgmm)", "130"); type("Diasztolés (Hgmm)", "85"); type("Pulzus (/perc)", "72");
        type("Időpont (ÉÉÉÉ-HH-NNTÓÓ:PP)", "2026-03-02T07:00"); click("Mentés");
        String shown = texts();
        assertTrue(shown.contains("2026-03-01T07:00 • Vércukor (Étkezés után) • 5.6 mmol/L"));
        // The later measurement is listed above the earlier one, so the list runs newest first.
        assertTrue(shown.indexOf("2026-03-02T07:00 • Vérnyomás • 130/85 Hgmm • pulzus 72/perc") < shown.indexOf("2026-03-01"));
        click("2026-03-01T07:00 • Vércukor (Étkezés után) • 5.6 mmol/L"); click("Törlés");
        // The deleted measurement leaves the list but stays in the array with deleted_at set, so
        // the count remains 2, unlike deleted medications.
        assertFalse(texts().contains("Vércukor"));
        assertEquals(2, list("measurements").length());
        assertTrue(list("measurements").getJSONObject(0).has("deleted_at"));
        // The weight type is checked through the static label and value formatters without filling
        // in the form.
        assertEquals("Testsúly", MainActivity.measurementLabel(VaultStore.obj("type", "weight")));
        assertEquals("72.5 kg", MainActivity.measurementValue(VaultStore.obj("type", "weight", "value", 72.5)));
    }

    @Test public void asNeededIntakesAddAndEdit() throws Exception {
        create("Anna"); click("Eseti bevételek"); click("Új bejegyzés");
        type("Gyógyszer neve", "Ibuprofen"); type("Adag", "400 mg"); type("Ok", "fejfájás"); click("Mentés");
        JSONObject sos = list("sos").getJSONObject(0);
        // No time was typed, so the app fills ts, and the test reads it back to build the list
        // label.
        assertNotNull(sos.getString("ts"));
        click(sos.getString("ts") + " • Ibuprofen • 400 mg • fejfájás"); type("Ok", "fogfájás"); click("Mentés");
        assertEquals("fogfájás", list("sos").getJSONObject(0).getString("reason"));
        // Editing the reason updates the same record instead of adding a second one.
        assertEquals(1, list("sos").length());
    }

    @Test public void routinesAndTheirLog() throws Exception {
        create("Anna"); click("Rutinok és időzítők"); click("Új bejegyzés");
        // "0, 2, 4" is stored as the integer array [0,2,4], where 0 is Monday according to the
        // field label.
        type("Név", "Vérnyomásmérés"); choose("Típus", "Mérés"); type("Időpontok (ÓÓ:PP, vesszővel elválasztva)", "07:30"); type("Napok (0 = hétfő … 6 = vasárnap)", "0, 2, 4"); click("Mentés");
        assertTrue(texts().contains("Vérnyomásmérés • Mérés • 07:30"));
        assertEquals("[0,2,4]", list("routines").getJSONObject(0).getJSONArray("days").toString());
        click("Vissza"); click("Rutinnapló"); click("Új bejegyzés");
        choose("Rutin", "Vérnyomásmérés"); type("Időpont (ÉÉÉÉ-HH-NNTÓÓ:PP)", "2026-03-01T07:35"); choose("Állapot", "Kész"); click("Mentés");
        assertTrue(texts().contains("2026-03-01T07:35 • Vérnyomásmérés • Kész"));
        click("Vissza"); click("Rutinok és időzítők"); click("Vérnyomásmérés • Mérés • 07:30");
        // 7 lies outside 0–6, so saving is refused and the stored days stay [0,2,4].
        type("Napok (0 = hétfő … 6 = vasárnap)", "7"); click("Mentés");
        assertEquals("Hibás hét napja", message());
        assertEquals("[0,2,4]", list("routines").getJSONObject(0).getJSONArray("days").toString());
        click("Törlés");
        assertEquals(0, list("routines").length());
        // As with medications, the routine log keeps the name of a deleted routine.
        assertEquals("Vérnyomásmérés", list("routine_log").getJSONObject(0).getString("routine_name"));
    }
}
