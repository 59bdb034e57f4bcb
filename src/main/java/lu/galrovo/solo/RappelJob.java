/*
 * A JobService that delivers at most one month-end notice per day. planifier schedules a one-shot
 * job whose minimum latency runs until RappelFinDeMois.prochain. onStartJob checks the period, the
 * DERNIER day marker and the session, then builds a local state on the main thread. It fetches the
 * server state on a worker thread, falls back to the local one, and notifies. Finally it records
 * the day, finishes the job and reschedules. The static enCours flag keeps planifier from
 * interfering while a run is in flight.
 */
package lu.galrovo.solo;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZoneId;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rappel de fin de mois : une tâche planifiée qui, chaque jour de la période de fin de
 * mois, délivre au plus un avis sur l'état du carnet. Avec la synchro active et une
 * session en cours, l'état est demandé au serveur ; sans réponse, il est établi sur place
 * à partir du journal.
 */
public final class RappelJob extends JobService {

    /**
     * Also used as the PendingIntent request code and as the notification id, so a new notice
     * replaces the previous one.
     */
    static final int NOTIFICATION = 30;
    /**
     * Job id: scheduling with the same id replaces the pending job, so at most one is waiting.
     */
    private static final int TACHE = 2;
    private static final String PREFERENCES = "galrovo_solo_rappel";
    /**
     * Holds the ISO date of the last completed run; onStartJob skips a day that matches it.
     */
    private static final String DERNIER = "dernier";
    /** Mois dont le carnet a été reconnu valide : le rappel ne revient plus dessus. */
    private static final String VALIDE = "valide";
    /** Vrai pendant une vérification : planifier() n'agit pas. */
    private static volatile boolean enCours;

    /**
     * Preference writes, the notification, jobFinished and rescheduling all happen through this
     * main-thread handler.
     */
    private final Handler principal = new Handler(Looper.getMainLooper());

    /** Efface les repères de dernier passage et de validation. */
    static void oublier(Context context) {
        // clear() removes both the day marker and the validated month.
        context.getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit().clear().apply();
    }

    /** Le mois reconnu valide par le serveur, ou null. */
    static String moisDitValide(Context context) {
        return context.getSharedPreferences(PREFERENCES, MODE_PRIVATE).getString(VALIDE, null);
    }

    /** Programme la prochaine vérification à l'heure du prochain rappel. */
    static void planifier(Context context) {
        // JobScheduler stops a running job when one with the same id is scheduled, so this call is
        // skipped during a run.
        if (enCours) return;
        LocalDateTime maintenant =
                LocalDateTime.now(ZoneId.systemDefault());
        // Example: at 17:00 on a period day, prochain gives 18:00 the same day and the delay is
        // about an hour. A negative delay is clamped to zero just below.
        long delai = Duration.between(maintenant, RappelFinDeMois.prochain(maintenant))
                .toMillis();
        JobInfo info = new JobInfo.Builder(TACHE,
                new ComponentName(context, RappelJob.class))
                .setMinimumLatency(Math.max(0, delai))
                .build();
        context.getSystemService(JobScheduler.class).schedule(info);
    }

