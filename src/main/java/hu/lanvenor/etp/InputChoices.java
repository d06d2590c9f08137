/*
 * Option lists for the medication-form and glucose-context pickers, plus a helper that keeps a
 * stored value selectable when it is not one of the standard options.
 */
package hu.lanvenor.etp;

import java.util.Arrays;

final class InputChoices {
    static final String[] MED_FORMS = {
            "Válassz gyógyszerformát…", "Tabletta", "Rágótabletta", "Szopogató tabletta",
            "Pezsgőtabletta", "Filmtabletta", "Retard tabletta", "Kemény kapszula",
            "Lágyzselatin kapszula", "Drazsé", "Por", "Granulátum", "Végbélkúp",
            "Hüvelykúp / hüvelygolyó", "Belsőleges oldat", "Külsőleges oldat", "Mixtúra",
            "Belsőleges csepp", "Szemcsepp", "Fülcsepp", "Orrcsepp", "Szirup",
            "Szuszpenzió", "Emulzió", "Injekció", "Infúzió", "Kenőcs", "Krém", "Gél", "Paszta"
    };

    static final String[] GLUCOSE_CONTEXT = {
            "Időszerű mérés", "Étkezés előtt", "Étkezés közben", "Étkezés után"
    };

    static String[] preserving(String[] standard, String stored) {
        // Null, empty or already-listed values return the same array; otherwise a copy gets the
        // stored value appended, so the 30 medication forms plus one custom value give 31 entries.
        if (stored == null || stored.isEmpty() || Arrays.asList(standard).contains(stored)) return standard;
        String[] values = Arrays.copyOf(standard, standard.length + 1);
        values[standard.length] = stored;
        return values;
    }
}
