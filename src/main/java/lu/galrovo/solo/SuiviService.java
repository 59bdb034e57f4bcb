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
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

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
    /** Le conducteur continue après le rappel d'un long arrêt. */
    static final String CONTINUER = "lu.galrovo.solo.CONTINUER";

    /** Canaux : le trajet en cours, les informations, les motifs. */
    static final String CANAL_TRAJET = "trajet";
    static final String CANAL_INFO = "info";
    static final String CANAL_MOTIF = "motif";
    static final int NOTIFICATION_EN_COURS = 1;
    /** Fin automatique, type d'un démarrage automatique, arrivée au domicile. */
    static final int NOTIFICATION_INFO = 2;
    static final int NOTIFICATION_ARRET = 5;
    static final int NOTIFICATION_SIGNAL = 7;

    /** Après une fin à la main, le trajet peut reprendre pendant une minute. */
    static final long REPRISE_MAIN_MS = 60_000L;
    private static final long INTERVALLE_GPS_MS = 1_000L;
    /** La veille qui vérifie l'arrêt, le long arrêt et la voiture partie. */
    private static final long VEILLE_MS = 10_000L;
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

    /** Un badge dont le numéro est une plaque (Badges : « TRG-…-P » ou « TRG-…-V »). */
    private static final Pattern PLAQUE = Pattern.compile("^TRG-[0-9]{6}-[0-9]{3}-[PV]$");

    // Les temps de la mesure (compteur, arrêt, voiture) sont ceux de l'horloge écoulée d'Android,
    // comme ceux des positions ; les heures du trajet sont celles du calendrier.
    private Trajet trajet;
    private CompteurKm compteur;
    private RappelArret arret;
    private LieuxPro lieux;
    private long fixeLe;
    /** La première et la dernière position fiable du trajet : {lat, lon, précision}. */
    private double[] premiere;
    private double[] derniere;
    /** Quand la voiture s'est déconnectée ; 0 sans déconnexion en attente. */
    private long voiturePartie;
    private final Handler fil = new Handler(Looper.getMainLooper());
    private final Runnable veille = this::veiller;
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

    /** Ce trajet peut reprendre celui que la voiture a terminé (RegleBadge.reprenable). */
    private static boolean reprenableParLaVoiture(Context context, Trajet t, long maintenant) {
        SharedPreferences preferences = preferences(context);
        return RegleBadge.reprenable(preferences.getString(REPRENABLE, null),
                preferences.getLong(REPRISE_JUSQUA, 0), maintenant, t.id, t.debut, maintenant);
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
        long maintenant = System.currentTimeMillis();
        if (!reprenableParLaVoiture(context, t, maintenant) && t.fin <= maintenant - REPRISE_MAIN_MS) {
            return Textes.CONFIRM_REPRISE_IMPOSSIBLE;
        }
        return null;
    }

    /**
     * Les trajets dont le type n'est pas encore tranché et qu'il faut retenir : le démarrage
     * automatique en cours. Un ensemble neuf, que l'appelant complète (le trajet reprenable).
     */
    static Set<String> typesEnAttente() {
        Set<String> ids = new HashSet<>();
        Instantane courant = etat;
        if (courant != null && courant.typeAuto) ids.add(courant.id);
        return ids;
    }

    /**
     * Passe en privé, par prudence, les trajets terminés dont le type n'a pas été fixé et qui ne
     * peuvent plus reprendre. Vrai si le journal a changé.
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
            terminer(Trajet.CAUSE_MANUELLE, System.currentTimeMillis());
        } else if (ANNULER.equals(action)) {
            annuler(intent.getStringExtra("id"));
        } else if (FIXER.equals(action)) {
            fixer(intent.getStringExtra("id"), Mode.depuisCode(intent.getStringExtra("mode")));
        } else if (REPRENDRE.equals(action)) {
            reprendre(intent.getStringExtra("id"));
        } else if (VOITURE_PARTIE.equals(action) && trajet != null) {
            voiturePartie = SystemClock.elapsedRealtime();
        } else if (VOITURE_REVENUE.equals(action)) {
            voiturePartie = 0;
        } else if (CONTINUER.equals(action) && trajet != null) {
            arret.continuer(SystemClock.elapsedRealtime());
            getSystemService(NotificationManager.class).cancel(NOTIFICATION_ARRET);
        }
        // Sans trajet, rien ne tient le service.
        if (trajet == null) stopSelf();
        return START_NOT_STICKY;
    }

    private void demarrer(Mode mode, String demarrage, String badge) {
        if (mode == null) return;
        // Un trajet d'un autre mode se termine avant que le nouveau parte.
        if (trajet != null) terminer(Trajet.CAUSE_MANUELLE, System.currentTimeMillis());
        long maintenant = System.currentTimeMillis();
        long geste = SystemClock.elapsedRealtime();
        Trajet t = new Trajet(UUID.randomUUID().toString(), mode, maintenant);
        t.demarrage = demarrage;
        if (Trajet.DEMARRAGE_BADGE.equals(demarrage)) t.badge = Badges.numero(badge);
        // Une plaque lue : le serveur dit à quel véhicule de la société elle appartient.
        if (t.badge != null && PLAQUE.matcher(t.badge).matches()) VehiculesSociete.verifierPlaque(this, t.badge);
        boolean auto = Trajet.DEMARRAGE_VOITURE.equals(demarrage);
        t.typeNonFixe = auto;
        t.modifie(maintenant);
        Stockage.journal(this).ajouter(t);
        Stockage.enregistrer(this);
        lieux = auto ? LieuxPro.pourDemarrageAuto(geste, this::proposeur)
                : LieuxPro.pour(mode, geste, true, this::proposeur);
        suivre(t, new CompteurKm(geste), 0);
        if (auto) annoncerType();
    }

    private LieuxPro.Proposeur proposeur() {
        return BaseAdresses.proposeur(this);
    }

    /** Met le service au premier plan et écoute le GPS pour ce trajet. */
    private void suivre(Trajet t, CompteurKm compteurKm, long fixe) {
        trajet = t;
        compteur = compteurKm;
        arret = new RappelArret(SystemClock.elapsedRealtime());
        fixeLe = fixe;
        voiturePartie = 0;
        premiere = null;
        derniere = null;
        BaseAdresses.prechauffer(this);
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
        fil.removeCallbacks(veille);
        fil.postDelayed(veille, VEILLE_MS);
        GalrovoWidget.mettreAJour(this);
    }

    /** Une position du GPS : la distance, l'arrêt, les lieux proposés. */
    private void position(Location lieu) {
        Trajet t = trajet;
        if (t == null) return;
        long instant = lieu.getElapsedRealtimeNanos() > 0
                ? lieu.getElapsedRealtimeNanos() / 1_000_000 : SystemClock.elapsedRealtime();
        float precision = lieu.hasAccuracy() ? lieu.getAccuracy() : Float.NaN;
        boolean change = false;
        t.fin = System.currentTimeMillis();
        if (lieu.isMock() && !t.simule) {
            t.simule = true;
            change = true;
        }
        if (LieuxPro.fiable(precision)) {
            derniere = new double[] {lieu.getLatitude(), lieu.getLongitude(), precision};
            if (premiere == null) premiere = derniere;
        }
        if (compteur.ajouter(new Point(lieu.getLatitude(), lieu.getLongitude(), precision, instant))) {
            t.metres = compteur.metres();
            change = true;
        }
        if (arret.position(lieu.getLatitude(), lieu.getLongitude(), precision, instant)) {
            getSystemService(NotificationManager.class).cancel(NOTIFICATION_ARRET);
        }
        if (lieux != null) {
            change |= lieux.position(t, lieu.getLatitude(), lieu.getLongitude(), precision, instant);
            // La règle du domicile d'un démarrage automatique : parti de chez soi, le trajet est privé.
            if (lieux.passeEnPrive() && t.mode == Mode.PRO) {
                RegleDemarrageAuto.passerEnPrive(t);
                t.modifie(System.currentTimeMillis());
                change = true;
                annoncerType();
            }
        }
        if (change) {
            publier();
            Stockage.enregistrer(this);
            getSystemService(NotificationManager.class).notify(NOTIFICATION_EN_COURS, notification());
            GalrovoWidget.mettreAJour(this);
        }
    }

    /** La veille : fin sans mouvement, rappel d'un long arrêt, fin à la déconnexion de la voiture. */
    private void veiller() {
        if (trajet == null) return;
        long maintenant = SystemClock.elapsedRealtime();
        if (voiturePartie > 0) {
            // À l'arrêt depuis la déconnexion ou le dernier mouvement qui l'a suivie.
            long dernierPoint = compteur.dernierMouvementMs();
            if (RegleVoiture.terminer(maintenant, Math.max(voiturePartie, dernierPoint))) {
                terminer(Trajet.CAUSE_VOITURE, calendrier(RegleVoiture.fin(voiturePartie, dernierPoint)));
                return;
            }
        }
        if (compteur.immobileDepuisTrop(maintenant)) {
            terminer(Trajet.CAUSE_IMMOBILE, calendrier(compteur.dernierMouvementMs()));
            informer(this, NOTIFICATION_INFO, Textes.NOTIF_FIN_AUTO, null);
            return;
        }
        if (arret.aRappeler(maintenant)) {
            PendingIntent continuer = PendingIntent.getService(this, 3,
                    intention(this, CONTINUER), PendingIntent.FLAG_IMMUTABLE);
            getSystemService(NotificationManager.class).notify(NOTIFICATION_ARRET,
                    new Notification.Builder(this, CANAL_INFO)
                            .setSmallIcon(R.drawable.ic_notification)
                            .setContentTitle(Textes.NOTIF_ARRET)
                            .setContentIntent(ouvrir())
                            .addAction(new Notification.Action.Builder(null,
                                    Textes.NOTIF_ARRET_CONTINUER, continuer).build())
                            .addAction(new Notification.Action.Builder(null, Textes.TERMINER,
                                    geste(ConfirmationActivity.GESTE_TERMINER)).build())
                            .build());
        }
        fil.postDelayed(veille, VEILLE_MS);
    }

    /** L'heure du calendrier d'un instant de l'horloge écoulée. */
    private static long calendrier(long ecoule) {
        return System.currentTimeMillis() - (SystemClock.elapsedRealtime() - ecoule);
    }

    private void terminer(String cause, long fin) {
        Trajet t = trajet;
        if (t == null) return;
        long maintenant = System.currentTimeMillis();
        t.etat = Trajet.Etat.TERMINE;
        t.fin = Math.max(t.debut, fin);
        t.metres = compteur.metres();
        t.causeFin = cause;
        t.finAuto = Trajet.CAUSE_IMMOBILE.equals(cause);
        if (t.vehicule == null) {
            // Le véhicule choisi (plaque lue) ou, à défaut, celui affecté au conducteur.
            t.vehicule = VehiculesSociete.dernier(this) != null
                    ? VehiculesSociete.dernier(this) : VehiculesSociete.affecte(this);
        }
        t.modifie(maintenant);
        LieuxPro lieuxDuTrajet = lieux;
        double[] depart = premiere, arrivee = derniere;
        arreter();
        getSystemService(NotificationManager.class).cancel(NOTIFICATION_ARRET);
        if (Trajet.CAUSE_VOITURE.equals(cause)) {
            preferences(this).edit().putString(REPRENABLE, t.id)
                    .putLong(REPRISE_JUSQUA, maintenant + RegleVoiture.REPRISE_MS).apply();
        }
        Stockage.enregistrer(this);
        if (lieuxDuTrajet != null) lieuxALArrivee(this, t.id, lieuxDuTrajet);
        if (t.mode == Mode.PRIVE) BaseAdresses.quandPret(this, () -> prive(this, t.id, depart, arrivee));
        if (Trajet.CAUSE_VOITURE.equals(cause)) Voiture.annoncerFin(this, t.id);
        SynchroJob.planifier(this);
        MotifReceiver.annoncerFin(this, t);
        GalrovoWidget.mettreAJour(this);
    }

    /**
     * Les lieux proposés à l'arrivée d'un trajet Pro ; si la base d'adresses n'était pas prête, la
     * recherche reprend quand elle l'est.
     */
    private static void lieuxALArrivee(Context context, String id, LieuxPro lieux) {
        Trajet t = Stockage.journal(context).trouver(id);
        if (t == null) {
            lieux.abandonner(LieuxPro.ISSUE_ERREUR);
            return;
        }
        boolean propose = lieux.terminer(t);
        if (lieux.enAttenteDeLaBase()) {
            BaseAdresses.quandPret(context, () -> lieuxALArrivee(context, id, lieux));
            return;
        }
        if (lieux.passeEnPriveALArrivee()) {
            // Arrivé chez soi : le trajet automatique passe en privé.
            RegleDemarrageAuto.passerEnPrive(t);
            DemarrageAuto.priveALArrivee = t.id;
            propose = true;
            informer(context, NOTIFICATION_INFO, Textes.AUTO_ARRIVEE_PRIVE, null);
        }
        if (lieux.lieuTrouve != null) {
            MemoireLieux.poserArrivee(t.id, lieux.lieuTrouve);
            propose |= LieuxPro.motifDuLieu(t, lieux.lieuTrouve);
        }
        if (propose) {
            t.modifie(System.currentTimeMillis());
            Stockage.enregistrer(context);
            MotifReceiver.actualiser(context, t);
        }
    }

    /**
     * Un trajet privé : domicile-travail s'il va de l'un à l'autre ; « Trajet Pro ? » s'il finit à
     * un lieu mémorisé ou de l'employeur.
     */
    private static void prive(Context context, String id, double[] depart, double[] arrivee) {
        Trajet t = Stockage.journal(context).trouver(id);
        if (t == null || t.mode != Mode.PRIVE || depart == null || arrivee == null) return;
        List<double[]> domicile = BaseAdresses.domicile(context);
        List<double[]> travail = BaseAdresses.travail(context);
        if (!t.domicileTravail && (pres(depart, domicile) && pres(arrivee, travail)
                || pres(depart, travail) && pres(arrivee, domicile))) {
            t.domicileTravail = true;
            t.modifie(System.currentTimeMillis());
            Stockage.enregistrer(context);
        }
        LieuxPro.Proposeur proposeur = BaseAdresses.proposeur(context);
        LieuxMemorises.Connu lieu = proposeur == null ? null
                : proposeur.lieuConnu(arrivee[0], arrivee[1], arrivee[2]);
        if (lieu != null && !pres(arrivee, domicile)) {
            MemoireLieux.poserSignal(t.id, lieu);
            informer(context, NOTIFICATION_SIGNAL, Textes.SIGNAL_NOTIF, new Intent(context, MainActivity.class)
                    .setAction("lu.galrovo.solo.FICHE").putExtra("trajet", t.id));
        }
    }

    /** La position est à moins de 300 m d'un des points du lieu. */
    private static boolean pres(double[] position, List<double[]> points) {
        if (points == null) return false;
        for (double[] point : points) {
            if (Adresses.distance(position[0], position[1], point[0], point[1]) <= Adresses.DOMICILE_M) return true;
        }
        return false;
    }

    /** Le trajet qui vient de démarrer est retiré du journal, comme s'il n'avait pas eu lieu. */
    private void annuler(String id) {
        Trajet t = trajet;
        if (t == null || !t.id.equals(id)) return;
        if (lieux != null) lieux.oublier();
        arreter();
        Stockage.journal(this).supprimer(id);
        Stockage.enregistrer(this);
        GalrovoWidget.mettreAJour(this);
    }

    /** Fixe le type du trajet : le mode choisi, et l'heure du choix. */
    private void fixer(String id, Mode mode) {
        Trajet t = trajet;
        if (t == null || mode == null || !t.id.equals(id)) return;
        long maintenant = System.currentTimeMillis();
        if (mode == Mode.PRIVE && t.mode != Mode.PRIVE) {
            RegleDemarrageAuto.passerEnPrive(t);
            if (lieux != null) lieux.oublier();
            lieux = null;
        } else if (mode == Mode.PRO && lieux != null && !lieux.passeEnPrive()) {
            // Choisi Pro par le conducteur : la règle du domicile ne le rend plus privé.
            lieux.sansRegleDomicile();
        } else if (mode == Mode.PRO) {
            lieux = LieuxPro.pour(Mode.PRO, SystemClock.elapsedRealtime(), false, this::proposeur);
        }
        t.mode = mode;
        t.typeNonFixe = false;
        t.modifie(maintenant);
        fixeLe = maintenant;
        publier();
        Stockage.enregistrer(this);
        getSystemService(NotificationManager.class).cancel(NOTIFICATION_INFO);
        getSystemService(NotificationManager.class).notify(NOTIFICATION_EN_COURS, notification());
        GalrovoWidget.mettreAJour(this);
    }

    /** Rouvre un trajet terminé sous son identifiant, avec les km déjà comptés. */
    private void reprendre(String id) {
        if (id == null || trajet != null || pourquoiPasDeReprise(this, id) != null) return;
        Trajet t = Stockage.journal(this).trouver(id);
        long maintenant = System.currentTimeMillis();
        long geste = SystemClock.elapsedRealtime();
        t.etat = Trajet.Etat.EN_COURS;
        t.finAuto = false;
        t.causeFin = null;
        t.modifie(maintenant);
        preferences(this).edit().remove(REPRENABLE).remove(REPRISE_JUSQUA).apply();
        getSystemService(NotificationManager.class).cancel(Voiture.NOTIFICATION_FIN);
        MotifReceiver.retirer(this, id);
        Stockage.enregistrer(this);
        lieux = LieuxPro.pourReprise(t, geste, this::proposeur);
        // Repris, ses lieux d'arrivée se cherchent de nouveau.
        if (lieux != null) LieuxPro.retirerArriveeProposee(t);
        suivre(t, new CompteurKm(geste, t.metres), 0);
    }

    /** Coupe le GPS, la veille et le premier plan ; le trajet n'est plus suivi. */
    private void arreter() {
        getSystemService(LocationManager.class).removeUpdates(ecouteur);
        fil.removeCallbacks(veille);
        stopForeground(STOP_FOREGROUND_REMOVE);
        trajet = null;
        compteur = null;
        lieux = null;
        voiturePartie = 0;
        etat = null;
        stopSelf();
    }

    private void publier() {
        Trajet t = trajet;
        etat = new Instantane(t.id, t.mode, t.debut, fixeLe, t.typeNonFixe, t.metres);
    }

    /** Le type d'un démarrage automatique : l'avis propose de passer dans l'autre mode. */
    private void annoncerType() {
        Trajet t = trajet;
        boolean pro = t.mode == Mode.PRO;
        PendingIntent fixer = PendingIntent.getService(this, 4, intention(this, FIXER)
                        .putExtra("id", t.id).putExtra("mode", (pro ? Mode.PRIVE : Mode.PRO).code),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        getSystemService(NotificationManager.class).notify(NOTIFICATION_INFO,
                new Notification.Builder(this, CANAL_INFO)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(pro ? Textes.AUTO_NOTIF_PRO : Textes.AUTO_NOTIF_PRIVE)
                        .setContentIntent(ouvrir())
                        .setOnlyAlertOnce(true)
                        .addAction(new Notification.Action.Builder(null,
                                pro ? Textes.AUTO_PASSER_PRIVE : Textes.AUTO_PASSER_PRO, fixer).build())
                        .build());
    }

    private static void informer(Context context, int id, String texte, Intent cible) {
        creerCanaux(context);
        Intent ouvrir = (cible != null ? cible : new Intent(context, MainActivity.class))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.getSystemService(NotificationManager.class).notify(id,
                new Notification.Builder(context, CANAL_INFO)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(texte)
                        .setAutoCancel(true)
                        .setContentIntent(PendingIntent.getActivity(context, id, ouvrir,
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                        .build());
    }

    private PendingIntent ouvrir() {
        return PendingIntent.getActivity(this, 1,
                new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE);
    }

    /** Un geste de la notification, qui passe par l'écran de confirmation comme ceux du widget. */
    private PendingIntent geste(String action) {
        return PendingIntent.getActivity(this, 2,
                new Intent().setClassName(this, getPackageName() + ".Geste")
                        .setAction(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE);
    }

    /** La notification du trajet en cours, avec TERMINER qui passe par l'écran de confirmation. */
    private Notification notification() {
        Trajet t = trajet;
        String mode = t.mode == Mode.PRO ? Textes.PRO_COURT : Textes.PRIVE_COURT;
        return new Notification.Builder(this, CANAL_TRAJET)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(Textes.NOTIF_EN_COURS + " : " + mode)
                .setContentText(Format.km(t.metres) + " km. " + Textes.NOTIF_AIDE)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setColor(Ui.couleur(this, t.mode == Mode.PRO ? R.color.pro : R.color.prive))
                .setContentIntent(ouvrir())
                .addAction(new Notification.Action.Builder(null, Textes.TERMINER,
                        geste(ConfirmationActivity.GESTE_TERMINER)).build())
                .build();
    }

    @Override public void onDestroy() {
        getSystemService(LocationManager.class).removeUpdates(ecouteur);
        fil.removeCallbacks(veille);
        // Un trajet resté en cours sera clos comme interrompu par cloreOrphelins.
        etat = null;
        super.onDestroy();
    }
}
