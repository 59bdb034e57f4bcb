/*
 * Keeps trips, odometer readings and reports in three mutable lists, answers calendar-window
 * queries on them, applies retention rules, and converts the whole store to and from a versioned
 * tab-separated text. Day and month queries turn a local date into millisecond bounds in the given
 * zone, then filter trips by start time in a half-open window. The purge methods change the lists
 * in place and return whether anything changed. versTexte always writes the format-2 header with
 * T, S and C lines, while depuisTexte also reads format 1 and rejects the whole text on the first
 * bad line.
 */
package lu.galrovo.solo;

import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/** Journal local : les trajets, les signalements et les relevés du compteur. */
final class Journal {

    /**
     * depuisTexte compares the first line to this value or to ENTETE_V1 exactly, tab included, so
     * any extra spaces make the text unreadable.
     */
    static final String ENTETE = "galrovo-solo-journal\t2";
    /** Premier format : encore lu à la migration, jamais réécrit. */
    static final String ENTETE_V1 = "galrovo-solo-journal\t1";

    /** Quarante-cinq jours : passé ce délai, un trajet terminé et non déposé est en retard. */
    static final long AVERTISSEMENT_MS = 45L * 24 * 60 * 60 * 1000;

    /** Mois après la fin d'un trajet au-delà desquels il est purgé ou ses lieux effacés. */
    static final int MOIS_GARDES = 2;

    /** Nombre de relevés gardés : les plus récents. */
    static final int RELEVES_GARDES = 24;

    /** Nombre maximal de trajets professionnels récents renvoyés. */
    static final int RECENTS_MAXI = 200;

    /**
     * depuisTexte fills these lists directly. versTexte writes them in list order, so insertion
     * order survives a round trip.
     */
    final List<Trajet> trajets = new ArrayList<>();
    final List<Releve> releves = new ArrayList<>();
    final List<Signalement> signalements = new ArrayList<>();

    /**
     * Returns the first EN_COURS trip in list order, or null if there is none. Nothing here stops
     * several trips from being EN_COURS, but only the first is ever returned.
     */
    Trajet enCours() {
        for (Trajet t : trajets) if (t.etat == Trajet.Etat.EN_COURS) return t;
        return null;
    }

    /**
     * Linear scan that returns the first match. ajouter does not reject duplicate ids, so a later
     * trip with the same id is never found here.
     */
    Trajet trouver(String id) {
        for (Trajet t : trajets) if (t.id.equals(id)) return t;
        return null;
    }

    void ajouter(Trajet trajet) { trajets.add(trajet); }

    /** Retire un trajet du journal local. */
    boolean supprimer(String id) {
        // Removes every trip with that id, not only the first, and returns true if at least one
        // was removed.
        return trajets.removeIf(t -> t.id.equals(id));
    }

    // ---- requêtes ----

    List<Trajet> duJour(LocalDate date, ZoneId zone) {
        // Both bounds come from the zone's start of day, so a day with a clock change is 23 or 25
        // hours long instead of a fixed 24.
        long debut = date.atStartOfDay(zone).toInstant().toEpochMilli();
        long fin = date.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli();
        return entre(debut, fin);
    }

    List<Trajet> duMois(YearMonth mois, ZoneId zone) {
        // The window runs from the first day of the month to the first day of the next month, both
        // at local midnight in the zone.
        long debut = mois.atDay(1).atStartOfDay(zone).toInstant().toEpochMilli();
        long fin = mois.plusMonths(1).atDay(1).atStartOfDay(zone).toInstant().toEpochMilli();
        return entre(debut, fin);
    }

    private List<Trajet> entre(long debut, long fin) {
        List<Trajet> resultat = new ArrayList<>();
        // The window is half-open and uses the start time only. A trip starting exactly at fin
        // belongs to the next period, and a trip that crosses midnight counts for the day it
        // began.
        for (Trajet t : trajets) if (t.debut >= debut && t.debut < fin) resultat.add(t);
        // Sorts a new list by start time, so the journal's own order is left unchanged.
        resultat.sort(Comparator.comparingLong((Trajet t) -> t.debut));
        return resultat;
    }

