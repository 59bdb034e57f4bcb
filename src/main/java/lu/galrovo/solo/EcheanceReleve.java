package lu.galrovo.solo;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

/**
 * L'échéance du relevé kilométrique, au dernier jour de chaque mois.
 */
final class EcheanceReleve {
    private EcheanceReleve() {
    }

    /** Le dernier jour du mois de la date donnée. */
    static LocalDate dernierJour(LocalDate date) {
        return date.withDayOfMonth(date.lengthOfMonth());
    }

    /** La dernière fin de mois atteinte : la date elle-même si c'en est une, sinon la fin du mois
     *  précédent. */
    static LocalDate echeance(LocalDate date) {
        if (date.equals(dernierJour(date))) {
            return date;
        }
        // For example, 15 March gives the last day of February, while 31 March gives 31 March.
        // minusMonths clamps the day to the shorter month.
        return dernierJour(date.minusMonths(1));
    }

    /**
     * Faut-il réclamer ce relevé ? Oui si le dernier relevé connu précède l'échéance.
     */
    static boolean due(LocalDate aujourdhui, LocalDate dernier) {
        // With no known reading (null), a reading is never due.
        return dernier != null && dernier.isBefore(echeance(aujourdhui));
    }

    /**
     * Nombre de jours d'ici au dernier jour du mois.
     */
    static long joursRestants(LocalDate aujourdhui) {
        // This is 0 on the last day. For example, 15 April gives 15.
        return ChronoUnit.DAYS.between(aujourdhui, dernierJour(aujourdhui));
    }
}
