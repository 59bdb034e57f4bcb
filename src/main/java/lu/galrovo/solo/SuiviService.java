package lu.galrovo.solo;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Le service au premier plan qui enregistre le trajet en cours : il le crée, compte ses km au GPS,
 * le fixe, le termine, l'annule ou le reprend, et tient l'état que lisent l'écran, le widget et
 * l'écran de confirmation.
 */
public final class SuiviService extends Service {
    static final String DEMARRER = "lu.galrovo.solo.DEMARRER";
    static final String TERMINER = "lu.galrovo.solo.TERMINER";
    static final String FIXER = "lu.galrovo.solo.FIXER";
    static final String REPRENDRE = "lu.galrovo.solo.REPRENDRE";
    static final String ANNULER = "lu.galrovo.solo.ANNULER";
    static final String VOITURE_REVENUE = "lu.galrovo.solo.VOITURE_REVENUE";
    static final String VOITURE_PARTIE = "lu.galrovo.solo.VOITURE_PARTIE";

    /** Canaux : le trajet en cours, les informations, les motifs. */
    static final String CANAL_TRAJET = "trajet";
    static final String CANAL_INFO = "info";
    static final String CANAL_MOTIF = "motif";
    static final int NOTIFICATION_EN_COURS = 1;

    /** Après une fin à la main, le trajet peut reprendre pendant une minute. */
    static final long REPRISE_MAIN_MS = 60_000L;
    private static final long INTERVALLE_GPS_MS = 1_000L;
    private static final String PREFERENCES = "galrovo_solo_suivi";
    private static final String REPRENABLE = "reprenable";
    private static final String REPRISE_JUSQUA = "reprise_jusqua";

    /** Ce que l'on sait du trajet en cours, pris d'un bloc. */
    static final class Instantane {
        final String id;
        final Mode mode;
        final long debut;
        /** Quand le type a été fixé à la main ; 0 s'il ne l'a pas été. */
        final long fixeLe;
        /** Vrai tant que le type d'un démarrage automatique n'est pas fixé. */
        final boolean typeAuto;
        final long metres;

        Instantane(String id, Mode mode, long debut, long fixeLe, boolean typeAuto, long metres) {
            this.id = id;
            this.mode = mode;
            this.debut = debut;
            this.fixeLe = fixeLe;
            this.typeAuto = typeAuto;
            this.metres = metres;
        }
    }

    private static volatile Instantane etat;

    private Trajet trajet;
    private CompteurKm compteur;
    private long fixeLe;
    private final LocationListener ecouteur = this::position;

    /** Le trajet en cours, ou null. */
    static Instantane etat() {
        return etat;
    }

    static Intent intention(Context context, String action) {
        return new Intent(context, SuiviService.class).setAction(action);
    }

