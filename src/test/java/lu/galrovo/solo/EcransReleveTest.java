/*
 * Robolectric tests for the odometer reading flow: sending and correcting a reading, attaching its
 * photo, a missing camera, the first reading that hides the tabs, choosing a vehicle when none is
 * assigned, and the daily reminder. releveDAlice() signs in an account, sends a valid reading and
 * returns the root view at the photo step, so later tests start from there. Server replies arrive
 * asynchronously, so the tests wait for screen text with ServeurEssai.attendre.
 */
package lu.galrovo.solo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.RadioButton;

import java.io.OutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

/** Le relevé du compteur : envoi, correction, appareil photo absent et rappel du jour. */
@RunWith(RobolectricTestRunner.class)
public class EcransReleveTest {
    private Essai essai;
    /**
     * Set by ouvrir() so that shadowOf can read and answer the activities it starts for a result.
     */
    private Activity activite;

    @Before public void serveur() throws Exception {
        essai = new Essai();
        ServeurEssai.demarrer();
    }

    private View ouvrir(Intent intent) {
        activite = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        return activite.getWindow().getDecorView();
    }


    /** alice ouvre le relevé depuis l'accueil et envoie 48 350 km. */
    private View releveDAlice() throws Exception {
        ServeurEssai.connecter(essai.app, "alice@exemple.lu", "alice-mot-de-passe");
        View racine = ouvrir(new Intent(essai.app, MainActivity.class));
        ServeurEssai.attendre(racine, Textes.RELEVE_BOUTON_A_FAIRE);
        Essai.toucher(racine, Textes.RELEVE_BOUTON_A_FAIRE);
        // A value with a letter is refused on the screen before a valid value is sent.
        Essai.saisir(racine, Textes.RELEVE_KM, "48a");
        Essai.toucher(racine, Textes.COMPTEUR_ENVOYER);
        assertTrue(Essai.ecran(racine).contains(Textes.COMPTEUR_INVALIDE));
        Essai.saisir(racine, Textes.RELEVE_KM, "48350");
        Essai.toucher(racine, Textes.COMPTEUR_ENVOYER);
        ServeurEssai.attendre(racine, Textes.RELEVE_PHOTO_TITRE);
        // Reaching the photo step means the send succeeded, and the journal's latest reading then
        // holds 48,350.
        assertEquals(48_350, Stockage.journal(essai.app).dernierReleve().km);
        return racine;
    }

    @Test public void unReleveSEnvoieEtSeCorrige() throws Exception {
        View racine = releveDAlice();
        Essai.toucher(racine, Textes.RELEVE_PHOTO_PLUS_TARD);
        // A correction to 48000 is refused with the lower-value message, while 48340 is accepted
        // and replaces the stored reading.
        Essai.saisir(racine, Textes.RELEVE_KM, "48000");
        Essai.toucher(racine, Textes.COMPTEUR_CORRIGER);
        ServeurEssai.attendre(racine, Textes.COMPTEUR_INFERIEUR);
        Essai.saisir(racine, Textes.RELEVE_KM, "48340");
        Essai.toucher(racine, Textes.COMPTEUR_CORRIGER);
        ServeurEssai.attendre(racine, Textes.COMPTEUR_CORRIGE);
        assertEquals(48_340, Stockage.journal(essai.app).dernierReleve().km);
    }

