package lu.galrovo.solo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.AEADBadTagException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connexion du conducteur : courriel + mot de passe, puis vérification par code quand le serveur
 * la demande, et première connexion avec création du compte.
 *
 * <p>Les jetons et le courriel sont rangés chiffrés dans les préférences. Le jeton de session
 * s'efface à la déconnexion.</p>
 *
 * <p>Protocole, un aller-retour par étape :</p>
 * <ol>
 *   <li>courriel + mot de passe + jeton d'appareil + `type:appli` → `{ jeton }` (session
 *       immédiate) ou `{ defi }` (code à confirmer) ;</li>
 *   <li>`/connexion/verification` `{ defi, code }` → `{ jeton, jetonAppareil }`.</li>
 * </ol>
 */
final class Compte {
    /** Jeton de session Bearer : rejoué à chaque requête. */
    static final String SESSION = "session";
    /** Jeton d'appareil, renvoyé au serveur à la connexion suivante. */
    static final String APPAREIL = "appareil";
    /** Courriel du compte. */
    static final String COURRIEL = "courriel";
    /** Propriétaire rattaché au compte. */
    static final String PROPRIETAIRE = "proprietaire";

    private static final String PREFERENCES = "galrovo_solo_compte";

    /**
     * Toutes les valeurs partagent la même clé ; chacune a son propre contexte, et peut
     * s'effacer sans les autres.
     */
    private static final Coffre COFFRE_SESSION = new Coffre(() -> Cles.obtenir("galrovo_solo_jeton_v1"),
            "galrovo-solo-jeton:" + SESSION);
    private static final Coffre COFFRE_APPAREIL = new Coffre(() -> Cles.obtenir("galrovo_solo_jeton_v1"),
            "galrovo-solo-jeton:" + APPAREIL);
    /** Le courriel n'est pas un secret : il est chiffré comme un jeton par simplicité. */
    private static final Coffre COFFRE_COURRIEL = new Coffre(() -> Cles.obtenir("galrovo_solo_jeton_v1"),
            "galrovo-solo-jeton:" + COURRIEL);
    private static final Coffre COFFRE_PROPRIETAIRE = new Coffre(() -> Cles.obtenir("galrovo_solo_jeton_v1"),
            "galrovo-solo-jeton:" + PROPRIETAIRE);

    /** Un seul fil : les appels au serveur passent l'un après l'autre. */
    private static final ExecutorService RESEAU = Executors.newSingleThreadExecutor();

    /** Les réponses reviennent sur le fil principal, où l'on peut toucher aux vues. */
    private static final Handler PRINCIPAL = new Handler(Looper.getMainLooper());

    private Compte() {}

    /**
     * Any key other than SESSION, PROPRIETAIRE or APPAREIL, an unknown one included, maps to the
     * courriel vault, so a newly stored value needs its own branch here.
     */
    private static Coffre coffre(String cle) {
        if (SESSION.equals(cle)) return COFFRE_SESSION;
        if (PROPRIETAIRE.equals(cle)) return COFFRE_PROPRIETAIRE;
        return APPAREIL.equals(cle) ? COFFRE_APPAREIL : COFFRE_COURRIEL;
    }

