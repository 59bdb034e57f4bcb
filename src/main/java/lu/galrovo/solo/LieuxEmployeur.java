/*
 * Turns the API's JSON list of an employer's places into checked Lieu records under a version
 * string, and writes them to and reads them back from a tab-separated text form. lire rejects the
 * whole response when its top level breaks the contract, then drops bad entries one by one,
 * including repeated ids, and sets missing or out-of-range coordinates to NaN. completer fills
 * those NaN points from the local geocoder when one point matches, and sansPointRestant tells
 * whether any remain. versTexte and depuisTexte share one format, with each string field escaped
 * through Journal. employeurUnique reads a separate response and returns a single employer id.
 */
package lu.galrovo.solo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Les adresses de votre employeur, lues depuis la réponse JSON de l'API.
 * Les lieux sans coordonnées peuvent être complétés, au chargement, par le
 * géocodage local.
 */
final class LieuxEmployeur {

    /**
     * Upper bound on the API's lieux array; a longer array rejects the whole response rather than
     * being truncated.
     */
    static final int MAX_LIEUX = 2000;

    /**
     * First token of the text form's header line; depuisTexte requires it, followed by a version
     * that matches VERSION.
     */
    private static final String ENTETE = "GALROVO-LISTE 1";
    /**
     * Accepted version: 1 to 64 lowercase letters or digits, checked on both the JSON and the text
     * path.
     */
    private static final Pattern VERSION =
            Pattern.compile("^[0-9a-z]{1,64}$");
    /**
     * Checks only a 36-character run of hex digits and hyphens, not where the hyphens sit.
     */
    private static final Pattern UUID =
            Pattern.compile("^[0-9a-fA-F-]{36}$");

    /** L'empreinte reçue de l'API. */
    final String version;
    /**
     * Places in API order; lire keeps at most one per id, while depuisTexte does not check ids for
     * duplicates.
     */
    final List<Lieu> lieux;

    LieuxEmployeur(String version, List<Lieu> lieux) {
        this.version = version;
        this.lieux = lieux;
    }

    /** Parse la réponse de l'API. Les lieux invalides sont écartés un à un,
     *  mais une liste inexploitable dans son ensemble tombe en exception. */
    static LieuxEmployeur lire(String json) {
        Object racine = Adresses.Json.lire(json);
        // Any top-level breach rejects the whole list: root not an object, version missing or
        // malformed, lieux not an array, or more than MAX_LIEUX entries.
        if (!(racine instanceof Map)
                || !(((Map<?, ?>) racine).get("version") instanceof String)
                || !VERSION.matcher(
                        (String) ((Map<?, ?>) racine).get("version")).matches()
                || !(((Map<?, ?>) racine).get("lieux") instanceof List)
                || ((List<?>) ((Map<?, ?>) racine).get("lieux")).size()
                        > MAX_LIEUX) {
            throw new IllegalArgumentException("liste hors contrat");
        }
        List<Lieu> lieux = new ArrayList<>();
        // An id is recorded only after its entry passes every check, so a rejected entry does not
        // block a later valid entry with the same id.
        Set<String> vus = new HashSet<>();
        for (Object valeur : (List<?>) ((Map<?, ?>) racine).get("lieux")) {
            if (!(valeur instanceof Map)) {
                continue;
            }
            Map<?, ?> lieu = (Map<?, ?>) valeur;
            // propre yields null for non-strings and for values that are blank after cleaning, so
            // each null test below covers missing, wrong-typed and empty fields.
            String id = propre(lieu.get("id"), 64);
            String libelle = propre(lieu.get("libelle"), 80);
            String texte = propre(lieu.get("texte"), 120);
            Object adresse = lieu.get("adresse");
            if (id == null || vus.contains(id) || libelle == null
                    || texte == null || !(adresse instanceof Map)) {
                continue;
            }
            Map<?, ?> forme = (Map<?, ?>) adresse;
            String rue = propre(forme.get("rue"), 100);
            String ville = propre(forme.get("ville"), 60);
            if (rue == null || ville == null) {
                continue;
            }
            vus.add(id);
            // Coordonnées finies et dans les bornes, sinon "inconnues" (NaN).
            double lat = Double.NaN;
            double lon = Double.NaN;
            if (lieu.get("point") instanceof Map) {
                Map<?, ?> point = (Map<?, ?>) lieu.get("point");
                // Both coordinates must be Double instances; any other type leaves the point
                // unknown.
                if (point.get("lat") instanceof Double
                        && point.get("lon") instanceof Double) {
                    lat = (Double) point.get("lat");
                    lon = (Double) point.get("lon");
                    // For example, lat 91.0 or lon Infinity fails here and both fall back to NaN,
                    // so lire never keeps half a point.
                    if (!Double.isFinite(lat) || !Double.isFinite(lon)
                            || Math.abs(lat) > 90 || Math.abs(lon) > 180) {
                        lat = Double.NaN;
                        lon = Double.NaN;
                    }
                }
            }
            // motif and numero are optional: propre may return null and Lieu keeps it as is.
            lieux.add(new Lieu(id, libelle, texte,
                    propre(lieu.get("motif"), 80), rue,
                    propre(forme.get("numero"), 10), ville, lat, lon));
        }
        return new LieuxEmployeur((String) ((Map<?, ?>) racine).get("version"), lieux);
    }

