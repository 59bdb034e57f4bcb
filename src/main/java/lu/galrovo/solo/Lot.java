/*
 * Builds one upload batch: the constructor walks the journal's trajets in order, keeps up to MAXI
 * sendable ones, and writes the JSON body by hand. At selection time it records each chosen
 * trajet's version and mode in lists that run parallel to the trajets. Once the server has
 * answered, appliquer reuses those same indexes to mark each trajet deposited or refused. The
 * preparer overloads only fill later flags with false and wrap a single in-progress id into a set.
 */
package lu.galrovo.solo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Un lot d'envoi : on sait exactement quels trajets sont partis, et dans
 * quelle version.
 */
final class Lot {

    /** Trajets au plus par lot. */
    static final int MAXI = 50;
    /** Un trajet fini depuis moins longtemps n'est pas encore envoyé. */
    static final long DELAI_ANNULATION_MS = 60_000L;
    /** Délai pendant lequel un trajet refusé pour véhicule indéterminé n'est
     *  pas renvoyé. */
    static final long ATTENTE_VEHICULE_MS = 24L * 60 * 60 * 1000;

    /**
     * The only temporary refusal. appliquer stamps refusLe only for this cause, and the
     * constructor skips such trajets until ATTENTE_VEHICULE_MS has passed since that stamp.
     */
    static final String VEHICULE_INDETERMINE = "vehicule_indetermine";
    /** Causes de refus renvoyées par le serveur. */
    static final String CHEVAUCHEMENT = "chevauchement";
    static final String MOIS_VALIDE = "mois_valide";
    static final String PLAQUE_AUTRE_SOCIETE = "plaque_autre_societe";

    /**
     * Fixed once the constructor returns; later edits to the trajets do not change what this batch
     * sends.
     */
    final String json;

    /**
     * Index i in trajets, versions and modes always refers to the same trajet, and appliquer
     * depends on that alignment.
     */
    final List<Trajet> trajets = new ArrayList<>();
    /** La version de chaque trajet telle qu'envoyée. */
    final List<Long> versions = new ArrayList<>();
    /** Le mode de chaque trajet au moment de la préparation du lot. */
    final List<Mode> modes = new ArrayList<>();

    private Lot(Journal journal, boolean avecPrive, long maintenant,
                Set<String> enCours, boolean causeFin, boolean avecDemarrage,
                boolean avecPropositions, boolean avecDemarrageVoiture) {
        for (Trajet t : journal.trajets) {
            // The cap is checked before filtering, so the loop stops after 50 selected trajets;
            // the rest wait for a later batch, which plein() signals.
            if (trajets.size() == MAXI) {
                break;
            }
            // Example: refused at refusLe = 1,000 and checked at 3,601,000, the gap is 3,600,000
            // ms, under 86,400,000, so the trajet is skipped; a day later it is retried.
            boolean ignore = VEHICULE_INDETERMINE.equals(t.refus)
                    && maintenant - t.refusLe < ATTENTE_VEHICULE_MS;
            // Example: with maintenant = 100,000 a trajet ending at 50,000 is held, since 50,000 >
            // 40,000; an id in enCours is held whatever its end.
            boolean encoreEnCours = t.fin > maintenant - DELAI_ANNULATION_MS
                    || enCours.contains(t.id);
            // && binds tighter than ||, so the last test reads (mode != PRO && !avecPrive):
            // non-PRO trajets join only when avecPrive is set.
            if (!t.aEnvoyer() || t.correctionPrive || t.typeNonFixe || ignore
                    || encoreEnCours || t.mode != Mode.PRO && !avecPrive) {
                continue;
            }
            trajets.add(t);
            versions.add(t.version);
            modes.add(t.mode);
        }

        // A comma goes before each trajet after the first; an empty batch yields {"trajets":[]}.
        StringBuilder corps = new StringBuilder("{\"trajets\":[");
        for (int i = 0; i < trajets.size(); i++) {
            if (i > 0) {
                corps.append(',');
            }
            trajet(corps, trajets.get(i), versions.get(i), causeFin,
                    avecDemarrage && demarrageConnu(trajets.get(i).demarrage, avecDemarrageVoiture),
                    avecPropositions);
        }
        json = corps.append("]}").toString();
    }

