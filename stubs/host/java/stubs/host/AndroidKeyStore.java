/*
 * Plays Android's AndroidKeyStore provider on the JVM. Every instance shares one static alias map
 * that the generator fills, while the cipher runs SunJCE AES/CBC/PKCS5Padding on the held bytes,
 * with a static flag gating auth-bound keys.
 */
package stubs.host;

import android.security.keystore.KeyGenParameterSpec;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the "AndroidKeyStore" JCA provider that an Android device has built in (the
 * keystore and its ciphers), which Robolectric lacks. It holds what the app's fingerprint lock
 * uses: the key store (load, containsAlias, deleteEntry, getKey), AES key generation from a
 * KeyGenParameterSpec, and AES/CBC/PKCS7Padding for its keys. As on a device, its keys do not
 * leave it (no encoded form), so only its cipher takes them; a key made with
 * setUserAuthenticationRequired(true) serves one operation after each user authentication,
 * which the fingerprint sensor's side reports through {@link #userAuthenticated()}.
 * Install it where the host's part is played: {@link #install()}.
 */
public final class AndroidKeyStore extends Provider {
    private static final Map<String, StoredKey> keys = new ConcurrentHashMap<>();
    private static volatile boolean authenticated;

    public AndroidKeyStore() {
        super("AndroidKeyStore", "1.0", "Android key store stand-in");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
        put("Cipher.AES/CBC/PKCS7Padding", AesCbc.class.getName());
    }

    /**
     * Adds the provider to this JVM, as the device's system does, once per Android runtime: one
     * installed by another test sandbox (its own Android classes) is replaced.
     */
    public static void install() {
        Provider installed = Security.getProvider("AndroidKeyStore");
        if (installed == null || installed.getClass() != AndroidKeyStore.class) {
            Security.removeProvider("AndroidKeyStore");
            Security.addProvider(new AndroidKeyStore());
        }
    }

    /** The user has just authenticated (fingerprint): the next operation of an auth-bound key may run. */
    public static void userAuthenticated() {
        authenticated = true;
    }

    /** A key held by the store: its material stays inside. */
    static final class StoredKey implements SecretKey {
        final SecretKeySpec material;
        final boolean authRequired;

        StoredKey(SecretKeySpec material, boolean authRequired) {
            this.material = material;
            this.authRequired = authRequired;
        }

        public String getAlgorithm() {
            return "AES";
        }

        public String getFormat() {
            return null;
        }

        public byte[] getEncoded() {
            return null;
        }
    }

    public static final class Store extends KeyStoreSpi {
        public Key engineGetKey(String alias, char[] password) {
            return keys.get(alias);
        }

        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        public Date engineGetCreationDate(String alias) {
            return null;
        }

        /**
         * Every key import throws here, including through KeyStore.setEntry; a device keystore can
         * import secret keys given a KeyProtection.
         */
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException("keys are made by the AES key generator");
        }

        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("keys are made by the AES key generator");
        }

        /**
         * Always throws, whereas a device keystore stores trusted certificates under an alias.
         */
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("no certificates");
        }

        public void engineDeleteEntry(String alias) {
            keys.remove(alias);
        }

        public Enumeration<String> engineAliases() {
            return Collections.enumeration(keys.keySet());
        }

        public boolean engineContainsAlias(String alias) {
            return keys.containsKey(alias);
        }

        public int engineSize() {
            return keys.size();
        }

        public boolean engineIsKeyEntry(String alias) {
            return keys.containsKey(alias);
        }

        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        public void engineStore(java.io.OutputStream stream, char[] password) {
        }

        public void engineLoad(java.io.InputStream stream, char[] password) {
        }
    }

    public static final class Generator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random = new SecureRandom();

        protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("a KeyGenParameterSpec is needed");
        }

        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("a KeyGenParameterSpec is needed");
            }
            spec = (KeyGenParameterSpec) params;
            if (random != null) {
                this.random = random;
            }
        }

        protected void engineInit(int keysize, SecureRandom random) {
            throw new IllegalStateException("a KeyGenParameterSpec is needed");
        }

        protected SecretKey engineGenerateKey() {
            // With no key size in the spec this picks 256 bits, where the device defaults AES keys
            // to 128. The spec's purposes, block modes, paddings and validity duration are
            // ignored, so the key works for any operation; on a device a key is usable only as its
            // spec authorizes.
            byte[] material = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 256) / 8];
            random.nextBytes(material);
            StoredKey key = new StoredKey(new SecretKeySpec(material, "AES"), spec.isUserAuthenticationRequired());
            keys.put(spec.getKeystoreAlias(), key);
            return key;
        }
    }

    /** AES/CBC with PKCS#7 padding (PKCS#5 in the JDK's name) over a key of this store. */
    public static final class AesCbc extends CipherSpi {
        private Cipher cipher;
        private StoredKey key;

        protected void engineSetMode(String mode) {
        }

        protected void engineSetPadding(String padding) {
        }

        protected int engineGetBlockSize() {
            return 16;
        }

        protected int engineGetOutputSize(int inputLen) {
            return cipher.getOutputSize(inputLen);
        }

        protected byte[] engineGetIV() {
            return cipher.getIV();
        }

        protected AlgorithmParameters engineGetParameters() {
            return cipher.getParameters();
        }

        private void init(int opmode, Key k, AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            if (!(k instanceof StoredKey)) {
                throw new InvalidKeyException("not a key of this store");
            }
            key = (StoredKey) k;
            try {
                cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "SunJCE");
            } catch (Exception e) {
                throw new InvalidKeyException(e);
            }
            cipher.init(opmode, key.material, params, random);
        }

        protected void engineInit(int opmode, Key k, SecureRandom random) throws InvalidKeyException {
            try {
                init(opmode, k, null, random);
            } catch (InvalidAlgorithmParameterException e) {
                throw new InvalidKeyException(e);
            }
        }

        protected void engineInit(int opmode, Key k, AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            init(opmode, k, params, random);
        }

        protected void engineInit(int opmode, Key k, AlgorithmParameters params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            try {
                init(opmode, k, params == null ? null
                        : params.getParameterSpec(javax.crypto.spec.IvParameterSpec.class), random);
            } catch (java.security.spec.InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException(e);
            }
        }

        protected byte[] engineUpdate(byte[] input, int offset, int len) {
            return cipher.update(input, offset, len);
        }

        protected int engineUpdate(byte[] input, int offset, int len, byte[] output, int outOffset)
                throws ShortBufferException {
            return cipher.update(input, offset, len, output, outOffset);
        }

        /**
         * The flag is global and spent by the next doFinal of any auth-bound key in any cipher
         * instance. On a device an authentication is bound to one operation, or to a time window
         * when a validity duration is set, which is not modelled here.
         */
        private void checkAuthenticated() throws IllegalBlockSizeException {
            if (key.authRequired) {
                if (!authenticated) {
                    throw new IllegalBlockSizeException("Key user not authenticated");
                }
                authenticated = false;
            }
        }

        protected byte[] engineDoFinal(byte[] input, int offset, int len)
                throws IllegalBlockSizeException, BadPaddingException {
            checkAuthenticated();
            return cipher.doFinal(input, offset, len);
        }

        protected int engineDoFinal(byte[] input, int offset, int len, byte[] output, int outOffset)
                throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
            checkAuthenticated();
            return cipher.doFinal(input, offset, len, output, outOffset);
        }
    }
}
