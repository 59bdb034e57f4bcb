package lu.galrovo.solo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Le serveur de remplacement (stubs/serveur), lancé une fois pour les essais qui l'appellent et
 * remis à sa graine avant chacun ; ses codes « envoyés par courriel » se lisent sur sa sortie.
 */
final class ServeurEssai {
    private static Process processus;
    private static Writer entree;
    private static final BlockingQueue<String> SORTIE = new LinkedBlockingQueue<>();

    private ServeurEssai() {
    }

    static synchronized void demarrer() throws IOException, InterruptedException {
        if (processus != null && processus.isAlive()) {
            commande("graine");
            return;
        }
        processus = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/serveur/Serveur.java", "8443", "target/serveur/serveur.p12",
                "stubs/serveur/graine.txt").redirectErrorStream(true).start();
        entree = new OutputStreamWriter(processus.getOutputStream(), StandardCharsets.UTF_8);
        Thread lecteur = new Thread(() -> {
            try (BufferedReader sortie = new BufferedReader(
                    new InputStreamReader(processus.getInputStream(), StandardCharsets.UTF_8))) {
                for (String ligne; (ligne = sortie.readLine()) != null; ) SORTIE.add(ligne);
            } catch (IOException fin) {
                // Le serveur s'est arrêté.
            }
        }, "serveur-sortie");
        lecteur.setDaemon(true);
        lecteur.start();
        Process arreter = processus;
        Runtime.getRuntime().addShutdownHook(new Thread(arreter::destroy));
        attendreLigne("prêt");
    }

    /** La prochaine ligne de sortie qui commence ainsi. */
    static String attendreLigne(String debut) throws InterruptedException {
        for (String ligne; (ligne = SORTIE.poll(30, TimeUnit.SECONDS)) != null; ) {
            if (ligne.startsWith(debut)) return ligne;
        }
        throw new AssertionError("le serveur n'a pas écrit « " + debut + " »");
    }

    /** Le dernier code parti « par courriel » à cette adresse. */
    static String code(String courriel) throws InterruptedException {
        String ligne = attendreLigne("code " + courriel + " ");
        return ligne.substring(ligne.lastIndexOf(' ') + 1);
    }

    static void commande(String ligne) throws IOException, InterruptedException {
        entree.write(ligne + "\n");
        entree.flush();
        attendreLigne("fait ");
    }

    /** Connecte l'appli à ce compte, par la connexion et le code reçu, comme le conducteur. */
    static void connecter(android.content.Context contexte, String courriel, String motDePasse)
            throws InterruptedException {
        java.util.concurrent.atomic.AtomicReference<Compte.Resultat> etape =
                new java.util.concurrent.atomic.AtomicReference<>();
        Compte.connecter(contexte, courriel, motDePasse, etape::set);
        attendre(() -> etape.get() != null);
        String defi = etape.getAndSet(null).defi;
        Compte.verifier(contexte, defi, code(courriel), courriel, etape::set);
        attendre(() -> etape.get() != null);
        if (etape.get().etape != Compte.Resultat.Etape.SESSION) throw new AssertionError(etape.get().message);
    }

    /** Lance la synchro comme le système et attend qu'elle ait fini. */
    static void synchroniser() throws InterruptedException {
        if (!org.robolectric.Robolectric.buildService(SynchroJob.class).create().get().onStartJob(null)) {
            throw new AssertionError("la synchro n'a rien lancé");
        }
        attendre(() -> !Essai.drapeau(SynchroJob.class, "enCours"));
    }

    /** Connexion par le formulaire de l'appli : courriel, mot de passe, puis le code reçu. */
    static void formulaire(View racine, String courriel, String motDePasse) throws InterruptedException {
        Essai.saisir(racine, Textes.COURRIEL, courriel);
        Essai.saisir(racine, Textes.MOT_DE_PASSE, motDePasse);
        Essai.toucher(racine, Textes.SE_CONNECTER);
        attendre(() -> Essai.trouver(racine, Textes.CODE_RECU) != null);
        Essai.saisir(racine, Textes.CODE_RECU, code(courriel));
        Essai.toucher(racine, Textes.SE_CONNECTER);
    }

    /** Attend que l'écran montre ce texte. */
    static void attendre(View racine, String texte) throws InterruptedException {
        attendre(() -> Essai.ecran(racine).contains(texte));
    }

    /** Laisse passer les appels réseau de l'appli et leurs suites sur le fil principal. */
    static void attendre(BooleanSupplier fini) throws InterruptedException {
        for (int i = 0; i < 1000 && !fini.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!fini.getAsBoolean()) throw new AssertionError("l'appel au serveur n'a pas abouti");
    }
}
