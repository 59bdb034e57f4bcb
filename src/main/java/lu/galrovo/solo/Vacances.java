package lu.galrovo.solo;

import android.content.Context;
import android.content.SharedPreferences;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;

/**
 * Le mode « vacances / longue absence » : un simple drapeau, depuis quand il est levé, et la
 * date du dernier rappel.
 */
final class Vacances {
    static final int RAPPEL_JOURS = 3;
    private static final String PREFERENCES = "galrovo_solo_vacances";

    private Vacances() {}

    /** Le mode vacances est-il actif ? */
    static boolean actif(Context context) {
        return preferences(context).getBoolean("actif", false);
    }

    /** L'allume, depuis telle date (et oublie le dernier rappel). */
    static void activer(Context context, LocalDate depuis) {
        // clear() comes first so that the old "rappel" date is dropped. A new absence then counts
        // its reminders from depuis, not from an earlier one.
        preferences(context).edit().clear().putBoolean("actif", true)
                .putString("depuis", depuis.toString()).apply();
    }

    /** L'éteint (et oublie la date et le dernier rappel). */
    static void couper(Context context) {
        preferences(context).edit().clear().apply();
    }

    /** Depuis quand les vacances sont-elles actives ? Null si elles ne le sont pas. */
    static LocalDate depuis(Context context) {
        return date(preferences(context).getString("depuis", null));
    }

    /** La date du dernier rappel de vacances fait. */
    static LocalDate dernierRappel(Context context) {
        return date(preferences(context).getString("rappel", null));
    }

    /** Marque le rappel du jour comme fait. */
    static void rappelFait(Context context, LocalDate jour) {
        preferences(context).edit().putString("rappel", jour.toString()).apply();
    }

    /**
     * Faut-il rappeler aujourd'hui ? On compte les jours depuis le dernier rappel — s'il n'y
     * en a jamais eu, depuis le début des vacances — et à partir de 3 jours, on relance.
     */
    static boolean rappelDu(LocalDate depuis, LocalDate dernierRappel, LocalDate aujourdhui) {
        // Example: holidays since 1 June with no reminder yet. Reference is 1 June, so today must
        // not be before 4 June. Reminders come on the 4th and later, and each reminder moves the
        // reference forward.
        LocalDate reference = dernierRappel != null ? dernierRappel : depuis;
        // With neither date known, the answer is false.
        return reference != null && !aujourdhui.isBefore(reference.plusDays(RAPPEL_JOURS));
    }

    /**
     * Missing or unparsable text both give null, so a corrupt value reads as absent instead of
     * throwing.
     */
    private static LocalDate date(String texte) {
        if (texte == null) return null;
        try {
            return LocalDate.parse(texte);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
