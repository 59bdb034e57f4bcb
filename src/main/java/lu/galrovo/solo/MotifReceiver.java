/*
 * Asks for the motif of a finished business trip through a direct-reply notification, and posts a
 * grouped reminder on a repeating alarm. armer stores the next deadline in private preferences and
 * then sets the alarm, whose broadcast comes back to onReceive. onReceive either re-arms through
 * planifier or calls rappeler, which re-arms first, skips a slot already reminded and shows,
 * updates or removes the reminder. Each trip's notification uses NOTIFICATION_FIN with the trip id
 * as tag; repondre checks and saves the reply, then replaces that notification with a status
 * message. oublier undoes the alarm, the preferences and every notification.
 */
package lu.galrovo.solo;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZoneId;

/** Demande le motif après un trajet pro, sur notification à réponse directe, la
 *  réponse exigeant le déverrouillage. Un rappel collectif est posé par alarme,
 *  réarmée avant chaque rappel. */
public final class MotifReceiver extends BroadcastReceiver {
    /**
     * Both actions reach this receiver through explicit intents built below, so onReceive ignores
     * any other action.
     */
    static final String ACTION_REPONSE = "lu.galrovo.solo.MOTIF_REPONSE";
    static final String ACTION_RAPPEL = "lu.galrovo.solo.MOTIF_RAPPEL";
    /** Notification par trajet (réponse au motif). */
    static final int NOTIFICATION_FIN = 8;
    /** Rappel collectif : motifs à compléter. */
    static final int NOTIFICATION_RAPPEL = 9;
    /**
     * Private preferences file holding the stored deadline and the key of the last reminded slot.
     */
    private static final String PREFERENCES = "galrovo_motif";
    private static final String EXTRA_ID = "id";
    private static final String EXTRA_VERSION = "version";
    private static final String EXTRA_ECHEANCE = "echeance";
    /**
     * Slot key from RappelMotif.creneau of the last reminder shown, used to show each slot at most
     * once.
     */
    private static final String DERNIER_CRENEAU = "creneau";
    /**
     * Preference key; it has the same text as EXTRA_ECHEANCE but lives in preferences, not in
     * intent extras.
     */
    private static final String ECHEANCE = "echeance";
    private static final String CLE_MOTIF = "motif";
    /**
     * Lifetime of the "Motif enregistré." confirmation: 4,000 ms, that is 4 seconds.
     */
    private static final long CONFIRMATION_MS = 4_000L;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_RAPPEL.equals(intent.getAction())) {
            // Deadline carried by the fired alarm; 0 if the extra is absent, in which case the
            // current time stands in as the slot to check.
            long echeance = intent.getLongExtra(EXTRA_ECHEANCE, 0L);
            ZoneId zone = ZoneId.systemDefault();
            LocalDateTime maintenant = LocalDateTime.now(zone);
            // aRattraper returns the slot still to remind for that deadline, or null when there is
            // nothing to catch up.
            LocalDateTime ratee = RappelMotif.aRattraper(echeance > 0 ? LocalDateTime.ofInstant(
                    Instant.ofEpochMilli(echeance), zone) : maintenant, maintenant);
            if (ratee == null) {
                planifier(context); // rien à rattraper : réarmer
            } else {
                rappeler(context, ratee);
            }
        } else if (ACTION_REPONSE.equals(intent.getAction())) {
            repondre(context, intent);
        }
    }

    /** Le rappel n'a de sens que synchro active, session rangée et sans autre compte. */
    static boolean actif(Context context) {
        // SynchroJob.autreCompte is a shared static flag read directly, so the result can change
        // without any call here.
        return Api.synchroActive(context) && Compte.sessionRangee(context)
                && !SynchroJob.autreCompte;
    }

    /** Arme le prochain créneau, ou rattrape tout de suite un créneau manqué. */
    static void planifier(Context context) {
        // PendingIntent matching ignores extras, so alarme(context, 0) finds and cancels the alarm
        // armed with the real deadline.
        if (!actif(context)) {
            context.getSystemService(AlarmManager.class).cancel(alarme(context, 0));
            return;
        }
        ZoneId zone = ZoneId.systemDefault();
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // 0 means no deadline was ever stored, or oublier cleared it; aRattraper then gets null.
        long echeance = prefs.getLong(ECHEANCE, 0);
        LocalDateTime maintenant = LocalDateTime.now(zone);
        LocalDateTime ratee = RappelMotif.aRattraper(echeance == 0 ? null : LocalDateTime.ofInstant(
                Instant.ofEpochMilli(echeance), zone), maintenant);
        // Catches up only when the missed slot's key differs from the last one reminded; otherwise
        // the next slot is armed.
        if (ratee != null && !RappelMotif.creneau(ratee).equals(prefs.getString(DERNIER_CRENEAU, null))) {
            rappeler(context, ratee); // créneau raté, pas encore rappelé : rattrapage immédiat
        } else {
            armer(context);
        }
    }

    private static void armer(Context context) {
        ZoneId zone = ZoneId.systemDefault();
        // Next slot after now, turned into epoch milliseconds in the device's current zone.
        long echeance = RappelMotif.prochain(LocalDateTime.now(zone)).atZone(zone)
                .toInstant().toEpochMilli();
        // Échéance notée avant l'alarme : planifier() peut ainsi la rattraper.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putLong(ECHEANCE, echeance).apply();
        // RTC_WAKEUP with setAndAllowWhileIdle lets the alarm fire during Doze, though the system
        // may delay it; reusing the same PendingIntent replaces any earlier alarm.
        context.getSystemService(AlarmManager.class).setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP, echeance, alarme(context, echeance));
    }

    private static PendingIntent alarme(Context context, long echeance) {
        // A fixed request code and action give a single alarm PendingIntent, and
        // FLAG_UPDATE_CURRENT swaps its extra for the new deadline.
        return PendingIntent.getBroadcast(context, NOTIFICATION_RAPPEL,
                new Intent(context, MotifReceiver.class).setAction(ACTION_RAPPEL)
                        .putExtra(EXTRA_ECHEANCE, echeance),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Efface l'alarme, les préférences et toutes les notifications de motif. */
    static void oublier(Context context) {
        context.getSystemService(AlarmManager.class).cancel(alarme(context, 0));
        // After clearing, ECHEANCE reads 0 and DERNIER_CRENEAU reads null, so the next planifier
        // starts fresh.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().clear().apply();
        NotificationManager gestionnaire = context.getSystemService(NotificationManager.class);
        gestionnaire.cancel(NOTIFICATION_RAPPEL);
        // Trip notifications carry their trip id as tag, so each must be cancelled with its own
        // tag.
        for (StatusBarNotification notification : gestionnaire.getActiveNotifications()) {
            if (notification.getId() == NOTIFICATION_FIN) {
                gestionnaire.cancel(notification.getTag(), NOTIFICATION_FIN);
            }
        }
    }

    /** Affiche, remplace ou retire la notification de rappel selon l'état réel. */
    private static void rappeler(Context context, LocalDateTime echeance) {
        if (!actif(context)) {
            context.getSystemService(AlarmManager.class).cancel(alarme(context, 0));
            return;
        }
        armer(context); // d'abord : une panne de ce rappel ne doit pas tuer la suite
        // An evening slot counts only that day's trips; any other slot passes null, meaning no
        // single-day filter.
        boolean soir = RappelMotif.duSoir(echeance.toLocalTime());
        String creneau = RappelMotif.creneau(echeance);
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (creneau.equals(prefs.getString(DERNIER_CRENEAU, null))) return; // créneau déjà rappelé
        // Marked before counting, so a later rappeler or planifier call for the same slot stops at
        // the check above.
        prefs.edit().putString(DERNIER_CRENEAU, creneau).apply();
        String texte = RappelMotif.texte(soir,
                aCompleter(context, soir ? echeance.toLocalDate() : null));
        // A null text means nothing to report, so a stale reminder is removed rather than left
        // showing.
        if (texte == null) {
            context.getSystemService(NotificationManager.class).cancel(NOTIFICATION_RAPPEL);
            return;
        }
        // The "motif" channel must exist before notify, or the notification is not shown on
        // Android 8 and later.
        SuiviService.creerCanaux(context);
        Intent ouvrir = new Intent(context, MainActivity.class)
                .setAction("lu.galrovo.solo.MOTIFS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent auToucher = PendingIntent.getActivity(context, NOTIFICATION_RAPPEL, ouvrir,
                PendingIntent.FLAG_IMMUTABLE);
        // On the lock screen, the public version shows only the title and hides the count.
        Notification.Builder builder = new Notification.Builder(context, "motif")
                .setSmallIcon(R.drawable.ic_notification).setContentTitle("Motifs à compléter")
                .setContentText(texte).setContentIntent(auToucher).setAutoCancel(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setPublicVersion(new Notification.Builder(context, "motif")
                        .setSmallIcon(R.drawable.ic_notification).setContentTitle("Motifs à compléter").build());
        context.getSystemService(NotificationManager.class).notify(NOTIFICATION_RAPPEL, builder.build());
    }

    /** Nombre de trajets pro récents sans motif, hors mois déjà validés. */
    private static int aCompleter(Context context, LocalDate jour) {
        ZoneId zone = ZoneId.systemDefault();
        Journal journal = Stockage.journal(context);
        String mois = RappelJob.moisDitValide(context);
        // The predicate drops trips whose month is already validated, using the month of the
        // trip's start day in the current zone.
        return RappelMotif.aCompleter(journal.proRecents(System.currentTimeMillis(), zone),
                jour, zone, v -> journal.moisValide(YearMonth.from(Journal.jourDe(v.debut, zone)),
                        zone, mois));
    }

    /** Retire le rappel dès que plus rien n'est à compléter. */
    static void verifierRappel(Context context) {
        // Counted with no day filter, so the reminder stays while any recent trip in an
        // unvalidated month still lacks a motif.
        if (aCompleter(context, null) == 0) {
            context.getSystemService(NotificationManager.class).cancel(NOTIFICATION_RAPPEL);
        }
    }

    /** Trajet terminé : notification demandant le motif. */
    static void annoncerFin(Context context, Trajet trajet) {
        if (!RappelMotif.sansMotif(trajet) || !actif(context)) return;
        // Une seule notification de motif : ne jamais empiler.
        NotificationManager gestionnaire = context.getSystemService(NotificationManager.class);
        // Cancels other trips' notifications; one with this trip's tag is kept, and poser then
        // replaces it in place.
        for (StatusBarNotification notification : gestionnaire.getActiveNotifications()) {
            if (notification.getId() == NOTIFICATION_FIN && !trajet.id.equals(notification.getTag())) {
                gestionnaire.cancel(notification.getTag(), NOTIFICATION_FIN);
            }
        }
        poser(context, trajet);
    }

    /** Met à jour la notification déjà affichée pour ce trajet, s'il y en a une. */
    static void actualiser(Context context, Trajet trajet) {
        // Acts only when a notification for this trip is already showing, so editing a trip never
        // pops up a new one.
        for (StatusBarNotification notification : context.getSystemService(NotificationManager.class)
                .getActiveNotifications()) {
            if (notification.getId() != NOTIFICATION_FIN) continue;
            if (!trajet.id.equals(notification.getTag())) continue;
            // A trip that still lacks a motif gets its notification rebuilt; once it has one, the
            // notification is removed.
            if (RappelMotif.sansMotif(trajet)) poser(context, trajet);
            else retirer(context, trajet.id);
            return;
        }
    }

    static void retirer(Context context, String id) {
        context.getSystemService(NotificationManager.class).cancel(id, NOTIFICATION_FIN);
    }

    private static void poser(Context context, Trajet trajet) {
        SuiviService.creerCanaux(context);
        // Format.km turns the stored metres into the kilometre text of the title.
        String titre = String.format("Trajet Pro terminé, %s km : indiquez le motif.", Format.km(trajet.metres));
        String detail = String.format("Départ : %s\nArrivée : %s",
                RappelMotif.lieu(trajet.depart, trajet.departDomicile),
                RappelMotif.lieu(trajet.arrivee, trajet.arriveeDomicile));
        // FLAG_MUTABLE : le système doit pouvoir y ajouter la saisie RemoteInput.
        PendingIntent repondre = PendingIntent.getBroadcast(context, NOTIFICATION_FIN,
                new Intent(context, MotifReceiver.class).setAction(ACTION_REPONSE)
                        .setData(adresse(trajet.id))
                        .putExtra(EXTRA_ID, trajet.id).putExtra(EXTRA_VERSION, trajet.version),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        // Remote input under CLE_MOTIF is read back in repondre.
        Notification.Action action = new Notification.Action.Builder(null, "Indiquer le motif", repondre)
                .addRemoteInput(new RemoteInput.Builder(CLE_MOTIF).setLabel("Motif du déplacement").build())
                .setAuthenticationRequired(true).build();
        // setOnlyAlertOnce keeps a re-post for the same trip tag from sounding again.
        Notification.Builder builder = new Notification.Builder(context, "motif")
                .setSmallIcon(R.drawable.ic_notification).setContentTitle(titre)
                .setContentText(RappelMotif.resume(trajet.depart, trajet.departDomicile,
                                trajet.arrivee, trajet.arriveeDomicile))
                .setStyle(new Notification.BigTextStyle().bigText(detail))
                .setContentIntent(ouvrir(context, trajet.id)).setOnlyAlertOnce(true)
                .setAutoCancel(true).setVisibility(Notification.VISIBILITY_PRIVATE)
                .setPublicVersion(new Notification.Builder(context, "motif")
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle("Trajet Pro terminé : indiquez le motif.").build())
                .addAction(action);
        // The tag is the trip id, and that is the key retirer, actualiser and dire use to find
        // this notification.
        context.getSystemService(NotificationManager.class).notify(trajet.id, NOTIFICATION_FIN, builder.build());
    }

    private static PendingIntent ouvrir(Context context, String id) {
        // Shares a request code with the reply intent, but it targets an activity, and its data
        // from adresse keeps each trip's intent separate.
        return PendingIntent.getActivity(context, NOTIFICATION_FIN,
                new Intent(context, MainActivity.class).setAction("lu.galrovo.solo.FICHE")
                        .setData(adresse(id)).putExtra("trajet", id)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Adresse unique par trajet : la data distingue les PendingIntent de chaque
     *  trajet, sans quoi leurs extras se remplaceraient. */
    private static Uri adresse(String id) {
        // For example, trip id "x" gives galrovo-motif:x, with the id as the scheme-specific part.
        return Uri.fromParts("galrovo-motif", id, null);
    }

    private static void repondre(Context context, Intent intent) {
        // The id comes from the extra rather than the data; with no id, the reply cannot be tied
        // to a notification and is dropped.
        String id = intent.getStringExtra(EXTRA_ID);
        Bundle saisie = RemoteInput.getResultsFromIntent(intent);
        CharSequence brut = saisie == null ? null : saisie.getCharSequence(CLE_MOTIF);
        // LieuxPro.borner shapes the typed text; a null or empty result counts as no answer.
        String motif = brut == null ? null : LieuxPro.borner(brut.toString());
        if (id == null) return;
        if (motif == null || motif.isEmpty()) { // réponse vide : notification remise en état
            Trajet trajet = Stockage.journal(context).trouver(id);
            // A reply notification has to be re-posted or cancelled, or the system keeps showing
            // the reply as pending.
            if (trajet == null || !RappelMotif.sansMotif(trajet)) retirer(context, id);
            else poser(context, trajet);
            return;
        }
        ZoneId zone = ZoneId.systemDefault();
        long maintenant = System.currentTimeMillis();
        Journal journal = Stockage.journal(context);
        Trajet trajet = journal.trouver(id);
        // Validation is checked on the month of the trip's start day in the current zone, against
        // the month RappelJob reports as validated.
        boolean valide = trajet != null && journal.moisValide(
                YearMonth.from(Journal.jourDe(trajet.debut, zone)), zone, RappelJob.moisDitValide(context));
        boolean reprenable = trajet != null && LieuxPro.reprenable(trajet,
                SuiviService.idReprenable(context), maintenant);
        // Besides the trip and the checks above, refus gets the version stamped into the
        // notification, or -1 if it is missing; a non-null result is the message to show.
        String refus = RappelMotif.refus(trajet, intent.getLongExtra(EXTRA_VERSION, -1),
                maintenant, zone, valide, reprenable);
        // The refusal replaces the trip's notification with no timeout, so it stays until tapped
        // or dismissed.
        if (refus != null) { dire(context, id, refus, 0); return; }
        LieuxPro.enregistrer(trajet, LieuxPro.reprenable(trajet, SuiviService.idReprenable(context),
                maintenant), trajet.depart, trajet.departDomicile, trajet.arrivee, trajet.arriveeDomicile, motif);
        // The trip is stamped as modified at the same instant used for the checks.
        trajet.modifie(maintenant);
        // echecEcriture is a shared static flag; it is reset first so that only this save can set
        // it.
        Stockage.echecEcriture = false;
        Stockage.enregistrer(context);
        if (Stockage.echecEcriture) { // écriture ratée : à refaire dans l'appli
            dire(context, id, "Le motif n'a pas pu être enregistré : ouvrez le trajet dans l'appli.", 0);
            return;
        }
        // Sync is scheduled only after a successful local save.
        SynchroJob.planifier(context);
        dire(context, id, "Motif enregistré.", CONFIRMATION_MS);
        // Removes the grouped reminder if this reply completed the last missing motif.
        verifierRappel(context);
    }

    private static void dire(Context context, String id, String message, long retrait) {
        // Replaces the trip's notification under the same tag, with no reply action, so the
        // message also ends the pending-reply state; a retrait of 0 or less keeps it until
        // dismissed.
        Notification.Builder builder = new Notification.Builder(context, "motif")
                .setSmallIcon(R.drawable.ic_notification).setContentTitle(message)
                .setStyle(new Notification.BigTextStyle().bigText(message))
                .setContentIntent(ouvrir(context, id)).setOnlyAlertOnce(true).setAutoCancel(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE);
        if (retrait > 0) builder.setTimeoutAfter(retrait);
        context.getSystemService(NotificationManager.class).notify(id, NOTIFICATION_FIN, builder.build());
    }
}
