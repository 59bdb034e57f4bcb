/*
 * Robolectric tests for the screens under the Plus tab that deal with places: home address,
 * workplace, remembered places, places from the employer, and the list of trip reasons. Each test
 * starts from a fresh Essai and a running ServeurEssai, after the address base has been warmed and
 * its package has loaded. Most tests open MainActivity through plus(), which also stores the
 * activity in activite for later use by shadowOf. Background lookups and server calls finish
 * asynchronously, so screen checks that depend on them go through ServeurEssai.attendre rather
 * than a plain assertion.
 */
package lu.galrovo.solo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.CarnetContacts;

/** Domicile, lieu de travail, lieux mémorisés, lieux de l'employeur et motifs, depuis Plus. */
@RunWith(RobolectricTestRunner.class)
public class EcransLieuxTest {
    /**
     * Fresh per test; its app context is what every Domicile, LieuTravail, MemoireLieux and
     * Stockage call reads and writes.
     */
    private Essai essai;
    /**
     * Set by each call to plus(), so it always refers to the most recently built MainActivity; the
     * contact test needs it for shadowOf.
     */
    private Activity activite;

    @Before public void telephone() throws Exception {
        essai = new Essai();
        ServeurEssai.demarrer();
        // Warming starts the address base loading, and the wait below blocks until its package
        // exists, because the street searches and pointsDuLieu calls in the tests need it.
        BaseAdresses.prechauffer(essai.app);
        ServeurEssai.attendre(() -> BaseAdresses.paquetPret() != null);
    }

    /**
     * Builds a brand-new MainActivity on every call, so the screen reflects whatever state the
     * preceding code stored, then opens the Plus tab and touches the given row.
     */
    private View plus(String rangee) {
        activite = Robolectric.buildActivity(MainActivity.class).setup().get();
        View racine = activite.getWindow().getDecorView();
        Essai.toucher(racine, Textes.ONGLET_PLUS);
        Essai.toucher(racine, rangee);
        return racine;
    }

    /** Tape dans la recherche de rue et attend ce que l'écran doit en dire. */
    private static void chercher(View racine, String saisie, String attendu) throws InterruptedException {
        Essai.saisir(racine, Textes.ADRESSE_RECHERCHE, saisie);
        ServeurEssai.attendre(() -> Essai.ecran(racine).contains(attendu));
    }

    private static String choisie(String rue) {
        return String.format(Textes.DOMICILE_CHOISIE, rue);
    }

    /**
     * The typed number 12 does not lead to a saved home: saving reports an unknown number and the
     * state stays NON_DIT until a number is typed in its own field.
     */
    @Test public void leDomicileSeChoisitDansLaBase() throws Exception {
        View racine = plus(Textes.PLUS_DOMICILE);
        chercher(racine, "12 rue des tilleuls", choisie("Rue des Tilleuls, Valdor"));
        // This copy is needed because racine is reassigned further down, and a lambda may only
        // capture an effectively final variable.
        View recherche = racine;
        // Save is touched again on every poll until the unknown-number message appears, so a first
        // touch made before the search settles does not fail the test.
        ServeurEssai.attendre(() -> {
            Essai.toucher(recherche, Textes.DOMICILE_ENREGISTRER);
            return Essai.ecran(recherche).contains(Textes.DOMICILE_NUMERO_INCONNU);
        });
        assertEquals(Domicile.Etat.NON_DIT, Domicile.etat(essai.app));
        Essai.toucher(racine, Textes.DOMICILE_AUTRE_RUE);
        // A query matching nothing must show the empty-result text before a real street is
        // searched again.
        chercher(racine, "xyz", Textes.DOMICILE_RIEN);
        chercher(racine, "rue des tilleuls", choisie("Rue des Tilleuls, Valdor"));
        Essai.saisir(racine, Textes.DOMICILE_NUMERO, "5");
        Essai.toucher(racine, Textes.DOMICILE_ENREGISTRER);
        // The saved home joins the number typed in its own field with the chosen street, here 5
        // followed by the street and town.
        assertTrue(Essai.ecran(racine).contains(String.format(Textes.DOMICILE_ACTUEL, "5 Rue des Tilleuls, Valdor")));
        Essai.toucher(racine, Textes.ONGLET_ACCUEIL);
        // Once a home is set, the home tab must no longer show the reminder to give one.
        assertFalse(Essai.ecran(racine).contains(Textes.RAPPEL_DOMICILE));

        // Forgetting the home and rebuilding the activity checks the explicit no-home path:
        // choosing no home and continuing shows the none text.
        Domicile.oublier(essai.app);
        racine = plus(Textes.PLUS_DOMICILE);
        Essai.toucher(racine, Textes.DOMICILE_PAS_DE_DOMICILE);
        Essai.toucher(racine, Textes.CONTINUER);
        assertTrue(Essai.ecran(racine).contains(Textes.DOMICILE_AUCUN));
    }

