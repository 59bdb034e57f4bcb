package lu.galrovo.solo;

import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Un mois du journal pour le carnet en PDF ou en CSV : ses trajets, ses relevés et les totaux. */
final class Carnet {
    /** Un badge de plaque porte la plaque puis la lettre de son côté : P pour Pro, V pour Privé. */
    private static final Pattern PLAQUE = Pattern.compile("^(TRG-[0-9]{6}-[0-9]{3})-([PV])$");

    final YearMonth mois;
    /** Les trajets terminés du mois, du premier au dernier. */
    final List<Trajet> trajets = new ArrayList<>();
    final List<Releve> releves;
    long metresPro;
    long metresPrive;
    /** Part du privé faite entre le domicile et le travail. */
    long metresDomicileTravail;

    Carnet(Journal journal, YearMonth mois, ZoneId zone) {
        this.mois = mois;
        for (Trajet t : journal.duMois(mois, zone)) {
            // Le trajet encore en cours n'a ni fin ni distance arrêtée.
            if (t.etat == Trajet.Etat.EN_COURS) continue;
            trajets.add(t);
            if (t.mode == Mode.PRO) {
                metresPro += t.metres;
            } else {
                metresPrive += t.metres;
                if (t.domicileTravail) metresDomicileTravail += t.metres;
            }
        }
        releves = journal.relevesDuMois(mois, zone);
    }

    /** Les trajets du mois en CSV, une ligne chacun, avec les colonnes du tableau du PDF et aucun lieu. */
    String enCsv(ZoneId zone) {
        StringBuilder csv = new StringBuilder(String.join(";", ENTETE)).append("\r\n");
        for (Trajet t : trajets) {
            String[] cases = cases(t, zone);
            for (int col = 0; col < cases.length; col++) {
                String c = cases[col];
                // La remarque sépare ses parties par « ; » : la case passe alors entre guillemets.
                if (c.contains(";") || c.contains("\"")) c = '"' + c.replace("\"", "\"\"") + '"';
                csv.append(col == 0 ? "" : ";").append(c);
            }
            csv.append("\r\n");
        }
        return csv.toString();
    }

    /** Les colonnes du tableau des trajets, dans le PDF comme dans le CSV. */
    static final String[] ENTETE = {"Date", "Début", "Fin", "Type", "Km", "Domicile-travail", "Remarque"};

    /** Les cases d'un trajet sous ces colonnes. */
    static String[] cases(Trajet t, ZoneId zone) {
        return new String[] {
                Format.date(t.debut, zone),
                Format.heure(t.debut, zone),
                Format.heure(t.fin, zone),
                t.mode == Mode.PRO ? "Professionnel" : "Privé",
                Format.km(t.metres),
                t.mode == Mode.PRIVE && t.domicileTravail ? "oui" : "",
                remarque(t),
        };
    }

    /** Ce que le carnet dit de la fin du trajet et de sa mesure ; vide s'il n'y a rien à dire. */
    static String remarque(Trajet t) {
        List<String> parties = new ArrayList<>();
        if (t.etat == Trajet.Etat.INTERROMPU) {
            parties.add(String.format(Textes.FIN_CAUSE, Textes.REMARQUE_INTERROMPU));
        } else if (Trajet.CAUSE_IMMOBILE.equals(t.cause())) {
            parties.add(String.format(Textes.FIN_CAUSE, Textes.REMARQUE_FIN_AUTO));
        }
        if (t.simule) parties.add(Textes.REMARQUE_SIMULE);
        return String.join(" ; ", parties);
    }

    /** D'où vient le trajet : badge, plaque, appli, voiture ou saisie à la main. */
    static String source(Trajet t) {
        if (Trajet.DEMARRAGE_MAIN.equals(t.demarrage)) return Textes.SOURCE_MAIN;
        if (Trajet.DEMARRAGE_VOITURE.equals(t.demarrage)) return Textes.SOURCE_VOITURE;
        if (Trajet.DEMARRAGE_APPLI.equals(t.demarrage)) return Textes.SOURCE_APPLI;
        if (Trajet.DEMARRAGE_BADGE.equals(t.demarrage) && t.badge != null) {
            Matcher plaque = PLAQUE.matcher(t.badge);
            if (plaque.matches()) {
                return String.format(Textes.SOURCE_PLAQUE, plaque.group(1),
                        "P".equals(plaque.group(2)) ? Textes.PRO_COURT : Textes.PRIVE_COURT);
            }
            return String.format(Textes.SOURCE_BADGE, t.badge);
        }
        return Textes.SOURCE_TELEPHONE;
    }
}
