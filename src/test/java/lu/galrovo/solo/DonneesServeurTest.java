/*
 * Exercises the app's server-side data against a test server started fresh before each test, with
 * every test first logging a test account in through ServeurEssai.connecter. Most steps start an
 * asynchronous call, hand it a callback that fills a holder (an AtomicReference or a one-slot
 * array), then poll with ServeurEssai.attendre until the holder changes. Where a call leaves no
 * visible change, the test polls a private "enCours" flag through Essai.drapeau instead. Holders
 * are reset between calls so each wait only ends on the new result.
 */
package lu.galrovo.solo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;

import java.lang.reflect.Method;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Ce que l'appli lit et dépose sur le serveur : motifs, lieux, véhicules, relevés, profil, mois. */
@RunWith(RobolectricTestRunner.class)
public class DonneesServeurTest {
    /**
     * Vehicle id that the server reports as assigned to the alice account; the reading tests also
     * pass it as the target vehicle.
     */
    private static final String VEHICULE_ALICE = "5a1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c44";
    private Essai essai;

    /**
     * A new Essai is built before the server starts, so each test gets its own app context and the
     * server is started again for every test.
     */
    @Before public void serveur() throws Exception {
        essai = new Essai();
        ServeurEssai.demarrer();
    }

    @Test public void laListeDesMotifsVientDuServeurEtYRetourne() throws Exception {
        ServeurEssai.connecter(essai.app, "alice@exemple.lu", "alice-mot-de-passe");
        // Stays null until the refresh callback fires, so the wait below ends exactly when the
        // refresh reports back, whatever value it passes.
        AtomicReference<Boolean> lue = new AtomicReference<>();
        ListeMotifs.rafraichir(essai.app, lue::set);
        ServeurEssai.attendre(() -> lue.get() != null);
        assertEquals(Arrays.asList("Livraison", "Rendez-vous client", "Réunion", "Formation"), ListeMotifs.lire(essai.app));

        // Starts on a sentinel because a successful save reports null; without it the test could
        // not tell "not called yet" from "called with no refusal".
        AtomicReference<String> refus = new AtomicReference<>("en attente");
        ListeMotifs.enregistrer(essai.app, Arrays.asList("Chantier", "Réunion"), refus::set);
        ServeurEssai.attendre(() -> !"en attente".equals(refus.get()));
        assertNull(refus.get());
        // After forgetting, the list can only come back through the following refresh, so the last
        // assertion checks the list the server stored rather than the one just saved.
        ListeMotifs.oublier(essai.app);
        lue.set(null);
        ListeMotifs.rafraichir(essai.app, lue::set);
        ServeurEssai.attendre(() -> lue.get() != null);
        assertEquals(Arrays.asList("Chantier", "Réunion"), ListeMotifs.lire(essai.app));
    }

    @Test public void lesLieuxDeLEmployeurSeGardentEtUnSecondAppelRecoitUn304() throws Exception {
        ServeurEssai.connecter(essai.app, "alice@exemple.lu", "alice-mot-de-passe");
        ListeEmployeur.rafraichir(essai.app, true);
        // The list is loaded asynchronously; a count of 2 shows that both server entries have been
        // stored locally.
        ServeurEssai.attendre(() -> ListeEmployeur.nombre(essai.app) == 2);
        assertEquals("Dépôt de Valdor", ListeEmployeur.lieux(essai.app).get(0).libelle);

        // Le second appel porte la version gardée : le serveur répond 304 et la copie reste.
        ListeEmployeur.rafraichir(essai.app, true);
        // This refresh leaves the count at 2, so the count cannot show when it ends; the private
        // "enCours" flag is polled instead.
        ServeurEssai.attendre(() -> !Essai.drapeau(ListeEmployeur.class, "enCours"));
        assertEquals(2, ListeEmployeur.nombre(essai.app));
        // Reads the list body straight from the server, extracts its version with
        // LieuxEmployeur.lire, and sends it back as the held version; the server must then answer
        // 304 rather than resend the list.
        String version = Api.get(essai.app, ListeEmployeur.CHEMIN, Compte.lire(essai.app, Compte.SESSION)).corps;
        assertEquals(304, Api.get(essai.app, ListeEmployeur.CHEMIN, Compte.lire(essai.app, Compte.SESSION),
                LieuxEmployeur.lire(version).version, Api.TAILLE_MAX_LISTE).code);
    }

