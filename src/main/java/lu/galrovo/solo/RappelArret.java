/*
 * Tracks one stop through three pieces of state: an anchor position, the time the stop began, and
 * whether the reminder is showing. position() moves the anchor and restarts the timer only for a
 * good fix outside RAYON_M. aRappeler() fires once after DELAI_MS. continuer() restarts the timer
 * on request.
 */
package lu.galrovo.solo;

/**
 * Logique pure de la relance des arrêts prolongés : aucun accès à la localisation ni au
 * temps réel, les positions et instants voyagent en clair. Le rappel est montré une fois
 * l'arrêt prolongé, et l'arrêt repart dès que le conducteur s'éloigne de plus du rayon.
 * Le rayon absorbe l'imprécision du récepteur à l'arrêt.
 */
final class RappelArret {
    /** Durée d'arrêt au-delà de laquelle le rappel est montré. */
    static final long DELAI_MS = 30 * 60_000L;
    static final double RAYON_M = 150;

    /**
     * NaN means no anchor yet; the first accepted fix sets it without reporting a reminder to
     * withdraw.
     */
    private double lat = Double.NaN, lon = Double.NaN;
    private long depuisMs;
    private boolean montre;

    RappelArret(long maintenant) {
        this.depuisMs = maintenant;
    }

    /**
     * Reçoit une position. Une mesure sans précision ou d'une précision au-delà de 30 m
     * est ignorée ; un déplacement au-delà du rayon fait repartir l'arrêt. Vrai lorsqu'un
     * rappel déjà montré est à retirer.
     */
    boolean position(double lat, double lon, float precisionM, long maintenant) {
        // The negated test also rejects NaN accuracy: 0 or NaN is ignored, 30 is accepted, 30.5 is
        // ignored.
        if (!(precisionM > 0) || precisionM > CompteurKm.PRECISION_MAX_M) return false;
        if (!Double.isNaN(this.lat) && Adresses.distance(
                this.lat, this.lon, lat, lon) <= RAYON_M) return false;
        boolean etaitMontre = montre && !Double.isNaN(this.lat);
        this.lat = lat;
        this.lon = lon;
        depuisMs = maintenant;
        montre = false;
        return etaitMontre;
    }

    /** Vrai une seule fois lorsque l'arrêt a duré au-delà du délai. */
    boolean aRappeler(long maintenant) {
        if (montre || maintenant - depuisMs < DELAI_MS) return false;
        montre = true;
        return true;
    }

    /** La durée reprend à zéro et le rappel disparaît jusqu'au suivant. */
    void continuer(long maintenant) {
        depuisMs = maintenant;
        montre = false;
    }
}
