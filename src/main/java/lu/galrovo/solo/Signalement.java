/*
 * A user report, either a bug or an improvement, with its text, screen, version and creation time.
 * envoyeLe and refuseLe stay 0 until the report is sent or refused, and aEnvoyer is true only
 * while both are 0. json builds one flat object in a fixed key order. The text goes through
 * texteMultiligne, the other strings through Lot.chaine, and "origine" is always "solo".
 */
package lu.galrovo.solo;

/**
 * Un signalement écrit pour l'éditeur : bug ou amélioration.
 */
final class Signalement {
    static final int LONGUEUR_TEXTE = 2_000;
    static final int LONGUEUR_ENVOI = 4_000;
    /** Durée de conservation : 30 jours. */
    static final long CONSERVATION_MS = 30 * 86_400_000L;

    final String id;
    final Categorie categorie;
    final String texte;
    final String ecran;
    final String version;
    final long le;
    /**
     * A value of 0 means not sent yet. refuseLe follows the same rule for a refusal.
     */
    long envoyeLe;
    long refuseLe;

    Signalement(String id, Categorie categorie, String texte, String ecran,
        String version, long le) {
        this.id = id;
        this.categorie = categorie;
        this.texte = texte;
        this.ecran = ecran;
        this.version = version;
        this.le = le;
    }

    boolean aEnvoyer() {
        return envoyeLe == 0 && refuseLe == 0;
    }

    /** Chaîne JSON qui garde les retours à la ligne ; les autres caractères de contrôle deviennent des espaces. */
    static StringBuilder texteMultiligne(StringBuilder json, String valeur) {
        // For example, a"b followed by a newline and a tab gives "a\"b\n ". Quotes and backslashes
        // get escaped, the newline becomes \n, and other characters below a space, such as tab or
        // CR, become spaces. Every other character, non-ASCII included, is copied as is.
        json.append('"');
        for (int index = 0; index < valeur.length(); index++) {
            char caractere = valeur.charAt(index);
            if (caractere == '"' || caractere == '\\') json.append('\\').append(caractere);
            else if (caractere == '\n') json.append('\\').append('n');
            else if (caractere < ' ') json.append(' ');
            else json.append(caractere);
        }
        return json.append('"');
    }

    /**
     * A null texte or categorie throws here, because both are dereferenced.
     */
    String json() {
        StringBuilder json = new StringBuilder("{");
        Lot.chaine(json, "categorie").append(':');
        Lot.chaine(json, categorie.code).append(',');
        Lot.chaine(json, "texte").append(':');
        texteMultiligne(json, texte).append(',');
        Lot.chaine(json, "ecran").append(':');
        Lot.chaine(json, ecran).append(',');
        Lot.chaine(json, "version").append(':');
        Lot.chaine(json, version).append(',');
        Lot.chaine(json, "origine").append(':');
        Lot.chaine(json, "solo");
        return json.append('}').toString();
    }

    enum Categorie {
        BUG("bug"),
        AMELIORATION("amelioration");

        final String code;

        Categorie(String code) {
            this.code = code;
        }

        /**
         * An unknown or null code throws IllegalArgumentException, never returning null.
         */
        static Categorie depuisCode(String code) {
            for (Categorie categorie : values())
                if (categorie.code.equals(code)) return categorie;
            throw new IllegalArgumentException("catégorie inconnue : " + code);
        }
    }
}
