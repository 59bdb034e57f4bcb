/*
 * Tests the Carnet tab of MainActivity: a WebView whose page requests are served by the app's
 * WebViewClient, and a JavaScript bridge registered as "GalrovoJetonNatif" that stores and reads
 * the session. Requests are built by hand and passed to shouldInterceptRequest, and bridge methods
 * are called by reflection as the page would call them. Other tests cover logout from the page,
 * the back key and pending entries, replacement of a WebView whose renderer died, the month-end
 * notice, and PDF and CSV exports written through a registered content Uri. The main looper is
 * drained after bridge calls so posted UI work has run before asserting.
 */
package lu.galrovo.solo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** L'onglet Carnet : la vue web, son pont des jetons, la déconnexion voulue, l'avis et les exports PDF et CSV. */
@RunWith(RobolectricTestRunner.class)
public class EcransCarnetTest {
    private Essai essai;
    /**
     * Holds the last activity built by ouvrir; tests use it for back presses, new intents and
     * activity results.
     */
    private ActivityController<MainActivity> controleur;

    @Before public void serveur() throws Exception {
        essai = new Essai();
        ServeurEssai.demarrer();
    }

    private View ouvrir(Intent intent) {
        controleur = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controleur.get().getWindow().getDecorView();
    }

    private View carnet() {
        View racine = ouvrir(new Intent(essai.app, MainActivity.class));
        Essai.toucher(racine, Textes.ONGLET_CARNET);
        return racine;
    }

    /**
     * Returns the first WebView in the tree, or null when the Carnet tab is not showing (asserted
     * below in the notice test).
     */
    private static WebView vue(View racine) {
        return (WebView) Essai.premiere(racine, v -> v instanceof WebView);
    }

    private static WebResourceResponse demander(WebView vue, String adresse) {
        // A minimal GET request with no headers, not for the main frame and without gesture, is
        // all the client's interception needs here.
        WebResourceRequest requete = new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(adresse); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        // A null result means the client lets the request go to the network instead of serving it.
        return shadowOf(vue).getWebViewClient().shouldInterceptRequest(vue, requete);
    }

