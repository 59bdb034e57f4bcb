package lu.galrovo.solo;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Le catalogue des véhicules de la société, tes véhicules avec leurs derniers relevés et le
 * véhicule qui t'est affecté, gardés dans des préférences privées.
 */
final class VehiculesSociete {
    private static final String PREFERENCES = "galrovo_solo_vehicules";
    private static final int NOTIFICATION_PLAQUE = 33;
    /** Délai minimal entre deux lectures lancées à l'ouverture. */
    private static final long RELECTURE_MS = 5 * 60_000;

    private VehiculesSociete() {
    }

    /** Un véhicule de la flotte, avec son dernier relevé s'il y en a un. */
    static final class Vehicule {
        final String id;
        final String libelle;
        final String plaque;
        final Long km;
        final String le;

        Vehicule(String id, String libelle, String plaque, Long km, String le) {
            this.id = id;
            this.libelle = libelle;
            this.plaque = plaque;
            this.km = km;
            this.le = le;
        }

        /** Comment on le nomme dans les listes : « Fiat Ducato AB-123-CD ». */
        String nom() {
            // A null or empty plate gives the label alone, with no trailing space.
            return plaque == null || plaque.isEmpty() ? libelle : libelle + " " + plaque;
        }
    }

    /**
     * Comprend ce que le centre a renvoyé — véhicules ou relevés, même forme. Ce qu'on ne
     * sait pas lire se jette, plutôt que de s'afficher à moitié faux.
     */
    static List<Vehicule> depuisJson(String json) {
        List<Vehicule> vehicules = new ArrayList<>();
        // No stored text yet gives an empty list.
        if (json == null) return vehicules;
        try {
            JSONArray liste = new JSONObject(json).getJSONArray("vehicules");
            for (int i = 0; i < liste.length(); i++) {
                JSONObject v = liste.getJSONObject(i);
                JSONObject releve = v.optJSONObject("dernier_releve");
                vehicules.add(new Vehicule(
                        v.getString("id"),
                        v.optString("libelle", ""),
                        // Plaque absente ou nulle : null.
                        v.isNull("plaque") ? null : v.optString("plaque", null),
                        // Le dernier relevé, s'il y en a un : le kilométrage et sa date.
                        releve == null ? null : releve.getLong("km"),
                        releve == null ? null : releve.getString("le")));
            }
        } catch (JSONException e) {
            // On any malformed entry the whole list is discarded, never a partial one.
            return new ArrayList<>();
        }
        return vehicules;
    }

    /**
     * Un véhicule attend-il son relevé aujourd'hui ? Sans relevé connu, seulement le jour que
     * donne {@code EcheanceReleve.dernierJour} ; sinon, selon l'échéance du dernier relevé.
     */
    static boolean releveDu(List<Vehicule> vehicules, LocalDate aujourdhui) {
        // Stops at the first vehicle that is due. An empty list gives false.
        for (Vehicule vehicule : vehicules) {
            boolean du = vehicule.le == null
                    ? aujourdhui.equals(EcheanceReleve.dernierJour(aujourdhui))
                    : EcheanceReleve.due(aujourdhui, LocalDate.parse(vehicule.le));
            if (du) return true;
        }
        return false;
    }

    /** Le catalogue tel que le centre l'a envoyé. */
    static List<Vehicule> societe(Context context) {
        return depuisJson(prefs(context).getString("societe", null));
    }

    /** Tes véhicules et leurs derniers relevés. */
    static List<Vehicule> miens(Context context) {
        return depuisJson(prefs(context).getString("miens", null));
    }

    /**
     * Le véhicule qui t'est affecté, s'il y en a un — l'identifiant, comme il arrive.
     * {@code null} s'il n'y en a pas ou tant qu'il n'a pas été lu ({@link #rafraichir}).
     */
    static String affecte(Context context) {
        return prefs(context).getString("affecte", null);
    }

    /** Le dernier véhicule choisi au départ. */
    static String dernier(Context context) {
        return prefs(context).getString("dernier", null);
    }

    static void choisir(Context context, String id) {
        prefs(context).edit().putString("dernier", id).apply();
    }