    static Lot preparer(Journal journal, boolean avecPrive, long maintenant) {
        return preparer(journal, avecPrive, maintenant, null);
    }

    static Lot preparer(Journal journal, boolean avecPrive, long maintenant,
                        String idEnCours) {
        return preparer(journal, avecPrive, maintenant, idEnCours, false);
    }

    static Lot preparer(Journal journal, boolean avecPrive, long maintenant,
                        String idEnCours, boolean causeFin) {
        return preparer(journal, avecPrive, maintenant, idEnCours, causeFin, false);
    }

    static Lot preparer(Journal journal, boolean avecPrive, long maintenant,
                        String idEnCours, boolean causeFin, boolean avecDemarrage) {
        return preparer(journal, avecPrive, maintenant, idEnCours,
                causeFin, avecDemarrage, false);
    }

    static Lot preparer(Journal journal, boolean avecPrive, long maintenant,
                        String idEnCours, boolean causeFin, boolean avecDemarrage,
                        boolean avecPropositions) {
        // A null id becomes an empty set, so nothing is held back as still running.
        return preparer(journal, avecPrive, maintenant,
                idEnCours == null ? Collections.emptySet() : Collections.singleton(idEnCours),
                causeFin, avecDemarrage, avecPropositions, false);
    }

    static Lot preparer(Journal journal, boolean avecPrive, long maintenant,
                        Set<String> idsEnCours, boolean causeFin, boolean avecDemarrage,
                        boolean avecPropositions, boolean avecDemarrageVoiture) {
        return new Lot(journal, avecPrive, maintenant, idsEnCours, causeFin,
                avecDemarrage, avecPropositions, avecDemarrageVoiture);
    }

    static boolean demarrageConnu(String demarrage, boolean avecDemarrageVoiture) {
        // A "voiture" start is sent only when avecDemarrageVoiture is set. Any other start is
        // always sent.
        return avecDemarrageVoiture || !"voiture".equals(demarrage);
    }

    boolean vide() {
        return trajets.isEmpty();
    }

    /** Les trajets déjà déposés qui sont à corriger en privé. */
    static List<Trajet> corrections(Journal journal) {
        // These trajets are excluded from every batch by the correctionPrive test above, so
        // callers gather them here separately.
        List<Trajet> corrections = new ArrayList<>();
        for (Trajet t : journal.trajets) {
            if (t.correctionPrive && t.depose()) {
                corrections.add(t);
            }
        }
        return corrections;
    }

    private static void trajet(StringBuilder corps, Trajet t, long version,
                               boolean causeFin, boolean avecDemarrage,
                               boolean avecPropositions) {
        // The fixed fields come first and finAuto ends without a comma, so every optional field
        // after it begins with its own comma.
        corps.append('{');
        champ(corps, "id", t.id).append(',');
        corps.append("\"version\":").append(version).append(',');
        champ(corps, "mode", t.mode.code).append(',');
        corps.append("\"debut\":").append(t.debut).append(',');
        corps.append("\"fin\":").append(t.fin).append(',');
        // A negative distance is sent as 0.
        corps.append("\"metres\":").append(Math.max(0, t.metres)).append(',');
        corps.append("\"interrompu\":")
                .append(t.etat == Trajet.Etat.INTERROMPU).append(',');
        corps.append("\"finAuto\":").append(t.finAuto);
        if (causeFin) {
            corps.append(',');
            champ(corps, "causeFin", t.cause());
        }
        if (avecDemarrage && t.demarrage != null) {
            corps.append(',');
            champ(corps, "demarrage", t.demarrage);
            // Le badge ne part qu'avec un démarrage par badge.
            if ("badge".equals(t.demarrage) && t.badge != null) {
                corps.append(',');
                champ(corps, "badge", t.badge);
            }
        }
        if (t.vehicule != null) {
            corps.append(',');
            champ(corps, "vehicule", t.vehicule);
        }
        // PRO trajets carry places and motif; any other mode carries only domicileTravail.
        if (t.mode == Mode.PRO) {
            if (avecPropositions) {
                lieu(corps, "depart", t.depart, t.departDomicile);
                lieu(corps, "arrivee", t.arrivee, t.arriveeDomicile);
                // Example: departPropose true, departDomicile false, depart "  " gives false,
                // because the address is blank.
                corps.append(",\"departPropose\":")
                        .append(marquePropose(t.depart, t.departDomicile, t.departPropose));
                corps.append(",\"arriveePropose\":")
                        .append(marquePropose(t.arrivee, t.arriveeDomicile, t.arriveePropose));
            } else {
                // Sans propositions, une adresse seulement proposée ne part pas.
                lieu(corps, "depart", t.departPropose ? null : t.depart, !t.departPropose && t.departDomicile);
                lieu(corps, "arrivee", t.arriveePropose ? null : t.arrivee,
                        !t.arriveePropose && t.arriveeDomicile);
            }
            texteFacultatif(corps, "motif", t.motif);
        } else {
            corps.append(",\"domicileTravail\":").append(t.domicileTravail);
        }
        corps.append('}');
    }

