/*
 * Validates and builds hand-entered trips. metres turns kilometre text into metres within fixed
 * bounds. erreur returns the first failing rule's message, or null when the input is valid.
 * chevauche tests the journal for overlaps, and creer builds a finished trip from the checked
 * values.
 */
package lu.galrovo.solo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.UUID;

/** Règles de saisie des trajets faits à la main. */
final class TrajetMain {
    /**
     * The bounds are 100 m to 2 000 000 m, that is 0.1 to 2000 km as the error message says.
     */
    static final long METRES_MIN = 100;
    static final long METRES_MAX = 2_000_000;

    private TrajetMain() {}

    /**
     * Accepts a comma or a dot as the decimal mark. "12,345" gives 12345 and "1.2345" rounds
     * half-up to 1235. "0,0004" rounds to 0 and falls below the minimum. Text that does not parse,
     * or a value too large for a long, gives null.
     */
    static Long metres(String saisie) {
        if (saisie == null) return null;
        try {
            long valeur = new BigDecimal(saisie.trim().replace(',', '.')).multiply(
                    BigDecimal.valueOf(1_000)).setScale(0, RoundingMode.HALF_UP).longValueExact();
            return valeur >= METRES_MIN && valeur <= METRES_MAX ? valeur : null;
        } catch (NumberFormatException | ArithmeticException invalide) { return null; }
    }

    /**
     * The rules are checked in order and the first failure wins; a vehicle is required only when
     * proVehicule is true.
     */
    static String erreur(long debut, long fin, Long metres, boolean proVehicule,
            String vehicule, long maintenant) {
        if (fin <= debut) return "L'arrivée doit être après le départ.";
        if (fin > maintenant) return "Ce trajet ne peut pas être dans le futur.";
        if (metres == null) return "Indiquez un nombre de kilomètres de 0,1 à 2 000.";
        if (proVehicule && (vehicule == null || vehicule.isEmpty())) return "Choisissez le véhicule.";
        return null;
    }

    /** Vrai si un trajet du même véhicule, ou sans véhicule, recouvre l'intervalle. */
    static boolean chevauche(Journal journal, long debut, long fin, String vehicule) {
        // A trip with no vehicle, or a search with no vehicle, is compared with every trip.
        // Intervals that only touch do not overlap: a trip ending at the new start gives t.fin >
        // debut false.
        for (Trajet t : journal.trajets) {
            if (t.vehicule != null && vehicule != null && !t.vehicule.equals(vehicule)) continue;
            if (t.debut < fin && t.fin > debut) return true;
        }
        return false;
    }

    static Trajet creer(Mode mode, long debut, long fin, long metres, String vehicule,
            String depart, String arrivee, String motif, long premiereVersion) {
        // A random UUID gives the id; the trip is then set to finished with a manual start and
        // cause.
        Trajet trajet = new Trajet(UUID.randomUUID().toString(), mode, debut);
        trajet.fin = fin; trajet.metres = metres; trajet.etat = Trajet.Etat.TERMINE;
        trajet.causeFin = Trajet.CAUSE_MANUELLE;
        trajet.demarrage = Trajet.DEMARRAGE_MAIN;
        trajet.vehicule = vehicule;
        // Places and purpose are kept only for PRO trips; private trips drop them.
        if (mode == Mode.PRO) {
            trajet.depart = vide(depart); trajet.arrivee = vide(arrivee); trajet.motif = vide(motif);
        }
        // Starting from version 0, the trip gets max(1, premiereVersion).
        trajet.modifie(premiereVersion);
        return trajet;
    }

    /** Texte nettoyé, ou null s'il est vide. */
    private static String vide(String texte) {
        // A blank or null text becomes null; any other text is trimmed.
        return texte == null || texte.isBlank() ? null : texte.trim();
    }
}
