/*
 * A job service that, once a day around 9:00, may show two notifications: a reminder to read the
 * car's meter and a reminder that holiday mode is still on. planifier queues a single,
 * non-repeating job whose minimum delay runs until the next 9:00. onStartJob first refreshes the
 * company vehicles, then runs rappeler, finishes the job and queues the next run. onStopJob also
 * queues the next run. rappeler stores today's date in shared preferences, so a second wake on the
 * same day shows nothing, and oublier clears that date.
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

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.List;

/**
 * Les rappels quotidiens : relevé du compteur et mode vacances.
 */
public final class RappelQuotidien extends JobService {
    /**
     * The id is the same on every call, so schedule replaces a pending job with this id instead of
     * adding a second one.
     */
    private static final int TACHE = 3;
    /**
     * Each notification id is also the request code of its PendingIntent in notifier, so the two
     * notifications keep separate intents.
     */
    static final int NOTIFICATION_RELEVE = 31;
    static final int NOTIFICATION_VACANCES = 32;

    static final LocalTime HEURE = LocalTime.of(9, 0);

    private static final String PREFERENCES = "galrovo_solo_rappel_quotidien";

    static void planifier(Context context) {
        // Prochain tir à 9h, aujourd'hui ou demain.
        LocalDateTime maintenant = LocalDateTime.now(ZoneId.systemDefault());
        // At 8:30 the target is 9:00 today. At exactly 9:00 or later, isBefore is false and the
        // target is 9:00 tomorrow.
        LocalDateTime cible = maintenant.toLocalTime().isBefore(HEURE)
            ? maintenant.toLocalDate().atTime(HEURE)
            : maintenant.toLocalDate().plusDays(1).atTime(HEURE);
        // The job is neither periodic nor otherwise constrained, so it runs once, and each run
        // must call planifier again to keep the daily cycle going.
        JobInfo tache = new JobInfo.Builder(TACHE,
            new ComponentName(context, RappelQuotidien.class))
            .setMinimumLatency(
                Math.max(0, Duration.between(maintenant, cible).toMillis()))
            .build();
        context.getSystemService(JobScheduler.class).schedule(tache);
    }

    /** Efface la mémoire du dernier rappel. */
    static void oublier(Context context) {
        // Clearing the stored date lets the next run on the same day notify again.
        context.getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit().clear().apply();
    }

    /**
     * Faut-il relever le compteur ce jour-là ?
     */
    static boolean releveDu(Context context, ZoneId zone) {
        // Avec des véhicules de société, l'échéance est celle de la flotte.
        List<VehiculesSociete.Vehicule> flotte = VehiculesSociete.miens(context);
        // With at least one company vehicle, the fleet's due date decides and the personal reading
        // is ignored.
        if (!flotte.isEmpty())
            return VehiculesSociete.releveDu(flotte, LocalDate.now(zone));
        Releve dernier = Stockage.journal(context).dernierReleve();
        // With no reading yet, null is passed to EcheanceReleve.due. Otherwise the reading's
        // timestamp becomes a local date in the given zone.
        LocalDate releve = dernier == null
            ? null
            : Instant.ofEpochMilli(dernier.le).atZone(zone).toLocalDate();
        return EcheanceReleve.due(LocalDate.now(zone), releve);
    }

    @Override
    public boolean onStartJob(JobParameters parametres) {
        // Les véhicules sont rafraîchis avant de rappeler.
        VehiculesSociete.rafraichir(this, () -> {
            rappeler();
            jobFinished(parametres, false);
            planifier(this);
        });
        // Returning true keeps the job open while the refresh works. The callback ends it with
        // jobFinished after rappeler, with no retry asked, because planifier queues the next run
        // itself.
        return true;
    }

    private void rappeler() {
        ZoneId zone = ZoneId.systemDefault();
        LocalDate aujourdhui = LocalDate.now(zone);
        String dernier = getSharedPreferences(PREFERENCES, MODE_PRIVATE)
            .getString("dernier", null);
        // Un seul rappel par jour, quels que soient les faux réveils.
        if (aujourdhui.toString().equals(dernier)) return;
        // The date is written before the checks below, so a day on which neither notification is
        // due still counts as done.
        getSharedPreferences(PREFERENCES, MODE_PRIVATE)
            .edit().putString("dernier", aujourdhui.toString()).apply();
        // The meter reminder needs sync switched on, a signed-in account and a reading that is
        // due.
        if (Api.synchroActive(this) && Compte.connecte(this)
            && releveDu(this, zone))
            notifier(NOTIFICATION_RELEVE, "Relevé du compteur",
                "C'est le moment de relever le compteur de votre voiture : touchez ici pour le faire.",
                "lu.galrovo.solo.RELEVE");
        // Rappel que le mode vacances est toujours activé.
        if (Vacances.actif(this)
            && Vacances.rappelDu(Vacances.depuis(this), Vacances.dernierRappel(this),
            aujourdhui)) {
            // The reminder is marked as done before the notification is posted.
            Vacances.rappelFait(this, aujourdhui);
            notifier(NOTIFICATION_VACANCES, "Mode vacances toujours activé",
                "Vos trajets sont enregistrés en Privé. De retour au travail ? "
                    + "Coupez le mode vacances sur l'Accueil.",
                null);
        }
    }

    @Override
    public boolean onStopJob(JobParameters parametres) {
        // Replanifie le prochain tir.
        planifier(this);
        // Returning false asks the scheduler not to retry, because planifier has already queued
        // the next run.
        return false;
    }

    private void notifier(int id, String titre, String texte, String action) {
        // The "info" channel used below has to exist before posting.
        SuiviService.creerCanaux(this);
        // A null action, as for holiday mode, simply opens MainActivity.
        Intent ouvrir = new Intent(this, MainActivity.class).setAction(action);
        // On the lock screen the public version shows only the title, and the text stays hidden.
        Notification notification = new Notification.Builder(this, "info")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(titre)
            .setContentText(texte)
            .setStyle(new Notification.BigTextStyle().bigText(texte))
            .setContentIntent(PendingIntent.getActivity(this, id, ouvrir,
                PendingIntent.FLAG_IMMUTABLE))
            .setAutoCancel(true)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setPublicVersion(new Notification.Builder(this, "info")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(titre)
                .build())
            .build();
        getSystemService(NotificationManager.class).notify(id, notification);
    }
}
