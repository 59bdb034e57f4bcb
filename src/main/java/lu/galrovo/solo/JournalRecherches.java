package lu.galrovo.solo;

import android.content.Context;

import java.io.File;

/** Fichier des recherches de lieux, gardé hors sauvegarde. */
final class JournalRecherches {

    private static final String FICHIER = "recherches-lieux.txt";

    private JournalRecherches() { }

    /** Efface le fichier ; s'il résiste, il sera effacé à la sortie. */
    static synchronized void effacer(Context contexte) {
        // Synchronized so concurrent callers do not race on the same file.
        File fichier = new File(contexte.getNoBackupFilesDir(), FICHIER);
        if (fichier.exists() && !fichier.delete()) fichier.deleteOnExit();
    }
}
