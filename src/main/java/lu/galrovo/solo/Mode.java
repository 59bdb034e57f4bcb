package lu.galrovo.solo;

/** Mode d'un trajet : professionnel ou privé. */
enum Mode {

    PRO("pro"),
    PRIVE("prive");

    /** Code texte du mode. */
    final String code;

    Mode(String code) {
        this.code = code;
    }

    /**
     * The stored code is matched, not the enum name. An unknown or null code returns null.
     */
    static Mode depuisCode(String code) {
        for (Mode mode : values()) {
            if (mode.code.equals(code)) {
                return mode;
            }
        }
        return null;
    }
}
