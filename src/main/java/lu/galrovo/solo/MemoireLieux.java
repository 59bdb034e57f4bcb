package lu.galrovo.solo;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.AEADBadTagException;

/** Mémoire des lieux professionnels, chiffrée et propre au compte. */
final class MemoireLieux {

    private static final String FICHIER = "lieux.v1";
    private static final String PREFERENCES = "galrovo_solo_lieux";
    /** Empreinte du compte propriétaire. */
    private static final String PROPRIETAIRE = "proprietaire";

    /**
     * Same key source as the other encrypted stores; the second argument is what differs between
     * this file and theirs.
     */
    private static final Coffre COFFRE = new Coffre(
            () -> Cles.obtenir("galrovo_solo_journal_v1"), "galrovo-solo-lieux");

    /**
     * Cached copy loaded by memoire(). Null means not loaded yet, forgotten, or the last read
     * failed, and the next call then reads the file again.
     */
    private static LieuxMemorises memoire;

    /**
     * Propositions en attente par trajet, pour l'arrivée comme pour le
     * signal de départ. Jetées à l'effacement local et à la déconnexion.
     */
    private static final Map<String, LieuxMemorises.Connu> ARRIVEES = new HashMap<>();
    private static final Map<String, LieuxMemorises.Connu> SIGNAUX = new HashMap<>();

    private MemoireLieux() {
    }

    private static AtomicFile fichier(Context contexte) {
        return new AtomicFile(new File(contexte.getFilesDir(), FICHIER));
    }

