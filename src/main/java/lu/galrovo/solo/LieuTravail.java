package lu.galrovo.solo;

import android.content.Context;
import android.content.SharedPreferences;

/** Adresse du lieu de travail, gardée dans les préférences. */
final class LieuTravail {

    private static final String PREFERENCES = "galrovo_solo_travail";

    private LieuTravail() { }

    /**
     * Chosen exactly when a street is stored.
     */
    static boolean choisi(Context contexte) {
        return rue(contexte) != null;
    }

    /** Le numéro de rue, ou une chaîne vide s'il n'y en a pas. */
    static String numero(Context contexte) {
        return preferences(contexte).getString("numero", "");
    }

    static String rue(Context contexte) {
        return preferences(contexte).getString("rue", null);
    }

    static String localite(Context contexte) {
        return preferences(contexte).getString("localite", null);
    }

    /** « numéro rue, localité », sans numéro s'il manque. */
    static String texte(Context contexte) {
        String numero = numero(contexte);
        return (numero.isEmpty() ? "" : numero + " ")
                + rue(contexte) + ", " + localite(contexte);
    }

    /** Ce qui distingue deux lieux : le numéro, la rue et la localité. */
    static String cle(Context contexte) {
        // A missing number is stored empty, so absent and empty numbers give the same key.
        return numero(contexte) + "\t" + rue(contexte) + "\t" + localite(contexte);
    }

    /** Remplace le lieu choisi ; un numéro absent est gardé vide. */
    static void choisir(Context contexte, String numero, String rue, String localite) {
        // clear() first leaves no key from the previous place.
        preferences(contexte).edit().clear()
                .putString("numero", numero == null ? "" : numero)
                .putString("rue", rue)
                .putString("localite", localite)
                .apply();
        // Called after every change, here and in oublier.
        BaseAdresses.oublierTravail();
    }

    /** Efface le lieu de travail. */
    static void oublier(Context contexte) {
        preferences(contexte).edit().clear().apply();
        BaseAdresses.oublierTravail();
    }

    private static SharedPreferences preferences(Context contexte) {
        return contexte.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