    /**
     * Trajets pro terminés depuis moins de deux mois, du plus récent au plus ancien,
     * au plus RECENTS_MAXI.
     */
    List<Trajet> proRecents(long maintenant, ZoneId zone) {
        List<Trajet> resultat = new ArrayList<>();
        for (Trajet t : trajets) {
            // Every state other than EN_COURS counts as finished.
            if (t.mode != Mode.PRO || t.etat == Trajet.Etat.EN_COURS) continue;
            // The cutoff is two calendar months after this trip's end, computed in the zone,
            // rather than a fixed number of days.
            if (maintenant >= deuxMoisApres(t.fin, zone)) continue;
            resultat.add(t);
        }
        // Kept trips are chosen by their end time but sorted by start time, newest first, so the
        // cap keeps the most recently started trips.
        resultat.sort(Comparator.comparingLong((Trajet t) -> t.debut).reversed());
        // Copies the sublist so the result does not share storage with the larger list.
        return resultat.size() > RECENTS_MAXI
                ? new ArrayList<>(resultat.subList(0, RECENTS_MAXI))
                : resultat;
    }

    /**
     * Le mois est validé si l'utilisateur l'a validé lui-même, ou si un trajet du mois
     * a été refusé pour « mois_valide ».
     */
    boolean moisValide(YearMonth mois, ZoneId zone, String valideJusqua) {
        // YearMonth.toString gives the ISO year-month form, so only a stored value in exactly that
        // form and for this month matches.
        if (mois.toString().equals(valideJusqua)) return true;
        for (Trajet t : duMois(mois, zone)) {
            // The constant is on the left, so a null refus simply does not match.
            if ("mois_valide".equals(t.refus)) return true;
        }
        return false;
    }

    Releve dernierReleve() {
        Releve dernier = null;
        for (Releve r : releves) {
            // The strict comparison keeps the first of several readings with the same timestamp.
            // The method returns null when there are no readings.
            if (dernier == null || r.le > dernier.le) dernier = r;
        }
        return dernier;
    }

    /** Les relevés d'un mois donné, du premier au dernier. */
    List<Releve> relevesDuMois(YearMonth mois, ZoneId zone) {
        // Uses the same month bounds as duMois, but filters on the reading time le.
        long debut = mois.atDay(1).atStartOfDay(zone).toInstant().toEpochMilli();
        long fin = mois.plusMonths(1).atDay(1).atStartOfDay(zone).toInstant().toEpochMilli();
        List<Releve> resultat = new ArrayList<>();
        for (Releve r : releves) {
            if (r.le >= debut && r.le < fin) resultat.add(r);
        }
        resultat.sort(Comparator.comparingLong(r -> r.le));
        return resultat;
    }

    /** Consigne un relevé, puis ne garde que les RELEVES_GARDES plus récents. */
    void poserReleve(Releve releve) {
        releves.add(releve);
        // The whole list is sorted on every add so that index 0 is always the oldest reading. With
        // 24 readings, adding a 25th removes exactly one, and that can be the new reading itself
        // if it is older than all the others.
        releves.sort(Comparator.comparingLong(r -> r.le));
        while (releves.size() > RELEVES_GARDES) releves.remove(0);
    }

    /** Trajets terminés, jamais déposés, finis depuis au moins AVERTISSEMENT_MS. */
    int enRetard(long maintenant) {
        int n = 0;
        for (Trajet t : trajets) {
            // The limit is 45 × 86,400,000 = 3,888,000,000 ms. This is larger than the int range,
            // which is why the constant starts from 45L. The comparison is inclusive, so a trip
            // that ended exactly 45 days ago already counts.
            if (jamaisAcquitte(t) && maintenant - t.fin >= AVERTISSEMENT_MS) n++;
        }
        return n;
    }

    /**
     * Supprime les trajets terminés et jamais déposés, finis depuis plus de deux mois.
     * Renvoie true si le journal a été modifié.
     */
    boolean purgerPerimes(long maintenant, ZoneId zone) {
        // Trips in progress and trips for which depose() returns true are never removed here. The
        // cutoff uses the same calendar rule as deuxMoisApres.
        return trajets.removeIf(t -> jamaisAcquitte(t) && maintenant >= deuxMoisApres(t.fin, zone));
    }

    /** Un trajet terminé et jamais déposé. */
    private static boolean jamaisAcquitte(Trajet t) {
        return t.etat != Trajet.Etat.EN_COURS && !t.depose();
    }

    /** Trajets terminés encore à envoyer ou portant une correction en privé. */
    int enAttente() {
        int n = 0;
        for (Trajet t : trajets) {
            // A trip in progress is never counted, even if aEnvoyer() would return true for it.
            if (t.etat != Trajet.Etat.EN_COURS && (t.aEnvoyer() || t.correctionPrive)) n++;
        }
        return n;
    }

