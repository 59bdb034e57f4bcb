/*
 * Uploads the local journal to the server. On the main thread, onStartJob collects what to send:
 * private corrections, a batch of declared trips and up to 20 pending reports. It then hands them
 * to a worker thread. envoyer checks the account, posts the corrections, then the batch, then the
 * reports, and posts the outcome back to the main thread. There the journal is updated and saved
 * and the job is finished. The static flags enCours and aRelancer keep runs from overlapping: a
 * planifier call made during a run only queues a rerun.
 */
package lu.galrovo.solo;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Envoie le journal local au serveur lorsque le réseau est disponible. */
public final class SynchroJob extends JobService {
    /**
     * A fixed job id, so scheduling again replaces the pending job instead of adding another one.
     */
    private static final int TACHE = 1;
    /**
     * Initial retry delay of 30 s, which the exponential policy doubles on each further retry.
     */
    private static final long REPRISE_MS = 30_000;
    /**
     * Cap on reports per run; any extra reports wait for a later run.
     */
    private static final int SIGNALEMENTS_PAR_ENVOI = 20;
    /**
     * Response code treated as a suspended account and checked on every request.
     */
    static final int SUSPENDU = 423;
    /**
     * Ids of the batch trips being sent, filled in onStartJob and cleared when the result is
     * applied on the main thread.
     */
    static final Set<String> EN_VOL = new HashSet<>();
    /**
     * True from the start of the worker thread until its result has been applied; while it is set,
     * planifier only records aRelancer.
     */
    private static boolean enCours;
    private static boolean aRelancer;
    /**
     * Counts runs in which at least one trip or correction was deposited while the session was
     * still valid.
     */
    static int depots;
    static volatile boolean sessionPerdue;
    static volatile boolean autreCompte;
    static volatile boolean compteSuspendu;
    private final Handler principal = new Handler(Looper.getMainLooper());

    static void planifier(Context context) {
        // The default minimum delay is 65 s.
        planifier(context, 65_000);
    }

