/*
 * Immutable track sample: latitude, longitude, measured accuracy in metres and timestamp in
 * milliseconds, all fixed at construction.
 */
package lu.galrovo.solo;

/** Un point de la piste, la précision mesurée à l'enregistrement. */
final class Point {
    final double lat, lon;
    final float precisionM;
    final long instantMs;

    Point(double lat, double lon, float precisionM, long instantMs) {
        this.lat = lat;
        this.lon = lon;
        this.precisionM = precisionM;
        this.instantMs = instantMs;
    }
}