    @Test public void leLieuDeTravailSEnregistreEtSEfface() throws Exception {
        View racine = plus(Textes.TRAVAIL_TITRE);
        chercher(racine, "rue haute 4", choisie("Rue Haute, Brimont"));
        Essai.toucher(racine, Textes.TRAVAIL_ENREGISTRER);
        assertTrue(Essai.ecran(racine).contains(Textes.TRAVAIL_ENREGISTRE));
        // The number 4 from the search text is kept here, unlike on the home screen, so the stored
        // text begins with 4.
        assertEquals("4 Rue Haute, Brimont", LieuTravail.texte(essai.app));
        // The clear button is touched twice before the not-given text is asserted.
        Essai.toucher(racine, Textes.TRAVAIL_EFFACER);
        Essai.toucher(racine, Textes.TRAVAIL_EFFACER);
        assertTrue(Essai.ecran(racine).contains(Textes.TRAVAIL_NON_DIT));
    }

    /** Un trajet privé du domicile au lieu de travail, par les gestes et le GPS. */
    private Trajet trajetPrive() {
        // The trip runs from the first point of the stored home to the first point of the base's
        // entry for the workplace address.
        double[] depart = BaseAdresses.domicile(essai.app).get(0);
        double[] arrivee = BaseAdresses.paquetPret().pointsDuLieu("4 Rue Haute, Brimont").get(0);
        essai.geste(ConfirmationActivity.GESTE_PRIVE);
        // Five fixes for i = 0..4 walk in straight quarter steps from the start to the end; with i
        // = 2 the fix lies exactly halfway, at depart + (arrivee - depart) * 0.5.
        for (int i = 0; i <= 4; i++) {
            essai.position(depart[0] + (arrivee[0] - depart[0]) * i / 4, depart[1] + (arrivee[1] - depart[1]) * i / 4, 5);
        }
        essai.geste(ConfirmationActivity.GESTE_TERMINER);
        List<Trajet> trajets = Stockage.journal(essai.app).trajets;
        // The trip just ended by the gesture is taken to be the last entry in the journal.
        return trajets.get(trajets.size() - 1);
    }

    /**
     * The private trip is classed as home-to-work only while a workplace is stored; after
     * LieuTravail.oublier the same route no longer gets the flag.
     */
    @Test public void unTrajetPriveDuDomicileAuTravailEstDomicileTravail() {
        essai.connecte();
        Domicile.choisir(essai.app, "5", "Rue des Tilleuls", "Valdor");
        LieuTravail.choisir(essai.app, "4", "Rue Haute", "Brimont");
        assertTrue(trajetPrive().domicileTravail);
        LieuTravail.oublier(essai.app);
        assertFalse(trajetPrive().domicileTravail);
    }

