// Stand-in for the device's Android Keystore (missing under Robolectric): a JCA provider named
// "AndroidKeyStore" with an in-memory KeyStore, an RSA KeyPairGenerator and an AES KeyGenerator that
// take a KeyGenParameterSpec. It is loaded outside Robolectric's sandbox, so it references no
// android.* class and reads the spec by reflection. Runs and tests install it; the app never does.
package com.xh.standin.keystore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.ProviderException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class AndroidKeyStoreProvider extends Provider {

    public static final String NAME = "AndroidKeyStore";

    /** The entries of every KeyStore instance: one store per JVM, as a device has one per app. */
    private static final Map<String, Entry> ENTRIES = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "Android Keystore stand-in (in memory)");
        // Only these three services are registered. Unlike the device's provider, there are no EC
        // or HMAC generators and no Cipher or Signature services, so Cipher.getInstance for keys
        // from here is served by the JDK's providers.
        putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null));
        putService(new Service(this, "KeyPairGenerator", "RSA", RsaGenerator.class.getName(), null, null));
        putService(new Service(this, "KeyGenerator", "AES", AesGenerator.class.getName(), null, null));
    }

    /** Adds the provider once per JVM. */
    public static synchronized void install() {
        if (Security.getProvider(NAME) == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
    }

    private static final class Entry {
        final Key key;
        final Certificate[] chain;
        final Date created = new Date();

        Entry(Key key, Certificate[] chain) {
            this.key = key;
            this.chain = chain;
        }
    }

    /** A certificate that only carries the public key of a generated pair. */
    private static final class PublicKeyCertificate extends Certificate {
        private final PublicKey publicKey;

        PublicKeyCertificate(PublicKey publicKey) {
            // The certificate type is "AndroidKeyStore". On a device an RSA pair gets a
            // self-signed X.509 certificate built from the spec's subject, serial and validity, so
            // code that casts this certificate to X509Certificate fails here.
            super("AndroidKeyStore");
            this.publicKey = publicKey;
        }

        @Override
        public byte[] getEncoded() {
            return publicKey.getEncoded();
        }

        @Override
        public void verify(PublicKey key) throws CertificateException {
            throw new CertificateException("stand-in certificate carries no signature");
        }

        @Override
        public void verify(PublicKey key, String sigProvider) throws CertificateException {
            throw new CertificateException("stand-in certificate carries no signature");
        }

        @Override
        public String toString() {
            return "stand-in certificate for a " + publicKey.getAlgorithm() + " key";
        }

        @Override
        public PublicKey getPublicKey() {
            return publicKey;
        }
    }

    /** Alias and key size of a KeyGenParameterSpec, read by reflection. */
    private static String alias(AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
        Object alias = read(spec, "getKeystoreAlias");
        if (!(alias instanceof String) || ((String) alias).isEmpty()) {
            throw new InvalidAlgorithmParameterException("KeyGenParameterSpec without an alias");
        }
        return (String) alias;
    }

    private static int keySize(AlgorithmParameterSpec spec, int unset) throws InvalidAlgorithmParameterException {
        int size = (Integer) read(spec, "getKeySize");
        return size > 0 ? size : unset;
    }

    private static Object read(AlgorithmParameterSpec spec, String getter) throws InvalidAlgorithmParameterException {
        if (spec == null) {
            throw new InvalidAlgorithmParameterException("a KeyGenParameterSpec is needed");
        }
        try {
            return spec.getClass().getMethod(getter).invoke(spec);
        } catch (ReflectiveOperationException e) {
            throw new InvalidAlgorithmParameterException("not a KeyGenParameterSpec: " + spec.getClass().getName(), e);
        }
    }

    /**
     * Entries live in memory for the life of the JVM only, whereas the device keystore keeps them
     * across restarts of the app.
     */
    public static final class Store extends KeyStoreSpi {

        @Override
        public Key engineGetKey(String alias, char[] password) {
            Entry e = ENTRIES.get(alias);
            return e == null ? null : e.key;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Entry e = ENTRIES.get(alias);
            return e == null || e.chain == null ? null : e.chain.clone();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Entry e = ENTRIES.get(alias);
            return e == null || e.chain == null ? null : e.chain[0];
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Entry e = ENTRIES.get(alias);
            return e == null ? null : new Date(e.created.getTime());
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            ENTRIES.put(alias, new Entry(key, chain == null || chain.length == 0 ? null : chain.clone()));
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("encoded keys are not supported");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            ENTRIES.put(alias, new Entry(null, new Certificate[]{cert}));
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(new ArrayList<>(ENTRIES.keySet()));
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            Entry e = ENTRIES.get(alias);
            return e != null && e.key != null;
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            Entry e = ENTRIES.get(alias);
            return e != null && e.key == null;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, Entry> e : ENTRIES.entrySet()) {
                if (e.getValue().chain != null && e.getValue().chain[0].equals(cert)) {
                    return e.getKey();
                }
            }
            return null;
        }

        /** The store lives in memory: there is nothing to write. */
        @Override
        public void engineStore(OutputStream stream, char[] password) {
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) throws IOException {
            if (stream != null) {
                throw new IOException("the AndroidKeyStore is loaded with null");
            }
        }
    }

    /** RSA pair generated by the JDK and kept under the spec's alias (default 2048 bits). */
    public static final class RsaGenerator extends KeyPairGeneratorSpi {
        private String alias;
        private int keySize;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new InvalidParameterException("the AndroidKeyStore needs a KeyGenParameterSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            alias = alias(params);
            keySize = keySize(params, 2048);
        }

        @Override
        public KeyPair generateKeyPair() {
            if (alias == null) {
                throw new IllegalStateException("not initialized with a KeyGenParameterSpec");
            }
            try {
                KeyPairGenerator jdk = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                jdk.initialize(keySize);
                // This is a plain JDK pair. Unlike device keystore keys, the private key's
                // getEncoded gives its bytes, and the spec's purposes, paddings and digests are
                // not enforced when the key is used.
                KeyPair pair = jdk.generateKeyPair();
                ENTRIES.put(alias, new Entry(pair.getPrivate(), new Certificate[]{new PublicKeyCertificate(pair.getPublic())}));
                return pair;
            } catch (GeneralSecurityException e) {
                throw new ProviderException(e);
            }
        }
    }

    /** AES key generated by the JDK and kept under the spec's alias (default 128 bits). */
    public static final class AesGenerator extends KeyGeneratorSpi {
        private String alias;
        private int keySize;

        @Override
        protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("the AndroidKeyStore needs a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            alias = alias(params);
            keySize = keySize(params, 128);
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new IllegalStateException("the AndroidKeyStore needs a KeyGenParameterSpec");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (alias == null) {
                throw new IllegalStateException("not initialized with a KeyGenParameterSpec");
            }
            try {
                KeyGenerator jdk = KeyGenerator.getInstance("AES", "SunJCE");
                jdk.init(keySize);
                // This is a plain JDK key, so getEncoded gives its bytes where a device keystore
                // key gives null. The spec's purposes and block modes are not enforced.
                SecretKey key = jdk.generateKey();
                ENTRIES.put(alias, new Entry(key, null));
                return key;
            } catch (GeneralSecurityException e) {
                throw new ProviderException(e);
            }
        }
    }
}
