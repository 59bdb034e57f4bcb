/*
 * Runs SynchroJob against the local server from ServeurEssai, which is started or reset to its
 * seed before each test, after logging in a seeded account. It then checks what comes back on each
 * trip: the deposited version, the refusal code and whether the refusal is final. It also covers
 * sending a private correction and a report, reading the server's answer to that report, and the
 * job's reaction to a suspended employer and a revoked session. Server-side changes are made by
 * writing commands to the server's input and waiting for its "fait" line.
 */
package lu.galrovo.solo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** L'envoi du journal au serveur de l'employeur : trajets, correction en privé, signalements. */
@RunWith(RobolectricTestRunner.class)
public class SynchroTest {
    /**
     * One hour in milliseconds, used to place trips relative to now.
     */
    private static final long HEURE = 3_600_000L;
    private Essai essai;

    @Before public void serveur() throws Exception {
        essai = new Essai();
        ServeurEssai.demarrer();
    }

    private Trajet trajet(String id, Mode mode, long debut) {
        return essai.trajet(id, mode, debut);
    }

    @Test public void lesTrajetsAcquittesSontDeposesEtLesAutresGardentLeurRefus() throws Exception {
        ServeurEssai.connecter(essai.app, "alice@exemple.lu", "alice-mot-de-passe");
        // hier is a day before now, so ordinary trips fall in a period the server accepts;
        // chevauche starts a quarter-hour after acquitte and is refused as an overlap.
        long hier = System.currentTimeMillis() - 24 * HEURE;
        Trajet acquitte = trajet("acquitte", Mode.PRO, hier);
        Trajet chevauche = trajet("chevauche", Mode.PRIVE, hier + HEURE / 4);
        // This trip sits in a fixed month and the server refuses it with MOIS_VALIDE.
        Trajet moisValide = trajet("octobre", Mode.PRO,
                LocalDate.of(2026, 10, 15).atTime(9, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
        Trajet autrePlaque = trajet("plaque", Mode.PRO, hier + 2 * HEURE);
        // Started by a badge whose plate the server refuses as belonging to another company.
        autrePlaque.demarrage = Trajet.DEMARRAGE_BADGE;
        autrePlaque.badge = "TRG-654321-001-P";

        ServeurEssai.synchroniser();
        assertEquals(acquitte.version, acquitte.versionDeposee);
        assertEquals(Lot.CHEVAUCHEMENT, chevauche.refus);
        assertEquals(Lot.MOIS_VALIDE, moisValide.refus);
        assertEquals(Lot.PLAQUE_AUTRE_SOCIETE, autrePlaque.refus);
        // That refusal records the refused version, so aEnvoyer is false for the trip at that
        // version.
        assertEquals(autrePlaque.version, autrePlaque.versionRefusee);
        assertFalse(autrePlaque.aEnvoyer());
    }

    @Test public void sansVehiculeLeRefusEstTemporaire() throws Exception {
        ServeurEssai.connecter(essai.app, "bruno@exemple.lu", "bruno-mot-de-passe");
        Trajet t = trajet("sans-vehicule", Mode.PRO, System.currentTimeMillis() - 24 * HEURE);
        ServeurEssai.synchroniser();
        // VEHICULE_INDETERMINE leaves versionRefusee at 0 while refusLe records when it happened,
        // which is what marks this refusal as temporary.
        assertEquals(Lot.VEHICULE_INDETERMINE, t.refus);
        assertEquals(0, t.versionRefusee);
        assertTrue(t.refusLe > 0);
    }

    @Test public void laCorrectionEnPriveEtLesSignalementsPartentEtLaReponseRevient() throws Exception {
        ServeurEssai.connecter(essai.app, "alice@exemple.lu", "alice-mot-de-passe");
        Trajet t = trajet("a-corriger", Mode.PRO, System.currentTimeMillis() - 24 * HEURE);
        t.motif = "Livraison";
        ServeurEssai.synchroniser();
        // The trip is deposited first, so the second sync sends a correction to an already
        // deposited trip.
        assertTrue(t.depose());

        RegleDemarrageAuto.passerEnPrive(t);
        t.correctionPrive = true;
        Signalement s = new Signalement("s1", Signalement.Categorie.BUG, "Le widget ne se met pas à jour.",
                "accueil", "1.0", System.currentTimeMillis());
        Stockage.journal(essai.app).signalements.add(s);
        ServeurEssai.synchroniser();
        // After the second sync the correction flag is cleared, the motive is gone and the report
        // has a send time.
        assertFalse(t.correctionPrive);
        assertNull(t.motif);
        assertTrue(s.envoyeLe > 0);

        // The server prints a line starting "signalement " when a report arrives; its second word
        // is the report id used to post a reply.
        String id = ServeurEssai.attendreLigne("signalement ").split(" ")[1];
        ServeurEssai.commande("repondre " + id + " Corrigé dans la prochaine version.");
        java.util.concurrent.atomic.AtomicReference<MesSignalements.Resultat> liste =
                new java.util.concurrent.atomic.AtomicReference<>();
        MesSignalements.rafraichir(essai.app, true, liste::set);
        ServeurEssai.attendre(() -> liste.get() != null);
        assertEquals("Corrigé dans la prochaine version.", liste.get().liste.elements.get(0).reponse);
        // The answer counts as unread until marquerLus reports back through its callback, after
        // which the count is 0.
        assertEquals(1, MesSignalements.nonLus(essai.app));

        boolean[] lus = {false};
        MesSignalements.marquerLus(essai.app, () -> lus[0] = true);
        ServeurEssai.attendre(() -> lus[0]);
        assertEquals(0, MesSignalements.nonLus(essai.app));
    }

    @Test public void uneSessionRevoqueeEstOublieeEtUnEmployeurSuspenduArreteLEnvoi() throws Exception {
        ServeurEssai.connecter(essai.app, "alice@exemple.lu", "alice-mot-de-passe");
        Trajet t = trajet("suspendu", Mode.PRO, System.currentTimeMillis() - 24 * HEURE);
        // Suspends the employer with that id on the server; the sync then sets compteSuspendu and
        // deposits nothing.
        ServeurEssai.commande("suspendre 0b6d5e2a-1c3f-4a8e-9d21-6f0a7b3c5e11");
        ServeurEssai.synchroniser();
        assertTrue(SynchroJob.compteSuspendu);
        assertFalse(t.depose());

        // graine resets the server to its seed and lifts the suspension before the session is
        // revoked; that sync sets sessionPerdue and logs the app out.
        ServeurEssai.commande("graine");
        ServeurEssai.commande("revoquer alice@exemple.lu");
        ServeurEssai.synchroniser();
        assertTrue(SynchroJob.sessionPerdue);
        assertFalse(Compte.connecte(essai.app));
        assertFalse(t.depose());
    }
}
