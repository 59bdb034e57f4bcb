package lu.galrovo.solo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Le choix de la voiture et la fin du trajet, sans Android. */
final class RegleVoiture {
    private RegleVoiture() {
    }

    static boolean estLaVoiture(String plaque, String plaqueVoiture) {
        // A null or empty plate never matches. Locale.ROOT keeps case folding independent of the
        // device language.
        return plaque != null && plaqueVoiture != null && !plaque.isEmpty()
            && plaque.toUpperCase(Locale.ROOT).equals(plaqueVoiture.toUpperCase(Locale.ROOT));
    }

    /**
     * S'il faut proposer de retenir une nouvelle adresse de voiture.
     */
    static boolean proposerNouvelleAdresse(String plaqueTrajet, String adresse,
        String plaqueDepart, String motifDepart, boolean departDomicile,
        Set<String> plaquesConnues) {
        // plaquesConnues is compared with an upper-cased plate, so it must hold plates in upper
        // case.
        return departDomicile && plaqueTrajet != null && plaqueDepart != null
            && adresse != null && !adresse.isEmpty()
            && adresse.equals(motifDepart)
            && !estLaVoiture(plaqueTrajet, plaqueDepart)
            && !plaquesConnues.contains(plaqueDepart.toUpperCase(Locale.ROOT));
    }

    /**
     * Le libellé à proposer pour chaque voiture déjà connue. S'il est vide, la
     * plaque le remplace ; s'il est porté par plusieurs voitures, la fin de la
     * plaque les distingue.
     */
    static List<String[]> libelles(List<String[]> voitures,
        Set<String> departsDomiciliés) {
        // Counts each label, with a null label counted as empty.
        Map<String, Integer> pluriel = new HashMap<>();
        for (String[] voiture : voitures) {
            String libellé = voiture[0] == null ? "" : voiture[0];
            pluriel.merge(libellé, 1, Integer::sum);
        }
        // Two passes keep every car exactly once: plates in departsDomiciliés (upper case, as
        // compared) first, then the rest, each group in input order. Every plate must be non-null.
        List<String[]> ordonnees = new ArrayList<>();
        // Les plaques de l'ensemble passent en tête.
        for (boolean domicilie : new boolean[]{true, false})
            for (int index = 0; index < voitures.size(); index++) {
                String libellé = voitures.get(index)[0];
                String plaque = voitures.get(index)[1];
                if (departsDomiciliés.contains(plaque.toUpperCase(Locale.ROOT))
                    == domicilie) {
                    // Two cars labelled Clio with plates AB-123-CD and XY-987-ZT give "Clio
                    // (…123-CD)" and "Clio (…987-ZT)". A plate under six characters is kept whole.
                    if (libellé == null || libellé.isEmpty()) libellé = plaque;
                    else if (pluriel.get(libellé) > 1)
                        libellé += " (…" + plaque.substring(Math.max(0, plaque.length() - 6))
                            + ")";
                    // The first element is the car's position in the input, as text, not its rank
                    // in the result.
                    ordonnees.add(new String[]{String.valueOf(index), libellé});
                }
            }
        return ordonnees;
    }

    enum Connexion { PROPOSER_DEPART, ANNULER_FIN_EN_ATTENTE, RIEN }

    /**
     * Quoi faire quand la voiture se connecte : annuler une fin en attente, ou
     * proposer un départ.
     */
    static Connexion surConnexion(boolean finEnAttente) {
        return finEnAttente ? Connexion.ANNULER_FIN_EN_ATTENTE
            : Connexion.PROPOSER_DEPART;
    }

    /** Durée d'immobilité à confirmer avant de terminer un enregistrement auto. */
    static final long IMMOBILE_MS = 30 * 1000;

    /**
     * Quand le trajet s'arrête : au plus tard des deux moments.
     */
    static long fin(long moteurCoupeMesure, long dernierPoint) {
        return Math.max(moteurCoupeMesure, dernierPoint);
    }

    /**
     * À l'arrêt depuis assez longtemps pour terminer.
     */
    static boolean terminer(long immobileDepuis, long moteurCoupe) {
        // Thirty seconds or more after the engine cut: 30 000 ms counts, 29 999 does not.
        return immobileDepuis - moteurCoupe >= IMMOBILE_MS;
    }

    /** Délai de reprise d'un trajet. */
    static final long REPRISE_MS = 15 * 60 * 1000;
}
