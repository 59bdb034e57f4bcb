package lu.galrovo.solo;

import java.time.Instant;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Les lieux mémorisés, avec le mois de leur dernier usage, et les lieux
 * exclus des suggestions.
 *
 * Les entrées d'origine "appli" s'effacent après douze mois sans usage.
 *
 * Format texte, champs séparés par des tabulations :
 *
 *   GALROVO-LIEUX 1
 *   L &lt;TAB&gt; id &lt;TAB&gt; libellé &lt;TAB&gt; texte &lt;TAB&gt; motif &lt;TAB&gt;
 *     dernierUsage &lt;TAB&gt; créé-par &lt;TAB&gt; confirmé &lt;TAB&gt; origine   (origine optionnelle)
 *   X &lt;TAB&gt; texte       (exclu : ne plus proposer ce lieu)
 */
final class LieuxMemorises {

    /**
     * Once this is exceeded, the oldest exclusions are dropped first.
     */
    static final int EXCLUS_MAX = 500;
    /**
     * Beyond this, plafonner removes the entry with the oldest dernierUsage.
     */
    static final int MAX_ENTREES = 200;
    static final int MOIS_GARDES = 12;
    /** Au-delà de cette précision (en mètres), une position n'est pas
     *  rapprochée des lieux connus. */
    static final double PRECISION_MAX_M = 50;
    static final double RAYON_M = 150;
    static final String ORIGINE_APPLI = "appli";
    static final String ORIGINE_VOUS = "vous";
    static final String ORIGINE_CONTACT = "contact";

    private static final String ENTETE = "GALROVO-LIEUX 1";
    /** Une ligne "code postal ville", avec un préfixe de pays facultatif ;
     *  le groupe 1 est la ville. */
    private static final Pattern CODE_POSTAL_VILLE = Pattern.compile(
            "^(?:[A-Za-z]{1,2}-)?\\d{4,5}\\s+(\\S.*)$");

    final List<Entree> entrees = new ArrayList<>();
    final List<String> exclus = new ArrayList<>();

    /** Le mois (AAAA-MM) de l'instant donné dans le fuseau donné. */
    static String mois(long epochMs, ZoneId zone) {
        // Example: epoch 0 in UTC gives "1970-01". The fixed AAAA-MM form makes string order match
        // chronological order, which plafonner relies on.
        return YearMonth.from(Instant.ofEpochMilli(epochMs).atZone(zone)).toString();
    }

    /**
     * Texts are compared by normalized key, so two spellings that normalize alike are one entry.
     */
    private static String cle(String texte) {
        return Adresses.normaliser(texte);
    }

    private Entree trouverTexte(String texte) {
        String cle = cle(texte);
        for (Entree e : entrees) {
            if (cle(e.texte).equals(cle)) {
                return e;
            }
        }
        return null;
    }

    Entree entree(String id) {
        for (Entree e : entrees) {
            if (e.id.equals(id)) {
                return e;
            }
        }
        return null;
    }

    /** Inscrit un lieu utilisé. Une entrée déjà présente est confirmée si
     *  celui qui la mémorise n'est pas celui qui l'a créée. null si le texte
     *  est inexploitable. */
    Entree memoriser(String texte, String motif, String creePar, long epochMs, ZoneId zone) {
        // A null from LieuxPro.borner means the text is unusable, and nothing is stored.
        String lieu = LieuxPro.borner(texte);
        if (lieu == null) {
            return null;
        }
        String mois = mois(epochMs, zone);
        String motifPropre = LieuxPro.borner(motif);
        Entree e = trouverTexte(lieu);
        if (e != null) {
            // A null creator and a non-null one count as different. The same creator never
            // confirms its own entry.
            if (!Objects.equals(e.creePar, creePar)) {
                e.confirme = true;
            }
            // A missing motif keeps the previous one instead of clearing it.
            if (motifPropre != null) {
                e.motif = motifPropre;
            }
            e.dernierUsage = mois;
            return e;
        }
        // An entry without a creator is confirmed from the start.
        e = new Entree(
                UUID.randomUUID().toString(),
                null,
                lieu,
                motifPropre,
                mois,
                creePar,
                creePar == null,
                ORIGINE_APPLI);
        entrees.add(e);
        plafonner();
        return e;
    }

    /** Ajoute un lieu d'origine "contact". */
    Entree ajouter(String libelle, String texte, long epochMs, ZoneId zone) {
        return ajouter(libelle, texte, ORIGINE_CONTACT, epochMs, zone);
    }

    /** Ajoute une fiche avec l'origine donnée. Un texte identique à une
     *  entrée existante la confirme au lieu de la dupliquer. null si le
     *  texte est inexploitable. */
    Entree ajouter(String libelle, String texte, String origine, long epochMs, ZoneId zone) {
        String lieu = LieuxPro.borner(texte);
        if (lieu == null) {
            return null;
        }
        Entree e = trouverTexte(lieu);
        // Unlike memoriser, a match is always confirmed. It keeps its own libelle and origine, and
        // the given libelle is ignored.
        if (e != null) {
            e.confirme = true;
            e.dernierUsage = mois(epochMs, zone);
            return e;
        }
        e = new Entree(
                UUID.randomUUID().toString(),
                LieuxPro.borner(libelle),
                lieu,
                null,
                mois(epochMs, zone),
                null,
                true,
                origine);
        entrees.add(e);
        plafonner();
        return e;
    }