    private static SharedPreferences preferences(Context contexte) {
        return contexte.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** Mémoire, chargée une fois ; {@code null} si la lecture échoue. */
    static synchronized LieuxMemorises memoire(Context contexte) {
        // The owner check runs before the cached copy is returned, so a change of account drops
        // the cache even when it is already loaded.
        verifierProprietaire(contexte);
        if (memoire != null) {
            return memoire;
        }
        AtomicFile fichier = fichier(contexte);
        LieuxMemorises lus = new LieuxMemorises();
        if (fichier.getBaseFile().exists()) {
            try (FileInputStream entree = fichier.openRead()) {
                // The whole file is read in one buffer. If the stream ends early, only the bytes
                // actually read are decoded.
                int taille = (int) fichier.getBaseFile().length();
                byte[] octets = new byte[taille];
                int lu = 0;
                while (lu < taille) {
                    int n = entree.read(octets, lu, taille - lu);
                    if (n < 0) {
                        break;
                    }
                    lu += n;
                }
                lus = LieuxMemorises.depuisTexte(COFFRE.dechiffrer(new String(octets, 0, lu,
                        StandardCharsets.UTF_8)));
            } catch (AEADBadTagException | IllegalArgumentException donneesIllisibles) {
                // A wrong tag or malformed content deletes the file and leaves an empty memory.
                // Other failures, such as I/O or an unavailable key, return null without caching
                // and keep the file, so a later call retries.
                fichier.delete();
            } catch (IOException | GeneralSecurityException | RuntimeException incident) {
                return null;
            }
        }
        memoire = lus;
        // Expired entries are dropped at load time. The file is rewritten only when purger reports
        // a change.
        if (memoire.purger(System.currentTimeMillis(), ZoneId.systemDefault())) {
            ecrire(contexte);
        }
        return memoire;
    }

    /** Textes des lieux mémorisés. */
    static synchronized List<String> textes(Context contexte) {
        List<String> textes = new ArrayList<>();
        for (LieuxMemorises.Entree entree : entrees(contexte)) {
            textes.add(entree.texte);
        }
        return textes;
    }

    /** Entrées mémorisées. */
    static List<LieuxMemorises.Entree> entrees(Context contexte) {
        LieuxMemorises memoire = memoire(contexte);
        // This hands out the memory's own list, not a copy.
        return memoire == null ? Collections.emptyList() : memoire.entrees;
    }

    private static void ecrire(Context contexte) {
        LieuxMemorises memoire = MemoireLieux.memoire;
        if (memoire == null) {
            return;
        }
        AtomicFile fichier = fichier(contexte);
        // On this path the owner preference is left as it was.
        if (memoire.entrees.isEmpty() && memoire.exclus.isEmpty()) {
            /* Plus aucun lieu ni trajet exclu : le fichier disparaît. */
            fichier.delete();
            return;
        }
        FileOutputStream sortie = null;
        try {
            // Encryption runs before startWrite, so a failure there leaves the existing file
            // untouched. failWrite is only called once a stream was opened.
            byte[] octets = COFFRE.chiffrer(memoire.versTexte()).getBytes(StandardCharsets.UTF_8);
            sortie = fichier.startWrite();
            sortie.write(octets);
            fichier.finishWrite(sortie);
            /* Le propriétaire n'est inscrit qu'après une écriture réussie. */
            preferences(contexte).edit().putString(PROPRIETAIRE, proprietaire(contexte)).apply();
        } catch (IOException | GeneralSecurityException | RuntimeException incident) {
            if (sortie != null) {
                fichier.failWrite(sortie);
            }
        }
    }

    /** Empreinte SHA-256 du courriel normalisé du compte courant ; vide sans courriel. */
    static String proprietaire(Context contexte) {
        String courriel = Compte.lire(contexte, "courriel");
        if (courriel == null) {
            return "";
        }
        // Normalisation makes " Alice@X " and "alice@x" give the same fingerprint.
        return Adresses.sha256(courriel.trim().toLowerCase(Locale.ROOT)
                .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Les lieux sont propres au compte qui les a appris : sous un autre
     * compte, tout est oublié.
     */
    private static void verifierProprietaire(Context contexte) {
        String enregistre = preferences(contexte).getString(PROPRIETAIRE, null);
        String maintenant = proprietaire(contexte);
        // No recorded owner, or no current email (empty fingerprint), keeps the memory. Only two
        // non-empty, different fingerprints trigger oublier.
        if (enregistre != null && !enregistre.isEmpty() && !maintenant.isEmpty()
                && !enregistre.equals(maintenant)) {
            oublier(contexte);
        }
    }

    /**
     * Mémorise l'arrivée d'un trajet professionnel hors domicile avec son
     * motif. Retourne {@code true} si la mémoire a retenu le lieu.
     */
    static synchronized boolean memoriserDepuis(Context contexte, Trajet trajet, List<double[]> points) {
        // Of the points, only their presence is checked here.
        if (trajet.mode != Mode.PRO || trajet.arriveeDomicile || trajet.arrivee == null
                || trajet.motif == null || trajet.motif.isBlank() || points == null || points.isEmpty()) {
            return false;
        }
        LieuxMemorises memoire = memoire(contexte);
        // Trips excluded by trajetReclasse are never learnt again.
        if (memoire == null || memoire.estExclu(trajet.id)) {
            return false;
        }
        // A null result means the place was not retained, and nothing is written.
        if (memoire.memoriser(trajet.arrivee, trajet.motif, trajet.id,
                System.currentTimeMillis(), ZoneId.systemDefault()) == null) {
            return false;
        }
        ecrire(contexte);
        return true;
    }

    /**
     * Ajout manuel d'un lieu. {@code false} si la mémoire est illisible ou
     * n'a pas retenu le lieu.
     */
    static synchronized boolean ajouter(Context contexte, String libelle, String texte, String origine) {
        LieuxMemorises memoire = memoire(contexte);
        if (memoire == null || memoire.ajouter(libelle, texte, origine,
                System.currentTimeMillis(), ZoneId.systemDefault()) == null) {
            return false;
        }
        ecrire(contexte);
        return true;
    }

    /** Change le motif associé. {@code false} si le lieu a disparu. */
    static synchronized boolean changerMotif(Context contexte, String identifiant, String motif) {
        LieuxMemorises memoire = memoire(contexte);
        LieuxMemorises.Entree entree = memoire == null ? null : memoire.entree(identifiant);
        if (entree == null) {
            return false;
        }
        entree.motif = LieuxPro.borner(motif);
        ecrire(contexte);
        return true;
    }

    /** Note le mois du dernier usage d'un lieu. */
    static synchronized void utiliser(Context contexte, String identifiant) {
        LieuxMemorises memoire = memoire(contexte);
        LieuxMemorises.Entree entree = memoire == null ? null : memoire.entree(identifiant);
        if (entree != null) {
            entree.dernierUsage = LieuxMemorises.mois(System.currentTimeMillis(), ZoneId.systemDefault());
            ecrire(contexte);
        }
    }

    /**
     * Trajet reclassé : ses propositions sont jetées et il est exclu de
     * l'apprentissage. Avec {@code retirerCrees}, les lieux appris depuis ce
     * trajet sont aussi retirés.
     */
    static synchronized void trajetReclasse(Context contexte, Trajet trajet, boolean retirerCrees) {
        // Pending proposals are dropped even when the memory is unreadable.
        ARRIVEES.remove(trajet.id);
        SIGNAUX.remove(trajet.id);
        LieuxMemorises memoire = memoire(contexte);
        if (memoire == null) {
            return;
        }
        // The exclusion alone keeps the file alive: ecrire deletes it only when both entries and
        // exclus are empty.
        memoire.exclure(trajet.id);
        if (retirerCrees) {
            memoire.retirerCreesPar(trajet.id);
        }
        ecrire(contexte);
    }

    static synchronized void supprimer(Context contexte, String identifiant) {
        LieuxMemorises memoire = memoire(contexte);
        if (memoire != null) {
            memoire.supprimer(identifiant);
            ecrire(contexte);
        }
    }

    static synchronized void toutEffacer(Context contexte) {
        LieuxMemorises memoire = memoire(contexte);
        if (memoire == null) {
            /* Mémoire illisible : on repart d'une mémoire vide. */
            MemoireLieux.memoire = new LieuxMemorises();
            fichier(contexte).delete();
        } else {
            memoire.toutEffacer();
            ecrire(contexte);
        }
        oublierPropositions();
    }

    /** Efface tout localement. */
    static synchronized void oublier(Context contexte) {
        // Null forces a reload, which finds no file and starts empty. Clearing the preferences
        // also drops the owner, so the next successful write records the current account.
        memoire = null;
        fichier(contexte).delete();
        preferences(contexte).edit()
                .clear()
                .apply();
        oublierPropositions();
    }

    /**
     * Proposals live only in memory, keyed by trip id. A second put for the same trip replaces the
     * first.
     */
    static void poserArrivee(String identifiant, LieuxMemorises.Connu connu) {
        ARRIVEES.put(identifiant, connu);
    }

    static LieuxMemorises.Connu arrivee(String identifiant) {
        return ARRIVEES.get(identifiant);
    }

    /** Jeter la proposition d'un trajet une fois le choix fait. */
    static void retirerArrivee(String identifiant) {
        ARRIVEES.remove(identifiant);
    }

    static void poserSignal(String identifiant, LieuxMemorises.Connu connu) {
        SIGNAUX.put(identifiant, connu);
    }

    static LieuxMemorises.Connu signal(String identifiant) {
        return SIGNAUX.get(identifiant);
    }

    static void retirerSignal(String identifiant) {
        SIGNAUX.remove(identifiant);
    }

    static void oublierPropositions() {
        ARRIVEES.clear();
        SIGNAUX.clear();
    }
}
