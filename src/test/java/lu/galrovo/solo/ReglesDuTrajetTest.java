/*
 * Drives whole trips through the entry points the app uses (gestures, a badge, Bluetooth car
 * events, GPS fixes and main-looper time) and checks the rules a running trip follows. Those rules
 * cover ending after no movement or a car disconnection, stop reminders, mocked positions, address
 * and motive proposals, home-to-work detection, resuming and automatic start. Each test starts
 * from a connected Essai whose address base has finished loading. It finds the running trip
 * through SuiviService.etat and the journal, and reads outcomes from posted notification titles.
 * Time only passes when a helper idles the main looper and then delivers pending intents to the
 * service, so assertions must follow those calls.
 */
package lu.galrovo.solo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/** Les règles d'un trajet en cours, vues sur des trajets lancés comme le conducteur les lance. */
@RunWith(RobolectricTestRunner.class)
public class ReglesDuTrajetTest {
    /** Le 3 et le 5 de la rue des Tilleuls (Valdor), le 4 de la rue Haute (Brimont). */
    private static final double[] TILLEULS_3 = {49.61136, 6.1120};
    /**
     * TILLEULS_5 lies 0.00036° of latitude, about 40 m, north of TILLEULS_3, and the tests expect
     * the two fixes to resolve to different house numbers.
     */
    private static final double[] TILLEULS_5 = {49.61172, 6.1120};
    private static final double[] HAUTE_4 = {49.62372, 6.1310};
    /**
     * Bluetooth address of the car: Voiture.choisir registers it and voiture() builds the remote
     * device from it.
     */
    private static final String VOITURE = "00:11:22:33:44:55";
    private Essai essai;
    private NotificationManager notifications;

    /**
     * Each test starts connected and waits until the address packet is loaded, because departures,
     * arrivals and remembered places are looked up in it.
     */
    @Before public void telephone() throws InterruptedException {
        essai = new Essai().connecte();
        notifications = essai.app.getSystemService(NotificationManager.class);
        BaseAdresses.prechauffer(essai.app);
        ServeurEssai.attendre(() -> BaseAdresses.paquetPret() != null);
    }

    private void geste(String action) {
        essai.geste(action);
    }

    /**
     * Only usable while a trip runs, since SuiviService.etat() is null otherwise.
     */
    private Trajet enCours() {
        return Stockage.journal(essai.app).trouver(SuiviService.etat().id);
    }

    /**
     * Advances main-looper time with no new fix so time-based rules can fire, then hands whatever
     * they sent to the service.
     */
    private void attendreSansPosition(Duration duree) {
        shadowOf(Looper.getMainLooper()).idleFor(duree);
        essai.livrerAuService();
    }

