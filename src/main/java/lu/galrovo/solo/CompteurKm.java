package lu.galrovo.solo;

/**
 * Le décompte des kilomètres parcourus à partir des positions reçues.
 *
 * Pur : pas d'Android là-dedans, tout dépend des points qu'on lui donne. Les mètres s'additionnent
 * en décimales, et ce n'est qu'à [metres()] qu'on les arrondit.
 */
final class CompteurKm {

    /**
     * Écart minimal entre deux points pour compter un déplacement.
     */
    static final double SEUIL_MIN_M = 15;

    /**
     * Au-delà de cette précision, le point est ignoré.
     */
    static final float PRECISION_MAX_M = 30;

    /**
     * Sans déplacement compté pendant 10 minutes, le compteur est tenu pour immobile.
     */
    static final long ARRET_AUTO_MS = 600_000;

    private Point ancre;
    /**
     * La distance cumulée, arrondie seulement à la lecture.
     */
    private double metres;
    /**
     * L'instant du dernier déplacement compté, ou celui donné à la création.
     */
    private long dernierMouvementMs;

    CompteurKm(long departMs) {
        /*
         * ancre nul jusqu'au premier point, qui sert seulement de position de départ.
         */
        dernierMouvementMs = departMs;
    }

    /**
     * Reprend un compteur avec des mètres déjà comptés (jamais négatifs).
     */
    CompteurKm(long departMs, long metresInitiaux) {
        this(departMs);
        // A negative starting total is clamped to 0.
        metres = Math.max(0, metresInitiaux);
    }

    /**
     * Une nouvelle localisation. True si la distance a augmenté : à l'arrêt, les écarts sont sous la
     * précision et rien ne bouge.
     */
    boolean ajouter(Point point) {
        // Written as !(> 0) so that NaN and 0 are rejected too. 30 m passes and 30.1 m does not.
        if (!(point.precisionM > 0) || point.precisionM > PRECISION_MAX_M) return false;

        Point ancre = this.ancre;
        if (ancre == null) {
            this.ancre = point;
            return false;
        }

        double distance = Geo.distanceM(ancre, point);
        // Worked: precisions 12 and 10 give a 22 m threshold, while 5 and 4 give the 15 m floor.
        double seuil = Math.max(SEUIL_MIN_M, ancre.precisionM + point.precisionM);
        if (distance < seuil) return false;

        metres += distance;
        // The anchor moves only on a counted step, so slow drift below the threshold adds up
        // against a fixed anchor instead of being lost.
        this.ancre = point;
        // Uses the point's own time, not the clock.
        dernierMouvementMs = point.instantMs;
        return true;
    }

    long metres() {
        return Math.round(metres);
    }

    long dernierMouvementMs() {
        return dernierMouvementMs;
    }

    /**
     * Vrai si aucun déplacement n'a été compté depuis au moins [ARRET_AUTO_MS].
     */
    boolean immobileDepuisTrop(long maintenantMs) {
        return maintenantMs - dernierMouvementMs >= ARRET_AUTO_MS;
    }
}
