/*
 * Robolectric tests of the car pairing, automatic start and holiday screens, driven through
 * MainActivity and by calling the receivers' onReceive directly. Each new pairing is added to one
 * shared set that becomes the adapter's bonded list, so earlier devices stay paired. A connection
 * is an ACL_CONNECTED broadcast built by hand. Notification answers are taken from the posted
 * actions; all notifications are cleared before the answer is delivered, so any notification found
 * afterwards came from handling it. The activity controller is kept so permission denials can be
 * fed back to the same activity.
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
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;

import java.time.Duration;
import java.time.LocalDate;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

/** Ma voiture, le démarrage automatique et le mode vacances, depuis MainActivity et les récepteurs. */
@RunWith(RobolectricTestRunner.class)
public class EcransVoitureTest {
    private Essai essai;
    private ActivityController<MainActivity> controleur;
    /**
     * Grows with each appairer call within a test and is handed whole to the adapter, so earlier
     * pairings remain bonded.
     */
    private final Set<BluetoothDevice> appaires = new HashSet<>();

    /**
     * Making background location "Always" binds the system permission controller, so a service is
     * registered for that component; without it the bind has nothing to reach.
     */
    @Before public void serveur() throws Exception {
        essai = new Essai().connecte();
        ServeurEssai.demarrer();
        // Rendre « Toujours » passe par le contrôleur des autorisations d'Android, lié en service.
        shadowOf(essai.app).setComponentNameAndServiceForBindService(
                new ComponentName("android", "permissioncontroller"), new Binder());
    }

    /**
     * The controller is kept in a field because refuser and getLastRequestedPermission need the
     * activity it built.
     */
    private View ouvrir() {
        controleur = Robolectric.buildActivity(MainActivity.class, new Intent(essai.app, MainActivity.class)).setup();
        return controleur.get().getWindow().getDecorView();
    }

    private View plus(String rangee) {
        View racine = ouvrir();
        Essai.toucher(racine, Textes.ONGLET_PLUS);
        Essai.toucher(racine, rangee);
        return racine;
    }

    /** Un appareil appairé au téléphone. */
    private BluetoothDevice appairer(String nom, String adresse) {
        BluetoothAdapter adaptateur = essai.app.getSystemService(BluetoothManager.class).getAdapter();
        BluetoothDevice appareil = adaptateur.getRemoteDevice(adresse);
        shadowOf(appareil).setName(nom);
        shadowOf(appareil).setBondState(BluetoothDevice.BOND_BONDED);
        appaires.add(appareil);
        shadowOf(adaptateur).setBondedDevices(appaires);
        return appareil;
    }

    /**
     * VoitureReceiver is called directly with the connected device as extra, as the system would
     * broadcast it.
     */
    private void connexion(BluetoothDevice appareil) {
        new VoitureReceiver().onReceive(essai.app, new Intent(BluetoothDevice.ACTION_ACL_CONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, appareil));
    }

