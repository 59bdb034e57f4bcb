package lu.galrovo.solo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.AEADBadTagException;

/**
 * Copie locale chiffree des lieux employeur. La reponse utilise la version connue
 * et n'est relue qu'apres six heures, sauf rafraichissement force.
 */
final class ListeEmployeur {

    static final String CHEMIN = "/api/conducteur/lieux-employeur";
    static final long DELAI_MS = 6L * 60 * 60 * 1000;
    private static final String FICHIER = "lieux-employeur.v1";
    private static final String PREFERENCES = "galrovo_solo_liste";
    private static final String PROPRIETAIRE = "proprietaire";
    private static final String DERNIER = "dernier";

    private static final Coffre COFFRE = new Coffre(
            () -> Cles.obtenir("galrovo_solo_journal_v1"), "galrovo-solo-lieux-employeur");
    /**
     * A single worker runs all requests and completions in order, one at a time.
     */
    private static final ExecutorService RESEAU = Executors.newSingleThreadExecutor();
    private static final Handler PRINCIPAL = new Handler(Looper.getMainLooper());

    private static boolean enCours;
    private static boolean lue;
    private static boolean sessionPerdue;
    private static LieuxEmployeur enMemoire;
    /** La copie n'est completee qu'une fois par lancement. */
    private static boolean completeeCeLancement;
    private static int generation;

    private ListeEmployeur() {
    }

    private static AtomicFile fichier(Context c) {
        return new AtomicFile(new File(c.getFilesDir(), FICHIER));
    }

