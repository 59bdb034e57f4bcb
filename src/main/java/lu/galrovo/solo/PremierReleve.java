/*
 * Tracks, in private preferences, whether the first odometer reading and then possibly its photo
 * are still owed. The ETAPE key goes from absent to RELEVE through enAttente or verifier.
 * releveAcquitte moves it to PHOTO when both the resource flag and the server flag allow it. fait
 * brings it back to absent. requis() is the read side and also closes steps lazily once the
 * journal shows them done. verifier() fetches the server profile off the main thread and applies
 * the result on it.
 */
package lu.galrovo.solo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * Suivi du premier relevé de compteur, puis de sa photo, conservé dans les préférences
 * de l'application.
 */
final class PremierReleve {

    /**
     * A dedicated preference file, so fait and the step keys never touch other settings.
     */
    private static final String PREFERENCES = "galrovo_solo_premier_releve";
    /** Étape courante, absente lorsqu'aucun premier relevé n'est attendu. */
    private static final String ETAPE = "etape";
    private static final String RELEVE = "releve";
    private static final String PHOTO = "photo";
    /**
     * Last photo_releve value received from the server, written by verifier and read by
     * releveAcquitte; an absent key counts as false.
     */
    private static final String PHOTO_SERVEUR = "photo_serveur";

    private PremierReleve() {}

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Vrai tant que l'étape courante reste à mener avec une session rangée. L'étape photo
     * prend fin dès que le dernier relevé a sa photo ou n'est plus corrigeable.
     */
    static boolean requis(Context context) {
        // Without sync or a stored session nothing is owed, but the stored step is kept for later.
        if (!Api.synchroActive(context) || !Compte.sessionRangee(context)) return false;
        String etape = preferences(context).getString(ETAPE, null);
        // requis has side effects: a RELEVE step whose reading already exists in the journal is
        // closed here.
        if (RELEVE.equals(etape) && Stockage.journal(context).dernierReleve() != null) {
            fait(context);
            return false;
        }
        if (PHOTO.equals(etape)) {
            Releve releve = Stockage.journal(context).dernierReleve();
            // The photo step ends when there is no reading, the reading already has a photo time,
            // or its correction window has closed at the current time.
            if (releve == null || releve.photoLe != 0
                    || !releve.corrigeable(System.currentTimeMillis())) {
                fait(context);
                return false;
            }
            return true;
        }
        // Only RELEVE still counts as owed here; an absent step gives false.
        return RELEVE.equals(etape);
    }

    /**
     * Le relevé a été acquitté : l'étape passe à la photo lorsque l'application et le
     * serveur la demandent, sinon elle prend fin.
     */
    static void releveAcquitte(Context context) {
        // With no step open, an acknowledgement outside this flow never starts a photo step.
        if (preferences(context).getString(ETAPE, null) == null) return;
        // Both must hold: if the resource is true but the server never answered, PHOTO_SERVEUR
        // reads false and the step ends.
        if (context.getResources().getBoolean(R.bool.photo_releve)
                && preferences(context).getBoolean(PHOTO_SERVEUR, false)) {
            preferences(context).edit().putString(ETAPE, PHOTO).apply();
        } else {
            fait(context);
        }
    }

    /** L'étape a été menée à son terme : l'effacement ne laisse aucune trace. */
    static void fait(Context context) {
        // PHOTO_SERVEUR is cleared too, so a later photo step needs a fresh verifier result.
        preferences(context).edit().remove(ETAPE).remove(PHOTO_SERVEUR).apply();
    }

    static void oublier(Context context) {
        fait(context);
    }

    /**
     * Ouvre l'étape relevé lorsqu'aucun relevé n'existe et qu'aucune étape n'est déjà
     * ouverte.
     */
    static void enAttente(Context context) {
        // An existing step, such as PHOTO, is never overwritten.
        if (Stockage.journal(context).dernierReleve() == null
                && preferences(context).getString(ETAPE, null) == null) {
            preferences(context).edit().putString(ETAPE, RELEVE).apply();
        }
    }

    /**
     * Contrôle auprès du serveur, hors du fil principal ; l'écriture a lieu sur le fil
     * principal si la session n'a pas changé, et surChangement est appelé lorsque
     * requis() change.
     */
    static void verifier(Context context, Runnable surChangement) {
        // The application context is kept because the thread and the posted task can outlive the
        // caller.
        Context applicationContext = context.getApplicationContext();
        String session = Compte.lire(applicationContext, "session");
        // No request when a reading already exists locally; requis then closes the step on its
        // own.
        if (!Api.synchroActive(applicationContext) || session == null
                || Stockage.journal(applicationContext).dernierReleve() != null) {
            return;
        }
        new Thread(() -> {
            Boolean requis = null;
            boolean photoReleve = false;
            try {
                Api.Reponse reponse = Api.get(applicationContext,
                        "/api/conducteur/profil", session);
                if (reponse.code == HttpURLConnection.HTTP_OK) {
                    JSONObject profil = new JSONObject(reponse.corps);
                    JSONObject employeur = profil.optJSONObject("employeur");
                    // && binds tighter than ||, so this is true when there is no vehicle, when an
                    // employer's state is not "actif" (a missing state counts as "actif"), or when
                    // releve_connu is true or missing. Example: a profile with a vehicle, an
                    // active employer and releve_connu false gives false, so aFaire is true and
                    // RELEVE can open.
                    requis = profil.isNull("vehicule")
                            || employeur != null
                            && !"actif".equals(employeur.optString("etat", "actif"))
                            || profil.optBoolean("releve_connu", true);
                    photoReleve = profil.optBoolean("photo_releve", false);
                }
            } catch (Exception hors) {
                // Sans réponse, l'étape courante reste telle quelle.
            }
            // Left null by a non-200 answer or any exception, in which case nothing is written.
            if (requis == null) return;
            boolean aFaire = !requis;
            boolean photo = photoReleve;
            new Handler(Looper.getMainLooper()).post(() -> {
                // The session is compared again on the main thread, so a result fetched for a
                // session that has since changed or ended is dropped.
                if (!session.equals(Compte.lire(applicationContext, "session"))) return;
                // Captured before any write, so surChangement runs only when the outcome actually
                // flips.
                boolean avant = requis(applicationContext);
                preferences(applicationContext).edit().putBoolean(PHOTO_SERVEUR, photo).apply();
                // An open step, such as PHOTO, is kept as it is when the server still expects the
                // reading.
                if (aFaire && preferences(applicationContext).getString(ETAPE, null) == null) {
                    preferences(applicationContext).edit().putString(ETAPE, RELEVE).apply();
                } else if (!aFaire) {
                    fait(applicationContext);
                }
                if (avant != requis(applicationContext)) surChangement.run();
            });
        }, "premier-releve").start();
    }
}
