package lu.galrovo.solo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Le relevé du compteur : envoi, correction, appareil photo absent et rappel du jour. */
@RunWith(RobolectricTestRunner.class)
public class EcransReleveTest {
    private Essai essai;
    private Activity activite;

    @Before public void serveur() throws Exception {
        essai = new Essai();
        ServeurEssai.demarrer();
    }

    private View ouvrir(Intent intent) {
        activite = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        return activite.getWindow().getDecorView();
    }

    private static void attendre(View racine, String texte) throws InterruptedException {
        ServeurEssai.attendre(() -> Essai.ecran(racine).contains(texte));
    }

    /** alice ouvre le relevé depuis l'accueil et envoie 48 350 km. */
    private View releveDAlice() throws Exception {
        ServeurEssai.connecter(essai.app, "alice@exemple.lu", "alice-mot-de-passe");
        View racine = ouvrir(new Intent(essai.app, MainActivity.class));
        attendre(racine, Textes.RELEVE_BOUTON_A_FAIRE);
        Essai.toucher(racine, Textes.RELEVE_BOUTON_A_FAIRE);
        Essai.saisir(racine, Textes.RELEVE_KM, "48a");
        Essai.toucher(racine, Textes.COMPTEUR_ENVOYER);
        assertTrue(Essai.ecran(racine).contains(Textes.COMPTEUR_INVALIDE));
        Essai.saisir(racine, Textes.RELEVE_KM, "48350");
        Essai.toucher(racine, Textes.COMPTEUR_ENVOYER);
        attendre(racine, Textes.RELEVE_PHOTO_TITRE);
        assertEquals(48_350, Stockage.journal(essai.app).dernierReleve().km);
        return racine;
    }

    @Test public void unReleveSEnvoieEtSeCorrige() throws Exception {
        View racine = releveDAlice();
        Essai.toucher(racine, Textes.RELEVE_PHOTO_PLUS_TARD);
        Essai.saisir(racine, Textes.RELEVE_KM, "48000");
        Essai.toucher(racine, Textes.COMPTEUR_CORRIGER);
        attendre(racine, Textes.COMPTEUR_INFERIEUR);
        Essai.saisir(racine, Textes.RELEVE_KM, "48340");
        Essai.toucher(racine, Textes.COMPTEUR_CORRIGER);
        attendre(racine, Textes.COMPTEUR_CORRIGE);
        assertEquals(48_340, Stockage.journal(essai.app).dernierReleve().km);
    }

    @Test public void leReleveDitQuandLAppareilPhotoManque() throws Exception {
        View racine = releveDAlice();
        shadowOf(essai.app).checkActivities(true);
        Essai.toucher(racine, Textes.RELEVE_PHOTO_REPRENDRE);
        assertTrue(Essai.ecran(racine).contains(Textes.COMPTEUR_PHOTO_IMPOSSIBLE));
    }

    @Test public void leRappelDuJourOuvreLeReleveUneFoisParJour() throws Exception {
        ServeurEssai.connecter(essai.app, "alice@exemple.lu", "alice-mot-de-passe");
        NotificationManager notifications = essai.app.getSystemService(NotificationManager.class);
        Robolectric.buildService(RappelQuotidien.class).create().get().onStartJob(null);
        ServeurEssai.attendre(() -> shadowOf(notifications).getNotification(RappelQuotidien.NOTIFICATION_RELEVE) != null);
        Intent ouvrir = shadowOf(shadowOf(notifications).getNotification(RappelQuotidien.NOTIFICATION_RELEVE)
                .contentIntent).getSavedIntent();
        View racine = ouvrir(ouvrir);
        assertTrue(Essai.ecran(racine).contains(String.format(Textes.RELEVE_ETAPE, 1)));
        notifications.cancelAll();
        Robolectric.buildService(RappelQuotidien.class).create().get().onStartJob(null);
        Thread.sleep(500);
        ServeurEssai.attendre(() -> true);
        assertNull(shadowOf(notifications).getNotification(RappelQuotidien.NOTIFICATION_RELEVE));
    }
}
