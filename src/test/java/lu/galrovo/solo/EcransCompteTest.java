/*
 * Drives MainActivity to test the account screens: creating an account, forgotten password, login
 * with a code, logout, support reports and their replies, the news screen and licences. Most tests
 * log in through ServeurEssai or the app's form against the test server, then tap Textes labels
 * and read the window's visible text. Server-side effects are checked by polling the server API or
 * lines the test server logs, and server actions such as replying or revoking are triggered with
 * ServeurEssai.commande. Private flags and preferences are set directly when a test needs a
 * particular timing or prior state.
 */
package lu.galrovo.solo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Le compte, l'assistance, les nouveautés et les licences, depuis MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class EcransCompteTest {
    private Essai essai;

    @Before public void serveur() throws Exception {
        essai = new Essai();
        ServeurEssai.demarrer();
    }

    /**
     * The controller is not kept, so each call gives a new activity instance on the given intent.
     */
    private View ouvrir(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get().getWindow().getDecorView();
    }

    private View ouvrir() {
        return ouvrir(new Intent(essai.app, MainActivity.class));
    }


    /**
     * Opens a new activity, goes to the Plus tab and taps the given row, returning the root to
     * search.
     */
    private View plus(String rangee) {
        View racine = ouvrir();
        Essai.toucher(racine, Textes.ONGLET_PLUS);
        Essai.toucher(racine, rangee);
        return racine;
    }

    @Test public void laPremiereConnexionCreeLeCompteDepuisLeFormulaire() throws Exception {
        View racine = ouvrir();
        Essai.toucher(racine, Textes.PREMIERE_CONNEXION);
        Essai.saisir(racine, Textes.PREMIERE_COURRIEL, "nouveau@exemple.lu");
        Essai.toucher(racine, Textes.PREMIERE_ENVOYER_CODE);
        // The first code is fetched and dropped; after a resend only the latest code returned by
        // ServeurEssai.code is used to create the account.
        ServeurEssai.attendre(racine, Textes.PREMIERE_CODE_PARTI);
        ServeurEssai.code("nouveau@exemple.lu");
        Essai.toucher(racine, Textes.PREMIERE_RENVOYER);
        ServeurEssai.attendre(racine, Textes.PREMIERE_CODE_RENVOYE);
        String code = ServeurEssai.code("nouveau@exemple.lu");
        Essai.saisir(racine, Textes.PREMIERE_PRENOM, "Nina");
        Essai.saisir(racine, Textes.PREMIERE_NOM, "Nouveau");
        Essai.saisir(racine, Textes.PREMIERE_MOT_DE_PASSE, "un-mot-de-passe-long");
        // Differing passwords stop the form locally with PREMIERE_DIFFERENTS.
        Essai.saisir(racine, Textes.PREMIERE_MOT_DE_PASSE_BIS, "un-autre-mot-de-passe");
        Essai.saisir(racine, Textes.PREMIERE_CODE, "000000");
        Essai.toucher(racine, Textes.PREMIERE_CREER);
        assertTrue(Essai.ecran(racine).contains(Textes.PREMIERE_DIFFERENTS));
        String[] champs = {Textes.PREMIERE_PRENOM, "Nina", Textes.PREMIERE_NOM, "Nouveau",
                Textes.PREMIERE_MOT_DE_PASSE, "un-mot-de-passe-long",
                Textes.PREMIERE_MOT_DE_PASSE_BIS, "un-mot-de-passe-long", Textes.PREMIERE_CODE, "000000"};
        // Every field is filled again before each attempt, here with matching passwords and a
        // wrong code.
        for (int i = 0; i < champs.length; i += 2) Essai.saisir(racine, champs[i], champs[i + 1]);
        Essai.toucher(racine, Textes.PREMIERE_CREER);
        // Le 401 arrive sans son corps sous le JVM hôte (README) : le texte par défaut.
        ServeurEssai.attendre(racine, Textes.PREMIERE_CODE_EXPIRE);
        for (int i = 0; i < champs.length; i += 2) Essai.saisir(racine, champs[i], champs[i + 1]);
        Essai.saisir(racine, Textes.PREMIERE_CODE, code);
        Essai.toucher(racine, Textes.PREMIERE_CREER);
        // Success is seen when the create button leaves the screen, after which the app is logged
        // in.
        ServeurEssai.attendre(() -> Essai.trouver(racine, Textes.PREMIERE_CREER) == null);
        assertTrue(Compte.connecte(essai.app));
    }

    @Test public void motDePasseOublieOuvreLeSiteOuDonneSonAdresse() {
        View racine = ouvrir();
        Essai.toucher(racine, Textes.MOT_DE_PASSE_OUBLIE);
        // The first tap opens the site's forgotten-password page; with checkActivities(true) no
        // activity resolves the link, so the second tap shows the address on screen instead.
        assertEquals("https://localhost:8443/#/mot-de-passe-oublie",
                shadowOf(essai.app).getNextStartedActivity().getDataString());
        shadowOf(essai.app).checkActivities(true);
        Essai.toucher(racine, Textes.MOT_DE_PASSE_OUBLIE);
        assertTrue(Essai.ecran(racine).contains("https://localhost:8443/#/mot-de-passe-oublie"));
    }

    @Test public void leWidgetOuvreLeFormulaireEtRetourSortDUnDefiPerdu() throws Exception {
        // The "connexion" extra opens the login form directly.
        View racine = ouvrir(new Intent(essai.app, MainActivity.class).putExtra("connexion", true));
        assertTrue(Essai.ecran(racine).contains(Textes.CONNEXION_TITRE));
        Essai.saisir(racine, Textes.COURRIEL, "alice@exemple.lu");
        Essai.saisir(racine, Textes.MOT_DE_PASSE, "alice-mot-de-passe");
        Essai.toucher(racine, Textes.SE_CONNECTER);
        ServeurEssai.attendre(() -> Essai.trouver(racine, Textes.CODE_RECU) != null);
        // Three wrong codes in a row, waiting each time for the in-progress text to go; Retour
        // then returns to the e-mail form with no code field left.
        for (int essais = 0; essais < 3; essais++) {
            Essai.saisir(racine, Textes.CODE_RECU, "000000");
            Essai.toucher(racine, Textes.SE_CONNECTER);
            ServeurEssai.attendre(() -> !Essai.ecran(racine).contains(Textes.CONNEXION_EN_COURS));
        }
        Essai.toucher(racine, Textes.RETOUR);
        assertNotNull(Essai.trouver(racine, Textes.COURRIEL));
        assertNull(Essai.trouver(racine, Textes.CODE_RECU));
    }

    @Test public void laDeconnexionDemandeCeQuiNEstPasPartiEtOublieLeCompte() throws Exception {
        ServeurEssai.connecter(essai.app, "alice@exemple.lu", "alice-mot-de-passe");
        String session = Compte.lire(essai.app, Compte.SESSION);
        // Home and car are set before logging out so the test can check both are forgotten.
        Domicile.choisir(essai.app, "5", "Rue des Tilleuls", "Valdor");
        Voiture.choisir(essai.app, "00:11:22:33:44:55", "Clio");
        View racine = plus(Textes.PLUS_COMPTE);
        assertTrue(Essai.ecran(racine).contains(String.format(Textes.CONNECTE, "alice@exemple.lu")));

        // A private trip running blocks the logout with its own message; it is ended before trying
        // again.
        essai.geste(ConfirmationActivity.GESTE_PRIVE);
        Essai.toucher(racine, Textes.SE_DECONNECTER);
        assertTrue(Essai.ecran(racine).contains(Textes.DECONNEXION_TRAJET_EN_COURS));
        essai.geste(ConfirmationActivity.GESTE_TERMINER);

        Essai.toucher(racine, Textes.SE_DECONNECTER);
        assertTrue(Essai.ecran(racine).contains(Textes.DECONNEXION_ATTENTE_UN));
        // Logging out anyway must also end the session on the server, which then answers 401 on
        // the account endpoint.
        Essai.toucher(racine, Textes.DECONNECTER_QUAND_MEME);
        assertFalse(Compte.connecte(essai.app));
        ServeurEssai.attendre(() -> {
            try {
                return Api.get(essai.app, "/api/compte", session).code == 401;
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        });
        assertNull(Voiture.adresse(essai.app));
        assertEquals(Domicile.Etat.NON_DIT, Domicile.etat(essai.app));
        // The waiting trip is still offered after logout, and erasing it empties the journal.
        assertTrue(Essai.ecran(racine).contains(Textes.DECONNECTE_ATTENTE_UN));
        Essai.toucher(racine, Textes.EFFACER_DU_TELEPHONE);
        assertTrue(Stockage.journal(essai.app).trajets.isEmpty());
    }

    @Test public void unSignalementPartAuServeurOuAttendLaConnexion() throws Exception {
        ServeurEssai.connecter(essai.app, "alice@exemple.lu", "alice-mot-de-passe");
        View racine = plus(Textes.SIGNALER);
        // A blank text is refused with SIGNALER_VIDE; a real one is stored locally, tagged with
        // the Plus tab as its screen.
        Essai.saisir(racine, Textes.SIGNALER_TEXTE, "   ");
        Essai.toucher(racine, Textes.SIGNALER_ENVOYER);
        assertTrue(Essai.ecran(racine).contains(Textes.SIGNALER_VIDE));
        Essai.saisir(racine, Textes.SIGNALER_TEXTE, "Le widget reste gris");
        Essai.toucher(racine, Textes.SIGNALER_ENVOYER);
        assertTrue(Essai.ecran(racine).contains(Textes.SIGNALER_MERCI));
        assertEquals(Textes.ONGLET_PLUS, Stockage.journal(essai.app).signalements.get(0).ecran);
        ServeurEssai.synchroniser();
        String ligne;
        // The server may log other reports first, so lines are read until one names alice.
        do {
            ligne = ServeurEssai.attendreLigne("signalement ");
        } while (!ligne.contains("alice@exemple.lu"));
        assertTrue(ligne.endsWith("Le widget reste gris"));

        // After logging out, a report cannot be sent and the screen says so.
        Compte.deconnecter(essai.app);
        racine = plus(Textes.SIGNALER);
        Essai.saisir(racine, Textes.SIGNALER_TEXTE, "Hors ligne");
        Essai.toucher(racine, Textes.SIGNALER_ENVOYER);
        assertTrue(Essai.ecran(racine).contains(Textes.SIGNALER_HORS_LIGNE));
    }

    @Test public void laReponseDeLAssistanceSeNotifieEtSeLit() throws Exception {
        ServeurEssai.connecter(essai.app, "alice@exemple.lu", "alice-mot-de-passe");
        Stockage.journal(essai.app).signalements.add(new Signalement("s1", Signalement.Categorie.BUG,
                "Le GPS décroche", "Plus", "essai", System.currentTimeMillis()));
        ServeurEssai.synchroniser();
        String ligne;
        do {
            ligne = ServeurEssai.attendreLigne("signalement ");
        } while (!ligne.endsWith("Le GPS décroche"));
        // The second space-separated token of the log line is the server's id for the report, used
        // to reply to it.
        String recu = ligne.split(" ")[1];
        ServeurEssai.commande("repondre " + recu + " Mettez l'appli à jour.");
        // La synchro vient de relire la liste : on la fait dater d'avant DELAI_MS.
        ServeurEssai.attendre(() -> !Essai.drapeau(MesSignalements.class, "enCours"));
        // Backdating the last check by DELAI_MS plus 1 ms makes opening Plus check the list again.
        essai.app.getSharedPreferences("galrovo_solo_signalements", Context.MODE_PRIVATE).edit()
                .putLong("dernier", System.currentTimeMillis() - MesSignalements.DELAI_MS - 1).apply();
        View racine = ouvrir();
        Essai.toucher(racine, Textes.ONGLET_PLUS);
        NotificationManager notifications = essai.app.getSystemService(NotificationManager.class);
        ServeurEssai.attendre(() -> shadowOf(notifications).getNotification(MesSignalements.NOTIFICATION) != null);
        // La notification a pu venir de la relecture de la synchro : celle de Plus doit finir aussi.
        ServeurEssai.attendre(() -> !Essai.drapeau(MesSignalements.class, "enCours"));
        // Opening the notification's intent shows the reply, and the report then counts as read
        // both locally and on the server.
        racine = ouvrir(shadowOf(shadowOf(notifications).getNotification(MesSignalements.NOTIFICATION)
                .contentIntent).getSavedIntent());
        assertTrue(Essai.ecran(racine).contains("Mettez l'appli à jour."));
        ServeurEssai.attendre(() -> MesSignalements.nonLus(essai.app) == 0);
        String session = Compte.lire(essai.app, Compte.SESSION);
        ServeurEssai.attendre(() -> {
            try {
                return Api.get(essai.app, MesSignalements.CHEMIN, session).corps.contains("\"non_lu\":false");
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        });
        // Once the session is revoked on the server, the reports screen shows the session message.
        ServeurEssai.commande("revoquer alice@exemple.lu");
        View relue = plus(Textes.SIGNALEMENTS_TITRE);
        ServeurEssai.attendre(relue, Textes.SIGNALEMENTS_SESSION);
    }

    @Test public void lesNouveautesSeMontrentUneFoisApresUneMiseAJour() {
        // A first launch shows no news; after an older seen version is stored the news appears
        // once, then not on the next launch.
        assertFalse(Essai.ecran(ouvrir()).contains(Textes.NOUVEAUTES_TITRE));
        essai.app.getSharedPreferences("galrovo_solo_appli", Context.MODE_PRIVATE).edit()
                .putString("nouveautes_vues", "0.9").apply();
        String ecran = Essai.ecran(ouvrir());
        assertTrue(ecran.contains(String.format(Textes.NOUVEAUTES_VERSION, "1.0", "16/12/2026")));
        assertFalse(Essai.ecran(ouvrir()).contains(Textes.NOUVEAUTES_TITRE));
    }

    @Test public void lesLicencesDisentLePaquetEtOuvrentLaLicence() throws Exception {
        View racine;
        // Tant que l'essai tient BaseAdresses, la lecture du paquet ne peut pas finir.
        synchronized (BaseAdresses.class) {
            // Resetting the loaded package to null while this thread holds the class lock keeps
            // the loading text on screen for the assertion.
            Essai.remettre(BaseAdresses.class, "paquet", null);
            racine = plus(Textes.PLUS_LICENCES);
            assertTrue(Essai.ecran(racine).contains(Textes.ADRESSES_CHARGEMENT));
        }
        // Once the lock is released the load completes and the count of 31 and the CC0 licence
        // appear.
        ServeurEssai.attendre(() -> Essai.ecran(racine).contains(Textes.LICENCES_NOMBRE + " : 31"));
        assertTrue(Essai.ecran(racine).contains(Textes.LICENCES_LICENCE + " : CC0 1.0"));
        // Tapping the CC0 licence text opens the link from Licences.lien.
        Essai.toucher(racine, String.format(Textes.LICENCES_TEXTE, "CC0"));
        assertEquals(Licences.lien("CC0"), shadowOf(essai.app).getNextStartedActivity().getDataString());
    }
}
