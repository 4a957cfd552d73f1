// Stand-in for Android's "AndroidKeyStore" JCA provider, which Robolectric lacks: enough for
// androidx.security's MasterKey and EncryptedSharedPreferences. Registered JVM-wide by
// stubs/keystore.security (surefire's argLine), so it is in force before SoftphoneApp starts.
// Keys live in memory; key material and ciphers come from the JDK's own providers.
package stubs;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class FakeAndroidKeyStore extends Provider {
    static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

    public FakeAndroidKeyStore() {
        super("AndroidKeyStore", "1.0", "In-memory AndroidKeyStore for the JVM");
        putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
            @Override public Object newInstance(Object param) { return new Store(); }
        });
        for (String alg : new String[] {"AES", "HmacSHA256"}) {
            putService(new Service(this, "KeyGenerator", alg, Generator.class.getName(), null, null) {
                @Override public Object newInstance(Object param) { return new Generator(alg); }
            });
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        /**
         * Gives the current time on every call, not the time the key was created as
         * AndroidKeyStore does.
         */
        @Override public Date engineGetCreationDate(String alias) { return KEYS.containsKey(alias) ? new Date() : null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, key); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) {}
        @Override public void engineLoad(InputStream stream, char[] password) {}
        @Override public void engineLoad(KeyStore.LoadStoreParameter param) {}
    }

    public static final class Generator extends KeyGeneratorSpi {
        private final String algorithm;
        private AlgorithmParameterSpec spec;

        Generator(String algorithm) { this.algorithm = algorithm; }

        /**
         * Both inits without a spec are ignored here, while AndroidKeyStore's key generator
         * throws, since it needs a KeyGenParameterSpec.
         */
        @Override protected void engineInit(SecureRandom random) {}
        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) { spec = params; }
        @Override protected void engineInit(int keysize, SecureRandom random) {}

        @Override protected SecretKey engineGenerateKey() {
            try {
                // KeyGenParameterSpec is loaded outside Robolectric's sandbox here: read it by reflection.
                int size = (Integer) spec.getClass().getMethod("getKeySize").invoke(spec);
                String alias = (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec);
                KeyGenerator gen = KeyGenerator.getInstance(algorithm, "SunJCE");
                if (size > 0) gen.init(size);
                // SunJCE makes this key, so getEncoded gives its bytes, unlike AndroidKeyStore
                // keys, where it gives null; the spec's purposes, block modes and
                // user-authentication settings are not enforced.
                SecretKey key = gen.generateKey();
                KEYS.put(alias, key);
                return key;
            } catch (ReflectiveOperationException | java.security.GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
