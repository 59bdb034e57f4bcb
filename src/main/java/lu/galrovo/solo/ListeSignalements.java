package lu.galrovo.solo;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Liste locale des signalements du conducteur et des réponses reçues.
 *
 * <p>Une réponse lue est gardée {@link #GARDE_MS} à partir du moment où l'app
 * l'a montrée ; passé ce délai, son texte est oublié (cf. {@link #purger}).
 */
final class ListeSignalements {

    /** Au-delà, les suivants sont ignorés. */
    static final int MAXI = 200;

    /** La garde, mesurée depuis le moment où l'app a montré la réponse. */
    static final long GARDE_MS = 30L * 24 * 60 * 60 * 1000;

    /** Longueur maximale gardée d'un texte. */
    static final int TEXTE_MAX = 4000;

    /** Le marqueur du champ nul : aucun texte échappé ne peut le produire. */
    private static final String NUL = "\\N";
    /**
     * depuisTexte rejects any copy whose first line differs. Changing the line layout therefore
     * needs a new header.
     */
    private static final String ENTETE = "MesSignalements 1";

    /** Un signalement tel que le serveur le donne en liste. */
    static final class Element {
        final String id;
        final long creeLe;
        final String etat;
        /** Le texte du signalement, tronqué à {@link #TEXTE_MAX} ; vide s'il
         *  manquait. */
        final String texte;
        /** Le texte de la réponse — null tant qu'aucune réponse n'existe, ou
         *  une fois oublié (cf. {@link #purger}). */
        String reponse;
        final long reponduLe;
        boolean nonLu;
        /** Quand l'app l'a montré — sert à compter le mois. 0 tant qu'il ne
         *  l'a pas été. */
        long luLe;

        Element(String id, long creeLe, String etat, String texte, String reponse,
                long reponduLe, boolean nonLu, long luLe) {
            this.id = id;
            this.creeLe = creeLe;
            this.etat = etat;
            this.texte = texte;
            this.reponse = reponse;
            this.reponduLe = reponduLe;
            this.nonLu = nonLu;
            this.luLe = luLe;
        }

        /** Identifie une réponse : l'identifiant du signalement et l'instant
         *  de la réponse. */
        String cle() {
            // The response instant is part of the key. A new response to the same report gets a
            // new key and is notified again. Example: "a1|0" is the key of "a1" with no response.
            return id + "|" + reponduLe;
        }
    }

    final List<Element> elements;

    ListeSignalements(List<Element> elements) {
        this.elements = elements;
    }

    int nonLus() {
        int n = 0;
        for (Element e : elements) {
            if (e.nonLu) {
                n++;
            }
        }
        return n;
    }

    /**
     * Lit la liste envoyée par le serveur. Les entrées incomplètes ou en
     * double sont ignorées.
     *
     * @throws IllegalArgumentException quand la réponse n'est pas la liste
     */
    static ListeSignalements lire(String corps) {
        final Object racine;
        try {
            racine = Adresses.Json.lire(corps);
        } catch (RuntimeException illisible) {
            throw new IllegalArgumentException("réponse illisible", illisible);
        }
        // The root must be an object holding a list under "signalements". Anything else throws.
        if (!(racine instanceof Map) || !(((Map<?, ?>) racine).get("signalements") instanceof List)) {
            throw new IllegalArgumentException("réponse hors contrat");
        }
        List<Element> elements = new ArrayList<>();
        Set<String> vus = new HashSet<>();
        for (Object brute : (List<?>) ((Map<?, ?>) racine).get("signalements")) {
            // Only accepted entries count towards MAXI. Skipped lines do not use up the 200.
            if (elements.size() == MAXI) {
                break;
            }
            if (!(brute instanceof Map)) {
                continue;
            }
            Map<?, ?> ligne = (Map<?, ?>) brute;
            String id = LieuxEmployeur.propre(ligne.get("id"), 64);
            String etat = LieuxEmployeur.propre(ligne.get("etat"), 40);
            long creeLe = instant(ligne.get("cree_le"));
            // vus.add returns false for an id already seen, so the first occurrence of an id wins.
            if (id == null || etat == null || creeLe <= 0 || !vus.add(id)) {
                continue;
            }
            String reponse = texte(ligne.get("reponse"));
            // Without a response the instant is forced to 0. A negative instant is clamped to 0.
            long reponduLe = reponse == null ? 0 : Math.max(0, instant(ligne.get("repondu_le")));
            String texte = texte(ligne.get("texte"));
            elements.add(new Element(id, creeLe, etat,
                    texte == null ? "" : texte, reponse, reponduLe,
                    reponse != null && Boolean.TRUE.equals(ligne.get("non_lu")), 0));
        }
        return new ListeSignalements(elements);
    }

    /** Un instant ISO-8601 en millisecondes, 0 s'il est absent ou illisible. */
    static long instant(Object brut) {
        if (!(brut instanceof String)) {
            return 0;
        }
        try {
            return Instant.parse((String) brut).toEpochMilli();
        } catch (RuntimeException illisible) {
            return 0;
        }
    }

    /** Le texte reçu, tronqué à {@link #TEXTE_MAX} et débarrassé de ses
     *  caractères de contrôle ; null s'il est absent ou vide. */
    static String texte(Object brut) {
        if (!(brut instanceof String)) {
            return null;
        }
        String d = (String) brut;
        StringBuilder tenue = new StringBuilder(Math.min(d.length(), TEXTE_MAX));
        // Truncation happens before trim, so leading spaces count towards the 4000 characters.
        for (int i = 0; i < d.length() && tenue.length() < TEXTE_MAX; i++) {
            char c = d.charAt(i);
            // Un saut de ligne garde sa place ; les autres caractères de
            // contrôle deviennent des espaces.
            tenue.append(c != '\n' && Character.isISOControl(c) ? ' ' : c);
        }
        String net = tenue.toString().trim();
        return net.isEmpty() ? null : net;
    }

    /**
     * Fond la liste reçue avec la précédente : l'instant de lecture d'une
     * réponse déjà vue est retrouvé par sa clé, une réponse lue ailleurs
     * compte comme lue maintenant. Le résultat est ensuite purgé.
     */
    static ListeSignalements fusionner(ListeSignalements courant, ListeSignalements precedent, long maintenant) {
        Map<String, Long> quand = new HashMap<>();
        if (precedent != null) {
            for (Element e : precedent.elements) {
                if (e.luLe > 0) {
                    quand.put(e.cle(), e.luLe);
                }
            }
        }
        List<Element> fusion = new ArrayList<>();
        for (Element e : courant.elements) {
            Long connu = quand.get(e.cle());
            // An unread entry, or one without a response, has no read time. A read response keeps
            // its earlier read time by key. Otherwise it was read elsewhere and dates from now.
            long luLe = e.nonLu || e.reponse == null
                    ? 0 : connu != null ? connu : maintenant;
            fusion.add(new Element(e.id, e.creeLe, e.etat, e.texte,
                    e.reponse, e.reponduLe, e.nonLu, luLe));
        }
        ListeSignalements resultat = new ListeSignalements(fusion);
        // Purging after the merge counts the 30 days from the carried-over read times.
        resultat.purger(maintenant);
        return resultat;
    }

    /** Marque comme lues les réponses pas encore lues ou jamais datées. */
    void marquerLus(long luLe) {
        for (Element e : elements) {
            // luLe == 0 also catches responses already read but never dated, so every shown
            // response gets a date.
            if (e.reponse != null && (e.nonLu || e.luLe == 0)) {
                e.nonLu = false;
                e.luLe = luLe;
            }
        }
    }

    /** Oublie le texte des réponses lues il y a plus de {@link #GARDE_MS}. */
    void purger(long maintenant) {
        for (Element e : elements) {
            // GARDE_MS is 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms. luLe stays set after the
            // text is dropped, so the next merge finds it and the text is dropped again.
            if (e.luLe > 0 && maintenant - e.luLe > GARDE_MS) {
                e.reponse = null;
            }
        }
    }

    /** Les clés des réponses non lues pas encore notifiées, dans l'ordre de
     *  la liste. */
    static List<String> aNotifier(List<Element> liste, Set<String> dejaNotifies) {
        List<String> nouveaux = new ArrayList<>();
        for (Element e : liste) {
            if (e.nonLu && e.reponse != null && !dejaNotifies.contains(e.cle())) {
                nouveaux.add(e.cle());
            }
        }
        return nouveaux;
    }

    /**
     * Ne garde que les clés encore présentes dans la liste, pour que
     * l'ensemble des notifiées ne grossisse pas sans fin.
     */
    static Set<String> notifieesGardees(Set<String> dejaNotifiees, List<Element> liste) {
        Set<String> vivantes = new HashSet<>();
        for (Element e : liste) {
            vivantes.add(e.cle());
        }
        Set<String> gardees = new HashSet<>(dejaNotifiees);
        // Works on a copy; dejaNotifiees is left unchanged.
        gardees.retainAll(vivantes);
        return gardees;
    }

    /** Copie locale : une entête, puis une ligne par élément, champs séparés
     *  par des tabulations et échappés. */
    String versTexte() {
        StringBuilder tenu = new StringBuilder(ENTETE + '\n');
        for (Element e : elements) {
            tenu.append(champ(e.id)).append('\t')
                    .append(e.creeLe).append('\t')
                    .append(champ(e.etat)).append('\t')
                    .append(champ(e.texte)).append('\t')
                    .append(champ(e.reponse)).append('\t')
                    .append(e.reponduLe).append('\t')
                    .append(e.nonLu ? '1' : '0').append('\t')
                    .append(e.luLe).append('\n');
        }
        return tenu.toString();
    }

    /** @throws IllegalArgumentException quand la copie n'est pas la nôtre */
    static ListeSignalements depuisTexte(String texte) {
        // The -1 limit keeps empty trailing pieces. The empty line after the final '\n' is then
        // skipped.
        String[] lignes = texte.split("\n", -1);
        if (lignes.length == 0 || !ENTETE.equals(lignes[0])) {
            throw new IllegalArgumentException("copie inconnue");
        }
        List<Element> elements = new ArrayList<>();
        for (int i = 1; i < lignes.length; i++) {
            if (lignes[i].isEmpty()) {
                continue;
            }
            String[] champs = lignes[i].split("\t", -1);
            // Tabs inside fields are escaped by champ, so a valid line always splits into exactly
            // 8 pieces.
            if (champs.length != 8) {
                throw new IllegalArgumentException("ligne illisible " + i);
            }
            // A bad number throws NumberFormatException, which is an IllegalArgumentException as
            // documented.
            elements.add(new Element(defait(champs[0]), Long.parseLong(champs[1]),
                    defait(champs[2]), defait(champs[3]), defait(champs[4]),
                    Long.parseLong(champs[5]), "1".equals(champs[6]),
                    Long.parseLong(champs[7])));
        }
        return new ListeSignalements(elements);
    }

    private static String champ(String valeur) {
        if (valeur == null) {
            // champ doubles every backslash, so a text "\N" is written "\\N" and cannot be
            // mistaken for null.
            return NUL;
        }
        StringBuilder tenu = new StringBuilder(valeur.length());
        for (int i = 0; i < valeur.length(); i++) {
            char c = valeur.charAt(i);
            if (c == '\\') {
                tenu.append("\\\\");
            } else if (c == '\t') {
                tenu.append("\\t");
            } else if (c == '\n') {
                tenu.append("\\n");
            } else if (c == '\r') {
                tenu.append("\\r");
            } else {
                tenu.append(c);
            }
        }
        return tenu.toString();
    }

    private static String defait(String champ) {
        if (NUL.equals(champ)) {
            return null;
        }
        StringBuilder tenu = new StringBuilder(champ.length());
        for (int i = 0; i < champ.length(); i++) {
            char c = champ.charAt(i);
            // A backslash before any other character yields that character. A lone backslash at
            // the end is kept.
            if (c == '\\' && i + 1 < champ.length()) {
                char suivant = champ.charAt(i + 1);
                tenu.append(suivant == 't' ? '\t'
                        : suivant == 'n' ? '\n'
                        : suivant == 'r' ? '\r' : suivant);
                i++;
            } else {
                tenu.append(c);
            }
        }
        return tenu.toString();
    }
}