    private static SharedPreferences preferences(Context c) {
        return c.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** La valeur en clair, ou null si absente, illisible ou indéchiffrable. */
    static synchronized String lire(Context c, String cle) {
        String chiffre = preferences(c).getString(cle, null);
        if (chiffre == null) return null;
        try {
            return coffre(cle).dechiffrer(chiffre);
        } catch (AEADBadTagException indechiffrable) {
            /* Une valeur qui ne se déchiffre plus ne se répare pas : on l'efface. */
            preferences(c).edit().remove(cle).apply();
            return null;
        } catch (GeneralSecurityException | RuntimeException indisponible) {
            /* Indisponible et non absente : on ne touche à rien. */
            return null;
        }
    }

    /** Écrit de façon synchrone ; en cas d'échec, la valeur est effacée. */
    static synchronized boolean ecrire(Context c, String cle, String valeur) {
        // commit rather than apply, so the caller learns whether the write reached storage. A
        // session counts as stored only when this returns true.
        try {
            return preferences(c).edit()
                    .putString(cle, coffre(cle).chiffrer(valeur)).commit();
        } catch (GeneralSecurityException | RuntimeException ignore) {
            // A value that could not be encrypted must not leave the previous one readable under
            // this key.
            preferences(c).edit().remove(cle).apply();
            return false;
        }
    }

    static synchronized void effacer(Context c, String cle) {
        preferences(c).edit().remove(cle).apply();
    }

    /** Vrai si une session lisible est rangée. */
    static boolean connecte(Context c) {
        // Through lire, this may erase an undecryptable session. A temporarily unavailable key
        // returns false but keeps the stored value.
        return lire(c, SESSION) != null;
    }

    /**
     * True si une session a bien été rangée, même si elle n'est plus lisible.
     */
    static boolean sessionRangee(Context c) {
        // Nothing is decrypted, so this stays true while the key is unavailable. That separates
        // that case from never having signed in.
        return preferences(c).contains(SESSION);
    }

    /** Tentative de connexion avec le courriel et le mot de passe. */
    static void connecter(Context context, String courriel, String motDePasse, Suite suite) {
        // Application context, because the task on RESEAU can outlive the calling screen.
        Context c = context.getApplicationContext();
        // Read on the calling thread when the call is made. It is null when no device token is
        // stored.
        String appareil = lire(c, APPAREIL);
        StringBuilder j = new StringBuilder("{");
        Lot.chaine(j, "courriel").append(':');
        Lot.chaine(j, courriel.trim()).append(',');
        Lot.chaine(j, "motDePasse").append(':');
        // The password is sent untrimmed, unlike the email, so leading or trailing spaces are part
        // of it.
        Lot.chaine(j, motDePasse).append(',');
        String corps = j.append("\"type\":\"appli\",\"appareil\":\"Galrovo App\"}").toString();

        RESEAU.execute(() -> {
            // The trimmed email is the one stored after a session, so it matches what was sent.
            Resultat resultat = appeler(c, "/api/connexion", corps, appareil, courriel.trim());
            // Every outcome, errors included, reaches suite with a non-null Resultat.
            PRINCIPAL.post(() -> suite.apres(resultat));
        });
    }

    /** Seconde étape : le code reçu contre le défi. */
    static void verifier(Context context, String defi, String code,
                         String courriel, Suite suite) {
        Context c = context.getApplicationContext();
        StringBuilder j = new StringBuilder("{");
        Lot.chaine(j, "defi").append(':');
        Lot.chaine(j, defi).append(',');
        Lot.chaine(j, "code").append(':');
        Lot.chaine(j, code.trim());
        String corps = j.append('}').toString();

        RESEAU.execute(() -> {
            Resultat resultat = appeler(c, "/api/connexion/verification", corps,
                    /*jetonAppareil*/ null, courriel);
            PRINCIPAL.post(() -> suite.apres(resultat));
        });
    }

    private static Resultat appeler(Context c, String chemin, String corps,
                                    String jetonAppareil, String courriel) {
        try {
            // No bearer token, since these calls are made before any session exists.
            Api.Reponse reponse = Api.post(c, chemin, corps, null, jetonAppareil);
            // An empty body becomes an empty object, so the optString defaults below apply instead
            // of a parse error.
            JSONObject r = reponse.corps.isEmpty() ? new JSONObject() : new JSONObject(reponse.corps);
            if (reponse.code != 200) {
                return new Resultat(Resultat.Etape.ERREUR, null,
                        r.optString("erreur", "Connexion refusée."));
            }

            String etape = r.optString("etape");
            if ("session".equals(etape)) {
                // The session must be stored before SESSION is reported, or the caller would go on
                // while connecte stays false.
                if (!ecrire(c, SESSION, r.getString("jeton"))) {
                    return new Resultat(Resultat.Etape.ERREUR, null,
                            "La connexion n'a pas pu être rangée en sécurité sur le téléphone : réessayez.");
                }
                // Failing to store the device token or the email does not undo the session. The
                // next login then simply sends no device token.
                if (r.has("jetonAppareil")) {
                    ecrire(c, APPAREIL, r.getString("jetonAppareil"));
                }
                ecrire(c, COURRIEL, courriel);
                return new Resultat(Resultat.Etape.SESSION, null, null);
            }
            if ("code".equals(etape)) {
                // A missing defi throws JSONException and ends as "Connexion refusée.".
                return new Resultat(Resultat.Etape.CODE, r.getString("defi"), null);
            }
            /* Ni session ni code : ce compte ne se connecte pas dans l'appli. */
            return new Resultat(Resultat.Etape.ERREUR, null,
                    "Ce compte sert au back-office de Norvane et ne se connecte pas ici : connectez-vous avec votre compte de conducteur.");
        } catch (IOException injoignable) {
            return new Resultat(Resultat.Etape.ERREUR, null,
                    "Serveur injoignable : vérifiez le réseau (et Tailscale pour l'essai).");
        } catch (JSONException | RuntimeException illisible) {
            // Covers a malformed body and a 200 answer that lacks jeton or defi.
            return new Resultat(Resultat.Etape.ERREUR, null, "Connexion refusée.");
        }
    }

    /**
     * L'identifiant d'installation, tiré une fois puis gardé dans les préférences.
     */
    private static String installation(Context c) {
        // Kept in clear beside the encrypted values. effacer never touches it, so it survives
        // sign-out.
        SharedPreferences prefs = preferences(c);
        String existant = prefs.getString("installation", null);
        if (existant != null) return existant;
        String neuf = UUID.randomUUID().toString();
        prefs.edit().putString("installation", neuf).apply();
        return neuf;
    }

    /**
     * Première connexion : envoie le courriel et l'identifiant d'installation pour recevoir un code.
     */
    static void demanderPremiereConnexion(Context context, String courriel, Suite suite) {
        Context c = context.getApplicationContext();
        StringBuilder j = new StringBuilder("{");
        Lot.chaine(j, "courriel").append(':');
        Lot.chaine(j, courriel.trim()).append(',');
        Lot.chaine(j, "installation").append(':');
        // Drawn on the calling thread, before the request is queued.
        Lot.chaine(j, installation(c));
        String corps = j.append('}').toString();

        RESEAU.execute(() -> {
            Resultat resultat = appelerPremiere(c, "/api/premiere-connexion", corps, courriel.trim());
            PRINCIPAL.post(() -> suite.apres(resultat));
        });
    }

    /** Redemande un code pour le même défi ; en cas de succès, le défi reste celui-ci. */
    static void renvoyerPremiereConnexion(Context context, String defi, Suite suite) {
        Context c = context.getApplicationContext();
        StringBuilder j = new StringBuilder("{");
        Lot.chaine(j, "defi").append(':');
        Lot.chaine(j, defi);
        String corps = j.append('}').toString();

        RESEAU.execute(() -> {
            Resultat resultat = appelerPremiere(c, "/api/premiere-connexion/code", corps, null);
            // Any non-error answer becomes CODE with the defi the caller sent, whatever defi the
            // server returned.
            PRINCIPAL.post(() -> suite.apres(resultat.etape == Resultat.Etape.ERREUR
                    ? resultat : new Resultat(Resultat.Etape.CODE, defi, null)));
        });
    }

    /**
     * Crée le compte avec le code reçu, le nom et le mot de passe choisis.
     */
    static void creerCompte(Context context, String defi, String code, String prenom,
                            String nom, String motDePasse, String courriel, Suite suite) {
        Context c = context.getApplicationContext();
        StringBuilder j = new StringBuilder("{");
        for (String[] champ : new String[][]{
                {"defi", defi}, {"code", code.trim()}, {"prenom", prenom.trim()},
                {"nom", nom.trim()}, {"motDePasse", motDePasse},
                {"appareil", "Galrovo App"}
        }) {
            // "{" has length 1, so every field except the first gets a leading comma.
            if (j.length() > 1) j.append(',');
            Lot.chaine(j, champ[0]).append(':');
            Lot.chaine(j, champ[1]);
        }
        String corps = j.append('}').toString();

        RESEAU.execute(() -> {
            Resultat resultat = appelerPremiere(c, "/api/premiere-connexion/verification", corps, courriel);
            PRINCIPAL.post(() -> suite.apres(resultat));
        });
    }

    /**
     * Appel d'une étape de première connexion et lecture de sa réponse.
     */
    private static Resultat appelerPremiere(Context c, String chemin, String corps,
                                            String courriel) {
        try {
            // No session and no device token on any first-connection step.
            Api.Reponse reponse = Api.post(c, chemin, corps, null, null);
            JSONObject r = reponse.corps.isEmpty() ? new JSONObject() : new JSONObject(reponse.corps);

            if (reponse.code == 429) {
                return new Resultat(Resultat.Etape.ERREUR, null,
                        "Trop de tentatives : réessayez dans un moment.");
            }
            if (reponse.code == 401) {
                String raison = r.optString("raison");
                // Only raison code_incorrect shows the remaining tries, with 0 when essaisRestants
                // is absent. Any other 401 is treated as expired.
                return new Resultat(Resultat.Etape.ERREUR, null,
                        "code_incorrect".equals(raison)
                                ? String.format("Code incorrect. Essais restants : %d.",
                                        r.optInt("essaisRestants"))
                                : "Ce code a expiré ou a servi trop de fois : demandez-en un nouveau.");
            }
            // A 409 with raison connexion skips the employer message and falls to the next check,
            // which shows the server's erreur text or the same default.
            if (reponse.code == 409
                    && !"connexion".equals(r.optString("raison"))) {
                return new Resultat(Resultat.Etape.ERREUR, null,
                        "Le compte n'a pas pu être créé : parlez-en à votre employeur.");
            }
            if (reponse.code != 200) {
                return new Resultat(Resultat.Etape.ERREUR, null,
                        r.optString("erreur", "Le compte n'a pas pu être créé : parlez-en à votre employeur."));
            }
            if ("session".equals(r.optString("etape"))) {
                if (!ecrire(c, SESSION, r.getString("jeton"))) {
                    return new Resultat(Resultat.Etape.ERREUR, null,
                            "La connexion n'a pas pu être rangée en sécurité sur le téléphone : réessayez.");
                }
                if (r.has("jetonAppareil")) ecrire(c, APPAREIL, r.getString("jetonAppareil"));
                ecrire(c, COURRIEL, courriel);
                return new Resultat(Resultat.Etape.SESSION, null, null);
            }
            // Any other 200 answer is read as CODE. defi is null when the server sent none.
            return new Resultat(Resultat.Etape.CODE, r.optString("defi", null), null);
        } catch (IOException hors_ligne) {
            return new Resultat(Resultat.Etape.ERREUR, null,
                    "Pas de réseau pour l'instant : réessayez dans un moment.");
        } catch (JSONException | RuntimeException illisible) {
            return new Resultat(Resultat.Etape.ERREUR, null,
                    "Le compte n'a pas pu être créé : parlez-en à votre employeur.");
        }
    }

    /**
     * Efface la session sur le téléphone et prévient le serveur si une session était lisible.
     */
    static void deconnecter(Context context) {
        Context c = context.getApplicationContext();
        // Read before erasing, since the token is needed for the server call. If it cannot be
        // read, the server is not told.
        String session = lire(c, SESSION);
        // Erased before the network call, so connecte is false at once, even offline.
        effacer(c, SESSION);
        if (session != null) {
            RESEAU.execute(() -> {
                try {
                    Api.post(c, "/api/deconnexion", "{}", session, null);
                } catch (IOException | RuntimeException ignore) {
                    /* Échec ignoré : la session est déjà effacée sur le téléphone. */
                }
            });
        }
    }

    /** Résultat d'une étape, de succès comme d'échec. */
    static final class Resultat {
        enum Etape { SESSION, CODE, ERREUR }

        final Etape etape;
        /** Présent seulement quand le serveur a retenu un défi à confirmer. */
        final String defi;
        /**
         * Set only for ERREUR, and null for SESSION and CODE.
         */
        final String message;

        Resultat(Etape etape, String defi, String message) {
            this.etape = etape;
            this.defi = defi;
            this.message = message;
        }
    }

    interface Suite {
        /** Toujours sur le fil principal. */
        void apres(Resultat resultat);
    }
}