    /** Chaîne hostile bornée et débarrassée des caractères de contrôle. */
    static String propre(Object valeur, int max) {
        if (!(valeur instanceof String)) {
            return null;
        }
        String chaine = (String) valeur;
        StringBuilder nettoyee = new StringBuilder(chaine.length());
        for (int i = 0; i < chaine.length(); i++) {
            char c = chaine.charAt(i);
            // A control character becomes a space instead of being dropped, so a line break
            // between two words still leaves them apart.
            nettoyee.append(Character.isISOControl(c) ? ' ' : c);
        }
        // Trimming again after the cut removes a trailing blank; with max 5, "ab   cd" is cut to
        // "ab   " and becomes "ab".
        String resultat = nettoyee.toString().trim();
        if (resultat.length() > max) {
            resultat = resultat.substring(0, max).trim();
        }
        // A value that is empty after cleaning counts as absent.
        return resultat.isEmpty() ? null : resultat;
    }

    /** L'employeur de la session quand elle n'en a qu'un ; sinon null. */
    static String employeurUnique(String json) {
        // A parse failure raised as IllegalArgumentException gives null, the same result as zero
        // employers or several.
        try {
            Object racine = Adresses.Json.lire(json);
            if (racine instanceof Map
                    && ((Map<?, ?>) racine).get("employeurs") instanceof List) {
                List<?> employeurs =
                        (List<?>) ((Map<?, ?>) racine).get("employeurs");
                // Exactly one employer, given as an object whose id string matches UUID; anything
                // else gives null.
                if (employeurs.size() == 1 && employeurs.get(0) instanceof Map
                        && ((Map<?, ?>) employeurs.get(0)).get("id")
                                instanceof String
                        && UUID.matcher(
                                (String) ((Map<?, ?>) employeurs.get(0)).get("id"))
                                .matches()) {
                    return (String) ((Map<?, ?>) employeurs.get(0)).get("id");
                }
            }
        } catch (IllegalArgumentException e) {
            // JSON illisible : pas d'employeur unique.
        }
        return null;
    }

    /** Complète, par le géocodage local, les lieux restés sans point. */
    void completer(Adresses adresses) {
        for (Lieu lieu : lieux) {
            if (lieu.aUnPoint()) {
                continue;
            }
            // With a number, the line is "numero rue": "12" and "rue Haute" give "12 rue Haute".
            String ligne = lieu.numero == null
                    ? lieu.rue : lieu.numero + " " + lieu.rue;
            try {
                // Points are requested only when base[1] is "1"; otherwise the place keeps no
                // point.
                String[] base = adresses.adresseDeLaBase(ligne, lieu.ville);
                List<double[]> points = "1".equals(base[1])
                        ? adresses.pointsDuLieu(base[0]) : null;
                // A point is kept only when the lookup returns exactly one; none or several leave
                // lat and lon NaN.
                if (points != null && points.size() == 1) {
                    lieu.lat = points.get(0)[0];
                    lieu.lon = points.get(0)[1];
                }
            } catch (RuntimeException e) {
                // Jamais bloquant : sans point, le lieu reste tel quel.
            }
        }
    }

    /** Vrai si au moins un lieu reste sans point. */
    boolean sansPointRestant() {
        for (Lieu lieu : lieux) {
            if (!lieu.aUnPoint()) {
                return true;
            }
        }
        return false;
    }