    /** Signalements encore à envoyer. */
    int signalementsEnAttente() {
        int n = 0;
        for (Signalement s : signalements) if (s.aEnvoyer()) n++;
        return n;
    }

    /** Efface les trajets terminés, les relevés et les signalements ; le trajet en cours reste. */
    void vider() {
        // Only EN_COURS trips survive, so a trip in progress can continue after clearing.
        trajets.removeIf(t -> t.etat != Trajet.Etat.EN_COURS);
        releves.clear();
        signalements.clear();
    }

    /**
     * Retire les signalements traités depuis plus de trente jours ; ceux encore à
     * envoyer restent.
     */
    boolean purgerSignalements(long maintenant) {
        // The later of envoyeLe and refuseLe is taken as the time the report was handled. Because
        // the comparison is strict, a report handled exactly CONSERVATION_MS ago is kept.
        return signalements.removeIf(s -> !s.aEnvoyer()
                && Math.max(s.envoyeLe, s.refuseLe) < maintenant - Signalement.CONSERVATION_MS);
    }

    /**
     * Deux mois après la fin d'un trajet déposé et sans rien à renvoyer, efface son
     * départ, son arrivée et son motif. Renvoie true si un trajet a été modifié.
     */
    boolean purgerLieux(long maintenant, ZoneId zone) {
        boolean touche = false;
        for (Trajet t : trajets) {
            // Only trips that are deposited and have nothing left to send are cleared.
            if (!t.depose() || t.aEnvoyer()) continue;
            if (maintenant < deuxMoisApres(t.fin, zone)) continue;
            // Trips that already have nothing to clear are skipped, so touche becomes true only
            // when a field actually changes.
            if (t.depart == null && t.arrivee == null && t.motif == null
                    && !t.departPropose && !t.arriveePropose) continue;
            t.depart = null;
            t.arrivee = null;
            t.motif = null;
            // Un domicile seulement proposé part avec le lieu effacé.
            if (t.departPropose) t.departDomicile = false;
            if (t.arriveePropose) t.arriveeDomicile = false;
            // Resetting the proposal flags lets the skip test above pass over this trip on later
            // calls.
            t.departPropose = false;
            t.arriveePropose = false;
            touche = true;
        }
        return touche;
    }

    /** Jour civil d'un instant dans le fuseau donné. */
    static LocalDate jourDe(long instant, ZoneId zone) {
        // The result depends on the zone: the same instant can fall on different calendar days in
        // two zones.
        return Instant.ofEpochMilli(instant).atZone(zone).toLocalDate();
    }

    static long deuxMoisApres(long instant, ZoneId zone) {
        // plusMonths keeps the local time of day and clamps the day of month. For example, an end
        // on the 31st of a month followed two months later by a 30-day month gives the 30th.
        return Instant.ofEpochMilli(instant).atZone(zone)
                .plusMonths(MOIS_GARDES).toInstant().toEpochMilli();
    }

    // ---- sérialisation interne (format tabulé versionné) ----

    String versTexte() {
        // The header is the first line, followed by one line per record with no trailer, each
        // ending in a newline.
        StringBuilder sb = new StringBuilder(ENTETE).append('\n');
        for (Trajet t : trajets) {
            // Every trip line has 26 tab-separated columns. The last-but-one column packs three
            // flags: departPropose is 1, arriveePropose is 2 and typeNonFixe is 4, so a proposed
            // arrival on a non-fixed type is written as 6.
            sb.append("T\t").append(echapper(t.id)).append('\t').append(t.mode.code).append('\t')
                    .append(t.debut).append('\t').append(t.fin).append('\t').append(t.metres).append('\t')
                    .append(t.etat.code).append('\t')
                    .append(t.domicileTravail ? 1 : 0).append('\t')
                    .append(t.simule ? 1 : 0).append('\t')
                    .append(t.finAuto ? 1 : 0).append('\t')
                    .append(t.version).append('\t')
                    .append(t.versionDeposee).append('\t')
                    .append(t.versionRefusee).append('\t')
                    .append(echapper(t.depart)).append('\t')
                    .append(echapper(t.arrivee)).append('\t')
                    .append(echapper(t.motif)).append('\t')
                    .append(echapper(t.refus)).append('\t')
                    .append(t.refusLe).append('\t')
                    .append(t.departDomicile ? 1 : 0).append('\t')
                    .append(t.arriveeDomicile ? 1 : 0).append('\t')
                    .append(t.correctionPrive ? 1 : 0).append('\t')
                    .append(echapper(t.causeFin)).append('\t')
                    .append(echapper(t.demarrage)).append('\t')
                    .append(echapper(t.badge)).append('\t')
                    .append((t.departPropose ? 1 : 0) | (t.arriveePropose ? 2 : 0)
                            | (t.typeNonFixe ? 4 : 0)).append('\t')
                    .append(echapper(t.vehicule)).append('\n');
        }
        for (Signalement s : signalements) {
            // Nine columns, matching the S branch of depuisTexte.
            sb.append("S\t").append(echapper(s.id)).append('\t').append(s.categorie.code)
                    .append('\t').append(s.le).append('\t').append(echapper(s.ecran))
                    .append('\t').append(echapper(s.version)).append('\t')
                    .append(s.envoyeLe).append('\t').append(s.refuseLe).append('\t')
                    .append(echapper(s.texte)).append('\n');
        }
        for (Releve r : releves) {
            // Five columns, matching the C branch of depuisTexte.
            sb.append("C\t").append(echapper(r.id)).append('\t')
                    .append(r.km).append('\t').append(r.le).append('\t')
                    .append(r.photoLe).append('\n');
        }
        return sb.toString();
    }