    @Test public void lesVehiculesLaPlaqueEtLeRappelDuCompteurSuiventLeServeur() throws Exception {
        ServeurEssai.connecter(essai.app, "alice@exemple.lu", "alice-mot-de-passe");
        // A one-slot array gives the lambda a flag it can change; a plain local boolean would have
        // to be effectively final.
        boolean[] lu = {false};
        VehiculesSociete.rafraichir(essai.app, () -> lu[0] = true);
        ServeurEssai.attendre(() -> lu[0]);
        assertEquals(2, VehiculesSociete.societe(essai.app).size());
        assertEquals(VEHICULE_ALICE, VehiculesSociete.affecte(essai.app));
        // Le dernier relevé de la voiture d'Alice date d'octobre : il est dû.
        assertTrue(RappelQuotidien.releveDu(essai.app, ZoneId.systemDefault()));

        // Checking this plate must make the vehicle with id 6b2c… the last one recorded, which the
        // wait polls through VehiculesSociete.dernier.
        VehiculesSociete.verifierPlaque(essai.app, "TRG-123456-002-P");
        ServeurEssai.attendre(() -> "6b2c3d4e-5f6a-4b7c-9d8e-0f1a2b3c4d55".equals(VehiculesSociete.dernier(essai.app)));
        // Checking this second plate must post notification 33; the wait polls the shadow
        // NotificationManager until it appears.
        VehiculesSociete.verifierPlaque(essai.app, "TRG-654321-001-P");
        NotificationManager notifications = essai.app.getSystemService(NotificationManager.class);
        ServeurEssai.attendre(() -> shadowOf(notifications).getNotification(33) != null);

        AtomicReference<EnvoiReleve.Resultat> releve = new AtomicReference<>();
        // Deposited with a null vehicle; after the refresh below the reading is no longer due, so
        // the reading counted for the vehicle the server reports.
        EnvoiReleve.deposer(essai.app, 48_350, null, releve::set);
        ServeurEssai.attendre(() -> releve.get() != null);
        // The flag is cleared before refreshing again, otherwise the wait would end at once on the
        // value left by the first refresh.
        lu[0] = false;
        VehiculesSociete.rafraichir(essai.app, () -> lu[0] = true);
        ServeurEssai.attendre(() -> lu[0]);
        assertFalse(RappelQuotidien.releveDu(essai.app, ZoneId.systemDefault()));
    }

