package lu.galrovo.solo;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

/** Appels HTTP vers l'API (HTTPS uniquement). */
final class Api {
    private static final int DELAI_CONNEXION_MS = 15_000;
    private static final int DELAI_LECTURE_MS = 20_000;
    /**
     * The default reply cap is 256 KiB (262,144 bytes), while TAILLE_MAX_LISTE allows 2 MiB and is
     * meant to be passed through the five-argument get.
     */
    private static final int TAILLE_MAX_REPONSE = 256 * 1024;
    static final int TAILLE_MAX_LISTE = 2 * 1024 * 1024;

    private Api() {
    }

    static String adresseMotDePasseOublie(String adresse) {
        if (adresse == null || !adresse.startsWith("https://")) {
            return null;
        }
        String base = adresse.endsWith("/") ? adresse.substring(0, adresse.length() - 1) : adresse;
        return base + "/#/mot-de-passe-oublie";
    }

    /** Synchronisation activée par une ressource booléenne de l'application. */
    static boolean synchroActive(Context contexte) {
        return contexte.getResources().getBoolean(R.bool.synchro_active);
    }

    /**
     * Like synchroActive, each of these switches reads its boolean resource again on every call,
     * with nothing cached.
     */
    static boolean envoyerCauseFin(Context contexte) {
        return contexte.getResources().getBoolean(R.bool.envoyer_cause_fin);
    }

    static boolean envoyerDemarrage(Context contexte) {
        return contexte.getResources().getBoolean(R.bool.envoyer_demarrage);
    }

    static boolean envoyerDemarrageVoiture(Context contexte) {
        return contexte.getResources().getBoolean(R.bool.envoyer_demarrage_voiture);
    }

    static boolean envoyerLieuxProposes(Context contexte) {
        return contexte.getResources().getBoolean(R.bool.envoyer_lieux_proposes);
    }

    static boolean transmettrePrive(Context contexte) {
        return contexte.getResources().getBoolean(R.bool.transmettre_prive);
    }

    /**
     * Only post sends the device header, and json must not be null because it is encoded with
     * getBytes before envoyer runs.
     */
    static Reponse post(Context contexte, String chemin, String json, String jeton,
                        String appareil) throws IOException {
        return envoyer(contexte, "POST", chemin, json.getBytes(StandardCharsets.UTF_8),
            "application/json; charset=utf-8", jeton, appareil, null, TAILLE_MAX_REPONSE);
    }

    static Reponse put(Context contexte, String chemin, String json, String jeton) throws IOException {
        return envoyer(contexte, "PUT", chemin, json.getBytes(StandardCharsets.UTF_8),
            "application/json; charset=utf-8", jeton, null, null, TAILLE_MAX_REPONSE);
    }

    static Reponse get(Context contexte, String chemin, String jeton) throws IOException {
        return envoyer(contexte, "GET", chemin, null, null, jeton, null, null, TAILLE_MAX_REPONSE);
    }

    /**
     * ifNoneMatch is the bare tag, since envoyer adds the surrounding quotes, and tailleMax
     * replaces the 256 KiB default.
     */
    static Reponse get(Context contexte, String chemin, String jeton, String ifNoneMatch,
                       int tailleMax) throws IOException {
        return envoyer(contexte, "GET", chemin, null, null, jeton, null, ifNoneMatch, tailleMax);
    }

    static Reponse postOctets(Context contexte, String chemin, byte[] contenu, String type,
                              String jeton) throws IOException {
        return envoyer(contexte, "POST", chemin, contenu, type, jeton, null, null, TAILLE_MAX_REPONSE);
    }

    private static Reponse envoyer(Context contexte, String methode, String chemin, byte[] corps,
                                   String typeContenu, String jeton, String appareil,
                                   String ifNoneMatch, int tailleMax)
        throws IOException {
        // chemin is appended to this base as is, so it must carry its own leading slash.
        String adresse = contexte.getString(R.string.adresse_api);
        if (!adresse.startsWith("https://")) {
            throw new IOException("adresse non chiffrée refusée");
        }
        URL url = new URL(adresse + chemin);
        // The cast holds because the scheme was just checked to be https.
        HttpsURLConnection connexion = (HttpsURLConnection) url.openConnection();
        try {
            connexion.setConnectTimeout(DELAI_CONNEXION_MS);
            connexion.setReadTimeout(DELAI_LECTURE_MS);
            connexion.setRequestMethod(methode);
            // Output is enabled only when there is a body, so a GET stays a body-less request.
            connexion.setDoOutput(corps != null);
            connexion.setUseCaches(false);
            // Redirects are not followed, so a 3xx status and its body reach the caller unchanged.
            connexion.setInstanceFollowRedirects(false);
            if (corps != null) {
                connexion.setRequestProperty("Content-Type", typeContenu);
            }
            connexion.setRequestProperty("Accept", "application/json");
            if (jeton != null) {
                connexion.setRequestProperty("Authorization", "Bearer " + jeton);
            }
            if (ifNoneMatch != null) {
                connexion.setRequestProperty("If-None-Match", "\"" + ifNoneMatch + "\"");
            }
            if (appareil != null) {
                connexion.setRequestProperty("x-galrovo-appareil", appareil);
            }
            if (corps != null) {
                // Setting a fixed length sends Content-Length without buffering the body, and it
                // must happen before getOutputStream.
                connexion.setFixedLengthStreamingMode(corps.length);
                try (OutputStream out = connexion.getOutputStream()) {
                    out.write(corps);
                }
            }
            int code = connexion.getResponseCode();
            // For statuses of 400 and above getInputStream would throw, so the error stream is
            // read instead, and a null stream yields an empty body.
            InputStream flux = code >= 400 ? connexion.getErrorStream() : connexion.getInputStream();
            String texte = flux == null ? "" : lire(flux, tailleMax);
            // Retry-After is read whatever the status code.
            return new Reponse(code, texte, reessayerApres(connexion.getHeaderField("Retry-After")));
        } finally {
            connexion.disconnect();
        }
    }

    /**
     * Only the seconds form is parsed, so "120" gives 120000 ms and "-5" is clamped to 0, while a
     * date, text or a number too large for a long gives 0.
     */
    private static long reessayerApres(String valeur) {
        if (valeur == null) {
            return 0L;
        }
        try {
            return Math.max(0L, Long.parseLong(valeur.trim())) * 1000L;
        } catch (NumberFormatException inconnu) {
            return 0L;
        }
    }

    /**
     * Reads in 8 KiB chunks and throws before writing a chunk that would exceed the cap, so with
     * 262,144 bytes allowed a reply of exactly that size passes and one byte more fails. Bytes are
     * decoded as UTF-8 only once the whole reply is read.
     */
    private static String lire(InputStream flux, int tailleMax) throws IOException {
        try (InputStream entree = flux) {
            ByteArrayOutputStream sortie = new ByteArrayOutputStream();
            byte[] tampon = new byte[8192];
            int lu;
            while ((lu = entree.read(tampon)) != -1) {
                if (sortie.size() + lu > tailleMax) {
                    throw new IOException("réponse trop longue");
                }
                sortie.write(tampon, 0, lu);
            }
            return sortie.toString(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * Immutable result, where reessayerApresMs is 0 when the header is absent or unreadable.
     */
    static final class Reponse {
        final int code;
        final String corps;
        final long reessayerApresMs;

        Reponse(int code, String corps, long reessayerApresMs) {
            this.code = code;
            this.corps = corps;
            this.reessayerApresMs = reessayerApresMs;
        }
    }
}