    static Journal depuisTexte(String texte) {
        // The -1 limit keeps trailing empty fields. The empty line left after the final newline is
        // skipped inside the loop.
        String[] lignes = texte.split("\n", -1);
        boolean v1 = lignes.length > 0 && ENTETE_V1.equals(lignes[0]);
        if (lignes.length == 0 || (!v1 && !ENTETE.equals(lignes[0]))) {
            throw new IllegalArgumentException("en-tête inconnu");
        }
        Journal j = new Journal();
        for (int i = 1; i < lignes.length; i++) {
            String ligne = lignes[i];
            if (ligne.isEmpty()) continue;
            try {
                String[] c = ligne.split("\t", -1);
                // A format-1 trip has exactly 10 columns. Format 2 accepts 21, 22, 24, 25 or 26
                // columns but not 23, because demarrage and badge are read together.
                if ("T".equals(c[0]) && (v1 ? c.length == 10
                        : c.length == 21 || c.length == 22 || c.length == 24 || c.length == 25 || c.length == 26)) {
                    Mode mode = Mode.depuisCode(c[2]);
                    String id = desechapper(c[1]);
                    // An empty id field becomes null through desechapper and is rejected, as is an
                    // unknown mode code.
                    if (mode == null || id == null) throw new IllegalArgumentException("trajet invalide, ligne " + i);
                    Trajet t = new Trajet(id, mode, Long.parseLong(c[3]));
                    t.fin = Long.parseLong(c[4]);
                    t.metres = Long.parseLong(c[5]);
                    t.etat = Trajet.Etat.depuisCode(c[6]);
                    t.domicileTravail = booleen(c[7]);
                    t.simule = booleen(c[8]);
                    t.finAuto = booleen(c[9]);
                    if (v1) {
                        // Le format 1 n'a pas de version : la fin du trajet en tient lieu.
                        t.version = t.fin;
                    } else {
                        t.version = Long.parseLong(c[10]);
                        t.versionDeposee = Long.parseLong(c[11]);
                        t.versionRefusee = Long.parseLong(c[12]);
                        t.depart = desechapper(c[13]);
                        t.arrivee = desechapper(c[14]);
                        t.motif = desechapper(c[15]);
                        t.refus = desechapper(c[16]);
                        t.refusLe = Long.parseLong(c[17]);
                        t.departDomicile = booleen(c[18]);
                        t.arriveeDomicile = booleen(c[19]);
                        t.correctionPrive = booleen(c[20]);
                        // cause() accepts only the listed values or null, so an unknown value
                        // makes the whole text unreadable.
                        t.causeFin = c.length >= 22 ? cause(desechapper(c[21])) : null;
                        if (c.length >= 24) {
                            t.demarrage = demarrage(desechapper(c[22]));
                            t.badge = desechapper(c[23]);
                            // A badge is accepted only if demarrage is "badge" and Badges.numero
                            // returns the badge unchanged.
                            if (t.badge != null && (!"badge".equals(t.demarrage)
                                    || !t.badge.equals(Badges.numero(t.badge)))) {
                                throw new IllegalArgumentException("numéro de badge invalide");
                            }
                        }
                        // Only a 26-column line carries a vehicle. A 25-column line has the flag
                        // bits but no vehicle.
                        if (c.length == 26) t.vehicule = desechapper(c[25]);
                        if (c.length >= 25) {
                            int bits = Integer.parseInt(c[24]);
                            // Values 0 to 7 are exactly the combinations of the three flags
                            // written by versTexte.
                            if (bits < 0 || bits > 7) throw new IllegalArgumentException("lieux proposés invalides");
                            t.departPropose = (bits & 1) != 0;
                            t.arriveePropose = (bits & 2) != 0;
                            t.typeNonFixe = (bits & 4) != 0;
                        }
                    }
                    j.trajets.add(t);
                } else if (!v1 && "S".equals(c[0]) && c.length == 9) {
                    String id = desechapper(c[1]);
                    String texteSignalement = desechapper(c[8]);
                    if (id == null || texteSignalement == null) {
                        throw new IllegalArgumentException("signalement invalide, ligne " + i);
                    }
                    // An empty screen or version field decodes to null and is stored as an empty
                    // string.
                    Signalement s = new Signalement(id, Signalement.Categorie.depuisCode(c[2]),
                            texteSignalement,
                            Objects.toString(desechapper(c[4]), ""),
                            Objects.toString(desechapper(c[5]), ""),
                            Long.parseLong(c[3]));
                    s.envoyeLe = Long.parseLong(c[6]);
                    s.refuseLe = Long.parseLong(c[7]);
                    j.signalements.add(s);
                } else if (!v1 && "C".equals(c[0]) && c.length == 5) {
                    Releve r = new Releve(desechapper(c[1]), Long.parseLong(c[2]), Long.parseLong(c[3]));
                    r.photoLe = Long.parseLong(c[4]);
                    j.releves.add(r);
                } else if ("R".equals(c[0])
                        && c.length == (v1 ? 5 : 7)) {
                    // Ligne R : vérifiée, puis ignorée.
                    YearMonth.parse(c[1]);
                    if (!"debut".equals(c[2]) && !"fin".equals(c[2])) {
                        throw new IllegalArgumentException("moment inconnu");
                    }
                    // Each value is parsed only so that a non-number is rejected.
                    for (int j2 = 3; j2 < c.length; j2++) Long.parseLong(c[j2]);
                } else {
                    // Toute ligne inconnue rend le fichier illisible.
                    throw new IllegalArgumentException("ligne inconnue " + i);
                }
            } catch (RuntimeException e) {
                throw new IllegalArgumentException("ligne illisible " + i, e);
            }
        }
        return j;
    }