    @Test public void laPhotoDuCompteurSeJointAuReleve() throws Exception {
        // Comme un téléphone : un fichier vide n'est pas une image.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        View racine = releveDAlice();
        Essai.toucher(racine, Textes.RELEVE_PHOTO_REPRENDRE);
        // The camera intent must carry the photo provider's fixed output URI, which is then used
        // to write the image file.
        Intent capture = shadowOf(activite).getNextStartedActivityForResult().intent;
        Uri cible = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content://lu.galrovo.solo.photo/releve.jpg", String.valueOf(cible));
        // The first result comes back with nothing written to the target, which is reported as
        // unreadable.
        shadowOf(activite).receiveResult(capture, Activity.RESULT_OK, null);
        assertTrue(Essai.ecran(racine).contains(Textes.COMPTEUR_PHOTO_ILLISIBLE));
        Essai.toucher(racine, Textes.RELEVE_PHOTO_REPRENDRE);
        capture = shadowOf(activite).getNextStartedActivityForResult().intent;
        try (OutputStream sortie = essai.app.getContentResolver().openOutputStream(cible)) {
            // Writing a 40 by 30 JPEG at quality 90 into the target before the second result gives
            // a decodable photo, after which photoLe is set.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, sortie);
        }
        shadowOf(activite).receiveResult(capture, Activity.RESULT_OK, null);
        ServeurEssai.attendre(racine, Textes.COMPTEUR_PHOTO_FAITE);
        assertTrue(Stockage.journal(essai.app).dernierReleve().photoLe > 0);
    }

    @Test public void leReleveDitQuandLAppareilPhotoManque() throws Exception {
        View racine = releveDAlice();
        // With checkActivities on, starting an activity that nothing resolves throws, as on a
        // phone without a camera app, and the screen must report this.
        shadowOf(essai.app).checkActivities(true);
        Essai.toucher(racine, Textes.RELEVE_PHOTO_REPRENDRE);
        assertTrue(Essai.ecran(racine).contains(Textes.COMPTEUR_PHOTO_IMPOSSIBLE));
    }

    @Test public void lePremierReleveRemplaceLesOngletsJusquAuBout() throws Exception {
        // This account has no reading yet, so the first-reading screen replaces the tabs.
        ServeurEssai.connecter(essai.app, "david@exemple.lu", "david-mot-de-passe");
        View racine = ouvrir(new Intent(essai.app, MainActivity.class));
        ServeurEssai.attendre(racine, Textes.PREMIER_RELEVE_TITRE);
        assertFalse(Essai.ecran(racine).contains(Textes.ONGLET_TRAJETS));
        // A professional gesture sent during the first reading reopens MainActivity rather than
        // starting a trip.
        Robolectric.buildActivity(ConfirmationActivity.class, new Intent().setClassName(essai.app,
                "lu.galrovo.solo.Geste").setAction(ConfirmationActivity.GESTE_PRO)).setup();
        assertEquals(MainActivity.class.getName(),
                shadowOf(essai.app).getNextStartedActivity().getComponent().getClassName());
        // Sending with an empty field is refused, while 12000 moves the flow on to step 2.
        Essai.toucher(racine, Textes.COMPTEUR_ENVOYER);
        assertTrue(Essai.ecran(racine).contains(Textes.COMPTEUR_INVALIDE));
        Essai.saisir(racine, Textes.RELEVE_KM, "12000");
        Essai.toucher(racine, Textes.COMPTEUR_ENVOYER);
        ServeurEssai.attendre(racine, String.format(Textes.RELEVE_ETAPE, 2));
        Essai.toucher(racine, Textes.RELEVE_PHOTO_PLUS_TARD);
        Essai.toucher(racine, Textes.RELEVE_RETOUR_ACCUEIL);
        assertTrue(Essai.ecran(racine).contains(Textes.ONGLET_TRAJETS));
        // Once the flow is finished, the tabs are back and no first reading is required any more.
        assertFalse(PremierReleve.requis(essai.app));
    }