    /** La position exacte est accordée. */
    static boolean autorise(Context context) {
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Les notifications de l'appli, et celle du trajet en cours, s'affichent. */
    static boolean notificationsVisibles(Context context) {
        NotificationManager gestionnaire = context.getSystemService(NotificationManager.class);
        if (gestionnaire == null || !gestionnaire.areNotificationsEnabled()) return false;
        NotificationChannel canal = gestionnaire.getNotificationChannel(CANAL_TRAJET);
        return canal == null || canal.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    static void creerCanaux(Context context) {
        NotificationManager gestionnaire = context.getSystemService(NotificationManager.class);
        gestionnaire.createNotificationChannel(new NotificationChannel(CANAL_TRAJET,
                Textes.NOTIF_CANAL, NotificationManager.IMPORTANCE_LOW));
        gestionnaire.createNotificationChannel(new NotificationChannel(CANAL_INFO,
                Textes.NOTIF_CANAL_INFO, NotificationManager.IMPORTANCE_DEFAULT));
        gestionnaire.createNotificationChannel(new NotificationChannel(CANAL_MOTIF,
                Textes.MOTIF_CANAL, NotificationManager.IMPORTANCE_DEFAULT));
    }

    /**
     * Sans service qui tourne, un trajet resté en cours dans le journal (appli tuée, téléphone
     * éteint) est clos comme interrompu, à la dernière heure connue.
     */
    static synchronized void cloreOrphelins(Context context) {
        if (etat != null) return;
        Journal journal = Stockage.journal(context);
        boolean clos = false;
        long maintenant = System.currentTimeMillis();
        for (Trajet t : journal.trajets) {
            if (t.etat != Trajet.Etat.EN_COURS) continue;
            t.etat = Trajet.Etat.INTERROMPU;
            t.modifie(maintenant);
            clos = true;
        }
        if (clos) {
            Stockage.enregistrer(context);
            SynchroJob.planifier(context);
        }
    }

    /** Le trajet que la voiture a terminé et qui peut encore reprendre, ou null. */
    static String idReprenable(Context context) {
        SharedPreferences preferences = preferences(context);
        String id = preferences.getString(REPRENABLE, null);
        return id != null && preferences.getLong(REPRISE_JUSQUA, 0) > System.currentTimeMillis()
                ? id : null;
    }

    /** Le temps qui reste pour reprendre ce trajet ; 0 s'il n'y en a pas. */
    static long repriseRestanteMs(Context context) {
        if (idReprenable(context) == null) return 0;
        return Math.max(0, preferences(context).getLong(REPRISE_JUSQUA, 0) - System.currentTimeMillis());
    }

    /** Pourquoi ce trajet ne peut pas reprendre ; null s'il le peut. */
    static String pourquoiPasDeReprise(Context context, String id) {
        Instantane courant = etat;
        if (courant != null && !courant.id.equals(id)) return Textes.REPRISE_AUTRE_TRAJET;
        Trajet t = Stockage.journal(context).trouver(id);
        if (t == null) return Textes.REPRISE_INTROUVABLE;
        if (t.etat == Trajet.Etat.EN_COURS) return null;
        if (t.depose() || SynchroJob.EN_VOL.contains(id)) return Textes.REPRISE_DEJA_ENVOYE;
        if (!id.equals(idReprenable(context))
                && t.fin <= System.currentTimeMillis() - REPRISE_MAIN_MS) {
            return Textes.CONFIRM_REPRISE_IMPOSSIBLE;
        }
        return null;
    }

    /**
     * Les trajets dont le type n'est pas encore tranché et qu'il faut retenir : l'auto en cours et
     * ceux qui peuvent encore reprendre. Un ensemble neuf, que l'appelant peut compléter.
     */
    static Set<String> typesEnAttente() {
        Set<String> ids = new HashSet<>();
        Instantane courant = etat;
        if (courant != null && courant.typeAuto) ids.add(courant.id);
        return ids;
    }

    /**
     * Passe en privé, par prudence, les trajets terminés dont le type n'a pas été fixé et qui ne
     * sont plus en attente. Vrai si le journal a changé.
     */
    static boolean trancherParPrudence(Context context) {
        Journal journal = Stockage.journal(context);
        Set<String> enAttente = typesEnAttente();
        String reprenable = idReprenable(context);
        long maintenant = System.currentTimeMillis();
        for (Trajet t : journal.trajets) {
            if (t.typeNonFixe && LieuxPro.reprenable(t, reprenable, maintenant)) enAttente.add(t.id);
        }
        boolean change = false;
        for (Trajet t : journal.trajets) {
            if (RegleDemarrageAuto.priveParPrudence(t, enAttente)) {
                t.modifie(maintenant);
                change = true;
            }
        }
        return change;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    @Override public IBinder onBind(Intent intent) {
        return null;
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if (DEMARRER.equals(action)) {
            demarrer(Mode.depuisCode(intent.getStringExtra("mode")),
                    intent.getStringExtra("demarrage"), intent.getStringExtra("badge"));
        } else if (TERMINER.equals(action)) {
            terminer(Trajet.CAUSE_MANUELLE);
        } else if (ANNULER.equals(action)) {
            annuler(intent.getStringExtra("id"));
        } else if (FIXER.equals(action)) {
            fixer(intent.getStringExtra("id"), Mode.depuisCode(intent.getStringExtra("mode")));
        } else if (REPRENDRE.equals(action)) {
            reprendre(intent.getStringExtra("id"));
        }
        // Sans trajet, rien ne tient le service.
        if (trajet == null) stopSelf();
        return START_NOT_STICKY;
    }

    private void demarrer(Mode mode, String demarrage, String badge) {
        if (mode == null) return;
        // Un trajet d'un autre mode se termine avant que le nouveau parte.
        if (trajet != null) terminer(Trajet.CAUSE_MANUELLE);
        long maintenant = System.currentTimeMillis();
        Trajet t = new Trajet(UUID.randomUUID().toString(), mode, maintenant);
        t.demarrage = demarrage;
        if (Trajet.DEMARRAGE_BADGE.equals(demarrage)) t.badge = Badges.numero(badge);
        t.modifie(maintenant);
        Stockage.journal(this).ajouter(t);
        Stockage.enregistrer(this);
        suivre(t, new CompteurKm(maintenant), 0);
    }

    /** Met le service au premier plan et écoute le GPS pour ce trajet. */
    private void suivre(Trajet t, CompteurKm compteurKm, long fixe) {
        trajet = t;
        compteur = compteurKm;
        fixeLe = fixe;
        publier();
        creerCanaux(this);
        startForeground(NOTIFICATION_EN_COURS, notification(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        try {
            getSystemService(LocationManager.class).requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, INTERVALLE_GPS_MS, 0, ecouteur, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException sansGps) {
            // Sans autorisation ni GPS, le trajet garde ses heures ; les km restent à zéro.
        }
        GalrovoWidget.mettreAJour(this);
    }

    /** Une position du GPS : le compteur dit si elle ajoute de la distance. */
    private void position(Location lieu) {
        Trajet t = trajet;
        if (t == null) return;
        long maintenant = System.currentTimeMillis();
        t.fin = maintenant;
        if (compteur.ajouter(new Point(lieu.getLatitude(), lieu.getLongitude(),
                lieu.hasAccuracy() ? lieu.getAccuracy() : Float.NaN, lieu.getTime()))) {
            t.metres = compteur.metres();
            publier();
            Stockage.enregistrer(this);
            getSystemService(NotificationManager.class).notify(NOTIFICATION_EN_COURS, notification());
            GalrovoWidget.mettreAJour(this);
        }
    }

    private void terminer(String cause) {
        Trajet t = trajet;
        if (t == null) return;
        long maintenant = System.currentTimeMillis();
        t.etat = Trajet.Etat.TERMINE;
        t.fin = maintenant;
        t.metres = compteur.metres();
        t.causeFin = cause;
        t.finAuto = Trajet.CAUSE_IMMOBILE.equals(cause);
        t.modifie(maintenant);
        arreter();
        Stockage.enregistrer(this);
        SynchroJob.planifier(this);
        MotifReceiver.annoncerFin(this, t);
        GalrovoWidget.mettreAJour(this);
    }

    /** Le trajet qui vient de démarrer est retiré du journal, comme s'il n'avait pas eu lieu. */
    private void annuler(String id) {
        Trajet t = trajet;
        if (t == null || !t.id.equals(id)) return;
        arreter();
        Stockage.journal(this).supprimer(id);
        Stockage.enregistrer(this);
        GalrovoWidget.mettreAJour(this);
    }

    /** Fixe le type du trajet : le mode choisi, et l'heure du choix. */
    private void fixer(String id, Mode mode) {
        Trajet t = trajet;
        if (t == null || mode == null || !t.id.equals(id)) return;
        if (mode == Mode.PRIVE && t.mode != Mode.PRIVE) RegleDemarrageAuto.passerEnPrive(t);
        t.mode = mode;
        t.typeNonFixe = false;
        long maintenant = System.currentTimeMillis();
        t.modifie(maintenant);
        fixeLe = maintenant;
        publier();
        Stockage.enregistrer(this);
        getSystemService(NotificationManager.class).notify(NOTIFICATION_EN_COURS, notification());
        GalrovoWidget.mettreAJour(this);
    }

    /** Rouvre un trajet terminé sous son identifiant, avec les km déjà comptés. */
    private void reprendre(String id) {
        if (id == null || trajet != null || pourquoiPasDeReprise(this, id) != null) return;
        Trajet t = Stockage.journal(this).trouver(id);
        long maintenant = System.currentTimeMillis();
        t.etat = Trajet.Etat.EN_COURS;
        t.finAuto = false;
        t.causeFin = null;
        t.modifie(maintenant);
        preferences(this).edit().remove(REPRENABLE).remove(REPRISE_JUSQUA).apply();
        MotifReceiver.retirer(this, id);
        Stockage.enregistrer(this);
        suivre(t, new CompteurKm(maintenant, t.metres), 0);
    }

    /** Coupe le GPS et le premier plan ; le trajet n'est plus suivi. */
    private void arreter() {
        getSystemService(LocationManager.class).removeUpdates(ecouteur);
        stopForeground(STOP_FOREGROUND_REMOVE);
        trajet = null;
        compteur = null;
        etat = null;
        stopSelf();
    }

    private void publier() {
        Trajet t = trajet;
        etat = new Instantane(t.id, t.mode, t.debut, fixeLe, t.typeNonFixe, t.metres);
    }

    /** La notification du trajet en cours, avec TERMINER qui passe par l'écran de confirmation. */
    private Notification notification() {
        Trajet t = trajet;
        PendingIntent terminer = PendingIntent.getActivity(this, 2,
                new Intent().setClassName(this, getPackageName() + ".Geste")
                        .setAction(ConfirmationActivity.GESTE_TERMINER)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE);
        PendingIntent ouvrir = PendingIntent.getActivity(this, 1,
                new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE);
        String mode = t.mode == Mode.PRO ? Textes.PRO_COURT : Textes.PRIVE_COURT;
        return new Notification.Builder(this, CANAL_TRAJET)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(Textes.NOTIF_EN_COURS + " : " + mode)
                .setContentText(Format.km(t.metres) + " km. " + Textes.NOTIF_AIDE)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setColor(Ui.couleur(this, t.mode == Mode.PRO ? R.color.pro : R.color.prive))
                .setContentIntent(ouvrir)
                .addAction(new Notification.Action.Builder(null, Textes.TERMINER, terminer).build())
                .build();
    }

    @Override public void onDestroy() {
        getSystemService(LocationManager.class).removeUpdates(ecouteur);
        super.onDestroy();
    }
}