    /** Une adresse n'est marquée proposée que si elle l'est, n'est pas le
     *  domicile et n'est pas vide. */
    static boolean marquePropose(String adresse, boolean domicile, boolean serveurConfirme) {
        return serveurConfirme && !domicile && adresse != null && !adresse.isBlank();
    }

    private static void lieu(StringBuilder corps, String nom, String valeur, boolean domicile) {
        // A domicile place is sent as a boolean flag and its address text is not sent.
        if (domicile) {
            corps.append(",\"").append(nom).append("Domicile\":true");
        } else {
            texteFacultatif(corps, nom, valeur);
        }
    }

    /**
     * @return le nombre de trajets que le serveur a confirmés
     */
    int appliquer(Set<String> deposes, Map<String, String> refuses,
                  long maintenant) {
        // Walks the same indexes the constructor filled, so the mode and version used are those
        // captured at preparation, not the trajet's current ones.
        var confirmes = 0;
        for (var i = 0; i < trajets.size(); i++) {
            var t = trajets.get(i);
            if (deposes.contains(t.id)) {
                // Math.max keeps a higher deposited version already recorded from being lowered by
                // this batch's older one.
                t.versionDeposee = Math.max(t.versionDeposee, versions.get(i));
                t.refus = null; // une fiche maintenant valide cesse d'être refusée
                t.refusLe = 0;
                // Compares the mode at preparation with the current one to detect a switch to
                // private made after the batch was built.
                if (modes.get(i) == Mode.PRO && t.mode == Mode.PRIVE) {
                    // Déposé en pro, passé en privé depuis : à corriger.
                    t.correctionPrive = true;
                }
                confirmes++;
            } else if (refuses.containsKey(t.id)) {
                t.refus = refuses.get(t.id);
                if (VEHICULE_INDETERMINE.equals(t.refus)) {
                    // Refus temporaire : réessayé après ATTENTE_VEHICULE_MS.
                    t.refusLe = maintenant;
                } else {
                    // Other causes record the refused version, so the trajet's sendability now
                    // depends on how aEnvoyer compares it.
                    t.versionRefusee = Math.max(t.versionRefusee, versions.get(i));
                }
            }
        }
        return confirmes;
    }

    boolean plein() {
        // True when the cap was reached, meaning the journal may still hold sendable trajets
        // beyond this batch.
        return trajets.size() == MAXI;
    }

    private static void texteFacultatif(StringBuilder corps, String champ, String valeur) {
        // Null or blank values are left out entirely, not sent as empty strings.
        if (valeur != null && !valeur.isBlank()) {
            corps.append(',');
            champ(corps, champ, valeur);
        }
    }

    private static StringBuilder champ(StringBuilder corps, String nom,
                                       String valeur) {
        chaine(corps, nom).append(':');
        return chaine(corps, valeur);
    }

    /**
     * Escapes only quotes and backslashes, and turns each control character below 0x20 into a
     * space, so "a\nb" is sent as "a b". valeur must be non-null, since its length is read.
     */
    static StringBuilder chaine(StringBuilder corps, String valeur) {
        corps.append('"');
        for (var i = 0; i < valeur.length(); i++) {
            var c = valeur.charAt(i);
            if (c == '"' || c == '\\') {
                corps.append('\\').append(c);
            } else if (c < 0x20) {
                corps.append(' ');
            } else {
                corps.append(c);
            }
        }
        return corps.append('"');
    }
}
