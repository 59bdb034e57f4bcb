/*
 * Follows trips from the way the driver starts them (home-screen buttons, a gesture intent, an NFC
 * badge) through ConfirmationActivity and SuiviService to the stored Trajet. It also covers
 * cancelling, resuming and the reasons a resume is refused, the recovery of orphaned trips and the
 * permission prompt. Each screen is built directly from the intent the app asked for, then pending
 * intents are delivered to the service so that its state is current before assertions. Positions
 * come from Essai, and distances are checked with a small tolerance.
 */
package lu.galrovo.solo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.os.Parcelable;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Un trajet tel que le conducteur le vit : accueil, écran de confirmation, service, GPS. */
@RunWith(RobolectricTestRunner.class)
public class TrajetTest {
    private Essai essai;

    @Before public void telephone() {
        essai = new Essai().connecte();
    }

    /** L'écran de confirmation ouvert par cet intent, et ce qu'il a envoyé au service livré. */
    private Activity confirmer(Intent intention) {
        Activity ecran = Robolectric.buildActivity(ConfirmationActivity.class, intention).setup().get();
        essai.livrerAuService();
        return ecran;
    }

    private Activity geste(String action) {
        // A gesture arrives as an intent naming lu.galrovo.solo.Geste with the gesture as its
        // action, and that intent is handed to ConfirmationActivity.
        return confirmer(new Intent().setClassName(essai.app, "lu.galrovo.solo.Geste").setAction(action));
    }

    private Activity badge(Mode mode, String numero) {
        // Builds the NDEF message that a badge of this mode and number would hold for this
        // package, carried as a discovered-tag intent would carry it.
        return confirmer(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(
                NfcAdapter.EXTRA_NDEF_MESSAGES,
                new Parcelable[] {Badges.message(mode, numero, essai.app.getPackageName())}));
    }

    @Test public void unTrajetProLanceDeLAccueilCompteSesKmEtSeTermine() {
        Activity accueil = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Touching the Pro button only records a requested activity; confirmer then opens it,
        // which starts the trip.
        Essai.toucher(accueil.getWindow().getDecorView(), Textes.PRO_COURT);
        confirmer(essai.activiteDemandee());
        SuiviService.Instantane etat = SuiviService.etat();
        assertEquals(Mode.PRO, etat.mode);

        // Five fixes 0.001° of latitude apart make four steps of about 111 m, so about 445 m in
        // total, checked within 5 m.
        for (int i = 0; i < 5; i++) essai.position(49.61 + i * 0.001, 6.11, 5);
        assertEquals(445, SuiviService.etat().metres, 5);

        Essai.toucher(accueil.getWindow().getDecorView(), Textes.TERMINER_LE_TRAJET);
        confirmer(essai.activiteDemandee());
        assertNull(SuiviService.etat());
        Trajet t = Stockage.journal(essai.app).trouver(etat.id);
        assertEquals(Trajet.Etat.TERMINE, t.etat);
        assertEquals(Trajet.DEMARRAGE_APPLI, t.demarrage);
        assertEquals(445, t.metres, 5);
    }

    @Test public void unBadgePorteSonNumeroDansLeTrajet() {
        badge(Mode.PRIVE, "TRG-123456-001-V");
        Trajet t = Stockage.journal(essai.app).trouver(SuiviService.etat().id);
        assertEquals(Mode.PRIVE, t.mode);
        assertEquals(Trajet.DEMARRAGE_BADGE, t.demarrage);
        assertEquals("TRG-123456-001-V", t.badge);
    }

    @Test public void annulerRetireLeTrajetQuiVientDeDemarrer() {
        Activity ecran = geste(ConfirmationActivity.GESTE_PRIVE);
        String id = SuiviService.etat().id;
        // Cancelling right after the start removes the trip from the journal as well as stopping
        // it.
        Essai.toucher(ecran.getWindow().getDecorView(), "Annuler");
        essai.livrerAuService();
        assertNull(SuiviService.etat());
        assertNull(Stockage.journal(essai.app).trouver(id));
    }

