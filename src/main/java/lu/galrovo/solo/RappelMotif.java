package lu.galrovo.solo;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.List;

/**
 * Rappel des motifs oubliés sur les trajets Pro.
 */
final class RappelMotif {
    /** Longueur maximale d'un lieu dans le résumé d'un trajet. */
    static final int LIEU_REDUIT = 32;

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private RappelMotif() {
    }

    /** Les deux moments de la journée où rappeler. */
    static final LocalTime SOIR = LocalTime.of(19, 0);
    static final LocalTime MATIN = LocalTime.of(8, 0);

    /**
     * Le prochain moment où rappeler, au plus proche : 8h ou 19h de la journée,
     * ou 8h du lendemain si les deux sont passés.
     */
    static LocalDateTime prochain(LocalDateTime maintenant) {
        // Slots are tried in time order: today 8h, today 19h, tomorrow 8h. The first one strictly
        // after now wins, so at exactly 19:00 the answer is tomorrow 8:00.
        LocalDate aujourdhui = maintenant.toLocalDate();
        for (int jour = 0; jour < 2; jour++)
            for (LocalTime heure : new LocalTime[]{MATIN, SOIR}) {
                LocalDateTime candidat = aujourdhui.plusDays(jour).atTime(heure);
                // Au-delà du lendemain, il n'y a rien à attendre.
                if (candidat.isAfter(maintenant)) return candidat;
            }
        // Unreachable: tomorrow's 8h always comes after any time of today.
        throw new IllegalStateException();
    }

    /** Le moment de rappel le plus récent déjà passé. */
    static LocalDateTime dernierPasse(LocalDateTime maintenant) {
        // Slots are tried from latest to earliest: today 19h, today 8h, yesterday 19h. A slot
        // equal to now counts as passed, so 7:30 gives yesterday 19:00.
        LocalDate aujourdhui = maintenant.toLocalDate();
        for (int jour = 0; jour < 2; jour++)
            for (LocalTime heure : new LocalTime[]{SOIR, MATIN}) {
                LocalDateTime candidat = aujourdhui.minusDays(jour).atTime(heure);
                if (!candidat.isAfter(maintenant)) return candidat;
            }
        // Unreachable: yesterday's 19h is always before now.
        throw new IllegalStateException();
    }

    /**
     * Le créneau correspondant à un moment déjà passé, ou null si ce rappel a
     * été manqué.
     */
    static LocalDateTime aRattraper(LocalDateTime prevu, LocalDateTime maintenant) {
        // prevu only gates the call. The slot returned is the latest one at or before now, and it
        // can be later than prevu.
        if (prevu == null || maintenant.isBefore(prevu)) return null;
        // At 7:30 the last slot is yesterday's 19h, which the next check drops, so null comes back
        // until 8:00.
        LocalDateTime passe = dernierPasse(maintenant);
        // Un rappel du soir oublié la veille n'a plus de sens le lendemain.
        if (duSoir(passe.toLocalTime()) && !passe.toLocalDate().equals(maintenant.toLocalDate()))
            return null;
        return passe;
    }

    /** Raccourci d'un trajet pour la notification, les lieux courts restant. */
    static String resume(String depart, boolean domicileDepart,
        String arrivee, boolean domicileArrivee) {
        // borne cuts the label, so "Domicile" and the placeholder are measured as well.
        return borne(lieu(depart, domicileDepart)) + " → "
            + borne(lieu(arrivee, domicileArrivee));
    }

    /** Coupe un lieu trop long et le termine par des points de suspension. */
    private static String borne(String lieu) {
        if (lieu.length() <= LIEU_REDUIT) return lieu;
        // Keeps 31 characters, trims them, then adds the ellipsis, so a 40-character place ends at
        // 32 characters or fewer.
        return lieu.substring(0, LIEU_REDUIT - 1).trim() + "…";
    }

