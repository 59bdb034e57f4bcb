package lu.galrovo.solo;

/**
 * La décision prise à chaque lecture du badge, sans Android.
 */
final class RegleBadge {
    /**
     * Délai au-delà duquel une nouvelle lecture du même mode termine le trajet.
     */
    static final long DOUBLE_LECTURE_MS = 5_000;

    private RegleBadge() {
    }

    /**
     * Ce qu'il faut faire en recevant une lecture.
     */
    static Decision decider(Mode actuel, boolean inconnueConfirme, Mode nouveau,
        long depuisLecture, long maintenant) {
        // Defaults position to false.
        return decider(actuel, inconnueConfirme, nouveau, depuisLecture, maintenant, false);
    }

    static Decision decider(Mode actuel, boolean inconnueConfirme, Mode nouveau,
        long depuisLecture, long maintenant, boolean position) {
        // A second mark of 0 leaves depuisLecture deciding, as long as that value is not negative.
        return decider(actuel, inconnueConfirme, nouveau, depuisLecture, 0,
            maintenant, position);
    }

    /**
     * @param depuisSignalement second repère de temps, le plus récent des deux
     *        compte.
     */
    static Decision decider(Mode actuel, boolean inconnueConfirme, Mode nouveau,
        long depuisLecture, long depuisSignalement, long maintenant, boolean position) {
        // Avec une position, le mode se fixe sans autre examen.
        if (actuel != null && nouveau != null && position)
            return Decision.FIXER;
        // The later of the two marks counts.
        long depuis = Math.max(depuisLecture, depuisSignalement);
        // actuel is the mode asked for and nouveau the one under way (ConfirmationActivity): with
        // nothing asked for (the end gesture), a trip under way ends, and no trip means nothing.
        if (actuel == null) return nouveau == null ? Decision.RIEN : Decision.TERMINER;
        // The same mode again ends the trip only after more than 5 s since the later mark: 5 000
        // ms gives DEJA_EN_COURS, 5 001 ends it.
        if (nouveau == actuel && inconnueConfirme
            && maintenant - depuis > DOUBLE_LECTURE_MS)
            return Decision.TERMINER;
        if (nouveau == actuel) return Decision.DEJA_EN_COURS;
        return Decision.DEMARRER;
    }

    /**
     * Si le trajet démarré peut reprendre celui qui vient d'être quitté.
     */
    static boolean reprenable(String idQuitte, long finQuittee, long maintenant,
        String idDemarre, long debutDemarre, long depart) {
        // A null id never resumes. The new trip must have started no later than depart, and the
        // left one's end must still be after now.
        return idQuitte != null
            && idQuitte.equals(idDemarre)
            && debutDemarre <= depart
            && finQuittee > maintenant;
    }

    enum Decision { RIEN, TERMINER, DEJA_EN_COURS, DEMARRER, FIXER }
}
