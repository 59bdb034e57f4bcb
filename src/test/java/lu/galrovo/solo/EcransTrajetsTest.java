/*
 * Robolectric tests of the trip screens: each test stores finished trips through Essai, opens
 * MainActivity with an intent or a tab tap, and reads every visible text with Essai.ecran. The
 * setup gives each test a fresh Essai, a started test server and a signed-in account. Essai.trajet
 * stores a 30-minute, 12 km trip and returns it. Tests then change that object directly and expect
 * screens and saves to act on the same instance. Notification tests take the PendingIntent saved
 * in the posted notification and replay it, either into MainActivity or straight into
 * MotifReceiver.
 */
package lu.galrovo.solo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Spinner;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Les écrans des trajets : Aujourd'hui, Trajets, motifs à compléter, fiche, lieux, ajout. */
@RunWith(RobolectricTestRunner.class)
public class EcransTrajetsTest {
    /**
     * One hour in milliseconds: 60 × 60 × 1000.
     */
    private static final long HEURE = 3_600_000L;
    /**
     * Employer identifier passed to the test server's "valider" command, which closes a month for
     * that employer.
     */
    private static final String ACME = "0b6d5e2a-1c3f-4a8e-9d21-6f0a7b3c5e11";
    private Essai essai;

    /**
     * Essai must come first because its constructor resets the static state left by earlier tests;
     * connecter then signs in using its application.
     */
    @Before public void serveur() throws Exception {
        essai = new Essai();
        ServeurEssai.demarrer();
        ServeurEssai.connecter(essai.app, "alice@exemple.lu", "alice-mot-de-passe");
    }

    private Trajet trajet(String id, Mode mode, long debut) {
        return essai.trajet(id, mode, debut);
    }

    /**
     * Exactly 24 hours ago, so the trip counts as recent but never falls on today.
     */
    private static long hier() {
        return System.currentTimeMillis() - 24 * HEURE;
    }

    /**
     * setup() takes the activity through create, start and resume; the decor view is returned so
     * searches cover the whole window.
     */
    private View ouvrir(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get().getWindow().getDecorView();
    }

    private View onglet(String nom) {
        View racine = ouvrir(new Intent(essai.app, MainActivity.class));
        Essai.toucher(racine, nom);
        return racine;
    }

    /**
     * Builds the intent a trip notification would carry: the FICHE action, a data URI built from
     * the trip id, and the id again as the "trajet" extra.
     */
    private View fiche(Trajet t) {
        return ouvrir(new Intent(essai.app, MainActivity.class).setAction("lu.galrovo.solo.FICHE")
                .setData(android.net.Uri.fromParts("galrovo-motif", t.id, null)).putExtra("trajet", t.id));
    }

    /**
     * Selects the entry equal to the motif. If several match, the last one wins; if none match,
     * the selection is left unchanged.
     */
    static void choisirMotif(View racine, String motif) {
        Spinner menu = (Spinner) Essai.premiere(racine, v -> v instanceof Spinner);
        for (int i = 0; i < menu.getCount(); i++) {
            if (motif.equals(menu.getItemAtPosition(i))) menu.setSelection(i);
        }
    }

    @Test public void aujourdhuiNeMontreQueLesTrajetsDuJour() {
        assertTrue(Essai.ecran(onglet(Textes.ONGLET_AUJOURDHUI)).contains(Textes.RIEN_AUJOURD_HUI));
        // Local midnight today. The trip then runs 00:00 to 00:01 with the default 12,000 m, shown
        // as "12,0 km". The second trip starts at noon yesterday and its 77 km must stay hidden.
        long ce = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        trajet("aujourdhui", Mode.PRIVE, ce).fin = ce + 60_000;
        trajet("hier", Mode.PRO, ce - 12 * HEURE).metres = 77_000;
        String ecran = Essai.ecran(onglet(Textes.ONGLET_AUJOURDHUI));
        assertTrue(ecran.contains(Textes.PRIVE_LONG + ", 00:00 – 00:01, 12,0 km"));
        assertFalse(ecran.contains("77"));
        assertFalse(ecran.contains(Textes.RIEN_AUJOURD_HUI));
    }

