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

    static boolean estLaVoiture(String adresseVoiture, String adresseAppareil) {
        // A null or empty address never matches. Locale.ROOT keeps case folding independent of
        // the device language.
        return adresseVoiture != null && adresseAppareil != null && !adresseVoiture.isEmpty()
            && adresseVoiture.toUpperCase(Locale.ROOT).equals(adresseAppareil.toUpperCase(Locale.ROOT));
    }

    /**
     * S'il faut proposer de retenir une nouvelle adresse de voiture.
     */
    static boolean proposerNouvelleAdresse(String adresseVoiture, String nomVoiture,
        String adresseAppareil, String nomAppareil, boolean appaire,
        Set<String> refusees) {
        // refusees is compared with an upper-cased address, so it must hold addresses in upper
        // case.
        return appaire && adresseVoiture != null && adresseAppareil != null
            && nomVoiture != null && !nomVoiture.isEmpty()
            && nomVoiture.equals(nomAppareil)
            && !estLaVoiture(adresseVoiture, adresseAppareil)
            && !refusees.contains(adresseAppareil.toUpperCase(Locale.ROOT));
    }

    /**
     * Le libellé à proposer pour chaque voiture déjà connue. S'il est vide,
     * l'adresse le remplace ; s'il est porté par plusieurs voitures, la fin de
     * l'adresse les distingue.
     */
    static List<String[]> libelles(List<String[]> voitures,
        Set<String> connectees) {
        // Counts each label, with a null label counted as empty.
        Map<String, Integer> pluriel = new HashMap<>();
        for (String[] voiture : voitures) {
            String libelle = voiture[0] == null ? "" : voiture[0];
            pluriel.merge(libelle, 1, Integer::sum);
        }
        // Two passes keep every car exactly once: addresses in connectees (upper case, as
        // compared) first, then the rest, each group in input order. Every address must be
        // non-null.
        List<String[]> ordonnees = new ArrayList<>();
        // Les adresses de l'ensemble passent en tête.
        for (boolean connectee : new boolean[]{true, false})
            for (int index = 0; index < voitures.size(); index++) {
                String libelle = voitures.get(index)[0];
                String adresse = voitures.get(index)[1];
                if (connectees.contains(adresse.toUpperCase(Locale.ROOT))
                    == connectee) {
                    // Two cars labelled Clio with addresses 00:11:22:33:44:55 and
                    // 00:11:22:33:66:77 give "Clio (…:44:55)" and "Clio (…:66:77)". An address
                    // under six characters is kept whole.
                    if (libelle == null || libelle.isEmpty()) libelle = adresse;
                    else if (pluriel.get(libelle) > 1)
                        libelle += " (…" + adresse.substring(Math.max(0, adresse.length() - 6))
                            + ")";
                    // The first element is the car's position in the input, as text, not its rank
                    // in the result.
                    ordonnees.add(new String[]{String.valueOf(index), libelle});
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
    static boolean terminer(long maintenant, long moteurCoupe) {
        // Thirty seconds or more after the engine cut: 30 000 ms counts, 29 999 does not.
        return maintenant - moteurCoupe >= IMMOBILE_MS;
    }

    /** Délai de reprise d'un trajet. */
    static final long REPRISE_MS = 15 * 60 * 1000;
}