    /** Libellé d'un lieu pour une notification, ou un mot si l'adresse reste vide. */
    static String lieu(String adresse, boolean domicile) {
        // The home flag wins over any address given.
        if (domicile) return "Domicile";
        return adresse == null || adresse.isBlank() ? "à indiquer dans l'appli" : adresse;
    }

    /** Vrai à partir de midi. */
    static boolean duSoir(LocalTime rappel) {
        // Noon itself counts as evening. Of the two slots, 19h is evening and 8h is morning.
        return !rappel.isBefore(LocalTime.NOON);
    }

    /** Un trajet d'entreprise abouti et sans motif écrit. */
    static boolean sansMotif(Trajet trajet) {
        // A trip still EN_COURS never counts, and a motif made only of spaces counts as missing.
        return trajet.mode == Mode.PRO
            && trajet.etat != Trajet.Etat.EN_COURS
            && (trajet.motif == null || trajet.motif.isBlank());
    }

    /** Combien de trajets pro encore sans motif, sur le jour donné ou en tout. */
    static int aCompleter(List<Trajet> trajets, LocalDate jour, ZoneId zone,
        MoisValide mois) {
        int nombre = 0;
        // A null jour counts every day, with the day taken in zone. mois is asked only about trips
        // that pass the first two tests, and must not be null then. An empty list gives 0.
        for (Trajet trajet : trajets)
            if (sansMotif(trajet)
                && (jour == null || Journal.jourDe(trajet.debut, zone).equals(jour))
                // Les trajets d'un mois validé ne comptent pas.
                && !mois.de(trajet))
                nombre++;
        return nombre;
    }

    /** Le message de la notification, ou null s'il n'y a rien à dire. */
    static String texte(boolean soir, int nombre) {
        // A count of zero or below gives no notification.
        if (nombre <= 0) return null;
        return soir ? "Des trajets Pro d'aujourd'hui attendent leur motif."
            : "Des trajets Pro attendent leur motif.";
    }

    /** Le créneau rattrapé, lisible dans le pied de notification. */
    static String creneau(LocalDateTime prevu) {
        // LocalDate prints as ISO yyyy-MM-dd, followed by " soir" from noon on and " matin"
        // before.
        return prevu.toLocalDate() + (duSoir(prevu.toLocalTime()) ? " soir" : " matin");
    }

    /**
     * Pourquoi écrire ce motif a été refusé, ou null s'il peut l'être.
     */
    static String refus(Trajet trajet, long version, long maintenant,
        ZoneId zone, boolean moisValide) {
        // Same checks with reprenable false, so a trip that can still resume is not refused for
        // that reason.
        return refus(trajet, version, maintenant, zone, moisValide, false);
    }

    static String refus(Trajet trajet, long version, long maintenant,
        ZoneId zone, boolean moisValide, boolean reprenable) {
        // Checks run in this order and the first match gives the message. Only a trip that passes
        // all of them yields null.
        if (trajet == null)
            return "Ce trajet n'est plus sur le téléphone : indiquez le motif dans l'onglet Trajets.";
        // Any version other than the one given counts as a change, as does a trip that is no
        // longer Pro or is back in progress.
        if (trajet.mode != Mode.PRO || trajet.etat == Trajet.Etat.EN_COURS
            || trajet.version != version)
            return "Ce trajet a changé depuis la notification : ouvrez-le dans l'appli pour indiquer le motif.";
        // Un trajet qui peut encore reprendre se complète dans l'appli.
        if (reprenable)
            return "Le trajet peut encore reprendre : ouvrez-le dans l'appli pour indiquer le motif.";
        if (moisValide)
            return "Mois validé : pour corriger, voyez votre employeur.";
        // Refused as soon as maintenant reaches the boundary, not only after it.
        if (maintenant >= Journal.deuxMoisApres(trajet.fin, zone))
            return "Ce trajet a plus de 2 mois : ses lieux et son motif ne se modifient plus sur le téléphone, rien n'est enregistré.";
        return null;
    }

    /**
     * Answers true for a trip in a month already validated; such trips are left out of the count.
     */
    interface MoisValide {
        boolean de(Trajet trajet);
    }
}