    @Test public void reprendreRouvreLeTrajetTermineAvecSesKm() {
        // A bare number is accepted as a badge number.
        badge(Mode.PRO, "42");
        String id = SuiviService.etat().id;
        essai.position(49.61, 6.11, 5);
        // Two fixes 0.01° of latitude apart are about 1_112 m; resuming brings back the same id,
        // the EN_COURS state and that distance.
        essai.position(49.62, 6.11, 5);
        geste(ConfirmationActivity.GESTE_TERMINER);
        assertEquals(Trajet.Etat.TERMINE, Stockage.journal(essai.app).trouver(id).etat);

        confirmer(Voiture.intentionGeste(essai.app, ConfirmationActivity.GESTE_REPRENDRE, id));
        assertEquals(id, SuiviService.etat().id);
        Trajet t = Stockage.journal(essai.app).trouver(id);
        assertEquals(Trajet.Etat.EN_COURS, t.etat);
        assertEquals(1_112, t.metres, 2);
    }

    @Test public void laRepriseSeRefuseTropTardPendantUnAutreTrajetOuApresLEnvoi() {
        geste(ConfirmationActivity.GESTE_PRO);
        String ancien = SuiviService.etat().id;
        geste(ConfirmationActivity.GESTE_TERMINER);
        Trajet t = Stockage.journal(essai.app).trouver(ancien);
        // Moving the end REPRISE_MAIN_MS + 1 ms back puts it outside the resume window, so the
        // resume is impossible.
        t.fin -= SuiviService.REPRISE_MAIN_MS + 1;
        assertEquals(Textes.CONFIRM_REPRISE_IMPOSSIBLE, SuiviService.pourquoiPasDeReprise(essai.app, ancien));
        // Adding REPRISE_MAIN_MS back leaves the end 1 ms older than before and inside the window,
        // so the next refusal comes from the deposited version.
        t.fin += SuiviService.REPRISE_MAIN_MS;
        t.versionDeposee = t.version;
        assertEquals(Textes.REPRISE_DEJA_ENVOYE, SuiviService.pourquoiPasDeReprise(essai.app, ancien));
        t.versionDeposee = 0;
        // With the deposit cleared, a new private trip now running is the only remaining reason to
        // refuse.
        geste(ConfirmationActivity.GESTE_PRIVE);
        assertEquals(Textes.REPRISE_AUTRE_TRAJET, SuiviService.pourquoiPasDeReprise(essai.app, ancien));
    }

    @Test public void unTrajetRestéEnCoursSansServiceDevientInterrompu() {
        // A fresh Trajet left in the journal with no service running stands for a trip cut short;
        // cloreOrphelins marks it INTERROMPU and keeps it for sending.
        Trajet orphelin = new Trajet("orphelin", Mode.PRO, System.currentTimeMillis());
        Stockage.journal(essai.app).ajouter(orphelin);
        SuiviService.cloreOrphelins(essai.app);
        assertEquals(Trajet.Etat.INTERROMPU, orphelin.etat);
        assertTrue(orphelin.aEnvoyer());
    }

    @Test public void sansAutorisationLAccueilLesDemandePuisLanceLeTrajet() {
        // Without fine location the gesture starts nothing; the app instead asks the home screen
        // for permissions, with the pending trip kind "pro" in the "demande" extra.
        shadowOf(essai.app).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        geste(ConfirmationActivity.GESTE_PRO);
        assertNull(SuiviService.etat());
        Intent demande = essai.activiteDemandee();
        assertEquals("pro", demande.getStringExtra("demande"));

        shadowOf(essai.app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        // The home screen is rebuilt from that request; the result arrays are left empty, so the
        // launch that follows rests on the permission granted just above.
        Activity accueil = Robolectric.buildActivity(MainActivity.class, demande).setup().get();
        accueil.onRequestPermissionsResult(1, new String[0], new int[0]);
        shadowOf(Looper.getMainLooper()).idle();
        confirmer(essai.activiteDemandee());
        assertNotNull(SuiviService.etat());
        assertEquals(Mode.PRO, SuiviService.etat().mode);
    }
}
