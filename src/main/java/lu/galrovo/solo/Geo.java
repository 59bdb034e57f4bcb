package lu.galrovo.solo;

/**
 * Distances géodésiques entre {@link Point}, sans dépendance Android.
 */
final class Geo {

    /** Rayon moyen de la Terre (m) — approximation sphérique. */
    private static final double RAYON_M = 6_371_008.8;

    private Geo() {}

    /** Distance grand cercle (formule de Haversine), en mètres. */
    static double distanceM(Point a, Point b) {
        double phi1 = Math.toRadians(a.lat);
        double phi2 = Math.toRadians(b.lat);
        double dPhi = phi2 - phi1;
        double dLambda = Math.toRadians(b.lon - a.lon);
        double h = Math.sin(dPhi / 2) * Math.sin(dPhi / 2)
                + Math.cos(phi1) * Math.cos(phi2)
                * Math.sin(dLambda / 2) * Math.sin(dLambda / 2);
        // Rounding can push sqrt(h) slightly above 1 for near-antipodal points. The clamp keeps
        // asin from returning NaN.
        return 2 * RAYON_M * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }
}
