package lu.galrovo.solo;

import java.util.Set;

/** Les décisions du démarrage automatique, sans Android. */
final class RegleDemarrageAuto {
    private RegleDemarrageAuto() {
    }

    enum Activation { CHOISIR_VOITURE, INDIQUER_DOMICILE, INFORMER }

    /** Délai qui suit l'allumage. */
    static final long APRES_ALLUMAGE_MS = 2 * 60 * 1000;

    /** Au-delà de ce nombre de demandes, on renvoie vers les réglages. */
    static final int DEMANDES_MAXI = 2;

    /** Ce que demande l'activation. */
    static Activation activation(boolean voitureConnue, boolean domicilePossible,
        boolean avertissementDejaVu) {
        // A known car comes first. The warning is returned only while not yet seen, and only when
        // a home can be set.
        if (!voitureConnue) return Activation.CHOISIR_VOITURE;
        if (domicilePossible && !avertissementDejaVu) return Activation.INFORMER;
        return Activation.INDIQUER_DOMICILE;
    }

    enum Demande { POSITION, TOUJOURS, REGLAGES, RIEN }

    static Demande demande(boolean autorisationAcquise, boolean ignoreeCetteFois,
        int fois) {
        // A missing authorization wins over a skip for this time.
        if (!autorisationAcquise) return Demande.POSITION;
        if (ignoreeCetteFois) return Demande.RIEN;
        // With DEMANDES_MAXI at 2, tries 0 and 1 ask again; from 2 on, the settings are offered.
        return fois < DEMANDES_MAXI ? Demande.TOUJOURS : Demande.REGLAGES;
    }

    enum Connexion { DEMARRER, PROPOSER, ETEINDRE_ET_PROPOSER }

    static Connexion surConnexion(boolean actif, boolean domicileChoisi,
        boolean toujours, boolean pretPourUnTrajet, boolean batterieNonRestreinte,
        boolean verrouillageConducteur) {
        // Switched off, or with the driver lock, it only proposes, whatever the permissions.
        if (!actif || verrouillageConducteur)
            return Connexion.PROPOSER;
        if (!toujours || !domicileChoisi)
            return Connexion.ETEINDRE_ET_PROPOSER;
        // Starting needs both an app ready for a trip and no battery restriction.
        return pretPourUnTrajet && batterieNonRestreinte
            ? Connexion.DEMARRER
            : Connexion.PROPOSER;
    }

    /**
     * Passe en privé, par prudence, un trajet terminé dont le type n'est pas
     * fixé, sauf s'il figure parmi ceux dont le type est encore attendu.
     */
    static boolean priveParPrudence(Trajet trajet, Set<String> enAttente) {
        // A trip still in progress, or listed among those still waiting, stays as it is.
        if (!trajet.typeNonFixe || trajet.etat == Trajet.Etat.EN_COURS
            || enAttente.contains(trajet.id))
            return false;
        // Changes the trip itself. Clearing typeNonFixe afterwards makes a second call return
        // false without touching it.
        passerEnPrive(trajet);
        trajet.typeNonFixe = false;
        return true;
    }

    /** Retire les lieux pro d'un trajet et le passe en privé. */
    static void passerEnPrive(Trajet trajet) {
        LieuxPro.retirerLieuxPourPrive(trajet);
        trajet.mode = Mode.PRIVE;
        // The home-work flag is cleared too, so the trip does not stay marked home-work.
        trajet.domicileTravail = false;
    }

    /** Vrai tant que moins de APRES_ALLUMAGE_MS se sont écoulées. */
    static boolean justeApresAllumage(long uptimeMs) {
        // 2 × 60 × 1000 = 120 000 ms. Exactly two minutes no longer counts.
        return uptimeMs < APRES_ALLUMAGE_MS;
    }

    /**
     * Privé si le domicile n'est pas connu, ou si la position est au domicile.
     */
    static boolean prive(boolean domicileConnu, boolean chezSoi) {
        return !domicileConnu || chezSoi;
    }
}