    private static String texte(WebResourceResponse reponse) throws Exception {
        return new String(reponse.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Une méthode du pont des jetons, appelée comme la page. */
    private static Object pont(WebView vue, String methode, Object... arguments) throws Exception {
        // Looks up the bridge object registered on the view, then calls the first declared method
        // with the given name through reflection; an unknown name fails the test with that name.
        Object jeton = shadowOf(vue).getJavascriptInterface("GalrovoJetonNatif");
        for (Method m : jeton.getClass().getDeclaredMethods()) {
            if (!m.getName().equals(methode)) continue;
            m.setAccessible(true);
            Object resultat = m.invoke(jeton, arguments);
            // Bridge calls may post work to the main thread; draining the looper lets it run
            // before the caller asserts.
            shadowOf(Looper.getMainLooper()).idle();
            return resultat;
        }
        throw new AssertionError(methode);
    }

    @Test public void leCarnetSertSesPagesALaRouteDuMois() throws Exception {
        WebView vue = vue(carnet());
        // Opening the tab loads the local page on the month route.
        assertEquals("https://localhost/#/mois", shadowOf(vue).getLastLoadedUrl());
        WebResourceResponse index = demander(vue, "https://localhost/");
        // The served index has the bridge script inserted just before the closing head tag.
        assertTrue(texte(index).contains("<script src=\"solo-pont.js\"></script>\n</head>"));
        WebResourceResponse script = demander(vue, "https://localhost/app.js");
        assertEquals("text/javascript", script.getMimeType());
        assertTrue(texte(script).contains("/api/conducteur/mois"));
        // A path climbing out with ".." gets 404, another host gets 403, and API calls on port
        // 8443 are not intercepted at all (null).
        assertEquals(404, demander(vue, "https://localhost/../x").getStatusCode());
        assertEquals(403, demander(vue, "https://ailleurs.example/").getStatusCode());
        assertNull(demander(vue, "https://localhost:8443/api/conducteur/mois"));
    }

    @Test public void lePontRangeLaSessionDuCarnetSeulementSurSesPages() throws Exception {
        ServeurEssai.connecter(essai.app, "alice@exemple.lu", "alice-mot-de-passe");
        // The session is obtained from the server and then erased locally, so being logged in
        // afterwards can only come from the bridge.
        String session = Compte.lire(essai.app, Compte.SESSION);
        Compte.effacer(essai.app, Compte.SESSION);
        WebView vue = vue(carnet());
        JobScheduler taches = essai.app.getSystemService(JobScheduler.class);
        // Clearing all jobs first means a pending job 1 afterwards was scheduled by the bridge
        // write.
        taches.cancelAll();
        // The bridge acts only for its own pages, so the page start tells the client which page is
        // current.
        shadowOf(vue).getWebViewClient().onPageStarted(vue, "https://localhost/#/connexion", null);
        // An empty session is refused; the real one is stored and logs the app in without any
        // e-mail being recorded.
        assertFalse((Boolean) pont(vue, "ecrire", "session", ""));
        assertTrue((Boolean) pont(vue, "ecrire", "session", session));
        assertTrue(Compte.connecte(essai.app));
        assertNull(Compte.lire(essai.app, Compte.COURRIEL));
        assertNotNull(taches.getPendingJob(1));
        Essai.toucher(controleur.get().getWindow().getDecorView(), Textes.ONGLET_PLUS);
        Essai.toucher(controleur.get().getWindow().getDecorView(), Textes.PLUS_COMPTE);
        // The account screen shows that the login came through the carnet.
        assertTrue(Essai.ecran(controleur.get().getWindow().getDecorView()).contains(Textes.CONNECTE_PAR_LE_CARNET));
        // Plus a relu les signalements : l'appel finit ici, pas dans l'essai suivant.
        ServeurEssai.attendre(() -> !Essai.drapeau(MesSignalements.class, "enCours"));
        assertEquals(session, pont(vue, "lire", "session"));
        // Once a foreign page starts, reading the session through the bridge returns null.
        shadowOf(vue).getWebViewClient().onPageStarted(vue, "https://ailleurs.example/", null);
        assertNull(pont(vue, "lire", "session"));
    }

    @Test public void laDeconnexionDuCarnetDemandeQuoiFaireDeCeQuiAttend() throws Exception {
        essai.connecte();
        // A trip from two hours ago that was never uploaded, so logging out has something pending
        // to ask about.
        essai.trajet("pas-parti", Mode.PRO, System.currentTimeMillis() - 7_200_000L);
        View racine = carnet();
        WebView vue = vue(racine);
        shadowOf(vue).getWebViewClient().onPageStarted(vue, "https://localhost/#/mois", null);
        // Erasing the session with true asks what to do with the waiting trip; choosing to erase
        // it empties the journal.
        pont(vue, "effacer", "session", true);
        assertTrue(Essai.ecran(racine).contains(Textes.DECONNECTE_ATTENTE_UN));
        Essai.toucher(racine, Textes.EFFACER_DU_TELEPHONE);
        assertTrue(Stockage.journal(essai.app).trajets.isEmpty());

        essai.connecte();
        Essai.toucher(racine, Textes.ONGLET_CARNET);
        // With false, the session is erased without a prompt: the app is logged out and no log-out
        // button remains on screen.
        pont(vue, "effacer", "session", false);
        assertFalse(Compte.connecte(essai.app));
        assertFalse(Essai.ecran(racine).contains(Textes.SE_DECONNECTER));

        essai.connecte();
        // With a trip running, the same erase shows the trip-in-progress message instead.
        essai.geste(ConfirmationActivity.GESTE_PRO);
        Essai.toucher(racine, Textes.ONGLET_CARNET);
        pont(vue, "effacer", "session", true);
        assertTrue(Essai.ecran(racine).contains(Textes.DECONNEXION_CARNET_TRAJET_EN_COURS));
    }

    @Test public void uneSaisieOuverteRetientLOngletEtLeRetour() throws Exception {
        essai.connecte();
        View racine = carnet();
        WebView vue = vue(racine);
        WebViewClient client = shadowOf(vue).getWebViewClient();
        // After the page has finished, leaving and coming back to the tab evaluates script in the
        // page; its answer "saisie" makes the app show the SAISIE_EN_COURS toast.
        client.onPageFinished(vue, "https://localhost/#/mois");
        Essai.toucher(racine, Textes.ONGLET_ACCUEIL);
        Essai.toucher(racine, Textes.ONGLET_CARNET);
        shadowOf(vue).getLastEvaluatedJavascriptCallback().onReceiveValue("\"saisie\"");
        assertEquals(Textes.SAISIE_EN_COURS, ShadowToast.getTextOfLatestToast());

        Activity activite = controleur.get();
        // Back asks the page first: an answer of true means the page handled it and the activity
        // stays, false lets the activity finish.
        activite.onBackPressed();
        shadowOf(vue).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(activite.isFinishing());
        activite.onBackPressed();
        shadowOf(vue).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activite.isFinishing());
    }

    @Test public void uneVueWebTombeeEstRemplaceeALaRouteDuMois() {
        essai.connecte();
        View racine = carnet();
        WebView perdue = vue(racine);
        // After the renderer is reported gone and the looper drained, a new WebView takes its
        // place and loads the month route again.
        shadowOf(perdue).getWebViewClient().onRenderProcessGone(perdue, null);
        shadowOf(Looper.getMainLooper()).idle();
        WebView neuve = vue(racine);
        assertNotSame(perdue, neuve);
        assertEquals("https://localhost/#/mois", shadowOf(neuve).getLastLoadedUrl());
    }

    @Test public void lAvisDeFinDeMoisOuvreLeCarnet() throws Exception {
        essai.connecte();
        RappelJob job = Robolectric.buildService(RappelJob.class).create().get();
        // notifier is private and called by reflection; the notification's content intent is then
        // opened as a new activity and must land on the carnet.
        Method notifier = RappelJob.class.getDeclaredMethod("notifier", String.class);
        notifier.setAccessible(true);
        notifier.invoke(job, "Relevé du compteur à faire.");
        Intent avis = shadowOf(shadowOf(essai.app.getSystemService(NotificationManager.class))
                .getNotification(RappelJob.NOTIFICATION).contentIntent).getSavedIntent();
        assertNotNull(vue(ouvrir(avis)));

        // A plain launch opens on the home screen without a WebView; delivering the notice intent
        // to that same activity switches it to the carnet.
        View racine = ouvrir(new Intent(essai.app, MainActivity.class));
        assertNull(vue(racine));
        assertTrue(Essai.ecran(racine).contains(Textes.ACCUEIL_TITRE));
        controleur.newIntent(avis);
        assertNotNull(vue(racine));
    }

    @Test public void unMoisSExporteEnPdfSansLeTrajetEnCours() throws Exception {
        ZoneId zone = ZoneId.systemDefault();
        // 9:00 on 10 March 2026 in the device zone, as epoch milliseconds.
        long mars = YearMonth.of(2026, 3).atDay(10).atTime(9, 0).atZone(zone).toInstant().toEpochMilli();
        // Parti au serveur : un trajet de mars jamais parti serait retiré au lancement.
        Trajet fini = essai.trajet("fini", Mode.PRO, mars);
        // Marking the deposited version equal to the current one makes the trip count as already
        // sent to the server.
        fini.versionDeposee = fini.version;
        // A trip started a day later that is never finished; the PDF must leave it out.
        Trajet enCours = new Trajet("en-cours", Mode.PRIVE, mars + 86_400_000L);
        Stockage.journal(essai.app).ajouter(enCours);
        View racine = ouvrir(new Intent(essai.app, MainActivity.class));
        Essai.toucher(racine, Textes.ONGLET_PLUS);
        Essai.toucher(racine, Textes.PLUS_MOIS);
        assertTrue(Essai.ecran(racine).contains(Format.mois(YearMonth.of(2026, 3))));
        Essai.toucher(racine, Textes.EXPORT_PDF);
        Intent choix = shadowOf(controleur.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, choix.getAction());
        // Cancelling the document picker must not report an export.
        shadowOf(controleur.get()).receiveResult(choix, Activity.RESULT_CANCELED, null);
        assertFalse(Essai.ecran(racine).contains(Textes.EXPORT_FAIT));

        Essai.toucher(racine, Textes.EXPORT_PDF);
        choix = shadowOf(controleur.get()).getNextStartedActivityForResult().intent;
        Uri fichier = Uri.parse("content://essai/carnet.pdf");
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        // Registers an in-memory stream for the Uri the picker returns, so the exported bytes can
        // be inspected.
        shadowOf(essai.app.getContentResolver()).registerOutputStream(fichier, pdf);
        shadowOf(controleur.get()).receiveResult(choix, Activity.RESULT_OK, new Intent().setData(fichier));
        assertTrue(Essai.ecran(racine).contains(Textes.EXPORT_FAIT));
        // ISO-8859-1 maps each byte to one char, so the PDF bytes can be searched as text without
        // decoding errors.
        String contenu = pdf.toString(StandardCharsets.ISO_8859_1);
        assertTrue(contenu.startsWith("%PDF-1.4"));
        assertTrue(contenu.contains("(Carnet de bord : Mars 2026)"));
        assertTrue(contenu.contains("(" + Format.date(mars, zone) + ")"));
        assertFalse(contenu.contains("(" + Format.date(enCours.debut, zone) + ")"));
    }
    /**
     * The pro trip gets a departure and the home-to-work trip an arrival, yet the expected CSV
     * below holds no address, only date, times, type, km, the home-to-work flag and a quoted
     * remark.
     */
    @Test public void unMoisSExporteEnCsvSansAucunLieu() {
        ZoneId zone = ZoneId.systemDefault();
        long mars = YearMonth.of(2026, 3).atDay(10).atTime(9, 0).atZone(zone).toInstant().toEpochMilli();
        Trajet pro = essai.trajet("pro", Mode.PRO, mars);
        pro.etat = Trajet.Etat.INTERROMPU;
        pro.simule = true;
        pro.depart = "10 Avenue du Lac, Valdor";
        Trajet maison = essai.trajet("maison", Mode.PRIVE, mars + 86_400_000L);
        maison.domicileTravail = true;
        maison.metres = 8_500;
        maison.arrivee = "4 Rue des Tilleuls, Valdor";
        // Both trips are marked as already uploaded before the activity opens.
        for (Trajet t : new Trajet[] {pro, maison}) t.versionDeposee = t.version;
        View racine = ouvrir(new Intent(essai.app, MainActivity.class));
        Essai.toucher(racine, Textes.ONGLET_PLUS);
        Essai.toucher(racine, Textes.PLUS_MOIS);
        Essai.toucher(racine, Textes.EXPORT_CSV);
        Intent choix = shadowOf(controleur.get()).getNextStartedActivityForResult().intent;
        // The picker is asked for a CSV document named after the month, here trajets-2026-03.csv.
        assertEquals("text/csv", choix.getType());
        assertEquals("trajets-2026-03.csv", choix.getStringExtra(Intent.EXTRA_TITLE));
        Uri fichier = Uri.parse("content://essai/trajets.csv");
        ByteArrayOutputStream csv = new ByteArrayOutputStream();
        shadowOf(essai.app.getContentResolver()).registerOutputStream(fichier, csv);
        shadowOf(controleur.get()).receiveResult(choix, Activity.RESULT_OK, new Intent().setData(fichier));
        assertTrue(Essai.ecran(racine).contains(Textes.EXPORT_FAIT));
        // Rows end in CRLF and use semicolons; the pro row uses Format.km(12_000) and an empty
        // home-to-work column, the home row 8_500 m and "oui".
        assertEquals("Date;Début;Fin;Type;Km;Domicile-travail;Remarque\r\n"
                + Format.date(mars, zone) + ";" + Format.heure(mars, zone) + ";" + Format.heure(pro.fin, zone)
                + ";Professionnel;" + Format.km(12_000) + ";;\"" + Carnet.remarque(pro) + "\"\r\n"
                + Format.date(maison.debut, zone) + ";" + Format.heure(maison.debut, zone) + ";"
                + Format.heure(maison.fin, zone) + ";Privé;" + Format.km(8_500) + ";oui;\r\n",
                csv.toString(StandardCharsets.UTF_8));
    }
}