    /** bruno n'a pas de véhicule affecté : il le choisit au relevé, puis sur l'accueil. */
    @Test public void sansVehiculeAffecteLeConducteurLeChoisit() throws Exception {
        ServeurEssai.connecter(essai.app, "bruno@exemple.lu", "bruno-mot-de-passe");
        View racine = ouvrir(new Intent(essai.app, MainActivity.class));
        ServeurEssai.attendre(racine, Textes.CHOISIR_VEHICULE);
        Essai.toucher(racine, Textes.COMPTEUR_PREMIER_A_FAIRE);
        Essai.saisir(racine, Textes.RELEVE_KM, "48400");
        Essai.toucher(racine, Textes.COMPTEUR_ENVOYER);
        ServeurEssai.attendre(racine, Textes.COMPTEUR_SANS_VEHICULE);
        // The vehicle is chosen from the radio buttons shown after the first send is refused, and
        // the same value is then sent again.
        Essai.premiere(racine, v -> v instanceof RadioButton
                && ((RadioButton) v).getText().toString().startsWith("Fiat Ducato")).performClick();
        Essai.saisir(racine, Textes.RELEVE_KM, "48400");
        Essai.toucher(racine, Textes.COMPTEUR_ENVOYER);
        ServeurEssai.attendre(racine, Textes.RELEVE_PHOTO_TITRE);
        assertEquals(48_400, Stockage.journal(essai.app).dernierReleve().km);
        Essai.toucher(racine, Textes.RELEVE_PHOTO_PLUS_TARD);
        Essai.toucher(racine, Textes.RELEVE_RETOUR_ACCUEIL);

        // Identifier expected for the vehicle chosen on the home screen, and later set on trips.
        String kangoo = "6b2c3d4e-5f6a-4b7c-9d8e-0f1a2b3c4d55";
        Essai.toucher(racine, Textes.CHOISIR_VEHICULE);
        Essai.toucher(racine, "Renault Kangoo TRG-123456-002");
        Essai.toucher(racine, Textes.PRO_COURT);
        Robolectric.buildActivity(ConfirmationActivity.class, shadowOf(essai.app).getNextStartedActivity()).setup();
        essai.livrerAuService();
        essai.geste(ConfirmationActivity.GESTE_TERMINER);
        // The trip started after the choice on the home screen is stored with that vehicle's
        // identifier.
        assertEquals(kangoo, Stockage.journal(essai.app).trajets.get(0).vehicule);

        // A professional trip without a vehicle is refused by the sync with VEHICULE_INDETERMINE,
        // and the home screen then offers to choose one, which sets the identifier on that trip.
        Trajet sans = essai.trajet("sans-vehicule", Mode.PRO, System.currentTimeMillis() - 7_200_000L);
        ServeurEssai.synchroniser();
        assertEquals(Lot.VEHICULE_INDETERMINE, sans.refus);
        Essai.toucher(racine, Textes.ONGLET_ACCUEIL);
        assertTrue(Essai.ecran(racine).contains(Textes.SANS_VEHICULE_UN));
        Essai.toucher(racine, Textes.SANS_VEHICULE_CHOISIR);
        Essai.toucher(racine, "Renault Kangoo TRG-123456-002");
        assertEquals(kangoo, sans.vehicule);
    }

    @Test public void leRappelDuJourOuvreLeReleveUneFoisParJour() throws Exception {
        ServeurEssai.connecter(essai.app, "alice@exemple.lu", "alice-mot-de-passe");
        NotificationManager notifications = essai.app.getSystemService(NotificationManager.class);
        // The job is started directly, with null parameters, instead of waiting for the scheduler.
        Robolectric.buildService(RappelQuotidien.class).create().get().onStartJob(null);
        ServeurEssai.attendre(() -> shadowOf(notifications).getNotification(RappelQuotidien.NOTIFICATION_RELEVE) != null);
        // The intent saved in the notification's content PendingIntent is used to open
        // MainActivity, which must land on step 1 of the reading.
        Intent ouvrir = shadowOf(shadowOf(notifications).getNotification(RappelQuotidien.NOTIFICATION_RELEVE)
                .contentIntent).getSavedIntent();
        View racine = ouvrir(ouvrir);
        assertTrue(Essai.ecran(racine).contains(String.format(Textes.RELEVE_ETAPE, 1)));
        // A second run on the same day must post nothing; the sleep gives its background work time
        // to finish, since checking for an absence cannot poll for it.
        notifications.cancelAll();
        Robolectric.buildService(RappelQuotidien.class).create().get().onStartJob(null);
        Thread.sleep(500);
        ServeurEssai.attendre(() -> true);
        assertNull(shadowOf(notifications).getNotification(RappelQuotidien.NOTIFICATION_RELEVE));
    }
}