    /** Efface les entrées d'origine "appli" sans usage depuis plus de douze
     *  mois, ou dont la date est illisible. Les autres origines n'expirent
     *  pas. @return vrai si quelque chose a été effacé. */
    boolean purger(long epochMs, ZoneId zone) {
        // An "appli" entry last used in month M survives through M+12 and is removed from M+13.
        YearMonth maintenant = YearMonth.parse(mois(epochMs, zone));
        return entrees.removeIf(e -> {
            if (!ORIGINE_APPLI.equals(e.origine)) {
                return false;
            }
            try {
                return maintenant.isAfter(YearMonth.parse(e.dernierUsage).plusMonths(MOIS_GARDES));
            } catch (DateTimeParseException | NullPointerException incoherence) {
                return true;
            }
        });
    }

    /** Retire les entrées non confirmées créées par {@code creePar} et
     *  détache les autres de leur créateur. @return vrai si une entrée a
     *  disparu. */
    boolean retirerCreesPar(String creePar) {
        // Removal happens first, then survivors are detached. Confirmed entries stay but no longer
        // belong to creePar.
        boolean retire = entrees.removeIf(e -> creePar.equals(e.creePar) && !e.confirme);
        for (Entree e : entrees) {
            if (creePar.equals(e.creePar)) {
                e.creePar = null;
            }
        }
        return retire;
    }

    void supprimer(String id) {
        entrees.removeIf(e -> e.id.equals(id));
    }

    void toutEffacer() {
        entrees.clear();
    }

    private void plafonner() {
        while (entrees.size() > MAX_ENTREES) {
            // Among equal months, the earliest entry in the list is removed. A new entry sits
            // last, so it is removed last among equals.
            Entree plusAncien = entrees.get(0);
            for (Entree e : entrees) {
                // Month strings compare as dates because of their fixed AAAA-MM form.
                if (e.dernierUsage.compareTo(plusAncien.dernierUsage) < 0) {
                    plusAncien = e;
                }
            }
            entrees.remove(plusAncien);
        }
    }

    void exclure(String lieu) {
        // Exact string comparison, not the normalized key used for entries.
        if (!exclus.contains(lieu)) {
            exclus.add(lieu);
            while (exclus.size() > EXCLUS_MAX) {
                // First in, first out.
                exclus.remove(0);
            }
        }
    }

    boolean estExclu(String lieu) {
        return exclus.contains(lieu);
    }

    static Connu connu(Entree e) {
        return new Connu(e.id, false, e.libelle, e.texte, e.motif);
    }

    /** Le candidat dont un point est le plus proche de la position, dans le
     *  rayon donné. null si la position est invalide ou trop imprécise. */
    static Candidat plusProche(double lat, double lon, double precisionM, List<Candidat> candidats, double rayonM) {
        // !(precisionM > 0) also rejects NaN and zero.
        if (!Double.isFinite(lat) || !Double.isFinite(lon) || !(precisionM > 0) || precisionM > PRECISION_MAX_M) {
            return null;
        }
        Candidat meilleur = null;
        double meilleure = Double.POSITIVE_INFINITY;
        for (Candidat c : candidats) {
            for (double[] pt : c.points) {
                // A candidate is judged by its nearest point.
                double d = Adresses.distance(lat, lon, pt[0], pt[1]);
                // Égalité : un lieu qui n'est pas d'employeur l'emporte sur
                // un lieu d'employeur.
                if (d <= rayonM && (d < meilleure || (d == meilleure && !c.lieu.employeur && meilleur.lieu.employeur))) {
                    meilleure = d;
                    meilleur = c;
                }
            }
        }
        return meilleur;
    }

    /** Découpe une suggestion en {rue, ville}. Utilise d'abord les champs
     *  structurés, puis retombe sur le texte complet : première ligne pour
     *  la rue, ligne "code postal ville" suivante pour la ville. null si
     *  l'une des deux manque. */
    static String[] rueEtVille(String rue, String ville, String texteComplet) {
        // Structured fields come first. Each one is taken from the full text only when it is
        // missing.
        String r = premiereLigne(rue);
        String v = premiereLigne(ville);
        if (r == null || v == null) {
            if (texteComplet == null || texteComplet.isBlank()) {
                return null;
            }
            // Splits on LF or CRLF.
            String[] lignes = texteComplet.trim().split("\\r?\\n");
            if (r == null) {
                r = premiereLigne(lignes[0]);
            }
            // The city is searched from the second line on, and the first matching line wins.
            // Example: "Rue Haute 1\nL-1234 Ville" gives {"Rue Haute 1", "Ville"}.
            for (int i = 1; i < lignes.length && v == null; i++) {
                Matcher m = CODE_POSTAL_VILLE.matcher(lignes[i].trim());
                if (m.matches()) {
                    v = m.group(1).trim();
                }
            }
        }
        return r == null || v == null ? null : new String[]{r, v};
    }