    static void planifier(Context context, long delaiMinimumMs) {
        // The reminder jobs are planned on every call, even when sync is off or no account is
        // connected.
        RappelJob.planifier(context);
        RappelQuotidien.planifier(context);
        if (!Api.synchroActive(context) || !Compte.connecte(context)) return;
        MotifReceiver.planifier(context);
        // During a run the request is only remembered, and the result callback replays it after
        // jobFinished.
        if (enCours) {
            aRelancer = true;
            return;
        }
        // The job waits at least delaiMinimumMs and needs any network; the backoff applies when
        // jobFinished asks for a retry.
        JobInfo tache = new JobInfo.Builder(TACHE, new ComponentName(context, SynchroJob.class))
                .setMinimumLatency(delaiMinimumMs)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setBackoffCriteria(REPRISE_MS, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .build();
        context.getSystemService(JobScheduler.class).schedule(tache);
    }

    @Override
    public boolean onStartJob(JobParameters parametres) {
        // The session is read once and passed to the thread, so the result callback can tell
        // whether it was replaced in the meantime.
        String session = Compte.lire(this, "session");
        if (!Api.synchroActive(this) || session == null) return false;
        Journal journal = Stockage.journal(this);
        // The journal is saved when trancherParPrudence returns true, before the batch is built
        // from it.
        if (SuiviService.trancherParPrudence(this)) Stockage.enregistrer(this);
        long maintenant = System.currentTimeMillis();
        List<Trajet> corrections = Lot.corrections(journal);
        String reprenable = SuiviService.idReprenable(this);
        Set<String> figes = SuiviService.typesEnAttente();
        // The resumable trip id joins the pending types in the one set handed to Lot.preparer.
        if (reprenable != null) figes.add(reprenable);
        Lot lot = Lot.preparer(journal, Api.transmettrePrive(this),
                maintenant, figes, Api.envoyerCauseFin(this), Api.envoyerDemarrage(this),
                Api.envoyerLieuxProposes(this), Api.envoyerDemarrageVoiture(this));
        // A further run is planned after the resume window plus 5 s; for example, 20 000 ms
        // remaining gives a minimum delay of 25 000 ms.
        if (reprenable != null) {
            long delai = SuiviService.repriseRestanteMs(this) + 5_000;
            principal.post(() -> planifier(this, delai));
        }
        List<Signalement> signalements = new ArrayList<>();
        // Keeps the first 20 reports still to send, in journal order.
        for (Signalement s : journal.signalements) {
            if (s.aEnvoyer() && signalements.size() < SIGNALEMENTS_PAR_ENVOI) signalements.add(s);
        }
        List<String> json = new ArrayList<>();
        // Serialised before the thread starts; index i of json matches index i of signalements.
        for (Signalement s : signalements) json.add(s.json());
        // Returning here happens before enCours is set, so a later planifier schedules normally.
        if (corrections.isEmpty() && lot.vide() && signalements.isEmpty()) return false;
        List<String> idsCorrections = new ArrayList<>();
        for (Trajet t : corrections) idsCorrections.add(t.id);
        // Batch trips are marked as in flight before the thread starts and stay marked until the
        // result is applied.
        for (Trajet t : lot.trajets) EN_VOL.add(t.id);
        enCours = true;
        aRelancer = false;
        // Network calls run off the main thread; returning true keeps the job open until
        // jobFinished is called.
        new Thread(() -> envoyer(parametres, session, idsCorrections, lot, signalements, json, maintenant),
                "galrovo-synchro").start();
        return true;
    }

    /**
     * Sends in a fixed order: account check, then corrections, then the batch, then reports. Each
     * step runs only if the account is valid and no earlier request returned 401 or SUSPENDU. The
     * batch also needs a definite answer for every correction.
     */
    private void envoyer(JobParameters parametres, String session, List<String> idsCorrections,
            Lot lot, List<Signalement> signalements, List<String> json, long maintenant) {
        boolean reussi = true;
        boolean nonAuthentifie = false;
        boolean suspendu = false;
        boolean melange = false;
        List<Signalement> envoyes = new ArrayList<>();
        List<Signalement> refuses = new ArrayList<>();
        Set<String> acquittes = new HashSet<>();
        Map<String, String> raisons = new HashMap<>();
        Set<String> corrigees = new HashSet<>();
        Set<String> refusees = new HashSet<>();
        try {
            Api.Reponse compte = Api.get(this, "/api/compte", session);
            // A 401 means the session is lost and SUSPENDU a suspended account; any other code but
            // 200 counts as a passing failure.
            if (compte.code == 401) nonAuthentifie = true;
            else if (compte.code == SUSPENDU) suspendu = true;
            else if (compte.code != 200) reussi = false;
            else {
                // Takes the account id from the "utilisateur" object of the response body.
                String identifiant = new JSONObject(compte.corps).getJSONObject("utilisateur").getString("id");
                String enregistre = Compte.lire(this, "proprietaire");
                if (enregistre == null) {
                    // Le premier compte vu devient le propriétaire du journal.
                    if (!Compte.ecrire(this, "proprietaire", identifiant)) reussi = false;
                } else if (!enregistre.equals(identifiant)) {
                    // Journal d'un autre compte : rien n'est envoyé.
                    melange = true;
                }
            }
            // Fixed after the account check; a later 401 or SUSPENDU stops the remaining steps
            // through their own flags.
            boolean actif = !nonAuthentifie && !suspendu && !melange && reussi;
            // A 429 or 5xx answer leaves a correction neither accepted nor refused. For example,
            // with 3 corrections and one 503, 2 ≠ 3, so the batch is held back.
            for (int i = 0; actif && i < idsCorrections.size(); i++) {
                String id = idsCorrections.get(i);
                Api.Reponse reponse = Api.post(this, "/api/conducteur/trajets/"
                        + id + "/correction-prive", "{}", session, null);
                if (reponse.code == 401) { nonAuthentifie = true; break; }
                if (reponse.code == SUSPENDU) { suspendu = true; break; }
                if (reponse.code == 200) corrigees.add(id);
                else if (reponse.code == 429 || reponse.code >= 500) reussi = false;
                else refusees.add(id);
            }
            // Any code not handled below, such as 400, leaves the batch unacknowledged without
            // counting as a passing failure.
            if (actif && !lot.vide() && !nonAuthentifie && !suspendu
                    && corrigees.size() + refusees.size() == idsCorrections.size()) {
                Api.Reponse reponse = Api.post(this, "/api/conducteur/trajets-declares",
                        lot.json, session, null);
                if (reponse.code == 401) nonAuthentifie = true;
                else if (reponse.code == SUSPENDU) suspendu = true;
                else if (reponse.code == 200) lireReponse(reponse.corps, acquittes, raisons);
                else if (reponse.code == 429 || reponse.code >= 500) reussi = false;
            }
            // The loop continues after a 429 or 5xx; only 401 and SUSPENDU stop it.
            for (int i = 0; actif && i < signalements.size() && !nonAuthentifie && !suspendu; i++) {
                // Les signalements partent même si le lot n'a pas été envoyé.
                Api.Reponse reponse = Api.post(this, "/api/signalements", json.get(i), session, null);
                if (reponse.code == 401) nonAuthentifie = true;
                else if (reponse.code == SUSPENDU) suspendu = true;
                else if (reponse.code == 200 || reponse.code == 201) envoyes.add(signalements.get(i));
                else if (reponse.code == 429 || reponse.code >= 500) reussi = false;
                else refuses.add(signalements.get(i));
            }
        } catch (IOException | JSONException | RuntimeException ignoree) {
            // Any failure counts as passing. Results gathered before it are still applied below.
            reussi = false;
        }
        // Copied into effectively final locals for the lambda. The suspended and foreign-account
        // flags are published right away from this thread.
        boolean sessionPerdue = nonAuthentifie;
        SynchroJob.compteSuspendu = suspendu;
        SynchroJob.autreCompte = melange;
        Set<String> correctionsReussies = corrigees;
        Set<String> correctionsRefusees = refusees;
        boolean termine = reussi;
        // The result is applied on the main thread, the same thread where onStartJob reads the
        // journal.
        principal.post(() -> {
            // In-flight ids are cleared whether the batch succeeded or not.
            EN_VOL.clear();
            int nombreCorrigees = 0;
            for (Trajet trajet : Stockage.journal(this).trajets) {
                // An accepted correction clears the trip's places, purpose and home flags.
                if (correctionsReussies.contains(trajet.id)) {
                    nombreCorrigees++;
                    trajet.correctionPrive = false;
                    trajet.depart = null;
                    trajet.arrivee = null;
                    trajet.motif = null;
                    trajet.departDomicile = false;
                    trajet.arriveeDomicile = false;
                    trajet.departPropose = false;
                    trajet.arriveePropose = false;
                } else if (correctionsRefusees.contains(trajet.id)) {
                    trajet.correctionPrive = false;
                    trajet.mode = Mode.PRO;
                    trajet.domicileTravail = false;
                    trajet.refus = "correction_refusee";
                    trajet.versionRefusee = Math.max(trajet.versionRefusee, trajet.version);
                }
            }
            // lot.appliquer returns the number of trips it counts as declared.
            int declares = lot.appliquer(acquittes, raisons, maintenant);
            if (!sessionPerdue && (declares > 0 || !correctionsReussies.isEmpty())) depots++;
            for (Signalement acquitte : envoyes) acquitte.envoyeLe = maintenant;
            if (!sessionPerdue && (declares > 0 || !envoyes.isEmpty()
                    || !correctionsReussies.isEmpty())) {
                MesSignalements.rafraichir(this, false, null);
            }
            for (Signalement refuse : refuses) refuse.refuseLe = maintenant;
            Stockage.enregistrer(this);
            // The session is cleared only if it is still the one used for this run; a session
            // stored meanwhile is kept.
            if (sessionPerdue && session.equals(Compte.lire(this, "session"))) {
                Compte.effacer(this, "session");
                SynchroJob.sessionPerdue = true;
                GalrovoWidget.mettreAJour(this);
            }
            // enCours is cleared before aRelancer is read, so any planifier call from here on
            // schedules directly.
            enCours = false;
            // Nouvel essai seulement après une erreur passagère.
            jobFinished(parametres, !termine && !sessionPerdue && !compteSuspendu);
            boolean relance = aRelancer;
            aRelancer = false;
            // Lot plein ou corrections acceptées : la suite est replanifiée.
            if (!sessionPerdue && (relance || termine
                    && ((lot.plein() && declares > 0) || nombreCorrigees > 0))) {
                // Posted again so that planifier runs after this callback has finished, with the
                // default 65 s delay.
                principal.post(() -> planifier(this));
            }
        });
    }

    /**
     * Fills the acknowledged ids and, for each refused id, its reason, which defaults to "refuse".
     * A missing array is skipped.
     */
    private static void lireReponse(String corps, Set<String> acquittes,
            Map<String, String> raisons) throws JSONException {
        JSONObject reponse = new JSONObject(corps);
        JSONArray ids = reponse.optJSONArray("acquittes");
        for (int i = 0; ids != null && i < ids.length(); i++) acquittes.add(ids.getString(i));
        JSONArray refuses = reponse.optJSONArray("refuses");
        for (int i = 0; refuses != null && i < refuses.length(); i++) {
            JSONObject refuse = refuses.getJSONObject(i);
            raisons.put(refuse.getString("id"), refuse.optString("raison", "refuse"));
        }
    }

    /**
     * Asks the scheduler to run the job again; the worker thread is not stopped here.
     */
    @Override
    public boolean onStopJob(JobParameters parametres) { return true; }
}