    @Test public void trajetsNeMontreQueLesTrajetsProRecents() {
        assertTrue(Essai.ecran(onglet(Textes.ONGLET_TRAJETS)).contains(Textes.RECENTS_AUCUN));
        // The lengths tell the trips apart: 33 km for the pro trip, which is listed, and 77 km for
        // the private one, which is not.
        trajet("prive", Mode.PRIVE, hier()).metres = 77_000;
        trajet("pro", Mode.PRO, hier()).metres = 33_000;
        String ecran = Essai.ecran(onglet(Textes.ONGLET_TRAJETS));
        assertTrue(ecran.contains(Textes.PRO_LONG));
        assertTrue(ecran.contains("33,0 km"));
        assertFalse(ecran.contains("77,0 km"));
    }

    @Test public void leRappelDesMotifsListeLeTrajetQuiEnManque() {
        trajet("sans", Mode.PRO, hier()).metres = 33_000;
        trajet("avec", Mode.PRO, hier() - 2 * HEURE).motif = "Réunion";
        // The length is changed through the journal lookup. "77,0 km" would appear if a trip that
        // already has a motif were listed.
        Stockage.journal(essai.app).trouver("avec").metres = 77_000;
        String ecran = Essai.ecran(ouvrir(new Intent(essai.app, MainActivity.class)
                .setAction("lu.galrovo.solo.MOTIFS")));
        assertTrue(ecran.contains(Textes.MOTIFS_TITRE));
        assertTrue(ecran.contains("33,0 km"));
        assertFalse(ecran.contains("77,0 km"));
    }

    @Test public void laFicheDUneNotificationEnregistreLeMotif() {
        Trajet t = trajet("motif", Mode.PRO, hier());
        MotifReceiver.annoncerFin(essai.app, t);
        NotificationManager notifications = essai.app.getSystemService(NotificationManager.class);
        // The notification is looked up by its tag (the trip id) and its id, and its content
        // PendingIntent is unwrapped into the intent it would start.
        Intent fiche = shadowOf(shadowOf(notifications).getNotification(t.id, MotifReceiver.NOTIFICATION_FIN)
                .contentIntent).getSavedIntent();
        View racine = ouvrir(fiche);
        Essai.toucher(racine, Textes.FICHE_MODIFIER);
        choisirMotif(racine, "Réunion");
        Essai.toucher(racine, Textes.ENREGISTRER);
        assertEquals("Réunion", t.motif);
        assertTrue(Essai.ecran(racine).contains(Textes.FICHE_ENREGISTREE));
        // Saving a motif also removes that trip's end-of-trip notification.
        assertNull(shadowOf(notifications).getNotification(t.id, MotifReceiver.NOTIFICATION_FIN));

        // Déposé, son motif ne se vide plus.
        t.versionDeposee = t.version;
        Essai.toucher(racine, Textes.FICHE_MODIFIER);
        choisirMotif(racine, "Autre");
        Essai.toucher(racine, Textes.ENREGISTRER);
        assertTrue(Essai.ecran(racine).contains(Textes.MOTIF_NON_VIDABLE));
        assertEquals("Réunion", t.motif);
    }

    @Test public void auRetourLeMenuDesMotifsPrendLaListeDeLEmployeur() throws Exception {
        View racine = fiche(trajet("acme", Mode.PRO, hier()));
        // Waits until the employer's list fetched from the server has been stored, so the menu
        // built afterwards uses it.
        ServeurEssai.attendre(() -> ListeMotifs.lire(essai.app).contains("Livraison"));
        Essai.toucher(racine, Textes.FICHE_MODIFIER);
        Spinner menu = (Spinner) Essai.premiere(racine, v -> v instanceof Spinner);
        List<Object> motifs = new ArrayList<>();
        for (int i = 0; i < menu.getCount(); i++) motifs.add(menu.getItemAtPosition(i));
        assertTrue(motifs.contains("Livraison"));
        assertFalse(motifs.contains("Chantier ou intervention"));
    }

