/*
 * Robolectric tests for the Plus tab, the journal cleanup MainActivity runs when it starts, and
 * the send status on the home screen. ouvrir() builds a new MainActivity on each call, so every
 * screen check reflects state stored just before. lignes() splits the screen text into lines so
 * tests can check the order of items or whether an exact line is present.
 */
package lu.galrovo.solo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** L'onglet Plus, l'entretien du journal au lancement et l'état de l'envoi sur l'accueil. */
@RunWith(RobolectricTestRunner.class)
public class EcransPlusTest {
    /**
     * Milliseconds in one day, used to back-date trips by whole days.
     */
    private static final long JOUR = 86_400_000L;
    private Essai essai;

    @Before public void serveur() throws Exception {
        essai = new Essai();
        ServeurEssai.demarrer();
    }

    private View ouvrir() {
        return Robolectric.buildActivity(MainActivity.class, new Intent(essai.app, MainActivity.class))
                .setup().get().getWindow().getDecorView();
    }

    private static List<String> lignes(View racine) {
        return Arrays.asList(Essai.ecran(racine).split("\n"));
    }

    /**
     * The sections must appear in the given order. Each row of Plus must then open its own screen,
     * which shows its expected text and no longer shows the Plus list.
     */
    @Test public void plusRangeSesSectionsEtChaqueRangeeOuvreSonEcran() {
        essai.connecte();
        View racine = ouvrir();
        Essai.toucher(racine, Textes.ONGLET_PLUS);
        List<String> plus = lignes(racine);
        String[] sections = {Textes.SECTION_VOITURE, Textes.SECTION_LIEUX, Textes.SECTION_COMPTE,
                Textes.SECTION_ASSISTANCE, Textes.SECTION_EXPORTS, Textes.SECTION_ATELIER};
        // Each section must sit on a later line than the one before it; with six sections that
        // makes five pairwise checks.
        for (int i = 1; i < sections.length; i++) {
            assertTrue(sections[i], plus.indexOf(sections[i - 1]) < plus.indexOf(sections[i]));
        }
        String[][] rangees = {
                {Textes.PLUS_COMPTEUR, String.format(Textes.RELEVE_ETAPE, 1)},
                {Textes.PLUS_VOITURE, Textes.VOITURE_AIDE},
                {Textes.AUTO_TITRE, Textes.AUTO_ACTIVER},
                {Textes.PLUS_SANS_PLAQUE, Textes.SANS_PLAQUE_TEXTE},
                {Textes.PLUS_RECENTS, Textes.RECENTS_AIDE},
                {Textes.PLUS_DOMICILE, Textes.DOMICILE_AIDE},
                {Textes.TRAVAIL_TITRE, Textes.TRAVAIL_AIDE},
                {Textes.PLUS_MEMOIRE, Textes.MEMOIRE_AIDE},
                {Textes.LISTE_MOTIFS_TITRE, Textes.LISTE_MOTIFS_AIDE},
                {Textes.PLUS_COMPTE, Textes.SE_DECONNECTER},
                {Textes.SIGNALER, Textes.SIGNALER_AIDE},
                {Textes.SIGNALEMENTS_TITRE, Textes.SIGNALEMENTS_TITRE},
                {Textes.NOUVEAUTES_TITRE, Textes.NOUVEAUTES_TITRE},
                {Textes.PLUS_LICENCES, Textes.LICENCES_AIDE},
                {Textes.PLUS_MOIS, Textes.EXPORTS_AIDE},
                {Textes.PLUS_BADGES, Textes.BADGES_AIDE},
        };
        for (String[] rangee : rangees) {
            Essai.toucher(racine, Textes.ONGLET_PLUS);
            Essai.toucher(racine, rangee[0]);
            // The assistance section heading belongs to the Plus list, so its absence shows the
            // row replaced the list with its own screen.
            assertFalse(rangee[0], lignes(racine).contains(Textes.SECTION_ASSISTANCE));
            assertTrue(rangee[0], lignes(racine).contains(rangee[1]));
        }
        Essai.toucher(racine, Textes.ONGLET_PLUS);
        // This row opens the system settings for the trip-reason notification channel instead of
        // an in-app screen.
        Essai.toucher(racine, Textes.PLUS_RAPPELS_MOTIF);
        Intent reglages = shadowOf(essai.app).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, reglages.getAction());
        assertEquals(SuiviService.CANAL_MOTIF, reglages.getStringExtra(Settings.EXTRA_CHANNEL_ID));
    }

    /**
     * At launch a 95-day-old trip is removed and a 50-day-old trip is flagged as late. A
     * 95-day-old trip that was already sent is kept, but its start address is cleared while its
     * distance stays at 12,000.
     */
    @Test public void auLancementLeJournalPerdCeQuiAPerime() {
        essai.connecte();
        long maintenant = System.currentTimeMillis();
        essai.trajet("perime", Mode.PRO, maintenant - 95 * JOUR);
        essai.trajet("en-retard", Mode.PRO, maintenant - 50 * JOUR);
        Trajet envoye = essai.trajet("envoye", Mode.PRO, maintenant - 95 * JOUR);
        envoye.depart = "Rue Haute 4, Brimont";
        // Setting versionDeposee to version marks this trip as already sent, which is what keeps
        // it from removal.
        envoye.versionDeposee = envoye.version;
        Stockage.enregistrer(essai.app);
        View racine = ouvrir();
        assertTrue(Essai.ecran(racine).contains(Textes.PERIME_UN));
        assertTrue(Essai.ecran(racine).contains(Textes.TRAJET_EN_RETARD));
        assertNull(Stockage.journal(essai.app).trouver("perime"));
        assertNull(envoye.depart);
        assertEquals(12_000, envoye.metres);

        // Two expired trips at the next launch switch to the plural message formatted with the
        // count 2.
        essai.trajet("perime-1", Mode.PRO, maintenant - 95 * JOUR);
        essai.trajet("perime-2", Mode.PRIVE, maintenant - 96 * JOUR);
        assertTrue(Essai.ecran(ouvrir()).contains(String.format(Textes.PERIMES, 2)));
    }

    @Test public void envoyerPlanifieLEnvoiQuiDeposeLeTrajet() throws Exception {
        ServeurEssai.connecter(essai.app, "alice@exemple.lu", "alice-mot-de-passe");
        // A professional trip ended three hours ago, still waiting to be sent.
        Trajet attente = essai.trajet("a-envoyer", Mode.PRO, System.currentTimeMillis() - 3 * 3_600_000L);
        View racine = ouvrir();
        // The home send status is formatted with 0, 1 and 0, the one pending trip being the middle
        // count.
        assertTrue(Essai.ecran(racine).contains(String.format(Textes.ETAT_ENVOI, 0, 1, 0)));
        JobScheduler taches = essai.app.getSystemService(JobScheduler.class);
        // Cancelling the jobs scheduled at launch ensures the pending job 1 checked below was
        // scheduled by the Send touch.
        taches.cancelAll();
        Essai.toucher(racine, Textes.ENVOYER);
        assertTrue(Essai.ecran(racine).contains(Textes.ENVOI_DEMANDE));
        JobInfo envoi = taches.getPendingJob(1);
        assertNotNull(envoi);
        // A minimum latency of 0 means the job may run at once.
        assertEquals(0, envoi.getMinLatencyMillis());
        ServeurEssai.synchroniser();
        assertTrue(attente.depose());
    }

    @Test public void sansPlaqueLeBoutonPriveDemarreUnTrajetPrive() {
        essai.connecte();
        View racine = ouvrir();
        Essai.toucher(racine, Textes.ONGLET_PLUS);
        Essai.toucher(racine, Textes.PLUS_SANS_PLAQUE);
        Essai.toucher(racine, Textes.PRIVE_COURT);
        // The Private button starts ConfirmationActivity; building it from the intent actually
        // started passes the gesture on, and the service then runs in PRIVE mode.
        Robolectric.buildActivity(ConfirmationActivity.class, shadowOf(essai.app).getNextStartedActivity()).setup();
        essai.livrerAuService();
        assertEquals(Mode.PRIVE, SuiviService.etat().mode);
    }
}