    /** Format texte : une ligne d'en-tête avec la version, puis une ligne
     *  par lieu, champs séparés par des tabulations ; points vides si
     *  inconnus. */
    String versTexte() {
        // The header holds exactly two tab-separated fields, ENTETE and version, as depuisTexte
        // checks.
        StringBuilder sb = new StringBuilder(ENTETE).append('\t')
                .append(version).append('\n');
        for (Lieu lieu : lieux) {
            // Each line has ten fields: the E marker, seven escaped strings, then lat and lon.
            // Coordinates are written only for a full point, so an unknown point gives two empty
            // fields that depuisTexte reads back as NaN.
            sb.append("E\t").append(Journal.echapper(lieu.id)).append('\t')
                    .append(Journal.echapper(lieu.libelle)).append('\t')
                    .append(Journal.echapper(lieu.texte)).append('\t')
                    .append(Journal.echapper(lieu.motif)).append('\t')
                    .append(Journal.echapper(lieu.rue)).append('\t')
                    .append(Journal.echapper(lieu.numero)).append('\t')
                    .append(Journal.echapper(lieu.ville)).append('\t')
                    .append(lieu.aUnPoint() ? Double.toString(lieu.lat) : "")
                    .append('\t')
                    .append(lieu.aUnPoint() ? Double.toString(lieu.lon) : "")
                    .append('\n');
        }
        return sb.toString();
    }

    static LieuxEmployeur depuisTexte(String texte) {
        // The -1 limit keeps trailing empty strings, so the final newline yields an empty last
        // line that the loop skips.
        String[] lignes = texte.split("\n", -1);
        String[] entete = lignes[0].split("\t", -1);
        if (entete.length != 2 || !ENTETE.equals(entete[0])
                || !VERSION.matcher(entete[1]).matches()) {
            throw new IllegalArgumentException("en-tête inconnu");
        }
        List<Lieu> lieux = new ArrayList<>();
        for (int i = 1; i < lignes.length; i++) {
            if (lignes[i].isEmpty()) {
                continue;
            }
            String[] champs = lignes[i].split("\t", -1);
            // The count of 10 matches versTexte. Empty coordinate fields still count because split
            // keeps them with -1.
            if (champs.length != 10 || !"E".equals(champs[0])) {
                throw new IllegalArgumentException("ligne inconnue");
            }
            String id = Journal.desechapper(champs[1]);
            String libelle = Journal.desechapper(champs[2]);
            String texteLieu = Journal.desechapper(champs[3]);
            String rue = Journal.desechapper(champs[5]);
            String ville = Journal.desechapper(champs[7]);
            // Only motif and numero may be null; any other missing field rejects the whole text.
            if (id == null || libelle == null || texteLieu == null
                    || rue == null || ville == null) {
                throw new IllegalArgumentException("lieu incomplet");
            }
            lieux.add(new Lieu(id, libelle, texteLieu,
                    Journal.desechapper(champs[4]), rue,
                    Journal.desechapper(champs[6]), ville,
                    champs[8].isEmpty() ? Double.NaN
                            : Double.parseDouble(champs[8]),
                    champs[9].isEmpty() ? Double.NaN
                            : Double.parseDouble(champs[9])));
        }
        return new LieuxEmployeur(entete[1], lieux);
    }

    /** Un lieu validé par l'API. */
    static final class Lieu {
        final String id;
        final String libelle;
        final String texte;
        /**
         * When lire builds the Lieu, motif and numero may be null, and the other strings are
         * non-null and non-blank.
         */
        final String motif;
        final String rue;
        final String numero;
        final String ville;
        /** NaN quand le point est inconnu ; éventuellement complété par le
         *  géocodage local au chargement. */
        double lat;
        /**
         * aUnPoint needs both lat and lon to be non-NaN, so a single NaN makes the point unknown.
         */
        double lon;

        Lieu(String id, String libelle, String texte, String motif,
                String rue, String numero, String ville,
                double lat, double lon) {
            this.id = id;
            this.libelle = libelle;
            this.texte = texte;
            this.motif = motif;
            this.rue = rue;
            this.numero = numero;
            this.ville = ville;
            this.lat = lat;
            this.lon = lon;
        }

        boolean aUnPoint() {
            return !Double.isNaN(lat) && !Double.isNaN(lon);
        }

        /** Ce lieu comme lieu connu, employeur = true. */
        LieuxMemorises.Connu connu() {
            // Marks the place as an employer's; on equal distance, LieuxMemorises.plusProche
            // prefers a place that is not an employer's.
            return new LieuxMemorises.Connu(id, true, libelle, texte, motif);
        }
    }
}