    /**
     * The lookup uses the id alone and returns null when no such notification is posted.
     */
    private Notification notification(int id) {
        return shadowOf(essai.app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    /**
     * cancelAll runs before delivery, so any later assertion on notifications sees only what this
     * answer posted.
     */
    private void repondre(int id, int action) {
        Intent choix = shadowOf(notification(id).actions[action].actionIntent).getSavedIntent();
        essai.app.getSystemService(NotificationManager.class).cancelAll();
        new VoitureChoixReceiver().onReceive(essai.app, choix);
    }

    /**
     * Choosing a car enables this component and forgetting the car disables it; the car test
     * checks both states.
     */
    private int recepteur() {
        return essai.app.getPackageManager().getComponentEnabledSetting(
                new ComponentName(essai.app, VoitureReceiver.class));
    }

    /**
     * Answers the activity's last permission request with a denial under the request code it used;
     * the permission name is a placeholder string.
     */
    private void refuser(View racine, int demande) {
        controleur.get().onRequestPermissionsResult(demande, new String[] {"refusée"},
                new int[] {PackageManager.PERMISSION_DENIED});
    }

    /** Dans la liste des appareils appairés, une fois connus ceux qui sont connectés. */
    private static void toucherAppareil(View racine, String nom) {
        // Advancing the main looper by one second lets delayed work run before the device row is
        // tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Essai.toucher(racine, nom);
    }

    /** Choisit « Clio » dans Plus > Ma voiture. */
    private View choisirClio() {
        View racine = plus(Textes.PLUS_VOITURE);
        Essai.toucher(racine, Textes.VOITURE_CHOISIR);
        toucherAppareil(racine, "Clio");
        return racine;
    }

    /**
     * BLUETOOTH_CONNECT is not granted at first, so choosing a car asks for it. Denying it shows
     * VOITURE_PERMISSION_REFUSEE, and the choice succeeds only once the permission is granted.
     */
    @Test public void laVoitureChoisieProposeLeTrajetASaConnexion() {
        BluetoothDevice clio = appairer("Clio", "00:11:22:33:44:01");
        View racine = plus(Textes.PLUS_VOITURE);
        Essai.toucher(racine, Textes.VOITURE_CHOISIR);
        refuser(racine, shadowOf(controleur.get()).getLastRequestedPermission().requestCode);
        assertTrue(Essai.ecran(racine).contains(Textes.VOITURE_PERMISSION_REFUSEE));
        shadowOf(essai.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        Essai.toucher(racine, Textes.VOITURE_CHOISIR);
        toucherAppareil(racine, "Clio");
        assertTrue(Essai.ecran(racine).contains(String.format(Textes.VOITURE_CHOISIE, "Clio")));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, recepteur());

        connexion(clio);
        // actions[0] of the departure notification is the pro choice. It goes through
        // ConfirmationActivity, which sends the start to the service.
        Intent pro = shadowOf(notification(Voiture.NOTIFICATION_DEPART).actions[0].actionIntent).getSavedIntent();
        Robolectric.buildActivity(ConfirmationActivity.class, pro).setup();
        essai.livrerAuService();
        assertEquals(Mode.PRO, SuiviService.etat().mode);
        essai.geste(ConfirmationActivity.GESTE_TERMINER);

        Essai.toucher(racine, Textes.VOITURE_OUBLIER);
        assertTrue(Essai.ecran(racine).contains(Textes.VOITURE_AUCUNE));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, recepteur());
    }

    /**
     * A paired device with the chosen name but a new address raises an identifier prompt. After
     * the second action, the same address does not prompt again. The first action adopts the new
     * address. Once the car is forgotten, no address prompts.
     */
    @Test public void uneVoitureDuMemeNomProposeSaNouvelleAdresse() {
        shadowOf(essai.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        appairer("Clio", "00:11:22:33:44:01");
        choisirClio();
        connexion(appairer("Clio", "00:11:22:33:44:02"));
        assertNotNull(notification(Voiture.NOTIFICATION_IDENTIFIANT));
        repondre(Voiture.NOTIFICATION_IDENTIFIANT, 1);
        connexion(appairer("Clio", "00:11:22:33:44:02"));
        assertNull(notification(Voiture.NOTIFICATION_IDENTIFIANT));

        connexion(appairer("Clio", "00:11:22:33:44:03"));
        repondre(Voiture.NOTIFICATION_IDENTIFIANT, 0);
        assertEquals("00:11:22:33:44:03", Voiture.adresse(essai.app));
        Voiture.oublier(essai.app);
        connexion(appairer("Clio", "00:11:22:33:44:04"));
        assertNull(notification(Voiture.NOTIFICATION_IDENTIFIANT));
        assertNull(Voiture.adresse(essai.app));
    }

    @Test public void leDemarrageAutomatiqueSActiveDemarreEtSeCoupe() {
        shadowOf(essai.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice clio = appairer("Clio", "00:11:22:33:44:01");
        View racine = plus(Textes.AUTO_TITRE);
        Essai.toucher(racine, Textes.AUTO_ACTIVER);
        toucherAppareil(racine, "Clio");
        Domicile.choisir(essai.app, "5", "Rue des Tilleuls", "Valdor");
        // The two CONFIG_CONTINUER taps pass the steps shown before the background location
        // request. Each of the two denials shows AUTO_REFUSE.
        for (int refus = 0; refus < 2; refus++) {
            Essai.toucher(racine, Textes.ONGLET_PLUS);
            Essai.toucher(racine, Textes.AUTO_TITRE);
            Essai.toucher(racine, Textes.AUTO_ACTIVER);
            Essai.toucher(racine, Textes.CONFIG_CONTINUER);
            Essai.toucher(racine, Textes.CONFIG_CONTINUER);
            refuser(racine, shadowOf(controleur.get()).getLastRequestedPermission().requestCode);
            assertTrue(Essai.ecran(racine).contains(Textes.AUTO_REFUSE));
        }
        // After two denials, activating asks nothing and shows AUTO_PLUS_DE_DEMANDE.
        Essai.toucher(racine, Textes.AUTO_ACTIVER);
        Essai.toucher(racine, Textes.CONFIG_CONTINUER);
        assertTrue(Essai.ecran(racine).contains(Textes.AUTO_PLUS_DE_DEMANDE));

        shadowOf(essai.app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        Essai.toucher(racine, Textes.AUTO_ACTIVER);
        Essai.toucher(racine, Textes.CONFIG_CONTINUER);
        // With background location granted, activation still reports missing battery exemption
        // until the app is marked as ignoring battery optimizations.
        assertTrue(Essai.ecran(racine).contains(Textes.AUTO_MANQUE_BATTERIE));
        shadowOf(essai.app.getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations(essai.app.getPackageName(), true);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(3));
        // No ConfirmationActivity is involved here: the connection alone sends the start to the
        // service, and the trip is recorded with "voiture" as its start source.
        connexion(clio);
        essai.livrerAuService();
        assertEquals(Mode.PRO, SuiviService.etat().mode);
        essai.geste(ConfirmationActivity.GESTE_TERMINER);
        assertEquals("voiture", Stockage.journal(essai.app).trajets.get(0).demarrage);

        // Forgetting the home address turns automatic start off and the home tab says so until OK
        // is tapped.
        Domicile.oublier(essai.app);
        Essai.toucher(racine, Textes.ONGLET_ACCUEIL);
        assertTrue(Essai.ecran(racine).contains(Textes.AUTO_ETEINT_DOMICILE));
        Essai.toucher(racine, Textes.OK);
        assertFalse(Essai.ecran(racine).contains(Textes.AUTO_ETEINT_DOMICILE));

        Domicile.choisir(essai.app, "5", "Rue des Tilleuls", "Valdor");
        Essai.toucher(racine, Textes.ONGLET_PLUS);
        Essai.toucher(racine, Textes.AUTO_TITRE);
        Essai.toucher(racine, Textes.AUTO_ACTIVER);
        Essai.toucher(racine, Textes.CONFIG_CONTINUER);
        Essai.toucher(racine, Textes.AUTO_COUPER);
        assertTrue(Essai.ecran(racine).contains(Textes.AUTO_COUPE_RENDUE));
        assertFalse(DemarrageAuto.actif(essai.app));
    }

    @Test public void lesVacancesEnregistrentEnPriveEtSeRappellent() throws Exception {
        View racine = ouvrir();
        Essai.toucher(racine, Textes.VACANCES_INTERRUPTEUR);
        assertTrue(Essai.ecran(racine).contains(Textes.VACANCES_BANDEAU));
        // With holidays on, a pro badge still records a private trip.
        essai.badge(Mode.PRO, null);
        assertEquals(Mode.PRIVE, SuiviService.etat().mode);
        essai.geste(ConfirmationActivity.GESTE_TERMINER);

        Vacances.activer(essai.app, LocalDate.now().minusDays(3));
        // The daily reminder job is started by hand; its vacation notification appears
        // asynchronously, hence the wait.
        Robolectric.buildService(RappelQuotidien.class).create().get().onStartJob(null);
        ServeurEssai.attendre(() -> notification(RappelQuotidien.NOTIFICATION_VACANCES) != null);
        Notification rappel = notification(RappelQuotidien.NOTIFICATION_VACANCES);
        // Opening the reminder's content intent leads to the home screen with the holiday banner.
        View accueil = Robolectric.buildActivity(MainActivity.class,
                shadowOf(rappel.contentIntent).getSavedIntent()).setup().get().getWindow().getDecorView();
        assertTrue(Essai.ecran(accueil).contains(Textes.VACANCES_BANDEAU));
        essai.app.getSystemService(NotificationManager.class).cancelAll();
        // A second run must post no new reminder. The sleep and the wait give any asynchronous
        // post time to land before the check.
        Robolectric.buildService(RappelQuotidien.class).create().get().onStartJob(null);
        Thread.sleep(500);
        ServeurEssai.attendre(() -> true);
        assertNull(notification(RappelQuotidien.NOTIFICATION_VACANCES));

        // Turning the switch off shows VACANCES_COUPE and deactivates holidays.
        Essai.toucher(racine, Textes.VACANCES_INTERRUPTEUR);
        assertTrue(Essai.ecran(racine).contains(Textes.VACANCES_COUPE));
        assertFalse(Vacances.actif(essai.app));
    }
}
