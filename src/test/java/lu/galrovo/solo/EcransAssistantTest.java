/*
 * Drives MainActivity through Robolectric to cover the first-login wizard and the NFC badge
 * workshop. Logins go through the app's own form against the test server, then the tests tap
 * buttons by their Textes labels and assert on the text found in the window's view tree. The
 * activity controller is kept in a field so a test can answer permission requests and recreate the
 * activity. NFC tags are delivered through the shadow NfcAdapter, and the main looper is drained
 * after each one so the screen reflects it before asserting.
 */
package lu.galrovo.solo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;

import stubs.BadgeNfc;

/** L'assistant de la première connexion et l'atelier des badges, depuis MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class EcransAssistantTest {
    private Essai essai;
    /**
     * Kept so tests can reach the live activity, feed it permission results and recreate it; set
     * by ouvrir.
     */
    private ActivityController<MainActivity> controleur;

    @Before public void serveur() throws Exception {
        essai = new Essai();
        ServeurEssai.demarrer();
    }

    private View ouvrir() {
        // setup() runs the activity up to resumed; the decor view is returned so helpers can
        // search all visible text.
        controleur = Robolectric.buildActivity(MainActivity.class, new Intent(essai.app, MainActivity.class)).setup();
        return controleur.get().getWindow().getDecorView();
    }


    /** Connexion par le formulaire de l'appli, code compris. */
    private View connexion(String courriel, String motDePasse) throws Exception {
        // Fills in the login form, then waits for the first wizard step's label, which appears
        // only once the login and its code have gone through.
        View racine = ouvrir();
        ServeurEssai.formulaire(racine, courriel, motDePasse);
        ServeurEssai.attendre(racine, String.format(Textes.CONFIG_ETAPE, 1));
        return racine;
    }

    @Test public void lAssistantSuitLesEtapesJusquAuxOnglets() throws Exception {
        View racine = connexion("alice@exemple.lu", "alice-mot-de-passe");
        // The wizard lists the vehicle planned for alice; the tabs stay hidden as long as the
        // wizard is showing.
        ServeurEssai.attendre(racine, "Fiat Ducato TRG-123456-001");
        assertFalse(Essai.ecran(racine).contains(Textes.ONGLET_TRAJETS));
        Essai.toucher(racine, Textes.CONFIG_VEHICULE_OUI);
        Essai.toucher(racine, Textes.CONFIG_CONTINUER);
        Essai.toucher(racine, Textes.CONFIG_CONTINUER);
        Essai.toucher(racine, Textes.CONFIG_AUTORISER);
        // Answers the permission request the activity last made, using its own request code, with
        // a refusal, as the system would after the user said no.
        controleur.get().onRequestPermissionsResult(shadowOf(controleur.get()).getLastRequestedPermission().requestCode,
                new String[] {"position"}, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(Essai.ecran(racine).contains(Textes.CONFIG_REFUSEE));
        assertTrue(Essai.ecran(racine).contains(Textes.CONFIG_NOTIFICATIONS));
        // The step reached must survive recreation; the decor view is read again because
        // recreate() builds a new activity instance.
        controleur.recreate();
        racine = controleur.get().getWindow().getDecorView();
        assertTrue(Essai.ecran(racine).contains(Textes.CONFIG_NOTIFICATIONS));
        // Before each of the remaining taps the tabs must still be absent, so they appear only
        // after the last button of the wizard.
        for (String suite : new String[] {Textes.CONFIG_PLUS_TARD, Textes.CONFIG_PLUS_TARD,
                Textes.CONFIG_PAS_MAINTENANT, Textes.CONFIG_CONTINUER, Textes.CONFIG_CONTINUER}) {
            assertFalse(Essai.ecran(racine).contains(Textes.ONGLET_TRAJETS));
            Essai.toucher(racine, suite);
        }
        assertTrue(Essai.ecran(racine).contains(Textes.ONGLET_TRAJETS));
    }

    @Test public void sansVehiculePrevuLAssistantLeDit() throws Exception {
        View racine = connexion("bruno@exemple.lu", "bruno-mot-de-passe");
        // bruno has no planned vehicle, so the vehicle step shows the "none" text instead of a
        // vehicle line.
        ServeurEssai.attendre(racine, Textes.CONFIG_VEHICULE_AUCUN);
    }

    private void poser(Tag badge) {
        // Delivers the tag as if held to the phone, then drains the main looper so the UI has
        // handled it before the caller asserts.
        shadowOf(NfcAdapter.getDefaultAdapter(essai.app)).dispatchTagDiscovered(badge);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void lAtelierEcritRelitEtVerrouilleUnBadge() {
        essai.connecte();
        // First pass without NFC hardware: the workshop must show NFC_ABSENT.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        View racine = ouvrir();
        Essai.toucher(racine, Textes.ONGLET_PLUS);
        Essai.toucher(racine, Textes.PLUS_BADGES);
        assertTrue(Essai.ecran(racine).contains(Textes.NFC_ABSENT));

        // Both the hardware flag and the package manager feature are turned on before reopening
        // the workshop from the Plus tab.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(essai.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        Essai.toucher(racine, Textes.ONGLET_PLUS);
        Essai.toucher(racine, Textes.PLUS_BADGES);
        Essai.saisir(racine, Textes.BADGE_NUMERO, "TRG-123456-001-V");
        Essai.toucher(racine, Textes.BADGE_ECRIRE_PRO);
        // A number ending in "-V" is refused; the lowercase number without a suffix is accepted
        // and is shown as uppercase with "-P" for a pro badge.
        assertTrue(Essai.ecran(racine).contains(Textes.BADGE_NUMERO_INVALIDE));
        Essai.saisir(racine, Textes.BADGE_NUMERO, "trg-123456-001");
        Essai.toucher(racine, Textes.BADGE_ECRIRE_PRO);
        // The same stub tag is presented several times: first to write it, then to reread it, then
        // after locking; a stub built with 48 instead is refused as BADGE_TROP_PETIT.
        Tag badge = BadgeNfc.poser(137);
        poser(badge);
        assertTrue(Essai.ecran(racine).contains(Textes.BADGE_ECRIT_A_RELIRE));
        poser(badge);
        String valeur = String.format(Textes.BADGE_DESCRIPTION, Textes.PRO_COURT, "TRG-123456-001-P");
        assertTrue(Essai.ecran(racine).contains(String.format(Textes.BADGE_ECRIT_A_VERIFIER, valeur, Textes.PICTO_PRO)));
        // Locking needs a confirmation tap; the next presentation shows the badge as locked with
        // the same value.
        Essai.toucher(racine, Textes.BADGE_VERROUILLER);
        Essai.toucher(racine, Textes.BADGE_VERROUILLER_OUI);
        poser(badge);
        assertTrue(Essai.ecran(racine).contains(String.format(Textes.BADGE_VERROUILLE, valeur)));

        Essai.saisir(racine, Textes.BADGE_NUMERO, "trg-123456-001");
        Essai.toucher(racine, Textes.BADGE_ECRIRE_PRO);
        poser(BadgeNfc.poser(48));
        assertTrue(Essai.ecran(racine).contains(Textes.BADGE_TROP_PETIT));

        // Reading the written badge starts a PRO trip, and ending it stores the badge's value on
        // the first trip in the journal.
        essai.badge(Mode.PRO, "TRG-123456-001-P");
        assertEquals(Mode.PRO, SuiviService.etat().mode);
        essai.geste(ConfirmationActivity.GESTE_TERMINER);
        assertEquals("TRG-123456-001-P", Stockage.journal(essai.app).trajets.get(0).badge);
    }
}
