/*
 * Stand-in : le magasin de clés d'Android (« AndroidKeyStore »), que Robolectric n'a pas. Un
 * fournisseur JCA de ce nom, avec le magasin et le générateur de clés AES que demande Cles ; les
 * clés restent en mémoire, le temps du processus. Il ne remplace que ce que l'appli appelle.
 */
package stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class MagasinClesAndroid extends Provider {
    private static final Map<String, SecretKey> CLES = new ConcurrentHashMap<>();

    public MagasinClesAndroid() {
        super("AndroidKeyStore", "1.0", "Stand-in du magasin de clés d'Android");
        put("KeyStore.AndroidKeyStore", Magasin.class.getName());
        put("KeyGenerator.AES", Generateur.class.getName());
    }

    /**
     * Inscrit le fournisseur. Security est commun à tout le processus, alors que chaque bac à
     * sable de Robolectric a ses propres classes Android : on l'inscrit de nouveau à chaque fois.
     */
    public static void installer() {
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new MagasinClesAndroid());
    }

    /** Oublie toutes les clés, comme un téléphone qui a perdu son magasin. */
    public static void oublierTout() {
        CLES.clear();
    }

    public static final class Magasin extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] motDePasse) {
            return CLES.get(alias);
        }

        @Override public boolean engineContainsAlias(String alias) {
            return CLES.containsKey(alias);
        }

        @Override public void engineDeleteEntry(String alias) {
            CLES.remove(alias);
        }

        @Override public Enumeration<String> engineAliases() {
            return Collections.enumeration(CLES.keySet());
        }

        @Override public int engineSize() {
            return CLES.size();
        }

        @Override public boolean engineIsKeyEntry(String alias) {
            return CLES.containsKey(alias);
        }

        @Override public void engineLoad(InputStream flux, char[] motDePasse) {
        }

        @Override public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override public Date engineGetCreationDate(String alias) {
            return null;
        }

        @Override public void engineSetKeyEntry(String alias, Key cle, char[] motDePasse, Certificate[] chaine) {
            throw new UnsupportedOperationException();
        }

        @Override public void engineSetKeyEntry(String alias, byte[] cle, Certificate[] chaine) {
            throw new UnsupportedOperationException();
        }

        @Override public void engineSetCertificateEntry(String alias, Certificate certificat) {
            throw new UnsupportedOperationException();
        }

        @Override public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override public String engineGetCertificateAlias(Certificate certificat) {
            return null;
        }

        @Override public void engineStore(OutputStream flux, char[] motDePasse) {
        }
    }

    /** Tire une clé AES de la taille demandée et la range sous l'alias de la spécification. */
    public static final class Generateur extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom hasard = new SecureRandom();

        @Override protected void engineInit(SecureRandom aleatoire) {
            throw new UnsupportedOperationException("une KeyGenParameterSpec est attendue");
        }

        @Override protected void engineInit(AlgorithmParameterSpec parametres, SecureRandom aleatoire)
                throws InvalidAlgorithmParameterException {
            if (!(parametres instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("une KeyGenParameterSpec est attendue");
            }
            spec = (KeyGenParameterSpec) parametres;
            if (aleatoire != null) hasard = aleatoire;
        }

        @Override protected void engineInit(int taille, SecureRandom aleatoire) {
            throw new UnsupportedOperationException("une KeyGenParameterSpec est attendue");
        }

        @Override protected SecretKey engineGenerateKey() {
            byte[] octets = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 256) / 8];
            hasard.nextBytes(octets);
            SecretKey cle = new SecretKeySpec(octets, "AES");
            CLES.put(spec.getKeystoreAlias(), cle);
            return cle;
        }
    }
}
