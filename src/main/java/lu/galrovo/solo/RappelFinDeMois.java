/*
 * Pure date arithmetic and message building for the month-end reminder, shared by the scheduler
 * and the job through JOURS and HEURE. dansLaPeriode decides whether a day falls in the last JOURS
 * days. prochain picks the next firing time from that. texte turns an Etat into a notification
 * message, or null when nothing should be shown.
 */
package lu.galrovo.solo;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

/**
 * Décisions pures du rappel de fin de mois : aucun accès à l'appareil ni au réseau, les
 * dates voyagent en clair, les états viennent d'ailleurs. La période couvre les trois
 * derniers jours du mois ; le rappel reste silencieux lorsque le mois a déjà été validé.
 */
final class RappelFinDeMois {
    /** Nombre de jours rappelés avant la fin du mois. */
    static final int JOURS = 3;
    /** Heure du rappel. */
    static final LocalTime HEURE = LocalTime.of(18, 0);

    private RappelFinDeMois() {}

    static boolean dansLaPeriode(LocalDate date) {
        // In a 31-day month the period is days 29 to 31 (greater than 28); in a 28-day month it is
        // days 26 to 28.
        return date.getDayOfMonth() > date.lengthOfMonth() - JOURS;
    }

    /**
     * Le prochain rappel : aujourd'hui à l'heure dite si la période est en cours et l'heure
     * pas encore passée, sinon demain s'il tombe dans la période, sinon le premier jour de
     * la période du mois de demain.
     */
    static LocalDateTime prochain(LocalDateTime maintenant) {
        LocalDate jour = maintenant.toLocalDate();
        // At exactly 18:00, isBefore is false, so the current day is skipped and the search moves
        // on.
        if (dansLaPeriode(jour) && maintenant.toLocalTime().isBefore(HEURE))
            return jour.atTime(HEURE);
        LocalDate demain = jour.plusDays(1);
        if (dansLaPeriode(demain)) return demain.atTime(HEURE);
        // Example: on day 10 of a 30-day month, tomorrow (day 11) is outside the period, so this
        // gives day 28 of the same month at 18:00. On a month's last day, tomorrow lies in the
        // next month and this gives that month's first period day.
        return demain.withDayOfMonth(demain.lengthOfMonth() - JOURS + 1).atTime(HEURE);
    }

    /** L'état du carnet pour un mois. */
    static final class Etat {
        /**
         * estime marks a locally estimated state, which changes only the wording when nothing is
         * missing.
         */
        final boolean valide, releveFait, ecartReleves, attenteEmployeur, estime;
        final int motifsManquants, ecartsADeclarer;

        Etat(boolean valide, boolean releveFait, int motifsManquants, int ecartsADeclarer,
                boolean ecartReleves, boolean attenteEmployeur, boolean estime) {
            this.valide = valide;
            this.releveFait = releveFait;
            this.motifsManquants = motifsManquants;
            this.ecartsADeclarer = ecartsADeclarer;
            this.ecartReleves = ecartReleves;
            this.attenteEmployeur = attenteEmployeur;
            this.estime = estime;
        }
    }

    /** Le texte de la notification ; null lorsque le mois est déjà validé. */
    static String texte(final Etat etat) {
        if (etat.valide) return null;
        List<String> manques = new ArrayList<>();
        if (!etat.releveFait) manques.add("relevé du compteur à faire");
        // Singular or plural wording chosen by count: 1 gives "1 motif", 3 gives "3 motifs".
        if (etat.motifsManquants > 0) manques.add(String.format(
                etat.motifsManquants == 1 ? "%d motif à compléter" : "%d motifs à compléter",
                etat.motifsManquants));
        // A server count of gaps and the reading-gap flag both lead to the same single item.
        if (etat.ecartsADeclarer > 0 || etat.ecartReleves) manques.add("kilomètres à déclarer");
        if (etat.attenteEmployeur) manques.add("demandes en attente de votre employeur");
        // Not validated but nothing listed: the wording depends on whether the state was only
        // estimated locally.
        if (manques.isEmpty()) {
            if (etat.estime) return "Vérifiez votre carnet, puis validez-le le dernier jour du mois.";
            return "Votre carnet est complet : validez-le le dernier jour du mois.";
        }
        String liste = String.join(", ", manques);
        // The list is non-empty here, so its first letter is capitalised and the items are joined
        // by commas into one sentence.
        return Character.toUpperCase(liste.charAt(0)) + liste.substring(1)
                + ". Le carnet se valide le dernier jour du mois.";
    }
}