    private static SharedPreferences preferences(Context c) {
        return c.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** Liste vide hors connexion ou apres une session perdue. */
    static synchronized List<LieuxEmployeur.Lieu> lieux(Context c) {
        // Unlike nombre, this returns nothing when disconnected or after a 401, even though a copy
        // exists.
        if (!Compte.connecte(c) || sessionPerdue) return Collections.emptyList();
        LieuxEmployeur liste = copie(c);
        return liste == null ? Collections.emptyList() : liste.lieux;
    }

    /** Apercu de liste: copie en memoire d'abord, puis lecture chiffree du disque au premier besoin. */
    static synchronized int nombre(Context c) {
        LieuxEmployeur liste = copie(c);
        return liste == null ? 0 : liste.lieux.size();
    }

    private static LieuxEmployeur copie(Context c) {
        String enregistre = preferences(c).getString(PROPRIETAIRE, null);
        String courant = MemoireLieux.proprietaire(c);
        // When the stored owner differs from the current non-empty one, everything is erased
        // before reading. An empty current owner never triggers this.
        if (enregistre != null && !courant.isEmpty() && !enregistre.equals(courant)) oublier(c);
        // lue also caches a missing copy, as null, until oublier or the next write.
        if (lue) return enMemoire;
        AtomicFile file = fichier(c);
        if (!file.getBaseFile().exists()) {
            lue = true;
            return null;
        }
        try (FileInputStream in = file.openRead()) {
            // The whole file is read into one array sized from its length. The loop handles short
            // reads and stops early at end of file.
            int taille = (int) file.getBaseFile().length();
            byte[] donnees = new byte[taille];
            int lu = 0;
            while (lu < taille) {
                int r = in.read(donnees, lu, taille - lu);
                if (r < 0) break;
                lu += r;
            }
            enMemoire = LieuxEmployeur.depuisTexte(
                    COFFRE.dechiffrer(new String(donnees, 0, lu, StandardCharsets.UTF_8)));
            lue = true;
        } catch (AEADBadTagException
                 | IllegalArgumentException e) {
            // Copie illisible: on l'efface pour la reprendre au prochain rafraichissement.
            file.delete();
            preferences(c).edit().remove(DERNIER).apply();
            lue = true;
        } catch (IOException | GeneralSecurityException | RuntimeException ignore) {
            // Other failures leave lue false, so the next call tries to read the file again.
            return null;
        }
        return enMemoire;
    }

    private static void ecrire(Context c, LieuxEmployeur liste) {
        enMemoire = liste;
        lue = true;
        AtomicFile file = fichier(c);
        FileOutputStream out = null;
        try {
            byte[] donnees = COFFRE.chiffrer(liste.versTexte())
                    .getBytes(StandardCharsets.UTF_8);
            out = file.startWrite();
            out.write(donnees);
            file.finishWrite(out);
            // The owner is recorded only after a successful write.
            preferences(c).edit().putString(PROPRIETAIRE,
                    MemoireLieux.proprietaire(c)).apply();
        } catch (IOException | GeneralSecurityException | RuntimeException ignore) {
            // La copie en memoire reste; le disque sera reecrit a la prochaine occasion.
            if (out != null) file.failWrite(out);
        }
    }

    /** Efface la copie et les preferences, et invalide les rafraichissements en cours. */
    static synchronized void oublier(Context c) {
        // Raising the generation makes the posted result of any refresh started earlier get
        // dropped.
        generation++;
        enMemoire = null;
        lue = true;
        sessionPerdue = false;
        fichier(c).delete();
        preferences(c).edit().clear().apply();
    }

    private static void remplacer(Context c, LieuxEmployeur liste) {
        sessionPerdue = false;
        // An empty list deletes the file instead of writing it. The owner and DERNIER preferences
        // are left as they were.
        if (liste.lieux.isEmpty()) {
            enMemoire = null;
            lue = true;
            fichier(c).delete();
        } else {
            ecrire(c, liste);
        }
    }

    /** Applique un code de reponse autre que 200; vrai si la liste est consideree a jour. */
    static synchronized boolean appliquer(Context c, int code) {
        if (code == 304) {
            // Copie inchangee: elle reste valable.
            sessionPerdue = false;
            return true;
        }
        // These codes erase the local copy and still count as up to date. A 401 keeps the copy but
        // hides it from lieux until a later successful answer.
        if (code == SynchroJob.SUSPENDU || code == 400 || code == 403 || code == 404) {
            oublier(c);
            return true;
        }
        if (code == 401) sessionPerdue = true;
        return false;
    }

    /**
     * Recharge la liste depuis le serveur si la derniere lecture a plus de six heures,
     * ou si le rafraichissement est force.
     */
    static void rafraichir(Context c, boolean force) {
        Context contexte = c.getApplicationContext();
        String session = Compte.lire(contexte, "session");
        long maintenant = System.currentTimeMillis();
        long dernier = preferences(contexte).getLong(DERNIER, 0);
        final int lancement;
        final String version;
        synchronized (ListeEmployeur.class) {
            // This throttles to one refresh per six hours (21600000 ms). A clock set back before
            // DERNIER lets a refresh through.
            if (!Api.synchroActive(contexte) || enCours || session == null
                    || SuiviService.etat() != null
                    || (!force && dernier > 0 && maintenant >= dernier
                    && maintenant - dernier < DELAI_MS)) {
                return;
            }
            enCours = true;
            // The generation is captured so the result can be discarded if oublier ran during the
            // request.
            lancement = generation;
            LieuxEmployeur courant = copie(contexte);
            version = courant == null ? null : courant.version;
        }
        RESEAU.execute(() -> {
            Api.Reponse reponse = null;
            LieuxEmployeur fraiche = null;
            try {
                // Si le serveur refuse faute d'employeur et n'en indique qu'un,
                // la requete est refaite pour cet employeur.
                String chemin = CHEMIN;
                // At most two requests are made. The second only happens when the first returned
                // 400 on the base path and its body names a single employer.
                for (int tentative = 0; tentative < 2; tentative++) {
                    reponse = Api.get(contexte, chemin, session, version, Api.TAILLE_MAX_LISTE);
                    String identifiant = reponse.code == 400 && chemin.equals(CHEMIN)
                            ? LieuxEmployeur.employeurUnique(reponse.corps) : null;
                    if (identifiant == null) break;
                    chemin = CHEMIN + "?employeur=" + identifiant;
                }
                if (reponse.code == 200) {
                    fraiche = LieuxEmployeur.lire(reponse.corps);
                    // Complete avec la base d'adresses si elle est deja prete.
                    Adresses base = BaseAdresses.paquetPret();
                    if (base != null) fraiche.completer(base);
                }
            } catch (IOException | RuntimeException ignore) {
                reponse = null;
                fraiche = null;
            }
            final Api.Reponse recue = reponse;
            final LieuxEmployeur liste = fraiche;
            PRINCIPAL.post(() -> {
                boolean synchronisee = false;
                synchronized (ListeEmployeur.class) {
                    enCours = false;
                    // enCours is reset before this early return, so a discarded result never
                    // blocks later refreshes.
                    if (lancement != generation || !Compte.connecte(contexte)) return;
                    if (recue != null) {
                        if (recue.code == 200) {
                            synchronisee = liste != null;
                            if (liste != null) remplacer(contexte, liste);
                        } else synchronisee = appliquer(contexte, recue.code);
                    }
                    // Une reponse a ete lue et traitee: le cadencement
                    // part de l'horloge locale.
                    if (recue != null && (synchronisee || recue.code != 200)) {
                        preferences(contexte).edit().putLong(DERNIER, maintenant).apply();
                    }
                }
            });
        });
    }

    /**
     * Complete une fois par lancement la copie locale avec la base d'adresses,
     * hors du fil principal, quand des lieux n'ont pas encore de point.
     */
    static void completerLaCopie(Context c) {
        Context contexte = c.getApplicationContext();
        Adresses base = BaseAdresses.paquetPret();
        final LieuxEmployeur source;
        synchronized (ListeEmployeur.class) {
            // This shares enCours with rafraichir, so the two never run together.
            // completeeCeLancement is set before the work, so a failed completion is not retried
            // in this process.
            source = base == null || enCours || completeeCeLancement ? null : copie(contexte);
            if (source == null || !source.sansPointRestant()) return;
            enCours = true;
            completeeCeLancement = true;
        }
        // Le travail se fait sur une copie separee; elle n'est ecrite que si
        // la liste en memoire a encore la meme version.
        LieuxEmployeur copie = LieuxEmployeur.depuisTexte(source.versTexte());
        RESEAU.execute(() -> {
            try {
                copie.completer(base);
            } catch (RuntimeException ignore) {
                // Une erreur laisse la copie telle quelle.
            }
            PRINCIPAL.post(() -> {
                synchronized (ListeEmployeur.class) {
                    enCours = false;
                    if (enMemoire != null && enMemoire.version.equals(copie.version)) {
                        ecrire(contexte, copie);
                    }
                }
            });
        });
    }
}