    @Override
    public boolean onStartJob(JobParameters parameters) {
        ZoneId zone = ZoneId.systemDefault();
        LocalDate date = LocalDate.now(zone);
        String dernier = getSharedPreferences(PREFERENCES, MODE_PRIVATE).getString(DERNIER, null);
        String session = Api.synchroActive(this) ? Compte.lire(this, "session") : null;
        // Outside the period, already run today, or without a session: it just reschedules and
        // returns false, since no work remains.
        if (!RappelFinDeMois.dansLaPeriode(date) || date.toString().equals(dernier)
                || session == null) {
            planifier(this);
            return false;
        }
        // Set before the thread starts, so a planifier call made meanwhile cannot replace this
        // job.
        enCours = true;
        YearMonth mois = YearMonth.from(date);
        // Computed on the main thread before the request, so the fallback is ready whatever the
        // network does.
        RappelFinDeMois.Etat local = etatLocal(mois, zone);
        new Thread(() -> {
            RappelFinDeMois.Etat reseau = etatDuServeur(mois, session);
            // Any server answer takes precedence over the local estimate.
            RappelFinDeMois.Etat etat = reseau != null ? reseau : local;
            String texte = RappelFinDeMois.texte(etat);
            principal.post(() -> {
                // Only server-confirmed validity is stored; etatLocal reads it back for later
                // offline runs.
                if (reseau != null && reseau.valide)
                    getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit()
                            .putString(VALIDE, mois.toString()).apply();
                if (texte != null) notifier(texte);
                getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit()
                        .putString(DERNIER, date.toString()).apply();
                // Cleared before planifier below, otherwise that rescheduling call would be
                // skipped.
                enCours = false;
                // false: no retry is requested, because rescheduling is done by planifier.
                jobFinished(parameters, false);
                planifier(this);
            });
        }, "galrovo-rappel").start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        // Returning false asks for no retry; the worker thread keeps running and its posted task
        // still calls jobFinished and planifier.
        enCours = false;
        return false;
    }

    private RappelFinDeMois.Etat etatLocal(YearMonth mois, ZoneId zone) {
        Journal journal = Stockage.journal(this);
        int sansMotif = 0;
        for (Trajet trajet : journal.duMois(mois, zone)) {
            // Counts finished work trips without a reason; trips still in progress are left out.
            if (trajet.mode == Mode.PRO && trajet.etat != Trajet.Etat.EN_COURS
                    && trajet.motif == null) sansMotif++;
        }
        // Sans réseau, l'écart ne se lit pas dans les relevés : le rappel s'abstient de l'agiter.
        boolean valide = mois.toString().equals(
                getSharedPreferences(PREFERENCES, MODE_PRIVATE).getString(VALIDE, null));
        // Gaps and employer items are set to zero and false, and estime to true, so texte uses the
        // "check your logbook" wording when nothing else is missing.
        return new RappelFinDeMois.Etat(valide, !journal.relevesDuMois(mois, zone).isEmpty(),
                sansMotif, 0, false, false, true);
    }

    private RappelFinDeMois.Etat etatDuServeur(YearMonth mois, String session) {
        try {
            // YearMonth prints as year-month, for example "2024-05" style, in the query.
            Api.Reponse reponse = Api.get(this, "/api/conducteur/mois?mois=" + mois, session);
            if (reponse.code != HttpURLConnection.HTTP_OK) return null;
            JSONObject json = new JSONObject(reponse.corps);
            // Reclassements, écarts à décider et anomalies bloquantes attendent tous
            // l'employeur : le rappel le signale.
            boolean employeur = json.optInt("reclassements_en_attente") > 0
                    || json.optInt("ecarts_en_attente_decision") > 0
                    || json.optInt("anomalies_bloquantes") > 0;
            // Validity, reading and reading gap are read from whether those fields are non-null,
            // not from their values.
            return new RappelFinDeMois.Etat(!json.isNull("valide_le"), !json.isNull("releve"),
                    json.optInt("motifs_manquants"), json.optInt("ecarts_a_declarer"),
                    !json.isNull("ecart_releves"), employeur, false);
        } catch (IOException | JSONException | RuntimeException ignorees) {
            return null;
        }
    }

    private void notifier(String texte) {
        // Called before building, since the notification is posted on the "info" channel.
        SuiviService.creerCanaux(this);
        Intent intent = new Intent(this, MainActivity.class)
                .setAction("lu.galrovo.solo.CARNET");
        // With private visibility, the lock screen shows only this public version, which carries
        // the title but not the details.
        Notification notification = new Notification.Builder(this, "info")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Fin du mois : votre carnet")
                .setContentText(texte)
                .setStyle(new Notification.BigTextStyle().bigText(texte))
                .setContentIntent(PendingIntent.getActivity(this, NOTIFICATION, intent,
                        PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setPublicVersion(new Notification.Builder(this, "info")
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle("Fin du mois : votre carnet")
                        .build())
                .build();
        getSystemService(NotificationManager.class).notify(NOTIFICATION, notification);
    }
}