    /**
     * Both trips get the same remembered place. Using it fills the arrival and the motif. Ignoring
     * it leaves the arrival empty and removes the pending suggestion.
     */
    @Test public void unLieuConnuRemplitLArriveeOuSIgnore() {
        Trajet utilise = trajet("utilise", Mode.PRO, hier());
        Trajet ignore = trajet("ignore", Mode.PRO, hier() - 2 * HEURE);
        LieuxMemorises.Connu client = new LieuxMemorises.Connu("c", false, "Client Brimont",
                "4 Rue Haute, Brimont", "Réunion");
        MemoireLieux.poserArrivee(utilise.id, client);
        MemoireLieux.poserArrivee(ignore.id, client);
        Essai.toucher(fiche(utilise), Textes.MEMOIRE_UTILISER);
        assertEquals("4 Rue Haute, Brimont", utilise.arrivee);
        assertEquals("Réunion", utilise.motif);
        Essai.toucher(fiche(ignore), Textes.MEMOIRE_IGNORER);
        assertNull(ignore.arrivee);
        assertNull(MemoireLieux.arrivee(ignore.id));
    }

    /**
     * The signalled place carries the motif "Livraison". Confirming turns the private trip into a
     * pro trip with that motif. Replaying the same intent afterwards only shows that the question
     * has expired.
     */
    @Test public void ouiATrajetProLeReclasseUneSeuleFois() {
        Trajet t = trajet("signal", Mode.PRIVE, hier());
        MemoireLieux.poserSignal(t.id, new LieuxMemorises.Connu("c", true, "Dépôt de Valdor",
                "Dépôt, 2 Avenue du Lac, Valdor", "Livraison"));
        Intent notification = new Intent(essai.app, MainActivity.class).setAction("lu.galrovo.solo.FICHE")
                .putExtra("trajet", t.id);
        View racine = ouvrir(notification);
        Essai.toucher(racine, Textes.SIGNAL_OUI);
        assertEquals(Mode.PRO, t.mode);
        assertEquals("Livraison", t.motif);
        assertTrue(Essai.ecran(racine).contains(Textes.SIGNAL_RECLASSE));
        assertTrue(Essai.ecran(ouvrir(notification)).contains(Textes.SIGNAL_EXPIRE));
    }

    @Test public void unTrajetEnvoyePasseEnPriveEstCorrigeParLeServeur() throws Exception {
        Trajet t = trajet("corrige", Mode.PRO, hier());
        // After one sync the trip is uploaded, so switching it to private requires a confirmation.
        ServeurEssai.synchroniser();
        assertTrue(t.depose());
        View racine = fiche(t);
        Essai.toucher(racine, Textes.CHANGER_EN_PRIVE);
        Essai.toucher(racine, Textes.NON);
        assertEquals(Mode.PRO, t.mode);
        // "Non" leaves the trip pro. "Oui" makes it private and sets correctionPrive. The next
        // sync clears that flag and leaves no refusal.
        Essai.toucher(racine, Textes.CHANGER_EN_PRIVE);
        Essai.toucher(racine, Textes.OUI);
        assertEquals(Mode.PRIVE, t.mode);
        assertTrue(t.correctionPrive);
        ServeurEssai.synchroniser();
        assertFalse(t.correctionPrive);
        assertNull(t.refus);
    }

    /**
     * Only one place is typed, so validation is refused with PASSER_PRO_LIEUX and the trip stays
     * private.
     */
    @Test public void passerEnProDemandeLesDeuxLieux() {
        Trajet t = trajet("pro", Mode.PRIVE, hier());
        View racine = fiche(t);
        Essai.toucher(racine, Textes.CHANGER_EN_PRO);
        Essai.saisir(racine, Textes.FICHE_LIEU_INDICE, "4 Rue Haute, Brimont");
        Essai.toucher(racine, Textes.PASSER_PRO_VALIDER);
        assertTrue(Essai.ecran(racine).contains(Textes.PASSER_PRO_LIEUX));
        assertEquals(Mode.PRIVE, t.mode);
    }

