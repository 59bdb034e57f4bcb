/*
 * Drives login, first-login account creation and logout through Compte against the ServeurEssai
 * replacement server under Robolectric. Compte reports each outcome through a callback: every call
 * passes resultat::set, and attendu() waits for that callback, then empties the slot. The tests
 * follow these paths: password, then the emailed code that ServeurEssai.code reads, then a
 * session; a known device going straight to a session; refusals coming back as messages; first
 * login with a resend and a wrong code; and logout revoking the session on the server.
 */
package lu.galrovo.solo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** La connexion, la première connexion et la déconnexion, contre le serveur de remplacement. */
@RunWith(RobolectricTestRunner.class)
public class CompteTest {
    private Essai essai;
    /**
     * One slot shared by every call in a test. Because it is an AtomicReference, a value set from
     * another thread is visible to the test thread.
     */
    private final AtomicReference<Compte.Resultat> resultat = new AtomicReference<>();

    @Before public void serveur() throws Exception {
        essai = new Essai();
        // Each test starts the replacement server again before any Compte call.
        ServeurEssai.demarrer();
    }

    private Compte.Resultat attendu() throws InterruptedException {
        ServeurEssai.attendre(() -> resultat.get() != null);
        // Clearing the slot makes the next wait hold until a fresh result arrives, rather than
        // returning the previous one.
        return resultat.getAndSet(null);
    }

    @Test public void laConnexionDemandeUnCodePuisLAppareilConnuSEnPasse() throws Exception {
        Compte.connecter(essai.app, "alice@exemple.lu", "alice-mot-de-passe", resultat::set);
        Compte.Resultat etape = attendu();
        assertEquals(Compte.Resultat.Etape.CODE, etape.etape);
        // The challenge from the CODE step is paired with the code the server recorded for this
        // address.
        Compte.verifier(essai.app, etape.defi, ServeurEssai.code("alice@exemple.lu"), "alice@exemple.lu", resultat::set);
        assertEquals(Compte.Resultat.Etape.SESSION, attendu().etape);
        assertTrue(Compte.connecte(essai.app));
        assertEquals("alice@exemple.lu", Compte.lire(essai.app, Compte.COURRIEL));

        // The same credentials now lead straight to SESSION, so the device is remembered after the
        // verified login.
        Compte.connecter(essai.app, "alice@exemple.lu", "alice-mot-de-passe", resultat::set);
        assertEquals(Compte.Resultat.Etape.SESSION, attendu().etape);
    }

    @Test public void lesRefusDuServeurArriventAuConducteur() throws Exception {
        // Sous le JVM hôte, un 401 à un POST arrive sans son corps : le texte par défaut s'affiche.
        Compte.connecter(essai.app, "alice@exemple.lu", "mauvais", resultat::set);
        assertEquals(Textes.CONNEXION_REFUSEE, attendu().message);
        // Each account triggers a different refusal. The suspended-employer message is passed
        // through word for word.
        Compte.connecter(essai.app, "gestion@exemple.lu", "gestion-mot-de-passe", resultat::set);
        assertEquals(Textes.CONNEXION_TOTP, attendu().message);
        Compte.connecter(essai.app, "chloe@exemple.lu", "chloe-mot-de-passe", resultat::set);
        assertEquals("Votre employeur est suspendu : parlez-en à votre employeur.", attendu().message);
        Compte.connecter(essai.app, "alice@exemple.lu", "alice-mot-de-passe", resultat::set);
        // A malformed code ends in ERREUR and leaves the app disconnected.
        Compte.verifier(essai.app, attendu().defi, "000000x", "alice@exemple.lu", resultat::set);
        assertEquals(Compte.Resultat.Etape.ERREUR, attendu().etape);
        assertFalse(Compte.connecte(essai.app));
    }

    @Test public void laPremiereConnexionCreeLeCompteAvecLeCodeRecu() throws Exception {
        Compte.demanderPremiereConnexion(essai.app, "nouveau@exemple.lu", resultat::set);
        String defi = attendu().defi;
        // The first code is read before the resend, so the code read afterwards is the one issued
        // by the resend. The resend keeps the same challenge.
        ServeurEssai.code("nouveau@exemple.lu");
        Compte.renvoyerPremiereConnexion(essai.app, defi, resultat::set);
        assertEquals(defi, attendu().defi);
        String code = ServeurEssai.code("nouveau@exemple.lu");

        // A wrong code fails, yet the same challenge still accepts the right code on the next
        // call.
        Compte.creerCompte(essai.app, defi, "999999", "Nina", "Nouveau", "un-mot-de-passe-long", "nouveau@exemple.lu", resultat::set);
        assertEquals(Compte.Resultat.Etape.ERREUR, attendu().etape);
        Compte.creerCompte(essai.app, defi, code, "Nina", "Nouveau", "un-mot-de-passe-long", "nouveau@exemple.lu", resultat::set);
        assertEquals(Compte.Resultat.Etape.SESSION, attendu().etape);

        // Le compte existe désormais : une nouvelle première connexion renvoie à la connexion.
        Compte.demanderPremiereConnexion(essai.app, "nouveau@exemple.lu", resultat::set);
        assertEquals("Ce compte existe déjà : connectez-vous avec votre mot de passe.", attendu().message);
    }

    @Test public void laDeconnexionRevoqueLaSessionSurLeServeur() throws Exception {
        Compte.connecter(essai.app, "alice@exemple.lu", "alice-mot-de-passe", resultat::set);
        Compte.verifier(essai.app, attendu().defi, ServeurEssai.code("alice@exemple.lu"), "alice@exemple.lu", resultat::set);
        attendu();
        String session = Compte.lire(essai.app, Compte.SESSION);
        // Before logout, the stored session is accepted.
        assertEquals(200, Api.get(essai.app, "/api/compte", session).code);
        Compte.deconnecter(essai.app);
        assertFalse(Compte.connecte(essai.app));
        AtomicReference<Integer> code = new AtomicReference<>();
        // Revocation is not awaited by deconnecter, so the test polls until the server answers
        // 401. IOException is wrapped because the lambda cannot throw a checked exception.
        ServeurEssai.attendre(() -> {
            try {
                code.set(Api.get(essai.app, "/api/compte", session).code);
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
            return code.get() == 401;
        });
        assertNotNull(code.get());
    }
}
