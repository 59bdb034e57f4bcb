package lu.galrovo.solo;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Où en est la configuration du téléphone.
 *
 * <p>L'étape en cours se garde ici plutôt qu'en mémoire vive : si l'appli s'arrête entre deux
 * autorisations, on reprend là où l'on en était.</p>
 */
final class Configuration {
    /** Nombre d'autorisations demandées une à une. */
    static final int AUTORISATIONS = 6;

    private static final String PREFERENCES = "galrovo_solo_configuration";

    private Configuration() {}

    private static SharedPreferences preferences(Context c) {
        return c.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** La configuration repart à zéro. */
    static void demarrer(Context c) {
        // clear also resets the permission index, so a restart begins at the first permission.
        preferences(c).edit().clear()
                .putInt("etape", 1)
                .putInt("autorisation", 0).apply();
    }

    static int etape(Context c) {
        // 0 when never started, forgotten or finished.
        return preferences(c).getInt("etape", 0);
    }

    /** True pour les étapes 1 à 4. */
    static boolean enCours(Context c) {
        int etape = etape(c);
        // Step 5 is not counted as in progress.
        return etape >= 1
                && etape <= 4;
    }

    /** On passe à la suite ; après l'étape 5, retour à zéro. */
    static void suivante(Context c) {
        int etape = etape(c);
        preferences(c).edit()
                .putInt("etape", etape >= 5
                        ? 0 : etape + 1).apply();
    }

    /** L'indice de l'autorisation qu'on demande maintenant, à partir de zéro. */
    static int autorisation(Context c) {
        return preferences(c).getInt("autorisation", 0);
    }

    /**
     * On a répondu pour celle-là, et l'on passe à la prochaine.
     *
     * Franchir la dernière fait passer à l'étape 5.
     */
    static void autorisationSuivante(Context c) {
        int suivante = autorisation(c) + 1;
        SharedPreferences.Editor editor = preferences(c).edit()
                .putInt("autorisation", suivante);
        // With 6 permissions, answering index 5 stores 6 and moves to step 5.
        if (suivante >= AUTORISATIONS) editor.putInt("etape", 5);
        editor.apply();
    }

    /** La configuration est oubliée. */
    static void oublier(Context c) {
        preferences(c).edit().clear().apply();
    }
}
