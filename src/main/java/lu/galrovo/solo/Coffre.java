package lu.galrovo.solo;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Chiffre un texte en AES-GCM avec la clé de sa source, sous un contexte qui le lie à son usage :
 * un texte chiffré pour un contexte ne se relit pas sous un autre.
 *
 * <p>Le texte chiffré est en Base64 : l'IV (12 octets), puis le chiffré et son étiquette. Une
 * étiquette fausse lève {@link javax.crypto.AEADBadTagException}, une clé inutilisable une autre
 * {@link GeneralSecurityException}, un texte mal formé {@link IllegalArgumentException}.</p>
 */
final class Coffre {
    /** D'où vient la clé : le magasin d'Android, au moment de s'en servir. */
    interface Source {
        SecretKey cle() throws GeneralSecurityException;
    }

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_OCTETS = 12;
    private static final int ETIQUETTE_BITS = 128;

    private final Source source;
    private final byte[] contexte;

    Coffre(Source source, String contexte) {
        this.source = source;
        this.contexte = contexte.getBytes(StandardCharsets.UTF_8);
    }

    String chiffrer(String clair) throws GeneralSecurityException {
        Cipher chiffreur = Cipher.getInstance(TRANSFORMATION);
        chiffreur.init(Cipher.ENCRYPT_MODE, source.cle());
        chiffreur.updateAAD(contexte);
        byte[] chiffre = chiffreur.doFinal(clair.getBytes(StandardCharsets.UTF_8));
        byte[] iv = chiffreur.getIV();
        byte[] tout = new byte[iv.length + chiffre.length];
        System.arraycopy(iv, 0, tout, 0, iv.length);
        System.arraycopy(chiffre, 0, tout, iv.length, chiffre.length);
        return Base64.getEncoder().encodeToString(tout);
    }

    String dechiffrer(String texte) throws GeneralSecurityException {
        // Base64 invalide : IllegalArgumentException, comme un texte trop court.
        byte[] tout = Base64.getDecoder().decode(texte.trim());
        if (tout.length < IV_OCTETS + ETIQUETTE_BITS / 8) {
            throw new IllegalArgumentException("texte chiffré trop court");
        }
        Cipher dechiffreur = Cipher.getInstance(TRANSFORMATION);
        dechiffreur.init(Cipher.DECRYPT_MODE, source.cle(),
                new GCMParameterSpec(ETIQUETTE_BITS, tout, 0, IV_OCTETS));
        dechiffreur.updateAAD(contexte);
        return new String(dechiffreur.doFinal(tout, IV_OCTETS, tout.length - IV_OCTETS),
                StandardCharsets.UTF_8);
    }
}
