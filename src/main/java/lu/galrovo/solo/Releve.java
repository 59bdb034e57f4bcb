package lu.galrovo.solo;

final class Releve {
    /** Délai pendant lequel un relevé reste corrigeable. */
    static final long CORRECTION_MS = 15 * 60 * 1000;

    final String id;
    long km;
    final long le;
    long photoLe;

    Releve(String id, long km, long le) {
        this.id = id;
        this.km = km;
        this.le = le;
    }

    /** Vrai dans les 15 minutes qui suivent le relevé. */
    boolean corrigeable(long maintenant) {
        // A clock earlier than le gives false. The window is [le, le + 900 000 ms).
        return maintenant >= le && maintenant - le < CORRECTION_MS;
    }
}
