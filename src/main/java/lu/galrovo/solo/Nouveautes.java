/*
 * Parses a JSON release-notes document into entries and decides whether to show them. lire walks a
 * non-empty array of objects, cleans each version, date and sentence, and throws
 * IllegalArgumentException on the first bad element, so callers get either every entry or none.
 * montrer then compares the running version with the last one seen and looks for a matching entry.
 */
package lu.galrovo.solo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Nouveautés lues depuis un document JSON. Un document hors format est rejeté
 *  entier, jamais affiché à moitié. */
final class Nouveautes {
    /**
     * Accepts only four, two and two digits separated by hyphens, with nothing before or after.
     */
    private static final Pattern DATE = Pattern.compile("^(\\d{4})-(\\d{2})-(\\d{2})$");

    private Nouveautes() { }

    static final class Entree {
        final String version;
        /** Libellé prêt à l'affichage (JJ/MM/AAAA). */
        final String date;
        final List<String> conducteur;

        Entree(String version, String date, List<String> conducteur) {
            this.version = version;
            this.date = date;
            this.conducteur = conducteur;
        }
    }

    static List<Entree> lire(String texte) {
        Object racine;
        try {
            // Any parse failure becomes IllegalArgumentException, so callers handle a single
            // exception type.
            racine = Adresses.Json.lire(texte);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("nouveautés illisibles", e);
        }
        // The root must be a non-empty array; an empty one is rejected rather than showing
        // nothing.
        if (!(racine instanceof List) || ((List<?>) racine).isEmpty()) {
            throw new IllegalArgumentException("nouveautés hors format");
        }
        List<Entree> entrees = new ArrayList<>();
        for (Object element : (List<?>) racine) {
            if (!(element instanceof Map)) {
                throw new IllegalArgumentException("entrée hors format");
            }
            Map<?, ?> brut = (Map<?, ?>) element;
            // LieuxEmployeur.propre, here with a limit of 20, gives null for an unusable version,
            // and null rejects the entry.
            String version = LieuxEmployeur.propre(brut.get("version"), 20);
            Object dateBrute = brut.get("date");
            // A missing or non-string date is matched as an empty string, which the pattern
            // rejects.
            Matcher date = DATE.matcher(dateBrute instanceof String ? (String) dateBrute : "");
            if (version == null || !date.matches() || !(brut.get("conducteur") instanceof List)) {
                throw new IllegalArgumentException("entrée hors format");
            }
            List<String> phrases = new ArrayList<>();
            for (Object phrase : (List<?>) brut.get("conducteur")) {
                String propre = LieuxEmployeur.propre(phrase, 1000);
                // One bad sentence rejects the whole document, not just that sentence.
                if (propre == null) throw new IllegalArgumentException("phrase hors format");
                phrases.add(propre);
            }
            entrees.add(new Entree(version,
                    date.group(3) + "/" + date.group(2) + "/" + date.group(1),
                    Collections.unmodifiableList(phrases)));
        }
        return entrees;
    }

    /** Montre les nouveautés quand la version courante diffère de la dernière vue et
     *  qu'une entrée lui correspond. Sans version déjà vue, une première installation
     *  ne les montre pas. */
    static boolean montrer(String courante, String deja, boolean premiereInstallation,
            List<Entree> entrees) {
        // With no version seen yet, a first install shows nothing, while an update shows notes if
        // an entry exists.
        if (courante == null || courante.equals(deja) || (deja == null && premiereInstallation)) {
            return false;
        }
        for (Entree entree : entrees) {
            if (courante.equals(entree.version)) return true;
        }
        return false;
    }
}