    @Test public void unReleveSeDeposeSeCorrigeEtPrendSaPhotoDansLes15Minutes() throws Exception {
        ServeurEssai.connecter(essai.app, "alice@exemple.lu", "alice-mot-de-passe");
        AtomicReference<EnvoiReleve.Resultat> issue = new AtomicReference<>();
        // Walks one reading through its outcomes: first deposit ACQUITTE with an id, 48_340
        // CORRIGE, 48_000 INFERIEUR, a photo PHOTO_ACCEPTEE, and a second deposit RECENT pointing
        // back at the first id.
        EnvoiReleve.deposer(essai.app, 48_350, VEHICULE_ALICE, issue::set);
        ServeurEssai.attendre(() -> issue.get() != null);
        assertEquals(EnvoiReleve.Issue.ACQUITTE, issue.get().issue);
        // getAndSet(null) both takes the id and clears the holder, so the next wait ends only on
        // the next callback.
        String id = issue.getAndSet(null).id;
        assertNotNull(id);

        EnvoiReleve.corriger(essai.app, id, 48_340, issue::set);
        ServeurEssai.attendre(() -> issue.get() != null);
        assertEquals(EnvoiReleve.Issue.CORRIGE, issue.getAndSet(null).issue);
        // A second correction down to 48_000 is refused as INFERIEUR, while the earlier drop of 10
        // to 48_340 was accepted as CORRIGE.
        EnvoiReleve.corriger(essai.app, id, 48_000, issue::set);
        ServeurEssai.attendre(() -> issue.get() != null);
        assertEquals(EnvoiReleve.Issue.INFERIEUR, issue.getAndSet(null).issue);
        // A minimal four-byte payload is enough for the server to accept the photo on the
        // reading's id.
        EnvoiReleve.photo(essai.app, id, new byte[] {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9}, issue::set);
        ServeurEssai.attendre(() -> issue.get() != null);
        assertEquals(EnvoiReleve.Issue.PHOTO_ACCEPTEE, issue.getAndSet(null).issue);

        // A second deposit made right after the first is answered RECENT and carries the existing
        // reading's id rather than a new one.
        EnvoiReleve.deposer(essai.app, 48_360, VEHICULE_ALICE, issue::set);
        ServeurEssai.attendre(() -> issue.get() != null);
        assertEquals(EnvoiReleve.Issue.RECENT, issue.get().issue);
        assertEquals(id, issue.get().id);
    }

    @Test public void lePremierReleveEstDemandeQuandLeProfilLeDit() throws Exception {
        // The david account is the one whose profile asks for a first reading; the check runs
        // asynchronously and calls back when it has read the profile.
        ServeurEssai.connecter(essai.app, "david@exemple.lu", "david-mot-de-passe");
        boolean[] change = {false};
        PremierReleve.verifier(essai.app, () -> change[0] = true);
        ServeurEssai.attendre(() -> change[0]);
        assertTrue(PremierReleve.requis(essai.app));
    }

    @Test public void leRappelDeFinDeMoisSeFondeSurLEtatDuMoisAuServeur() throws Exception {
        ServeurEssai.connecter(essai.app, "alice@exemple.lu", "alice-mot-de-passe");
        String session = Compte.lire(essai.app, Compte.SESSION);
        // A finished trip from two hours ago lasting 600_000 ms (ten minutes), stamped as modified
        // now so that Lot.preparer includes it in the batch posted below.
        Trajet t = new Trajet("sans-motif", Mode.PRO, System.currentTimeMillis() - 2 * 3_600_000L);
        t.etat = Trajet.Etat.TERMINE;
        t.fin = t.debut + 600_000;
        t.modifie(System.currentTimeMillis());
        Journal journal = new Journal();
        journal.ajouter(t);
        // Posts the batch directly with the session, so the server holds one trip for the current
        // month before the reminder state is read.
        Api.post(essai.app, "/api/conducteur/trajets-declares",
                Lot.preparer(journal, true, System.currentTimeMillis()).json, session, null);

        // etatDuServeur is private, so it is reached by reflection on a service instance built by
        // Robolectric, passing the trip's month and the session.
        RappelJob job = Robolectric.buildService(RappelJob.class).create().get();
        Method etat = RappelJob.class.getDeclaredMethod("etatDuServeur", YearMonth.class, String.class);
        etat.setAccessible(true);
        RappelFinDeMois.Etat ceMois = (RappelFinDeMois.Etat) etat.invoke(job,
                YearMonth.from(Journal.jourDe(t.debut, ZoneId.systemDefault())), session);
        // The server state for this month yields the meter-reading and one-reason-missing
        // reminder, so the posted trip counts as one motif to complete.
        assertEquals("Relevé du compteur à faire, 1 motif à compléter. Le carnet se valide le dernier jour du mois.",
                RappelFinDeMois.texte(ceMois));
        // Octobre est validé par l'employeur : plus de rappel.
        assertNull(RappelFinDeMois.texte((RappelFinDeMois.Etat) etat.invoke(job, YearMonth.of(2026, 10), session)));
    }
}