    @Test public void unTrajetAjouteALaMainPartPuisSeFige() throws Exception {
        View racine = onglet(Textes.ONGLET_TRAJETS);
        Essai.toucher(racine, Textes.AJOUT_TITRE);
        // Yesterday's date in ISO form. An arrival at 08:00, before the 09:00 departure, must
        // raise AJOUT_ERREUR_HEURES and save nothing.
        Essai.saisir(racine, Textes.AJOUT_DATE, LocalDate.now().minusDays(1).toString());
        Essai.saisir(racine, Textes.AJOUT_HEURE_DEPART, "09:00");
        Essai.saisir(racine, Textes.AJOUT_HEURE_ARRIVEE, "08:00");
        Essai.saisir(racine, Textes.AJOUT_KM, "12,5");
        Essai.toucher(racine, Textes.AJOUT_ENREGISTRER);
        assertTrue(Essai.ecran(racine).contains(Textes.AJOUT_ERREUR_HEURES));
        Essai.saisir(racine, Textes.AJOUT_HEURE_ARRIVEE, "09:30");
        Essai.toucher(racine, Textes.AJOUT_ENREGISTRER);
        assertTrue(Essai.ecran(racine).contains(Textes.AJOUT_TRAJET_FAIT));
        // The journal starts empty in every test, so index 0 is the trip just added. "12,5" km is
        // stored as 12,500 metres.
        Trajet t = Stockage.journal(essai.app).trajets.get(0);
        assertEquals(12_500, t.metres);
        ServeurEssai.synchroniser();
        // After the sync, the sheet of the added trip shows AJOUT_FIGE.
        assertTrue(Essai.ecran(fiche(t)).contains(Textes.AJOUT_FIGE));
    }

    @Test public void unTrajetDUnMoisValideMontreLeRefus() throws Exception {
        long debut = System.currentTimeMillis() - 2 * HEURE;
        // The month is taken from the trip's own start, so trip and closed month agree even when
        // two hours ago falls in the previous month.
        ServeurEssai.commande("valider " + ACME + " "
                + YearMonth.from(Journal.jourDe(debut, ZoneId.systemDefault())));
        trajet("valide", Mode.PRO, debut);
        ServeurEssai.synchroniser();
        assertTrue(Essai.ecran(onglet(Textes.ONGLET_TRAJETS)).contains(
                String.format(Textes.REFUS_TRAJET, Textes.REFUS_MOIS_VALIDE)));
    }

    /**
     * actions[0] of the end-of-trip notification is its reply action, and its intent is delivered
     * straight to MotifReceiver.
     */
    @Test public void laReponseAUneNotificationDeMotifEstGardee() {
        Trajet t = trajet("reponse", Mode.PRO, hier());
        MotifReceiver.annoncerFin(essai.app, t);
        NotificationManager notifications = essai.app.getSystemService(NotificationManager.class);
        Intent reponse = shadowOf(shadowOf(notifications).getNotification(t.id, MotifReceiver.NOTIFICATION_FIN)
                .actions[0].actionIntent).getSavedIntent();
        Bundle vide = new Bundle();
        vide.putCharSequence("motif", " ");
        RemoteInput[] champ = {new RemoteInput.Builder("motif").build()};
        // The blank answer goes into a copy, so the original reply intent stays free of results
        // for the second delivery.
        Intent videe = new Intent(reponse);
        RemoteInput.addResultsToIntent(champ, videe, vide);
        new MotifReceiver().onReceive(essai.app, videe);
        // A reply of only a space stores no motif and leaves the notification with its actions.
        assertNull(t.motif);
        assertTrue(shadowOf(notifications).getNotification(t.id, MotifReceiver.NOTIFICATION_FIN)
                .actions.length > 0);
        Bundle saisi = new Bundle();
        saisi.putCharSequence("motif", "Réunion");
        RemoteInput.addResultsToIntent(champ, reponse, saisi);
        new MotifReceiver().onReceive(essai.app, reponse);
        // The motif is read back through the journal lookup rather than from t.
        assertEquals("Réunion", Stockage.journal(essai.app).trouver(t.id).motif);
    }
}