    @Test public void unLieuAjouteSeMemoriseLoinDuDomicile() throws Exception {
        View racine = plus(Textes.PLUS_MEMOIRE);
        // Without a home, adding a place only shows a notice asking for one.
        Essai.toucher(racine, Textes.AJOUTER_UN_LIEU);
        assertTrue(Essai.ecran(racine).contains(Textes.MEMOIRE_SANS_DOMICILE));

        Domicile.choisir(essai.app, "5", "Rue des Tilleuls", "Valdor");
        racine = plus(Textes.PLUS_MEMOIRE);
        Essai.toucher(racine, Textes.AJOUTER_UN_LIEU);
        // The search ends on number 3 of the home's own street, and the number help text must stay
        // hidden here.
        chercher(racine, "3 rue des tilleuls", choisie("Rue des Tilleuls, Valdor"));
        assertFalse(Essai.ecran(racine).contains(Textes.DOMICILE_NUMERO_AIDE));
        Essai.toucher(racine, Textes.AJOUT_VALIDER);
        // Validating first without a name is refused; with a name it is then refused again because
        // the place lies near the home.
        assertTrue(Essai.ecran(racine).contains(Textes.AJOUT_SANS_NOM));
        Essai.saisir(racine, Textes.AJOUT_NOM, "Client Brimont");
        Essai.toucher(racine, Textes.AJOUT_VALIDER);
        assertTrue(Essai.ecran(racine).contains(Textes.AJOUT_PRES_DU_DOMICILE));
        Essai.toucher(racine, Textes.DOMICILE_AUTRE_RUE);
        chercher(racine, "4 rue haute", choisie("Rue Haute, Brimont"));
        Essai.toucher(racine, Textes.AJOUT_VALIDER);
        assertTrue(Essai.ecran(racine).contains(Textes.AJOUT_FAIT));
        double[] point = BaseAdresses.paquetPret().pointsDuLieu("4 Rue Haute, Brimont").get(0);
        // The proposer must recognise the saved name at the first point of that address, searched
        // with a radius of 10.
        assertEquals("Client Brimont", BaseAdresses.proposeur(essai.app).lieuConnu(point[0], point[1], 10).libelle);

        Essai.toucher(racine, Textes.LIEU_CHOISIR_MOTIF);
        EcransTrajetsTest.choisirMotif(racine, "Réunion");
        Essai.toucher(racine, Textes.ENREGISTRER);
        assertTrue(Essai.ecran(racine).contains(String.format(Textes.LIEU_MOTIF_ACTUEL, "Réunion")));
        // Clear-all is touched twice before the empty-list text is checked.
        Essai.toucher(racine, Textes.MEMOIRE_TOUT_EFFACER);
        Essai.toucher(racine, Textes.MEMOIRE_TOUT_EFFACER);
        assertTrue(Essai.ecran(racine).contains(Textes.MEMOIRE_VIDE));
    }

    /**
     * Places added while signed out must be shown after signing in. A place added under the first
     * account must not show up under the next account, whose list is empty.
     */
    @Test public void lesLieuxAjoutesHorsCompteRestentALaConnexionPasChezUnAutre() throws Exception {
        Domicile.choisir(essai.app, "4", "Rue des Tilleuls", "Valdor");
        assertTrue(MemoireLieux.ajouter(essai.app, "Entrepôt du Lac", "4 Rue Haute, Brimont",
                LieuxMemorises.ORIGINE_VOUS));
        ServeurEssai.connecter(essai.app, "alice@exemple.lu", "alice-mot-de-passe");
        assertTrue(Essai.ecran(plus(Textes.PLUS_MEMOIRE)).contains("Entrepôt du Lac"));

        assertTrue(MemoireLieux.ajouter(essai.app, "Client Kerlo", "1 Place du Marché, Kerlo",
                LieuxMemorises.ORIGINE_VOUS));
        Compte.deconnecter(essai.app);
        ServeurEssai.connecter(essai.app, "bruno@exemple.lu", "bruno-mot-de-passe");
        assertTrue(Essai.ecran(plus(Textes.PLUS_MEMOIRE)).contains(Textes.MEMOIRE_VIDE));
    }

    @Test public void lAdresseDUnContactSeMemoriseSiElleEstDansLaBase() {
        // Registers the contacts stub under the contacts authority, so the address picked in the
        // picker is read from CarnetContacts.
        Robolectric.setupContentProvider(CarnetContacts.class, "com.android.contacts");
        Domicile.choisir(essai.app, "5", "Rue des Tilleuls", "Valdor");
        View racine = plus(Textes.PLUS_MEMOIRE);
        String[][] contacts = {{"Place du Marché 1", Textes.MEMOIRE_CONTACT_AJOUTE},
                {"Place du Marché 9", Textes.MEMOIRE_CONTACT_HORS_BASE}};
        // Each pass opens the contact picker and returns a stub contact. The address found in the
        // base is added; the one not found gets the outside-base message.
        for (String[] contact : contacts) {
            Essai.toucher(racine, Textes.MEMOIRE_AJOUTER_CONTACT);
            Essai.toucher(racine, Textes.MEMOIRE_CONTACT_CHOISIR);
            // The picker intent is taken from the activity's started-for-result queue so the same
            // intent can be answered with RESULT_OK.
            Intent choix = shadowOf(activite).getNextStartedActivityForResult().intent;
            shadowOf(activite).receiveResult(choix, Activity.RESULT_OK,
                    new Intent().setData(CarnetContacts.poser("Atelier Kerlo", contact[0], "Kerlo")));
            assertTrue(Essai.ecran(racine).contains(contact[1]));
        }
        Essai.toucher(racine, Textes.ONGLET_PLUS);
        Essai.toucher(racine, Textes.PLUS_MEMOIRE);
        assertTrue(Essai.ecran(racine).contains(Textes.LIEU_CONTACT));
        // Only the contact found in the base becomes an entry, so exactly one remains.
        assertEquals(1, MemoireLieux.entrees(essai.app).size());
    }