    /**
     * Null when no notification with that id is posted, which is how tests check that a
     * notification was withdrawn.
     */
    private String titre(int id) {
        Notification n = shadowOf(notifications).getNotification(id);
        return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE);
    }

    /** La voiture choisie se connecte ou se déconnecte. */
    private void voiture(String action) {
        // The receiver is called directly with the device under EXTRA_DEVICE, as a system
        // broadcast would carry it, and its intents are then delivered to the service.
        BluetoothDevice appareil = essai.app.getSystemService(BluetoothManager.class).getAdapter()
                .getRemoteDevice(VOITURE);
        new VoitureReceiver().onReceive(essai.app, new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, appareil));
        essai.livrerAuService();
    }

    /** Un trajet Pro déjà fait au 4 rue Haute, pour un client : le lieu est mémorisé. */
    private void memoriserLeClientDeBrimont() {
        // The place is learned from the arrival text and its points in the loaded packet;
        // assertTrue fails the test if nothing was remembered.
        Trajet visite = new Trajet("visite", Mode.PRO, 1_000);
        visite.arrivee = "4 Rue Haute, Brimont";
        visite.motif = "Client Brimont";
        assertTrue(MemoireLieux.memoriserDepuis(essai.app, visite,
                BaseAdresses.paquetPret().pointsDuLieu(visite.arrivee)));
    }

    @Test public void dixMinutesSansMouvementTerminentLeTrajet() {
        geste(ConfirmationActivity.GESTE_PRO);
        Trajet t = enCours();
        // Two fixes 0.01° apart show movement first; nine idle minutes still leave the trip
        // running, and two more end it.
        essai.position(49.61, 6.11, 5);
        essai.position(49.62, 6.11, 5);
        attendreSansPosition(Duration.ofMinutes(9));
        assertNotNull(SuiviService.etat());
        attendreSansPosition(Duration.ofMinutes(2));
        // The trip ended on its own, with CAUSE_IMMOBILE and an info notification announcing the
        // automatic end.
        assertNull(SuiviService.etat());
        assertTrue(t.finAuto);
        assertEquals(Trajet.CAUSE_IMMOBILE, t.causeFin);
        assertEquals(Textes.NOTIF_FIN_AUTO, titre(SuiviService.NOTIFICATION_INFO));
    }

    @Test public void unLongArretEstRappeleEtSeRetireQuandOnRepart() {
        geste(ConfirmationActivity.GESTE_PRIVE);
        // Des pas de 40 m autour du même endroit : le compteur avance, l'arrêt dure.
        for (int i = 0; i < 17; i++) {
            // Alternates between two points about 40 m apart, 17 fixes two minutes apart (34
            // minutes in all), so distance grows while the car never leaves the stop.
            essai.position(49.61 + (i % 2) * 0.00036, 6.11, 5);
            attendreSansPosition(Duration.ofMinutes(2));
        }
        // The stop reminder is up after that long stop, and a single fix about 1.1 km away removes
        // it.
        assertEquals(Textes.NOTIF_ARRET, titre(SuiviService.NOTIFICATION_ARRET));
        essai.position(49.62, 6.11, 5);
        assertNull(titre(SuiviService.NOTIFICATION_ARRET));
    }

    @Test public void unePositionSimuleeMarqueLeTrajet() {
        geste(ConfirmationActivity.GESTE_PRIVE);
        // A GPS fix flagged as mock, with current wall and elapsed times, is pushed through the
        // shadow LocationManager; idling lets the service receive it.
        Location simulee = new Location(LocationManager.GPS_PROVIDER);
        simulee.setLatitude(49.61);
        simulee.setLongitude(6.11);
        simulee.setAccuracy(5);
        simulee.setTime(System.currentTimeMillis());
        simulee.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        simulee.setMock(true);
        shadowOf(essai.app.getSystemService(LocationManager.class)).simulateLocation(simulee);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(enCours().simule);
    }

    @Test public void unTrajetProRecoitSesLieuxEtLeMotifDuLieuConnu() {
        // Remembered before the trip starts so that the arrival can be matched against it.
        memoriserLeClientDeBrimont();

        geste(ConfirmationActivity.GESTE_PRO);
        Trajet t = enCours();
        essai.position(TILLEULS_3[0], TILLEULS_3[1], 5);
        // The departure is resolved at the first fix, the arrival only on TERMINER, where the
        // matching remembered place sets arriveePropose and supplies its motive.
        assertEquals("3 Rue des Tilleuls, Valdor", t.depart);
        essai.position(HAUTE_4[0], HAUTE_4[1], 5);
        geste(ConfirmationActivity.GESTE_TERMINER);
        assertEquals("4 Rue Haute, Brimont", t.arrivee);
        assertTrue(t.arriveePropose);
        assertEquals("Client Brimont", t.motif);
        // MemoireLieux keeps the proposed arrival under the trip id.
        assertEquals("4 Rue Haute, Brimont", MemoireLieux.arrivee(t.id).texte);
    }

    @Test public void uneBasePasPreteALArretEstAttendueAvantDeProposerLesLieux() throws InterruptedException {
        geste(ConfirmationActivity.GESTE_PRO);
        Trajet t = enCours();
        // Le paquet est encore en cours de lecture pendant tout le trajet.
        Essai.remettre(BaseAdresses.class, "paquet", null);
        Essai.remettre(BaseAdresses.class, "chargementLance", true);
        essai.position(TILLEULS_3[0], TILLEULS_3[1], 5);
        essai.position(HAUTE_4[0], HAUTE_4[1], 5);
        geste(ConfirmationActivity.GESTE_TERMINER);
        assertNull(t.depart);
        assertNull(t.arrivee);
        // Clearing chargementLance lets prechauffer load again; the addresses left pending are
        // then filled in without another gesture.
        Essai.remettre(BaseAdresses.class, "chargementLance", false);
        BaseAdresses.prechauffer(essai.app);
        ServeurEssai.attendre(() -> t.arrivee != null);
        assertEquals("3 Rue des Tilleuls, Valdor", t.depart);
        assertEquals("4 Rue Haute, Brimont", t.arrivee);
    }

    @Test public void unTrajetPriveDuDomicileAuTravailEstDomicileTravailEtUnLieuProDemandeSiCEtaitPro() {
        // Home at TILLEULS_5 and the workplace at the remembered client place, so a private trip
        // between them counts as home-to-work and that place raises a signal.
        Domicile.choisir(essai.app, "5", "Rue des Tilleuls", "Valdor");
        LieuTravail.choisir(essai.app, "4", "Rue Haute", "Brimont");
        memoriserLeClientDeBrimont();

        geste(ConfirmationActivity.GESTE_PRIVE);
        Trajet t = enCours();
        essai.position(TILLEULS_5[0], TILLEULS_5[1], 5);
        essai.position(HAUTE_4[0], HAUTE_4[1], 5);
        geste(ConfirmationActivity.GESTE_TERMINER);
        assertTrue(t.domicileTravail);
        assertEquals("4 Rue Haute, Brimont", MemoireLieux.signal(t.id).texte);
        // The signal names the remembered place and asks through a notification whether the trip
        // was Pro.
        assertEquals(Textes.SIGNAL_NOTIF, titre(SuiviService.NOTIFICATION_SIGNAL));
    }

    @Test public void laVoitureDeconnecteeTermineLeTrajetQuiPeutReprendreAuRetour() {
        Voiture.choisir(essai.app, VOITURE, "Ma voiture");
        geste(ConfirmationActivity.GESTE_PRO);
        Trajet t = enCours();
        essai.position(49.61, 6.11, 5);
        essai.position(49.62, 6.11, 5);
        // After the disconnect, 40 s without fixes is enough for the pending end to take place.
        voiture(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        attendreSansPosition(Duration.ofSeconds(40));
        assertNull(SuiviService.etat());
        assertEquals(Trajet.CAUSE_VOITURE, t.causeFin);
        // 0.01° of latitude is about 1_112 m, checked within 2 m.
        assertEquals(1_112, t.metres, 2);
        assertEquals(t.id, SuiviService.idReprenable(essai.app));
        // The resume window opened less than a minute ago, so more than REPRISE_MS minus 60_000 ms
        // remains.
        assertTrue(SuiviService.repriseRestanteMs(essai.app) > RegleVoiture.REPRISE_MS - 60_000);

        // La voiture revient dans le délai : la notification propose de reprendre ce trajet.
        notifications.cancelAll();
        // Notifications were cleared just before, so the "Trajet terminé" title can only come from
        // this reconnection.
        voiture(BluetoothDevice.ACTION_ACL_CONNECTED);
        assertEquals("Trajet terminé", titre(Voiture.NOTIFICATION_FIN));
        // Opening the resume gesture for that id restores the same trip with its distance kept.
        Robolectric.buildActivity(ConfirmationActivity.class,
                Voiture.intentionGeste(essai.app, ConfirmationActivity.GESTE_REPRENDRE, t.id)).setup();
        essai.livrerAuService();
        assertEquals(t.id, SuiviService.etat().id);
        assertEquals(1_112, SuiviService.etat().metres, 2);
    }

    @Test public void laVoitureRevenueAnnuleLaFinEnAttente() {
        Voiture.choisir(essai.app, VOITURE, "Ma voiture");
        geste(ConfirmationActivity.GESTE_PRO);
        voiture(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // Reconnecting 10 s after the disconnect and then waiting 60 s, longer than the 40 s that
        // ended the trip in the test above, still leaves the trip running.
        attendreSansPosition(Duration.ofSeconds(10));
        voiture(BluetoothDevice.ACTION_ACL_CONNECTED);
        attendreSansPosition(Duration.ofSeconds(60));
        assertNotNull(SuiviService.etat());
    }

    /** Tout ce que le démarrage automatique demande, puis la voiture qui se connecte. */
    private void demarrageAutomatique() {
        Domicile.choisir(essai.app, "5", "Rue des Tilleuls", "Valdor");
        DemarrageAuto.activer(essai.app);
        // Background location and exemption from battery optimisation are granted, with home and a
        // car chosen; the clock then moves three minutes on before the car connects.
        shadowOf(essai.app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shadowOf(essai.app.getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations(essai.app.getPackageName(), true);
        Voiture.choisir(essai.app, VOITURE, "Ma voiture");
        ShadowSystemClock.advanceBy(Duration.ofMinutes(3));
        voiture(BluetoothDevice.ACTION_ACL_CONNECTED);
    }

    @Test public void unDemarrageAutomatiquePartProSansTypeFixeEtSeFixeParSonAvis() throws Exception {
        demarrageAutomatique();
        // With no position yet, the automatic start is PRO with an unsettled type, and its id is
        // listed among the types waiting for the driver.
        SuiviService.Instantane etat = SuiviService.etat();
        assertEquals(Mode.PRO, etat.mode);
        assertTrue(etat.typeAuto);
        assertTrue(SuiviService.typesEnAttente().contains(etat.id));
        Notification avis = shadowOf(notifications).getNotification(SuiviService.NOTIFICATION_INFO);
        assertEquals(Textes.AUTO_NOTIF_PRO, avis.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Textes.AUTO_PASSER_PRIVE, avis.actions[0].title.toString());

        // Firing the notification's first action switches the trip to PRIVE and fixes its type,
        // recording the time in fixeLe.
        avis.actions[0].actionIntent.send();
        essai.livrerAuService();
        assertEquals(Mode.PRIVE, SuiviService.etat().mode);
        assertFalse(SuiviService.etat().typeAuto);
        assertTrue(SuiviService.etat().fixeLe > 0);
    }

    @Test public void unDemarrageAutomatiqueDepuisLeDomicilePasseEnPrive() {
        demarrageAutomatique();
        // A first fix at home turns the auto-started trip PRIVE and changes the info
        // notification's title.
        essai.position(TILLEULS_5[0], TILLEULS_5[1], 5);
        assertEquals(Mode.PRIVE, SuiviService.etat().mode);
        assertEquals(Textes.AUTO_NOTIF_PRIVE, titre(SuiviService.NOTIFICATION_INFO));
    }

    @Test public void unDemarrageAutomatiqueArriveAuDomicilePasseEnPriveEtLeTypeSeTrancheParPrudence() {
        demarrageAutomatique();
        Trajet t = enCours();
        // Arriving home ends the trip PRIVE and records its id in priveALArrivee.
        essai.position(HAUTE_4[0], HAUTE_4[1], 5);
        essai.position(TILLEULS_5[0], TILLEULS_5[1], 5);
        geste(ConfirmationActivity.GESTE_TERMINER);
        assertEquals(Mode.PRIVE, t.mode);
        assertEquals(t.id, DemarrageAuto.priveALArrivee);
        assertEquals(Textes.AUTO_ARRIVEE_PRIVE, titre(SuiviService.NOTIFICATION_INFO));

        // Encore reprenable, son type attend ; passé le délai, il est tranché et peut partir.
        assertFalse(SuiviService.trancherParPrudence(essai.app));
        // Setting the end REPRISE_MAIN_MS + 1 ms earlier puts it past the resume window, so
        // trancherParPrudence now settles the type.
        t.fin -= SuiviService.REPRISE_MAIN_MS + 1;
        assertTrue(SuiviService.trancherParPrudence(essai.app));
        assertFalse(t.typeNonFixe);
    }

    @Test public void uneplaqueLueDonneSonVehiculeAuTrajet() throws Exception {
        // Needs the test server and a logged-in account so that the company's vehicle list can be
        // fetched.
        ServeurEssai.demarrer();
        ServeurEssai.connecter(essai.app, "alice@exemple.lu", "alice-mot-de-passe");
        essai.badge(Mode.PRO, "TRG-123456-002-P");
        Trajet t = enCours();
        // The test waits until VehiculesSociete holds a list before ending the trip, so the badge
        // can be matched against it.
        ServeurEssai.attendre(() -> VehiculesSociete.dernier(essai.app) != null);
        geste(ConfirmationActivity.GESTE_TERMINER);
        // The ended trip carries the vehicle id that the server lists for the badge read at the
        // start.
        assertEquals("6b2c3d4e-5f6a-4b7c-9d8e-0f1a2b3c4d55", t.vehicule);
    }
}
