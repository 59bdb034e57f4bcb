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
    static Decision decider(Mode demande, boolean parBadge, Mode enCours,
        long debut, long maintenant) {
        // Defaults typeAuto to false.
        return decider(demande, parBadge, enCours, debut, maintenant, false);
    }

    static Decision decider(Mode demande, boolean parBadge, Mode enCours,
        long debut, long maintenant, boolean typeAuto) {
        // A second mark of 0 leaves debut deciding, as long as that value is not negative.
        return decider(demande, parBadge, enCours, debut, 0,
            maintenant, typeAuto);
    }

    /**
     * @param fixeLe second repère de temps, le plus récent des deux
     *        compte.
     */
    static Decision decider(Mode demande, boolean parBadge, Mode enCours,
        long debut, long fixeLe, long maintenant, boolean typeAuto) {
        // Avec un type encore à fixer, le mode se fixe sans autre examen.
        if (demande != null && enCours != null && typeAuto)
            return Decision.FIXER;
        // The later of the two marks counts.
        long depuis = Math.max(debut, fixeLe);
        // With nothing asked for (the end gesture), a trip under way ends, and no trip means
        // nothing.
        if (demande == null) return enCours == null ? Decision.RIEN : Decision.TERMINER;
        // The same mode again ends the trip only after more than 5 s since the later mark: 5 000
        // ms gives DEJA_EN_COURS, 5 001 ends it.
        if (enCours == demande && parBadge
            && maintenant - depuis > DOUBLE_LECTURE_MS)
            return Decision.TERMINER;
        if (enCours == demande) return Decision.DEJA_EN_COURS;
        return Decision.DEMARRER;
    }

    /**
     * Si le trajet démarré peut reprendre celui qui vient d'être quitté.
     */
    static boolean reprenable(String idQuitte, long repriseJusqua, long maintenant,
        String idDemarre, long debutDemarre, long depart) {
        // A null id never resumes. The new trip must have started no later than depart, and the
        // time to resume the left one must not have run out.
        return idQuitte != null
            && idQuitte.equals(idDemarre)
            && debutDemarre <= depart
            && repriseJusqua > maintenant;
    }

    enum Decision { RIEN, TERMINER, DEJA_EN_COURS, DEMARRER, FIXER }
}