    @Test public void lesLieuxDeLEmployeurSeLisentEtPrennentUnPoint() throws Exception {
        ServeurEssai.connecter(essai.app, "alice@exemple.lu", "alice-mot-de-passe");
        // The first opening starts the fetch of the employer's list, and the wait below lets both
        // places arrive before the screen is rebuilt to show the count.
        plus(Textes.PLUS_MEMOIRE);
        ServeurEssai.attendre(() -> ListeEmployeur.nombre(essai.app) == 2);
        View racine = plus(Textes.PLUS_MEMOIRE);
        assertTrue(Essai.ecran(racine).contains(String.format(Textes.MEMOIRE_LISTE, 2)));
        // Polls until the named employer place has a latitude that is neither NaN nor 0, which is
        // taken as proof that a point was found for it.
        ServeurEssai.attendre(() -> {
            for (LieuxEmployeur.Lieu lieu : ListeEmployeur.lieux(essai.app)) {
                if (lieu.libelle.equals("Client Brimont")) return !Double.isNaN(lieu.lat) && lieu.lat != 0;
            }
            return false;
        });
    }

    @Test public void lesMotifsSeModifientSurLeServeur() throws Exception {
        ServeurEssai.connecter(essai.app, "alice@exemple.lu", "alice-mot-de-passe");
        View racine = plus(Textes.LISTE_MOTIFS_TITRE);
        // The screen shows the server's list once one of its reasons appears, and the stored list
        // then holds 4 reasons.
        ServeurEssai.attendre(() -> Essai.ecran(racine).contains("Livraison"));
        assertEquals(4, ListeMotifs.lire(essai.app).size());
        Essai.toucher(racine, Textes.AJOUTER_MOTIF);
        // A lower-case copy of an existing reason is expected to be refused as a duplicate.
        Essai.saisir(racine, Textes.MOTIF_NOM, "réunion");
        Essai.toucher(racine, Textes.ENREGISTRER);
        ServeurEssai.attendre(() -> Essai.ecran(racine).contains(Textes.MOTIFS_LISTE_DOUBLON));
        Essai.toucher(racine, Textes.AJOUTER_MOTIF);
        Essai.saisir(racine, Textes.MOTIF_NOM, "Chantier");
        Essai.toucher(racine, Textes.ENREGISTRER);
        ServeurEssai.attendre(() -> Essai.ecran(racine).contains(Textes.LISTE_MOTIFS_ENREGISTREE));
        String session = Compte.lire(essai.app, Compte.SESSION);
        // The new reason is checked on the server itself, through a GET on the list path with the
        // current session.
        assertTrue(Api.get(essai.app, ListeMotifs.CHEMIN, session).corps.contains("Chantier"));

        Compte.deconnecter(essai.app);
        // After signing out, saving a reason is refused with the signed-out message.
        View horsLigne = plus(Textes.LISTE_MOTIFS_TITRE);
        Essai.toucher(horsLigne, Textes.AJOUTER_MOTIF);
        Essai.saisir(horsLigne, Textes.MOTIF_NOM, "Visite");
        Essai.toucher(horsLigne, Textes.ENREGISTRER);
        ServeurEssai.attendre(() -> Essai.ecran(horsLigne).contains(Textes.MOTIFS_LISTE_SANS_COMPTE));
        assertNotNull(racine);
    }
}
