package lu.galrovo.solo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Liste des motifs proposables pour un déplacement professionnel. Le serveur
 * fait foi ; ceci n'est que l'image locale.
 *
 * <p>La liste affichée n'est jamais vide : tant que rien n'a été récupéré, ce
 * sont les 6 motifs de départ ci-dessous. Ce qui part au serveur est contrôlé
 * par {@link #refus} avant l'envoi ({@link #enregistrer}).
 *
 * <p>Seuls les 30 premiers motifs reçus sont gardés, le reste est ignoré.
 */
final class ListeMotifs {

    /** Motifs proposés tant qu'aucune liste n'a été récupérée. */
    static final List<String> DEPART = Collections.unmodifiableList(Arrays.asList(
            "Rendez-vous client",
            "Réunion",
            "Chantier ou intervention",
            "Fournisseur",
            "Formation",
            "Démarche administrative"));

    /** Au-delà, les suivants sont ignorés. */
    static final int MAXI = 30;
    /** Un motif dépassant est refusé plutôt que coupé sans dire. */
    static final int LONGUEUR_MAXI = 60;
    /**
     * The stored list is kept under the key "liste" in this preferences file. oublier clears the
     * whole file.
     */
    private static final String PREFERENCES = "galrovo_solo_motifs";
    static final String CHEMIN = "/api/conducteur/motifs-liste";

    private ListeMotifs() {
    }

    /** Liste à afficher. Jamais vide : à défaut de récupération, ce sont les 6
     *  motifs de départ. */
    static List<String> lire(Context context) {
        // depuisJson returns null both when nothing is stored and when the stored text is
        // unreadable. Either way the starting motifs are shown.
        List<String> liste = depuisJson(context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString("liste", null));
        if (liste == null || liste.isEmpty()) {
            // DEPART is unmodifiable, so callers get a fresh copy they can edit without an
            // exception.
            return new ArrayList<>(DEPART);
        }
        return liste;
    }

    /** À la suppression du compte. */
    static void oublier(Context context) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().clear().apply();
    }

    /**
     * Récupère la liste du serveur, sur le canal de la synchronisation : sans
     * session, rien ne part. {@code resultat} dit juste s'il faut réafficher.
     */
    static void rafraichir(Context context, Consumer<Boolean> resultat) {
        Context app = context.getApplicationContext();
        // Only with synchronisation active and a stored session. Otherwise nothing is sent and the
        // caller hears false at once, on the calling thread.
        String session = Api.synchroActive(app)
                ? Compte.lire(app, "session") : null;
        if (session == null) {
            if (resultat != null) {
                resultat.accept(false);
            }
            return;
        }
        // The request runs off the main thread. The result is posted back to the main looper so
        // the callback can touch views.
        new Thread(() -> {
            boolean nouvelle = false;
            try {
                Api.Reponse reponse = Api.get(app, CHEMIN, session);
                if (reponse.code == 200) {
                    // garder returns false for an empty list. A 200 reply with no motifs therefore
                    // leaves the local list and reports nothing to redisplay.
                    nouvelle = garder(app, new JSONObject(reponse.corps));
                }
            } catch (IOException | JSONException | RuntimeException e) {
                // La liste locale reste telle quelle.
            }
            // Copied into a final local so the posted lambda can capture it.
            final boolean ok = nouvelle;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (resultat != null) {
                    resultat.accept(ok);
                }
            });
        }, "appli-motifs").start();
    }

    /**
     * Enregistre la liste au serveur. Reçoit null quand le serveur a gardé la
     * liste envoyée, ou le message à montrer au conducteur sinon.
     */
    static void enregistrer(Context context, List<String> motifs, Consumer<String> resultat) {
        // Content problems are reported before the session check, so the driver sees them even
        // when signed out.
        String refus = refus(motifs);
        if (refus != null) {
            resultat.accept(refus);
            return;
        }
        Context app = context.getApplicationContext();
        String session = Api.synchroActive(app)
                ? Compte.lire(app, "session") : null;
        if (session == null) {
            resultat.accept("Connectez-vous à votre compte pour modifier la liste.");
            return;
        }
        String corps;
        try {
            // The body is built as a String before the thread starts. Later changes to motifs do
            // not alter what is sent.
            corps = new JSONObject().put("motifs", new JSONArray(motifs)).toString();
        } catch (JSONException impossible) {
            resultat.accept("La liste n'a pas pu être enregistrée. Réessayez, ou signalez-le si cela continue.");
            return;
        }
        new Thread(() -> {
            String raison = null;
            try {
                Api.Reponse reponse = Api.put(app, CHEMIN, corps, session);
                // Success needs both a 200 and a non-empty list in the reply, which then replaces
                // the local copy. A 200 carrying an empty list counts as a failure.
                if (reponse.code != 200 || !garder(app, new JSONObject(reponse.corps))) {
                    raison = "La liste n'a pas pu être enregistrée. Réessayez, ou signalez-le si cela continue.";
                }
            } catch (IOException horsLigne) {
                // Only an IOException is reported as missing network. Every other failure gets the
                // generic message.
                raison = "Pas de réseau pour l'instant : la liste n'a pas changé. "
                        + "Réessayez dans un moment.";
            } catch (JSONException | RuntimeException fauteDuServeur) {
                raison = "La liste n'a pas pu être enregistrée. Réessayez, ou signalez-le si cela continue.";
            }
            String message = raison;
            new Handler(Looper.getMainLooper()).post(() -> resultat.accept(message));
        }, "appli-motifs").start();
    }

    /** Pourquoi cette liste ne partirait pas au serveur, ou null si elle peut
     *  partir. Les motifs sont comparés une fois normalisés
     *  (cf. {@link Adresses#normaliser}) : « Réunion » et « réunion » sont un
     *  seul motif. */
    static String refus(List<String> motifs) {
        if (motifs.isEmpty()) {
            return "Gardez au moins un motif dans la liste.";
        }
        // The server reply is cut to MAXI in garder. Here a longer list is refused outright
        // instead.
        if (motifs.size() > MAXI) {
            return "La liste compte déjà " + MAXI + " motifs : retirez-en un avant d'en ajouter.";
        }
        List<String> vus = new ArrayList<>();
        for (String motif : motifs) {
            // The length check uses the trimmed original text, not the key. Example: "  Réunion  "
            // counts 7 characters.
            String cle = Adresses.normaliser(motif);
            if (motif.trim().isEmpty() || motif.trim().length() > LONGUEUR_MAXI) {
                return "Un motif compte " + LONGUEUR_MAXI + " caractères au plus.";
            }
            // Compared after normalisation, so any spelling that normalises to "autre" is refused.
            if (cle.equals("autre")) {
                return "« Autre » est toujours proposé en dernier : inutile de l'ajouter.";
            }
            // vus is a list, but with at most 30 keys the linear search stays small.
            if (vus.contains(cle)) {
                return "Ce motif est déjà dans la liste.";
            }
            vus.add(cle);
        }
        return null;
    }

    private static boolean garder(Context context, JSONObject corps) throws JSONException {
        // getJSONArray throws when "motifs" is missing. rafraichir and enregistrer catch that as a
        // failure.
        JSONArray brut = corps.getJSONArray("motifs");
        List<String> motifs = new ArrayList<>();
        for (int i = 0; i < brut.length() && motifs.size() < MAXI; i++) {
            motifs.add(brut.getString(i));
        }
        if (motifs.isEmpty()) {
            // Une liste vide n'est pas gardée : la liste actuelle reste.
            return false;
        }
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString("liste", new JSONArray(motifs).toString()).apply();
        return true;
    }

    /**
     * Anything unreadable is treated like an absent list, so lire falls back to DEPART.
     */
    private static List<String> depuisJson(String json) {
        if (json == null) {
            return null;
        }
        try {
            JSONArray brut = new JSONArray(json);
            List<String> motifs = new ArrayList<>();
            for (int i = 0; i < brut.length(); i++) {
                motifs.add(brut.getString(i));
            }
            return motifs;
        } catch (JSONException illisible) {
            return null;
        }
    }
}
