package lu.galrovo.solo;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Le domicile, gardé sur le téléphone.
 *
 * <p>{@link Etat#NON_DIT} : la question n'a pas encore reçu de réponse. {@link Etat#AUCUN} : la
 * réponse est « pas de domicile ». {@link Etat#CHOISI} : une adresse est connue.
 */
final class Domicile {
    private static final String PREFERENCES = "galrovo_solo_domicile";

    /** La réponse connue de ce téléphone à la question du domicile. */
    enum Etat { NON_DIT, CHOISI, AUCUN }

    private Domicile() {
    }

    /** Où en est-on avec la question du domicile, sur ce téléphone. */
    static Etat etat(Context contexte) {
        var preferences = preferences(contexte);
        // A stored street alone makes the state CHOISI. "aucun" is read only when no street is
        // stored.
        if (preferences.getString("rue", null) != null) {
            return Etat.CHOISI;
        }
        return preferences.getBoolean("aucun", false) ? Etat.AUCUN : Etat.NON_DIT;
    }

    /** Le numéro, vide tant qu'il n'a pas été donné. */
    static String numero(Context contexte) {
        return preferences(contexte).getString("numero", "");
    }

    /** La rue, absente tant que rien n'est choisi. */
    static String rue(Context contexte) {
        return preferences(contexte).getString("rue", null);
    }

    /** La localité. */
    static String localite(Context contexte) {
        return preferences(contexte).getString("localite", null);
    }

    /** L'adresse complète, telle qu'on l'affiche. */
    static String texte(Context contexte) {
        String numero = numero(contexte);
        // An empty number adds no leading space. For example, "12", "Rue X", "Ville" gives "12 Rue
        // X, Ville", and with no number, "Rue X, Ville".
        return (numero.isEmpty() ? "" : numero + " ") + rue(contexte) + ", " + localite(contexte);
    }

    /** Une clé dérivée de l'adresse du domicile : elle change quand le domicile change. */
    static String cle(Context contexte) {
        // Tab-separated, for example "12\tRue X\tVille". Any change to one of the three parts
        // changes the key.
        return numero(contexte) + "\t" + rue(contexte) + "\t" + localite(contexte);
    }

    /** Retient le domicile choisi et oublie celui que gardait la base d'adresses. */
    static void choisir(Context contexte, String numero, String rue, String localite) {
        preferences(contexte).edit()
                .clear()
                .putString("numero", numero == null ? "" : numero)
                .putString("rue", rue)
                .putString("localite", localite)
                .apply();
        BaseAdresses.oublierDomicile();
    }

    /** Retient qu'il n'y a pas de domicile. */
    static void aucun(Context contexte) {
        // clear() removes the street, so etat then returns AUCUN.
        preferences(contexte).edit()
                .clear()
                .putBoolean("aucun", true)
                .apply();
        BaseAdresses.oublierDomicile();
        // Sans domicile, le démarrage automatique s'éteint s'il était actif.
        DemarrageAuto.domicileRetire(contexte);
    }

    /** Retire tout ce que l'on savait du domicile : la question se repose. */
    static void oublier(Context contexte) {
        // With everything cleared, etat returns NON_DIT again.
        preferences(contexte).edit().clear().apply();
        BaseAdresses.oublierDomicile();
        // Sans domicile, le démarrage automatique s'éteint s'il était actif.
        DemarrageAuto.domicileRetire(contexte);
    }

    private static SharedPreferences preferences(Context contexte) {
        return contexte.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
