package lu.galrovo.solo;

import java.time.Instant;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * Formatage des valeurs d'affichage (distances, dates, heures).
 */
final class Format {

    private static final Locale FR = Locale.FRANCE;

    private static final DateTimeFormatter HEURE = DateTimeFormatter.ofPattern("HH:mm", FR);
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy", FR);
    /**
     * French day and month names come out in lowercase, which is why jour and mois pass through
     * capitale.
     */
    private static final DateTimeFormatter JOUR = DateTimeFormatter.ofPattern("EEEE d MMMM", FR);
    private static final DateTimeFormatter MOIS = DateTimeFormatter.ofPattern("LLLL yyyy", FR);

    private Format() {}

    /** Distance en mètres → kilomètres, une décimale, séparateur FR. */
    static String km(long metres) {
        // 12345 m gives "12,3". Locale.FRANCE supplies the comma separator.
        return String.format(FR, "%.1f", metres / 1000.0);
    }

    /** Heure locale "HH:mm" d'un horodatage en millisecondes. */
    static String heure(long millis, ZoneId fuseau) {
        return HEURE.format(Instant.ofEpochMilli(millis).atZone(fuseau));
    }

    /** Date locale "dd/MM/yyyy". */
    static String date(long millis, ZoneId fuseau) {
        return DATE.format(Instant.ofEpochMilli(millis).atZone(fuseau));
    }

    /** Jour complet capitalisé, ex. "Mercredi 20 mai". */
    static String jour(long millis, ZoneId fuseau) {
        return capitale(JOUR.format(Instant.ofEpochMilli(millis).atZone(fuseau)));
    }

    /** Mois capitalisé, ex. "Mai 2026". */
    static String mois(YearMonth mois) {
        // The day does not appear in the output. For example, 2026-05 gives "Mai 2026".
        return capitale(MOIS.format(mois.atDay(1)));
    }

    private static String capitale(String s) {
        // An empty string returns early, before substring(0, 1) could throw.
        if (s.isEmpty()) {
            return s;
        }
        return s.substring(0, 1).toUpperCase(FR) + s.substring(1);
    }
}
