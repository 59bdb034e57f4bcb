/*
 * A mutable record of one trip in the local journal. Upload is driven by version counters: version
 * rises on each change, while versionDeposee and versionRefusee hold the last version accepted or
 * refused. A new trip starts EN_COURS with fin equal to debut. Etat maps each state to the string
 * code used in storage.
 */
package lu.galrovo.solo;

/** Trajet du journal local. */
final class Trajet {
    static final String CAUSE_MANUELLE = "manuelle";
    static final String CAUSE_IMMOBILE = "immobile";
    static final String CAUSE_VOITURE = "voiture";
    static final String DEMARRAGE_BADGE = "badge";
    static final String DEMARRAGE_VOITURE = "voiture";
    static final String DEMARRAGE_MAIN = "main";
    static final String DEMARRAGE_APPLI = "appli";
    static final int LONGUEUR_LIEU = 120;
    final String id;
    Mode mode;
    final long debut;
    long fin;
    long metres;
    Etat etat;
    String badge;
    boolean finAuto;
    String causeFin;
    String demarrage;
    String vehicule;
    boolean simule;
    boolean typeNonFixe;
    boolean domicileTravail;
    boolean departPropose;
    boolean arriveePropose;
    boolean departDomicile;
    boolean arriveeDomicile;
    boolean correctionPrive;
    String depart;
    String arrivee;
    String motif;
    String refus;
    long refusLe;
    long version;
    long versionDeposee;
    long versionRefusee;

    /** Trajet saisi à la main et déjà déposé. */
    boolean figeParLeServeur() { return DEMARRAGE_MAIN.equals(demarrage) && depose(); }

    /** Cause de fin, déduite de finAuto si elle n'est pas renseignée. */
    String cause() {
        // With no stored cause, finAuto true gives "immobile" and false gives "manuelle".
        return causeFin != null ? causeFin : (finAuto ? CAUSE_IMMOBILE : CAUSE_MANUELLE);
    }

    /**
     * Zero means no version has ever been deposited.
     */
    boolean depose() { return versionDeposee > 0; }

    boolean aEnvoyer() {
        // For example, version 5 with 4 deposited and 3 refused is sent; once 5 is refused, the
        // trip waits for version 6.
        return etat != Etat.EN_COURS && version > versionDeposee && version > versionRefusee;
    }

    /** Vrai si le nouveau motif viderait un motif déjà déposé. */
    boolean vidageDuMotifRefuse(String nouveauMotif) {
        // Blank text counts as empty, both for the current purpose and for the new one.
        return depose() && motif != null && !motif.isBlank()
                && (nouveauMotif == null || nouveauMotif.isBlank());
    }

    /**
     * Raises the version: at 7, versionSuivante 3 gives 8 and versionSuivante 20 gives 20.
     */
    void modifie(long versionSuivante) {
        // La version croît toujours, même à date égale.
        version = Math.max(version + 1, versionSuivante);
    }

    /**
     * Version starts at 0, so the trip counts as neither deposited nor due for upload until
     * modifie is called.
     */
    Trajet(String id, Mode mode, long debut) {
        this.id = id;
        this.mode = mode;
        this.debut = debut;
        fin = debut;
        etat = Etat.EN_COURS;
    }

    enum Etat {
        EN_COURS("en_cours"), TERMINE("termine"), INTERROMPU("interrompu");
        final String code;

        Etat(String code) { this.code = code; }

        /**
         * Throws on an unknown code instead of returning null.
         */
        static Etat depuisCode(String code) {
            for (Etat etat : values()) if (etat.code.equals(code)) return etat;
            throw new IllegalArgumentException("état inconnu : " + code);
        }
    }
}