    private static String premiereLigne(String champ) {
        if (champ == null) {
            return null;
        }
        // Only the text before the first line break is kept. A blank field becomes null.
        String ligne = champ.split("\\r?\\n")[0].trim();
        return ligne.isEmpty() ? null : ligne;
    }

    String versTexte() {
        StringBuilder sb = new StringBuilder(ENTETE).append('\n');
        for (Entree e : entrees) {
            sb.append("L")
                    .append('\t').append(Journal.echapper(e.id))
                    .append('\t').append(Journal.echapper(e.libelle))
                    .append('\t').append(Journal.echapper(e.texte))
                    .append('\t').append(Journal.echapper(e.motif))
                    .append('\t').append(Journal.echapper(e.dernierUsage))
                    .append('\t').append(Journal.echapper(e.creePar))
                    .append('\t').append(e.confirme ? 1 : 0)
                    .append('\t').append(Journal.echapper(e.origine))
                    .append('\n');
        }
        for (String exclu : exclus) {
            sb.append("X").append('\t').append(Journal.echapper(exclu)).append('\n');
        }
        return sb.toString();
    }

    /** Relit le format texte. Les dates sont validées ; un en-tête ou une
     *  ligne inconnus lèvent une exception. */
    static LieuxMemorises depuisTexte(String texte) {
        String[] lignes = texte.split("\n", -1);
        if (lignes.length == 0 || !ENTETE.equals(lignes[0])) {
            throw new IllegalArgumentException("en-tête inconnu");
        }
        LieuxMemorises m = new LieuxMemorises();
        for (int i = 1; i < lignes.length; i++) {
            if (lignes[i].isEmpty()) {
                continue;
            }
            String[] c = lignes[i].split("\t", -1);
            // Eight fields in lines without origine, nine with it.
            if ("L".equals(c[0]) && (c.length == 8 || c.length == 9)) {
                String id = Journal.desechapper(c[1]);
                String texteInscrit = Journal.desechapper(c[3]);
                String dernier = Journal.desechapper(c[5]);
                if (id == null || texteInscrit == null || dernier == null) {
                    throw new IllegalArgumentException("entrée incomplète");
                }
                // This only validates the month. The string itself is stored unchanged.
                YearMonth.parse(dernier); // lève si la date est illisible
                String libelle = Journal.desechapper(c[2]);
                // Sans 9ᵉ colonne, une entrée avec libellé est d'origine
                // "contact", sinon "appli".
                String origine = c.length == 9
                        ? Journal.desechapper(c[8])
                        : libelle != null ? ORIGINE_CONTACT : ORIGINE_APPLI;
                m.entrees.add(new Entree(
                        id,
                        libelle,
                        texteInscrit,
                        Journal.desechapper(c[4]),
                        dernier,
                        Journal.desechapper(c[6]),
                        "1".equals(c[7]),
                        origine == null ? ORIGINE_APPLI : origine));
            } else if ("X".equals(c[0]) && c.length == 2 && !c[1].isEmpty()) {
                m.exclus.add(Journal.desechapper(c[1]));
            } else {
                throw new IllegalArgumentException("ligne inconnue");
            }
        }
        return m;
    }

    /** Un lieu mémorisé. */
    static final class Entree {
        final String id;
        /** null pour un lieu sans libellé. */
        final String libelle;
        final String texte;
        String motif;
        /**
         * Month in AAAA-MM form. plafonner compares it as a string.
         */
        String dernierUsage;
        /**
         * null when there is no creator, or after retirerCreesPar has detached the entry.
         */
        String creePar;
        boolean confirme;
        /** {@link #ORIGINE_VOUS}, {@link #ORIGINE_CONTACT} ou
         *  {@link #ORIGINE_APPLI}. */
        final String origine;

        Entree(String id, String libelle, String texte, String motif, String dernierUsage, String creePar, boolean confirme, String origine) {
            this.id = id;
            this.libelle = libelle;
            this.texte = texte;
            this.motif = motif;
            this.dernierUsage = dernierUsage;
            this.creePar = creePar;
            this.confirme = confirme;
            this.origine = origine;
        }
    }

    /** Un lieu connu, mémorisé ou d'employeur. */
    static final class Connu {
        final String id;
        final boolean employeur;
        final String libelle;
        final String texte;
        final String motif;

        Connu(String id, boolean employeur, String libelle, String texte, String motif) {
            this.id = id;
            this.employeur = employeur;
            this.libelle = libelle;
            this.texte = texte;
            this.motif = motif;
        }
    }

    /** Un lieu connu et ses points. */
    static final class Candidat {
        final Connu lieu;
        /**
         * Each point is {lat, lon}, in the order plusProche reads them.
         */
        final List<double[]> points;

        Candidat(Connu lieu, List<double[]> points) {
            this.lieu = lieu;
            this.points = points;
        }
    }
}
