/*
 * Renders a profile's stored lists into a paginated A4 PDF and returns its bytes. create formats
 * each item as a text block and passes it to line, which wraps the text to the page width and
 * calls newPage when space runs out. newPage first finishes the previous page with its footer.
 * Canvas, page, paint and the y cursor are shared state for a single create call, which finishes
 * the last page itself.
 */
package hu.lanvenor.etp;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;

import java.io.ByteArrayOutputStream;
import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PdfReport {
    private final PdfDocument pdf = new PdfDocument();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Canvas canvas;
    private PdfDocument.Page page;
    /**
     * Baseline of the next row in points from the top; each page starts at 42, and a row that
     * would pass 795 goes to a new page, which keeps it clear of the footer at 818.
     */
    private float y;
    private int number = 0;

    private PdfReport() {
        paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
    }

    private void newPage() {
        if (page != null) { footer(); pdf.finishPage(page); }
        // 595 by 842 points is A4; number is pre-incremented, so pages count from 1 and the footer
        // shows the number of the page being finished.
        PdfDocument.PageInfo info = new PdfDocument.PageInfo.Builder(595, 842, ++number).create();
        page = pdf.startPage(info); canvas = page.getCanvas(); y = 42;
        paint.setTextSize(10); paint.setColor(Color.rgb(15,118,110));
        canvas.drawText("E.T.P. • Egészség Támogató Program", 36, y, paint); y += 27;
    }
    private void footer() {
        paint.setTextSize(9); paint.setColor(Color.GRAY);
        canvas.drawText("E.T.P. • " + number + ". oldal", 36, 818, paint);
    }
    private void line(String text, boolean heading) {
        if (page == null) newPage();
        float size = heading ? 15 : 11;
        paint.setTextSize(size); paint.setColor(heading ? Color.rgb(15,118,110) : Color.DKGRAY);
        int lines = 0;
        for (String part : text.split("\n", -1)) lines += Math.max(1, (int) Math.ceil(paint.measureText(part) / 500.0));
        // Keep-together rule: a block estimated under 700 points tall moves wholly to a new page
        // if it would cross 795. For example, three 11-point rows need 3×16+10=58 points, so at
        // y=750 a page break comes first; taller blocks flow across pages.
        if (lines * (size + 5) + 10 < 700 && y + lines * (size + 5) + 10 > 795) newPage();
        paint.setTextSize(size); paint.setColor(heading ? Color.rgb(15,118,110) : Color.DKGRAY);
        for (String sourceRow : text.replace('\t',' ').split("\n", -1)) {
            String rest = sourceRow;
            do {
                paint.setTextSize(size);
                // 523 is the page width less the two 36-point margins.
                int count = paint.breakText(rest, true, 523, null);
                // These steps guarantee progress: every row takes at least one char and never
                // splits a surrogate pair, and it takes the whole pair when stepping back would
                // leave zero.
                if (count == 0 && rest.length() > 0) count = 1;
                if (count > 0 && count < rest.length() && Character.isHighSurrogate(rest.charAt(count - 1))) count--;
                if (count <= 0 && rest.length() > 0) count = Math.min(2, rest.length());
                if (count < rest.length()) {
                    // Break after the last space within the fitting part; a space at index 0 is
                    // ignored.
                    int space = rest.lastIndexOf(' ', count - 1);
                    if (space > 0) count = space + 1;
                }
                // Per-row check for the blocks that were allowed to flow; size and color are
                // restored because newPage drew its header with other settings.
                if (y + size + 5 > 795) { newPage(); paint.setTextSize(size); paint.setColor(heading ? Color.rgb(15,118,110) : Color.DKGRAY); }
                canvas.drawText(rest.substring(0, count), 36, y, paint); y += size + 5; rest = rest.substring(count);
            } while (!rest.isEmpty());
        }
        y += heading ? 7 : 4;
    }
    private static String state(String s) { switch (s) {case "done": return "Kész"; case "taken": return "Bevéve"; case "skipped": return "Kihagyva"; default: return "Várakozik"; } }
    /**
     * The first ten chars of ts are parsed as an ISO date and both bounds are inclusive; a
     * missing, short or invalid ts throws, and the item is left out.
     */
    private static boolean within(JSONObject item, LocalDate from, LocalDate to) {
        try { LocalDate d = LocalDate.parse(item.optString("ts").substring(0,10)); return !d.isBefore(from) && !d.isAfter(to); } catch (Exception e) { return false; }
    }
    public static byte[] create(String profile, JSONObject data, LocalDate from, LocalDate to) throws Exception {
        PdfReport report = new PdfReport();
        try {
            report.line("Egészségnapló – összefoglaló", true);
            report.line("Profil: " + profile + "\nIdőszak: " + from + " – " + to + "\nKészült: " + VaultStore.now(), false);
            report.line("A riport a felhasználó által rögzített adatokat tartalmazza. Az orvosi döntést nem helyettesíti. A gyógyszertörzs és az időzítések aktuális állapotot mutatnak.", false);
            // Titles match VaultStore.LISTS by index, so both arrays must keep the same length and
            // order.
            String[] titles = {"Gyógyszerek (aktuális)", "Időzítések (aktuális)", "Gyógyszernapló", "Mérések", "Eseti bevételek", "Rutinok (aktuális)", "Rutinnapló"};
            for (int t=0;t<VaultStore.LISTS.length;t++) {
                String kind = VaultStore.LISTS[t];
                JSONArray a = VaultStore.list(data, kind);
                report.line(titles[t], true);
                int count=0;
                for (int i=0;i<a.length();i++) {
                    JSONObject item=a.getJSONObject(i);
                    // Only the log kinds are filtered by date; meds, schedules and routines always
                    // list every item.
                    boolean log=kind.equals("log")||kind.equals("measurements")||kind.equals("sos")||kind.equals("routine_log");
                    if (log && !within(item, from, to)) continue;
                    count++; String s;
                    switch(kind){case "meds": s=item.optString("name")+" • "+item.optString("strength")+" • "+item.optString("form")+"\n"+(item.optBoolean("active",true)?"Aktív":"Archivált")+" • "+item.optString("notes"); break;
                    case "schedules": JSONObject m=VaultStore.find(VaultStore.list(data,"meds"),item.optString("med_id")); s=(m==null?"Ismeretlen gyógyszer":m.optString("name"))+" • "+item.optString("dose")+"\n"+item.optString("times")+" • napok (0=hétfő): "+item.optString("days")+"\n"+item.optString("start_date")+" – "+(item.isNull("end_date")?"nincs vég":item.optString("end_date"))+" • "+(item.optBoolean("enabled",true)?"Aktív":"Szünetel")+"\n"+item.optString("notes"); break;
                    case "measurements": s=item.optString("ts")+" • "+MainActivity.measurementLabel(item)+"\n"+MainActivity.measurementValue(item)+(item.has("deleted_at")?"\nA mérési listából törölve: "+item.optString("deleted_at"):"")+"\n"+item.optString("note"); break;
                    case "sos": s=item.optString("ts")+" • "+item.optString("med_name")+" • "+item.optString("dose")+"\n"+item.optString("reason")+"\n"+item.optString("note"); break;
                    case "routines": s=item.optString("name")+" • "+item.optString("times")+"\nNapok (0=hétfő): "+item.optString("days")+" • "+(item.optBoolean("enabled",true)?"Aktív":"Szünetel")+"\n"+item.optString("notes"); break;
                    // The remaining kinds, such as log and routine_log, prefer the name stored on
                    // the entry. They fall back to the current med or routine name, then to a
                    // placeholder.
                    default: boolean rlog=kind.equals("routine_log");JSONObject record=VaultStore.find(VaultStore.list(data,rlog?"routines":"meds"),item.optString(rlog?"routine_id":"med_id"));s=item.optString("ts")+" • "+item.optString(rlog?"routine_name":"med_name",record==null?"Ismeretlen elem":record.optString("name"))+" • "+item.optString("dose")+"\nÁllapot: "+state(item.optString("status"))+"\n"+item.optString("note");}
                    report.line(s,false);
                }
                report.line("Összesen: "+count+" bejegyzés.",false);
            }
            // No later newPage call will finish the final page, so it is finished here.
            report.footer(); report.pdf.finishPage(report.page); report.page=null;
            ByteArrayOutputStream out=new ByteArrayOutputStream(); report.pdf.writeTo(out); return out.toByteArray();
        } finally { report.pdf.close(); }
    }
}
