package lu.galrovo.solo;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.VibrationEffect;
import android.os.VibratorManager;
import android.view.Gravity;
import android.widget.LinearLayout;

/**
 * Écran bref ouvert par un badge NFC ou par un geste de l'appli : il vibre, lance, fixe, termine
 * ou reprend le trajet, propose d'annuler, puis se referme tout seul.
 */
public final class ConfirmationActivity extends Activity {

    static final String GESTE_PRO = "lu.galrovo.solo.GESTE_PRO";
    static final String GESTE_PRIVE = "lu.galrovo.solo.GESTE_PRIVE";
    static final String GESTE_REPRENDRE = "lu.galrovo.solo.GESTE_REPRENDRE";
    static final String GESTE_TERMINER = "lu.galrovo.solo.GESTE_TERMINER";

    /** Temps total pendant lequel la confirmation reste à l'écran. */
    private static final long FERMETURE_MS = 7_000;
    /** Délai avant de vérifier que le trajet a bien démarré. */
    private static final long VERIFICATION_MS = 900;

    /**
     * Each pattern starts with a 0 ms delay, then alternates on and off in ms. Pro is one 450 ms
     * buzz, Privé is two 140 ms pulses 110 ms apart, and the end is three 70 ms pulses.
     */
    private static final long[] VIBRATION_PRO = {0, 450};
    private static final long[] VIBRATION_PRIVE = {0, 140, 110, 140};
    private static final long[] VIBRATION_FIN = {0, 70, 70, 70, 70, 70};

    /**
     * Every delayed step (closing, checks) runs on the main thread, so it can rebuild racine
     * directly.
     */
    private final Handler fil = new Handler(Looper.getMainLooper());
    /**
     * This is one fixed instance so that removeCallbacks(fermer) can cancel the close already
     * posted. A new lambda each time could never be removed.
     */
    private final Runnable fermer = this::finish;
    private LinearLayout racine;
    /** Le contrôle différé en vol, annulé par l'annulation ou par une nouvelle présence. */
    private Runnable verification;