    private static String demarrage(String valeur) {
        // Null passes through, so a trip without a start method stays valid.
        if (valeur == null || "badge".equals(valeur) || "appli".equals(valeur)
                || "voiture".equals(valeur) || "main".equals(valeur)) return valeur;
        throw new IllegalArgumentException("démarrage inconnu");
    }

    private static String cause(String valeur) {
        if (valeur == null || "manuelle".equals(valeur) || "immobile".equals(valeur)
                || "voiture".equals(valeur)) return valeur;
        throw new IllegalArgumentException("cause de fin inconnue");
    }

    // Échappement et déséchappement : symétriques, un champ vide vaut null.
    static String echapper(String valeur) {
        // Backslashes are doubled first, so backslashes added by the later replacements are not
        // doubled again. A value with a tab between two letters is written with a backslash and
        // "t" in its place.
        if (valeur == null) return "";
        return valeur.replace("\\", "\\\\").replace("\t", "\\t")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    static String desechapper(String valeur) {
        // Both null and the empty string are written as an empty field and read back as null.
        if (valeur.isEmpty()) return null;
        StringBuilder sb = new StringBuilder(valeur.length());
        for (int i = 0; i < valeur.length(); i++) {
            char c = valeur.charAt(i);
            if (c != '\\') { sb.append(c); continue; }
            // A lone backslash at the end of the field is rejected.
            if (++i >= valeur.length()) throw new IllegalArgumentException("échappement incomplet");
            // Only the four escapes produced by echapper are accepted. Any other character after a
            // backslash fails.
            switch (valeur.charAt(i)) {
                case '\\': sb.append('\\'); break;
                case 't': sb.append('\t'); break;
                case 'n': sb.append('\n'); break;
                case 'r': sb.append('\r'); break;
                default: throw new IllegalArgumentException("échappement inconnu");
            }
        }
        return sb.toString();
    }

    private static boolean booleen(String c) {
        // Only the exact strings "1" and "0" are accepted. Anything else, including "true", makes
        // the line unreadable.
        if ("1".equals(c)) return true;
        if ("0".equals(c)) return false;
        throw new IllegalArgumentException("booléen invalide : " + c);
    }
}
