package lu.galrovo.solo;

import java.util.Locale;

/**
 * Licences reconnues dans un texte libre : nom affiché et lien vers le texte légal.
 * Une licence inconnue n'a ni nom ni lien.
 */
final class Licences {

    /** {nom, reconnaissance, adresse}. */
    private static final String[][] CONNUES = {
        {"CC BY 4.0", "cc by 4.0", "https://creativecommons.org/licenses/by/4.0/legalcode.fr"},
        {"dl-de/by-2-0", "dl-de/by-2-0", "https://www.govdata.de/dl-de/by-2-0"},
        {"Licence Ouverte Etalab", "licence ouverte",
                "https://www.etalab.gouv.fr/licence-ouverte-open-licence/"},
        {"CC0", "cc0", "https://creativecommons.org/publicdomain/zero/1.0/legalcode.fr"},
    };

    private Licences() { }

    /** L'entrée reconnue dans ce texte, si le texte en contient une. */
    private static String[] reconnue(String licence) {
        if (licence == null) return null;
        // Locale.ROOT keeps matching independent of the device language. Matching is by substring,
        // so the licence may sit inside longer text.
        String texte = licence.toLowerCase(Locale.ROOT);
        // The first entry in table order wins when several match.
        for (String[] entree : CONNUES) if (texte.contains(entree[1])) return entree;
        return null;
    }

    /** L'adresse du texte légal, ou null si la licence n'est pas reconnue. */
    static String lien(String licence) {
        String[] entree = reconnue(licence);
        return entree == null ? null : entree[2];
    }

    /** Le nom affiché de la licence reconnue, ou null. */
    static String nom(String licence) {
        String[] entree = reconnue(licence);
        return entree == null ? null : entree[0];
    }
}