    @Override protected void onCreate(Bundle etatSauve) {
        super.onCreate(etatSauve);
        if (etatSauve != null) {
            // Une recréation rejouerait une décision ancienne : on se referme.
            finish();
            return;
        }

        BaseAdresses.prechauffer(this);
        racine = Ui.colonne(this);
        racine.setGravity(Gravity.CENTER);
        Ui.respecterBarres(racine, 24);
        setContentView(racine);
        traiter(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        traiter(intent);
    }

    private void traiter(Intent intent) {
        // A new intent cancels the previous close and check. This stops a stale check from
        // overwriting the new screen, and the 7 s timer starts again from afficher.
        fil.removeCallbacks(fermer);
        if (verification != null) fil.removeCallbacks(verification);

        var action = intent.getAction();
        var composant = intent.getComponent();
        // Only intents aimed at a component whose class ends in ".Geste" count as in-app gestures.
        // Anything else must be an NDEF discovery, or the screen closes.
        boolean geste = composant != null && composant.getClassName().endsWith(".Geste");
        if (geste) {
            // Un nouveau geste rend caduques les notifications précédentes.
            var gestionnaire = getSystemService(NotificationManager.class);
            gestionnaire.cancel(Voiture.NOTIFICATION_DEPART);
            gestionnaire.cancel(Voiture.NOTIFICATION_FIN);
        }
        Mode demande;
        Badges.Lecture lecture;
        if (geste && GESTE_REPRENDRE.equals(action)) {
            var id = intent.getStringExtra("id");
            var trajet = id == null ? null : Stockage.journal(this).trouver(id);
            if (trajet == null) {
                // Le trajet a pu disparaître du journal entre l'attente et le geste.
                afficher(R.color.surface, "TERMINER",
                        "Ce trajet n'est plus sur le téléphone : il ne peut pas reprendre. Scannez la plaque pour lancer un nouveau trajet.",
                        null, null);
                return;
            }
            reprendre(trajet.mode, id);
            return;
        }
        if (geste) {
            lecture = null;
            if (GESTE_PRO.equals(action)) demande = Mode.PRO;
            else if (GESTE_PRIVE.equals(action)) demande = Mode.PRIVE;
            else if (GESTE_TERMINER.equals(action)) demande = null;
            else { finish(); return; }
        } else if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            lecture = Badges.lire(messagesNfc(intent));
            demande = lecture == null ? null : lecture.mode;
            // On a badge read, demande is never null past this point. mode can only be null for
            // the end gesture.
            if (demande == null) { finish(); return; }
        } else {
            finish();
            return;
        }

        // Les trajets orphelins sont clos avant de lire l'état courant.
        SuiviService.cloreOrphelins(this);
        SuiviService.Instantane courant = SuiviService.etat();
        // Mode vacances : un badge Pro est traité en Privé.
        boolean vacancesActives = !geste && demande == Mode.PRO
                && Vacances.actif(this);
        if (vacancesActives && courant != null) {
            // Un trajet est déjà en cours : il reste Privé, et l'on propose de couper les vacances.
            vibrer(VIBRATION_PRIVE);
            afficher(R.color.prive_fort, "PRIVÉ",
                    "Mode vacances : le trajet en cours reste Privé. Pour un trajet Pro, coupez le mode vacances.",
                    "Couper les vacances et passer en Pro", () -> couperVacancesEnPro(lecture));
            return;
        }
        Mode mode = vacancesActives ? Mode.PRIVE : demande;
        // !geste tells the rule that the request came from a badge. The zeros stand for the times
        // when no trip is running.
        RegleBadge.Decision decisionBadge = RegleBadge.decider(mode, !geste,
                courant != null ? courant.mode : null,
                courant != null ? courant.debut : 0,
                courant != null ? courant.fixeLe : 0,
                System.currentTimeMillis(),
                courant != null && courant.typeAuto);
        if (decisionBadge == RegleBadge.Decision.RIEN) {
            afficher(R.color.surface, "", "Aucun trajet en cours", null, null);
            return;
        } else if (decisionBadge == RegleBadge.Decision.TERMINER && mode == null) {
            startService(SuiviService.intention(this, "lu.galrovo.solo.TERMINER"));
            vibrer(VIBRATION_FIN);
            afficher(R.color.surface, "TERMINER", "Trajet terminé", null, null);
            return;
        } else if (decisionBadge == RegleBadge.Decision.TERMINER) {
            // The id is taken before TERMINER, so undo resumes this very trip under its own id.
            var idTermine = courant.id;
            startService(SuiviService.intention(this, "lu.galrovo.solo.TERMINER"));
            vibrer(VIBRATION_FIN);
            afficher(R.color.surface, "TERMINER", "Trajet terminé", "Annuler", () -> reprendre(mode, idTermine));
            return;
        } else if (decisionBadge == RegleBadge.Decision.FIXER) {
            // courant is dereferenced here, so FIXER is only valid while a trip is running.
            startService(SuiviService.intention(this, "lu.galrovo.solo.FIXER")
                    .putExtra("mode", mode.code)
                    .putExtra("id", courant.id));
            vibrer(mode == Mode.PRO ? VIBRATION_PRO : VIBRATION_PRIVE);
            afficher(mode == Mode.PRO ? R.color.pro_fort : R.color.prive_fort,
                    mode == Mode.PRO ? "PRO" : "PRIVÉ",
                    mode == Mode.PRO ? "Trajet en cours : professionnel" : "Trajet en cours : privé",
                    null, null);
            return;
        }

        // Synchro active sans session : l'appli doit d'abord se connecter.
        if (Api.synchroActive(this) && !Compte.sessionRangee(this)) {
            startActivity(new Intent(this, MainActivity.class)
                    .putExtra("connexion", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            finish();
            return;
        }

        // Le premier relevé doit être fait avant tout trajet.
        if (PremierReleve.requis(this)) {
            startActivity(new Intent(this, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            finish();
            return;
        }

        // Sans autorisation, localisation ou notifications, l'appli demande ce qui manque.
        if (!SuiviService.autorise(this)
                || !getSystemService(LocationManager.class).isLocationEnabled()
                || !SuiviService.notificationsVisibles(this)) {
            startActivity(new Intent(this, MainActivity.class)
                    .putExtra("demande", mode.code));
            finish();
            return;
        }

        int couleurFond = mode == Mode.PRO ? R.color.pro_fort : R.color.prive_fort;
        var etiquette = mode == Mode.PRO ? "PRO" : "PRIVÉ";

        if (decisionBadge == RegleBadge.Decision.DEJA_EN_COURS) {
            // Le même mode tourne déjà : on le dit et l'on propose de terminer.
            vibrer(mode == Mode.PRO ? VIBRATION_PRO : VIBRATION_PRIVE);
            afficher(couleurFond, etiquette,
                    mode == Mode.PRO ? "Trajet professionnel déjà en cours" : "Trajet privé déjà en cours",
                    "TERMINER", () -> {
                startService(SuiviService.intention(this, "lu.galrovo.solo.TERMINER"));
                vibrer(VIBRATION_FIN);
                afficher(R.color.surface, "TERMINER", "Trajet terminé", null, null);
            });
            return;
        }

        // A trip counts as the one just started if it began at most 2 s before this time. For
        // example, with demarre = 10 000, any debut ≥ 8 000 is accepted. An older trip in the same
        // mode is therefore not taken for the new one.
        long demarre = System.currentTimeMillis();
        var demarrage = SuiviService.intention(this, "lu.galrovo.solo.DEMARRER")
                .putExtra("mode", mode.code)
                .putExtra("demarrage", geste ? "appli" : "badge");
        // lecture is non-null here whenever !geste, because the NFC branch returned on a null
        // read.
        if (!geste && lecture.numero != null) {
            // Le numéro lu sur le badge, s'il en a un.
            demarrage.putExtra("badge", lecture.numero);
        }
        startForegroundService(demarrage);
        vibrer(mode == Mode.PRO ? VIBRATION_PRO : VIBRATION_PRIVE);
        // En mode vacances, le trajet part en Privé et l'on propose de passer en Pro.
        String descriptionTrajet = vacancesActives
                ? "Mode vacances : ce trajet est enregistré en Privé. Pour un trajet Pro, coupez le mode vacances."
                : mode == Mode.PRO ? "Trajet professionnel lancé" : "Trajet privé lancé";
        if (vacancesActives) {
            afficher(couleurFond, etiquette, descriptionTrajet,
                    "Couper les vacances et passer en Pro", () -> couperVacancesEnPro(lecture));
        } else {
            // A badge without a number still starts the trip; only a warning is appended.
            var attentionBadge = geste || lecture.numero != null ? descriptionTrajet
                    : descriptionTrajet + "\n\nBadge sans numéro : le trajet est enregistré sans numéro de badge. Faites remplacer ce badge.";
            afficher(couleurFond, etiquette, attentionBadge, "Annuler",
                    () -> annuler(mode, demarre));
        }

        // After 900 ms, the start counts as failed if there is no trip, the mode differs, or the
        // start is older than the 2 s window. It is kept so that a new intent, a cancel or the
        // holiday switch can withdraw it.
        verification = new Runnable() { @Override public void run() {
            // Si le trajet n'a pas démarré, on le dit.
            SuiviService.Instantane etat = SuiviService.etat();
            if (etat == null || etat.mode != mode || etat.debut < demarre - 2000) {
                // Removing the pending close leaves only the one afficher posts, so the failure
                // message stays a full 7 s.
                fil.removeCallbacks(fermer);
                afficher(R.color.surface, "", "Le trajet n'a pas pu démarrer. Ouvrez l'appli pour voir pourquoi.", null, null);
            }
        }};
        fil.postDelayed(verification, VERIFICATION_MS);
    }

    @SuppressWarnings("deprecation")
    private static Parcelable[] messagesNfc(Intent intent) {
        // API 34 has the typed overload. Older releases need the untyped one, hence the suppressed
        // deprecation.
        return Build.VERSION.SDK_INT >= 34
                ? intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, Parcelable.class)
                : intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
    }

    /** Le bouton offert pendant les vacances : coupe le mode vacances, puis démarre un trajet Pro
     *  avec le badge qui vient d'être lu. */
    private void couperVacancesEnPro(Badges.Lecture lecture) {
        // The pending check expects a Privé trip. It would report the new Pro trip as failed.
        if (verification != null) fil.removeCallbacks(verification);
        Vacances.couper(this);
        var demarrage = SuiviService.intention(this, "lu.galrovo.solo.DEMARRER")
                .putExtra("mode", Mode.PRO.code)
                .putExtra("demarrage", "badge");
        if (lecture != null && lecture.numero != null) {
            demarrage.putExtra("badge", lecture.numero);
        }
        startForegroundService(demarrage);
        vibrer(VIBRATION_PRO);
        afficher(R.color.pro_fort, "PRO", "Mode vacances coupé. Trajet Pro démarré.", null, null);
    }

    /** Reprend un trajet interrompu, sous le même identifiant. */
    private void reprendre(Mode mode, String id) {
        fil.removeCallbacks(fermer);
        // Permission is checked first. pourquoiPasDeReprise returns null when the resume may go
        // ahead.
        String blocage = !SuiviService.autorise(this)
                ? "L'appli n'a plus l'autorisation de localisation : ouvrez Galrovo App pour la redonner, puis lancez un nouveau trajet."
                : SuiviService.pourquoiPasDeReprise(this, id);
        if (blocage != null) {
            afficher(R.color.surface, "TERMINER", blocage, null, null);
            return;
        }
        startService(SuiviService.intention(this, "lu.galrovo.solo.REPRENDRE")
                .putExtra("id", id));
        vibrer(mode == Mode.PRO ? VIBRATION_PRO : VIBRATION_PRIVE);
        var couleur = mode == Mode.PRO ? R.color.pro_fort : R.color.prive_fort;
        afficher(couleur, mode == Mode.PRO ? "PRO" : "PRIVÉ",
                "Trajet repris, il continue sans interruption", null, null);
        verification = new Runnable() { @Override public void run() {
            SuiviService.Instantane etat = SuiviService.etat();
            // A resumed trip keeps its id, so the check compares ids, not mode or start time.
            if (etat == null || !etat.id.equals(id)) {
                fil.removeCallbacks(fermer);
                afficher(R.color.surface, "", "Le trajet n'a pas pu démarrer. Ouvrez l'appli pour voir pourquoi.", null, null);
            }
        }};
        fil.postDelayed(verification, VERIFICATION_MS);
    }

    private void annuler(Mode mode, long demarre) {
        if (verification != null) fil.removeCallbacks(verification);
        // Le trajet n'est annulé que s'il est encore celui qui vient de démarrer.
        SuiviService.Instantane etat = SuiviService.etat();
        // This uses the same 2 s window as the start check. If nothing matches, no cancel is sent,
        // but the screen still confirms.
        if (etat != null && etat.mode == mode && etat.debut >= demarre - 2000) {
            startService(SuiviService.intention(this, "lu.galrovo.solo.ANNULER")
                    .putExtra("id", etat.id));
        }
        fil.removeCallbacks(fermer);
        afficher(R.color.surface, "", "Trajet annulé", null, null);
    }

    /**
     * Recolore l'écran et remplace son contenu : étiquette, description, bouton d'action facultatif
     * et bouton « OK », puis programme la fermeture.
     */
    private void afficher(int couleurFond, String etiquette, String description,
            String libelleAction, Runnable action) {
        // Each call replaces the whole content; only racine persists across screens.
        racine.removeAllViews();
        racine.setBackgroundColor(Ui.couleur(this, couleurFond));
        int encre = Ui.couleur(this, R.color.encre);
        // An empty label shows the description without the large heading.
        if (!etiquette.isEmpty()) {
            var grand = Ui.texte(this, etiquette, 64, encre, true);
            grand.setGravity(Gravity.CENTER);
            racine.addView(grand);
        }
        var detail = Ui.texte(this, description, 20, encre, false);
        detail.setGravity(Gravity.CENTER);
        racine.addView(detail, Ui.pleineLargeur(this, 0, 12));
        var rangee = Ui.ligne(this);
        rangee.setGravity(Gravity.CENTER);
        if (action != null) {
            rangee.addView(Ui.bouton(this, libelleAction, 0x33FFFFFF, encre, 18, v -> action.run()),
                    Ui.partage(this, 60, 8));
        }
        rangee.addView(Ui.bouton(this, "OK", encre, Ui.couleur(this, R.color.fond), 18, v -> finish()),
                Ui.partage(this, 60, 8));
        racine.addView(rangee, Ui.pleineLargeur(this, 0, 48));
        // This does not cancel a close posted earlier. Callers that need the full 7 s remove
        // fermer first.
        fil.postDelayed(fermer, FERMETURE_MS);
    }

    private void vibrer(long[] motifs) {
        var vibreurs = getSystemService(VibratorManager.class);
        // A repeat index of -1 plays the pattern once. Without a VibratorManager, nothing
        // vibrates.
        if (vibreurs != null) vibreurs.getDefaultVibrator().vibrate(VibrationEffect.createWaveform(motifs, -1));
    }

    @Override protected void onDestroy() {
        // Drops the pending close and check so neither runs against a destroyed activity.
        fil.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
