/*
 * Keeps a single Journal in a static field, loaded on first use from an encrypted file in the
 * app's files directory. All entry points synchronize on the class, so loading, clearing and
 * writing never interleave. A file still unreadable after two tries is set aside, incident is set,
 * and an empty journal takes its place. A failed write sets echecEcriture.
 */
package lu.galrovo.solo;

import android.content.Context;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

/** Le journal unique, chiffré sur disque et gardé en mémoire pendant l'usage. */
final class Stockage {
    /**
     * This name is also the prefix of the set-aside copies that vider deletes.
     */
    private static final String FICHIER = "journal.v1";
    private static final Coffre COFFRE = new Coffre(() -> Cles.obtenir("galrovo_solo_journal_v1"),
        "galrovo-solo-journal");
    /**
     * Once loaded it is returned on every later call. Within this class it is only ever assigned
     * when loading.
     */
    private static Journal journal;

    /** Un journal illisible a été mis de côté. */
    static boolean incident;
    /** Une écriture du journal a échoué. */
    static boolean echecEcriture;

    private Stockage() {
    }

    private static AtomicFile fichier(Context context) {
        return new AtomicFile(new File(context.getFilesDir(), FICHIER));
    }

    static synchronized Journal journal(Context context) {
        if (journal != null) return journal;
        AtomicFile fichier = fichier(context);
        // No file yet means a first start: an empty journal, without an incident.
        if (!fichier.getBaseFile().exists()) return journal = new Journal();
        // Deux essais de lecture.
        for (int essai = 1; essai <= 2; essai++) {
            try (FileInputStream entree = fichier.openRead()) {
                byte[] octets = lireTout(entree);
                return journal = Journal.depuisTexte(COFFRE.dechiffrer(
                    new String(octets, StandardCharsets.UTF_8)));
            } catch (IOException | GeneralSecurityException | RuntimeException ignore) {
            }
        }
        // Encore illisible : le fichier est mis de côté avant de repartir d'un
        // journal vide.
        File sauvegarde = new File(context.getFilesDir(), FICHIER + ".illisible-"
            + System.currentTimeMillis());
        // It tries renaming first and falls back to copying. The file is deleted only once it was
        // moved or copied, so if both fail it stays in place.
        if (fichier.getBaseFile().renameTo(sauvegarde) || copier(fichier.getBaseFile(), sauvegarde))
            //noinspection ResultOfMethodCallIgnored
            fichier.getBaseFile().delete();
        incident = true;
        return journal = new Journal();
    }

    private static boolean copier(File origine, File destination) {
        try (FileInputStream entree = new FileInputStream(origine);
            FileOutputStream sortie = new FileOutputStream(destination)) {
            sortie.write(lireTout(entree));
            return true;
        } catch (IOException ignore) {
            return false;
        }
    }

    private static byte[] lireTout(FileInputStream entree) throws IOException {
        ByteArrayOutputStream contenu = new ByteArrayOutputStream();
        byte[] tampon = new byte[8192];
        int lu;
        while ((lu = entree.read(tampon)) != -1) contenu.write(tampon, 0, lu);
        return contenu.toByteArray();
    }

    /**
     * Empties the journal. If no trips remain, the file is deleted, otherwise the rest is written
     * back. The "proprietaire" account entry and every set-aside copy are erased too.
     */
    static synchronized void vider(Context context) {
        Journal journal = journal(context);
        journal.vider();
        // Sans trajets, le fichier n'a plus lieu d'être.
        if (journal.trajets.isEmpty()) fichier(context).delete();
        else enregistrer(context);
        Compte.effacer(context, "proprietaire");
        // Les journaux illisibles mis de côté sont effacés aussi.
        File[] illisibles = context.getFilesDir().listFiles(
            (dossier, nom) -> nom.startsWith(FICHIER + ".illisible-"));
        // listFiles can return null, for example on an I/O error, hence the empty array.
        for (File illisible : illisibles != null ? illisibles : new File[0])
            //noinspection ResultOfMethodCallIgnored
            illisible.delete();
    }

    static synchronized void enregistrer(Context context) {
        // Nothing is written when the journal was never loaded.
        if (journal == null) return;
        AtomicFile fichier = fichier(context);
        FileOutputStream sortie = null;
        try {
            // Encryption runs before startWrite, so an encryption error leaves the existing file
            // untouched. Until finishWrite, AtomicFile writes to a separate file, and failWrite
            // discards that file.
            byte[] chiffre = COFFRE.chiffrer(journal.versTexte()).getBytes(StandardCharsets.UTF_8);
            sortie = fichier.startWrite();
            sortie.write(chiffre);
            fichier.finishWrite(sortie);
        } catch (IOException | GeneralSecurityException | RuntimeException ignore) {
            // Abandonne l'écriture en cours.
            if (sortie != null) fichier.failWrite(sortie);
            // Only ever set to true in this class, never reset.
            echecEcriture = true;
        }
    }
}
