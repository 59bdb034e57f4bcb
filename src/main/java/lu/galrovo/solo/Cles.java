package lu.galrovo.solo;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/** Les clés AES de l'appli, gardées dans le magasin de clés d'Android et créées au premier usage. */
final class Cles {
    private static final String MAGASIN = "AndroidKeyStore";

    private Cles() {
    }

    /** La clé de cet alias ; elle est créée si le magasin ne l'a pas encore. */
    static synchronized SecretKey obtenir(String alias) throws GeneralSecurityException {
        KeyStore magasin = KeyStore.getInstance(MAGASIN);
        try {
            magasin.load(null);
        } catch (IOException illisible) {
            throw new KeyStoreException(illisible);
        }
        Key cle = magasin.getKey(alias, null);
        if (cle instanceof SecretKey) return (SecretKey) cle;
        // AES-256 en GCM : l'IV est tiré par le magasin à chaque chiffrement.
        KeyGenerator generateur = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, MAGASIN);
        generateur.init(new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generateur.generateKey();
    }
}