    /** À la déconnexion : le catalogue et les choix n'ont plus lieu d'être gardés. */
    static void oublier(Context context) {
        prefs(context).edit().clear().apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** Lit le catalogue, tes relevés et ton véhicule affecté. (Sur ce fil.) */
    static void lireSurCeFil(Context context) {
        Context app = context.getApplicationContext();
        String session = Compte.lire(app, "session");
        // With no session or with sync off, nothing is read and the stored values stay as they
        // were.
        if (session == null || !Api.synchroActive(app)) return;
        try {
            // The three requests run one after another and block the calling thread.
            Api.Reponse societe = Api.get(app, "/api/conducteur/vehicules-societe", session);
            Api.Reponse miens = Api.get(app, "/api/conducteur/releves-vehicules", session);
            // Le profil dit le véhicule affecté.
            Api.Reponse profil = Api.get(app, "/api/conducteur/profil", session);
            // Session changée pendant la lecture : on ne garde rien.
            if (!session.equals(Compte.lire(app, "session"))) return;
            SharedPreferences.Editor editor = prefs(app).edit();
            // Each part is written only on a 200. A failed request keeps its previous value.
            if (societe.code == 200) editor.putString("societe", societe.corps);
            if (miens.code == 200) editor.putString("miens", miens.corps);
            if (profil.code == 200) {
                JSONObject assigne = new JSONObject(profil.corps).optJSONObject("vehicule");
                // A profile without "vehicule" stores null, which removes the key. affecte() then
                // returns null.
                editor.putString("affecte", assigne == null ? null : assigne.optString("id", null));
            }
            // One apply, so the three values are stored together.
            editor.apply();
        } catch (IOException | JSONException | RuntimeException e) {
            // Échec : on garde ce qu'on avait.
        }
    }

    /**
     * Relit le catalogue et tes compteurs, sans bloquer le fil, puis rappelle sur le fil
     * principal. Une déconnexion pendant la lecture et ce qui vient du réseau est jeté.
     */
    static void rafraichir(Context context, Runnable fini) {
        Context app = context.getApplicationContext();
        Handler principal = new Handler(Looper.getMainLooper());
        // The caller's thread never waits. fini is posted to the main thread even when the read
        // was skipped or failed.
        new Thread(() -> {
            lireSurCeFil(app);
            if (fini != null) principal.post(fini);
        }, "galrovo-vehicules").start();
    }

    /**
     * Le garde à l'ouverture : ne relance une lecture que si la dernière remonte à plus de
     * cinq minutes.
     */
    static void rafraichirSiAncien(Context context, Runnable fini) {
        long maintenant = System.currentTimeMillis();
        // lu_le defaults to 0, so the first opening always reads. Example: a read at 10:00:00
        // blocks new reads until 10:05:00.
        if (maintenant - prefs(context).getLong("lu_le", 0) < RELECTURE_MS) return;
        // Noté avant la lecture, pour ne pas en lancer une autre entre-temps.
        prefs(context).edit().putLong("lu_le", maintenant).apply();
        rafraichir(context, fini);
    }

    /**
     * Une plaque scannée : le centre la vérifie. Reconnue, son véhicule devient le dernier
     * choisi ; plaque d'une autre société (409), on prévient. (Sur un autre fil.)
     */
    static void verifierPlaque(Context context, String plaque) {
        // A null plate sends nothing.
        if (plaque == null) return;
        Context app = context.getApplicationContext();
        String session = Compte.lire(app, "session");
        // Checked before starting the thread, so without a session no thread is created.
        if (session == null || !Api.synchroActive(app)) return;
        new Thread(() -> {
            try {
                Api.Reponse reponse = Api
                        .get(app, "/api/conducteur/plaque?numero=" + Uri.encode(plaque), session);
                // Only 409 and 200 are acted on. Any other code changes nothing.
                if (reponse.code == 409) {
                    prevenir(app);
                    return;
                }
                if (reponse.code == 200) {
                    JSONObject vehicule = new JSONObject(reponse.corps).optJSONObject("vehicule");
                    // Devient le dernier véhicule choisi.
                    if (vehicule != null) choisir(app, vehicule.getString("id"));
                }
            } catch (IOException | JSONException | RuntimeException e) {
                // Tant pis : on ne rattache pas ce qu'on n'a pas vérifié.
            }
        }, "galrovo-plaque").start();
    }

    private static void prevenir(Context context) {
        // The channels are created before posting, because a notification on a missing channel is
        // not shown.
        SuiviService.creerCanaux(context);
        String message = "Cette plaque appartient à une autre société : ce trajet ne peut "
                + "pas y être rattaché.";
        Notification notification = new Notification.Builder(context,
                "info").setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Plaque d'une autre société").setContentText(message)
                .setStyle(new Notification.BigTextStyle().bigText(message))
                .setAutoCancel(true).build();
        // A fixed id, so a repeated warning replaces the previous one instead of piling up.
        context.getSystemService(NotificationManager.class).notify(NOTIFICATION_PLAQUE, notification);
    }
}
