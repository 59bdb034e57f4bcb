package lu.galrovo.solo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Émission des relevés kilométriques (dépôt, correction, photo compteur) vers le serveur.
 *
 * <p>L'appel réseau part hors du thread UI, la suite est rappelée sur le thread UI via un
 * {@link Suite}. L'invalidation de session sur 401 est posée ICI ({@link Compte#effacer} +
 * {@link SynchroJob#sessionPerdue}). Le codage des corps est isolé dans {@link #corps} et
 * {@link #lire(int, String, boolean)} traduit les retours serveur en {@link Issue} : une issue
 * inconnue retombe sur {@link Issue#INVALIDE}.
 */
final class EnvoiReleve {

    /** UUID renvoyé par le serveur (forme contrôlée avant d'être retenue). */
    private static final Pattern UUID = Pattern.compile(
            "^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$");

    static final String PHOTO = "photo";

    /** Réseau hors du thread UI : une seule file, séquentielle. */
    private static final ExecutorService RESEAU = Executors.newSingleThreadExecutor();

    private EnvoiReleve() {}

    /** Issue d'un appel, telle que tranchée par {@link #lire}. */
    enum Issue {
        /** 2xx hors photo, sans champ {@code corrige}. */
        ACQUITTE,
        /** 2xx hors photo avec un champ {@code corrige}. */
        CORRIGE,
        /** 2xx d'un envoi de photo. */
        PHOTO_ACCEPTEE,
        INFERIEUR,
        RECENT,
        VEHICULE_INDETERMINE,
        DELAI,
        ECART,
        /** Raison {@code introuvable}, ou 404 sans raison reconnue. */
        INTROUVABLE,
        /** 503 sur un envoi de photo. */
        PHOTO_FERMEE,
        SUSPENDU,
        INVALIDE,
        SESSION_PERDUE,
        RESEAU,
        SERVEUR,
        /** 403 sur un envoi de photo. */
        PHOTO_INTERDITE
    }

    /** Issue de l'appel et, selon le cas, l'identifiant du relevé renvoyé par le serveur. */
    static final class Resultat {
        final Issue issue;
        final String id;

        Resultat(Issue issue, String id) {
            this.issue = issue;
            this.id = id;
        }
    }

    @FunctionalInterface
    interface Suite {
        /** Appelé une fois, sur le thread UI. */
        void apres(Resultat resultat);
    }

    /** Dépose un relevé de kilométrage, avec le véhicule s'il est connu. */
    static void deposer(Context contexte, long km, String vehicule, Suite suite) {
        appeler(contexte, "/api/conducteur/releves",
                corps(km, vehicule), null, suite);
    }

    /** Corrige le kilométrage du relevé {@code id}. */
    static void corriger(Context contexte, String id, long km, Suite suite) {
        appeler(contexte, "/api/conducteur/releves/" + id + "/correction",
                corps(km), null, suite);
    }

    /** Joint la photo (JPEG, corps binaire brut via {@link Api#postOctets}) au relevé {@code id}. */
    static void photo(Context contexte, String id, byte[] octets, Suite suite) {
        appeler(contexte, "/api/conducteur/releves/" + id + "/photo", null, octets, suite);
    }

    /** Corps {@code {"km":<entier>}}. */
    static String corps(long km) {
        return corps(km, null);
    }

    /** Corps {@code {"km":<entier>}}, ou {@code {"km":<entier>,"vehicule":"<id>"}} si le véhicule est donné. */
    static String corps(long km, String vehicule) {
        return vehicule == null
                ? "{\"km\":" + km + "}"
                : "{\"km\":" + km + ",\"vehicule\":\"" + vehicule + "\"}";
    }

    /**
     * Exactly one of corps or photo is expected to be set. A non-null photo selects the raw octet
     * upload and the photo-specific reading of 403 and 503.
     */
    private static void appeler(Context contexte, String chemin, String corps, byte[] photo, Suite suite) {
        // Only the application context is captured by the lambdas, so a caller's context is not
        // held while the network thread runs.
        final Context appli = contexte.getApplicationContext();
        // Session lue au départ puis COMPARÉE au retour : un 401 n'efface la session que si
        // elle n'a pas été remplacée entre-temps (reconnexion).
        final String session = Compte.lire(appli, "session");
        // The handler is bound to the main looper, so the Suite runs on the UI thread whatever
        // thread called deposer, corriger or photo.
        final Handler ui = new Handler(Looper.getMainLooper());
        RESEAU.execute(() -> {
            Resultat r;
            // With no stored session, nothing is sent. The UI step then clears nothing, because
            // its comparison needs a non-null session.
            if (session == null) {
                r = new Resultat(Issue.SESSION_PERDUE, null);
            } else {
                try {
                    Api.Reponse rep = photo == null
                            ? Api.post(appli, chemin, corps, session, null)
                            : Api.postOctets(appli, chemin, photo, "image/jpeg", session);
                    r = lire(rep.code, rep.corps, photo != null);
                } catch (IOException | RuntimeException exc) {
                    // Toute erreur levée pendant l'appel compte comme une panne réseau.
                    r = new Resultat(Issue.RESEAU, null);
                }
            }
            final Resultat fin = r;
            ui.post(() -> {
                // The session is cleared and the flag set before suite.apres, so the Suite already
                // sees the session gone.
                if (fin.issue == Issue.SESSION_PERDUE
                        && session != null
                        && session.equals(Compte.lire(appli, "session"))) {
                    Compte.effacer(appli, "session");
                    SynchroJob.sessionPerdue = true;
                }
                suite.apres(fin);
            });
        });
    }

    /** Retour du serveur → issue. {@code photo} distingue les 403/503 d'un envoi de photo. */
    static Resultat lire(int code, String corps, boolean photo) {
        // Only 200 and 201 count as success. Any other 2xx, such as 204, goes through the refusal
        // reading and usually ends as INVALIDE.
        if (code == 200 || code == 201) {
            if (photo) return new Resultat(Issue.PHOTO_ACCEPTEE, null);
            // La présence du champ « corrige » suffit à reconnaître une correction.
            if (champ(corps, "corrige") != null) return new Resultat(Issue.CORRIGE, null);
            String id = champ(corps, "id");
            // An id that is not a lowercase UUID is dropped, and the relevé is still acknowledged.
            // An uppercase UUID gives a null id.
            return new Resultat(Issue.ACQUITTE, id != null && UUID.matcher(id).matches() ? id : null);
        }
        // 401 and 423 are tested before any raison, so a raison in their body is ignored.
        if (code == 401) return new Resultat(Issue.SESSION_PERDUE, null);
        if (code == SynchroJob.SUSPENDU) return new Resultat(Issue.SUSPENDU, null);
        // The photo flag matters only here. A 503 from a non-photo call becomes SERVEUR, and a 403
        // goes on to the raison lookup.
        if (code == 503 && photo) return new Resultat(Issue.PHOTO_FERMEE, null);
        if (code == 403 && photo) return new Resultat(Issue.PHOTO_INTERDITE, null);
        // Défaut serveur / quota.
        if (code == 429 || code >= 500) return new Resultat(Issue.SERVEUR, null);
        // Refus métier : la raison donnée par le serveur choisit l'issue.
        String raison = champ(corps, "raison");
        // Any code that is not handled above reaches the raison lookup, including 3xx and 4xx
        // codes.
        if (raison != null) {
            switch (raison) {
                case "inferieur": return new Resultat(Issue.INFERIEUR, null);
                // L'identifiant renvoyé n'est retenu que s'il a la forme d'un UUID.
                case "recent": {
                    String id = champ(corps, "id");
                    return new Resultat(Issue.RECENT, id != null && UUID.matcher(id).matches() ? id : null);
                }
                case "ecart": return new Resultat(Issue.ECART, null);
                case "delai": return new Resultat(Issue.DELAI, null);
                case "vehicule_indetermine": return new Resultat(Issue.VEHICULE_INDETERMINE, null);
                case "introuvable": return new Resultat(Issue.INTROUVABLE, null);
                default: break;
            }
        }
        // Refus sans raison reconnue.
        return new Resultat(code == 404 ? Issue.INTROUVABLE : Issue.INVALIDE, null);
    }

    /** Recherche plate du champ JSON {@code cle} dans le corps. Deux formes : chaîne JSON sans
     *  échappement, ou littéral {@code true}. Renvoie null si le corps est null ou le champ absent. */
    static String champ(String corps, String cle) {
        if (corps == null) return null;
        // Pattern.quote makes cle literal. The first match anywhere in the body wins, even inside
        // a nested object. A string value that contains a quote or a backslash, a false value or a
        // number does not match, so the field reads as absent.
        Matcher m = Pattern.compile(
                "\"" + Pattern.quote(cle) + "\"\\s*:\\s*(?:\"([^\"\\\\]*)\"|(true))").matcher(corps);
        // Group 1 holds a string value and group 2 holds the literal true. For example,
        // {"corrige":true} gives "true".
        return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : null;
    }
}
