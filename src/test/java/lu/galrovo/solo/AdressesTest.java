/*
 * Checks the address pack bundled with the app under Robolectric: the setup starts loading the
 * pack and waits until it is ready, then each test asks a proposer for a suggestion at fixed
 * coordinates. The tests cover three cases. First, the suggestion falls back from house number to
 * street to locality as the point moves away. Second, a chosen home wins only when the pack can
 * find it. Third, a memorised place is recognised near its address. Every proposer call depends on
 * the pack having been loaded by the setup.
 */
package lu.galrovo.solo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Le paquet d'adresses livré dans l'appli et ses propositions. */
@RunWith(RobolectricTestRunner.class)
public class AdressesTest {
    /** Le numéro 3 de la rue des Tilleuls, à Valdor, dans le paquet d'essai. */
    private static final double LAT = 49.61136, LON = 6.1120;
    private Essai essai;

    @Before public void paquetCharge() throws InterruptedException {
        essai = new Essai();
        BaseAdresses.prechauffer(essai.app);
        // Polls at most 100 times at 50 ms each, about 5 s. If the pack is still not ready after
        // that, the next line fails the setup.
        for (int i = 0; i < 100 && BaseAdresses.paquetPret() == null; i++) Thread.sleep(50);
        assertNotNull(BaseAdresses.paquetPret());
    }

    @Test public void lePaquetProposeLeNumeroPuisLaRuePuisLaLocalite() {
        LieuxPro.Proposeur proposeur = BaseAdresses.proposeur(essai.app);
        assertEquals("3 Rue des Tilleuls, Valdor", proposeur.proposer(LAT, LON, 5, true).texte);
        // À 60 m, ce n'est plus le numéro mais la rue ; à 1 km, la localité.
        assertEquals("Rue des Tilleuls, Valdor", proposeur.proposer(LAT, LON + 0.0008, 5, true).texte);
        assertEquals(Adresses.LOCALITE, proposeur.proposer(LAT + 0.009, LON, 5, true).niveau);
    }

    @Test public void leDomicileChoisiPasseAvantLaRueQuandIlEstConnu() {
        Domicile.choisir(essai.app, "5", "Rue des Tilleuls", "Valdor");
        assertFalse(BaseAdresses.domicileIntrouvable(essai.app));
        // The proposer is fetched only after the home is chosen, so it sees that home.
        LieuxPro.Proposeur proposeur = BaseAdresses.proposeur(essai.app);
        assertTrue(proposeur.domicileConnu());
        assertEquals(Adresses.DOMICILE, proposeur.proposer(LAT, LON, 5, true).niveau);
        // With the last argument false, the home is skipped and the same point yields the
        // house-number level.
        assertEquals(Adresses.NUMERO, proposeur.proposer(LAT, LON, 5, false).niveau);

        // An address that the pack cannot find flips domicileIntrouvable to true. A freshly
        // fetched proposer then reports no known home.
        Domicile.choisir(essai.app, "1", "Rue Inconnue", "Valdor");
        assertTrue(BaseAdresses.domicileIntrouvable(essai.app));
        assertFalse(BaseAdresses.proposeur(essai.app).domicileConnu());
    }

    @Test public void unLieuMemoriseEstReconnuPresDeSonAdresse() {
        Trajet visite = new Trajet("visite", Mode.PRO, 1_000);
        visite.arrivee = "4 Rue Haute, Brimont";
        visite.motif = "Client Brimont";
        // The place is stored with the pack's points for its arrival text; true means it was
        // stored.
        assertTrue(MemoireLieux.memoriserDepuis(essai.app, visite,
                BaseAdresses.paquetPret().pointsDuLieu(visite.arrivee)));
        // The lookup point lies near the stored address, and the match returns the stored arrival
        // text.
        LieuxMemorises.Connu lieu = BaseAdresses.proposeur(essai.app).lieuConnu(49.62372, 6.1310, 10);
        assertNotNull(lieu);
        assertEquals("4 Rue Haute, Brimont", lieu.texte);
    }
}
