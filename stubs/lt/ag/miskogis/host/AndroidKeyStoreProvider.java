/*
 * Host stand-in for Android's "AndroidKeyStore" security provider, which the Robolectric host
 * lacks. Keys live in memory for the life of the process, under the alias given in the
 * KeyGenParameterSpec: a key store that returns them, an EC key pair generator (the public half is
 * returned through a certificate, as on a phone) and an HMAC-SHA256 key generator. It holds only
 * what the app calls; a phone keeps these keys in its secure hardware.
 */
package lt.ag.miskogis.host;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {

  private static final Map<String, Key> KEYS = new ConcurrentHashMap<>();
  private static final Map<String, PublicKey> PUBLIC_KEYS = new ConcurrentHashMap<>();

  public AndroidKeyStoreProvider() {
    super("AndroidKeyStore", "1.0", "In-memory stand-in for Android's key store");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyPairGenerator.EC", EcGenerator.class.getName());
    put("KeyGenerator.HmacSHA256", HmacGenerator.class.getName());
  }

  /** Registers the provider once in this process. */
  public static void install() {
    if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreProvider());
  }

  public static final class Store extends KeyStoreSpi {
    @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
    @Override public Certificate[] engineGetCertificateChain(String alias) {
      Certificate certificate = engineGetCertificate(alias);
      return certificate == null ? null : new Certificate[] { certificate };
    }
    @Override public Certificate engineGetCertificate(String alias) {
      PublicKey key = PUBLIC_KEYS.get(alias);
      return key == null ? null : new PublicKeyCertificate(key);
    }
    /**
     * Gives null here, where Android's key store gives the entry's creation date.
     */
    @Override public Date engineGetCreationDate(String alias) { return null; }
    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, key); }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetCertificateEntry(String alias, Certificate cert) { PUBLIC_KEYS.put(alias, cert.getPublicKey()); }
    @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); PUBLIC_KEYS.remove(alias); }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
    @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
    @Override public int engineSize() { return KEYS.size(); }
    @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
    /**
     * Does nothing here; Android's key store throws UnsupportedOperationException, as it can't be
     * written to a stream.
     */
    @Override public void engineStore(OutputStream stream, char[] password) { }
    /**
     * Ignores the stream here; Android's key store throws unless it is null.
     */
    @Override public void engineLoad(InputStream stream, char[] password) { }
  }

  public static final class EcGenerator extends KeyPairGeneratorSpi {
    private String alias;

    @Override public void initialize(int keysize, SecureRandom random) { throw new UnsupportedOperationException(); }
    @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) { alias = ((KeyGenParameterSpec) params).getKeystoreAlias(); }

    @Override
    public KeyPair generateKeyPair() {
      try {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        // The curve is fixed whatever key size the spec names; Android's generator takes it from
        // the spec.
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair pair = generator.generateKeyPair();
        KEYS.put(alias, pair.getPrivate());
        PUBLIC_KEYS.put(alias, pair.getPublic());
        return pair;
      } catch (Exception error) {
        throw new IllegalStateException(error);
      }
    }
  }

  public static final class HmacGenerator extends KeyGeneratorSpi {
    private String alias;

    @Override protected void engineInit(SecureRandom random) { throw new UnsupportedOperationException(); }
    @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) { alias = ((KeyGenParameterSpec) params).getKeystoreAlias(); }
    @Override protected void engineInit(int keysize, SecureRandom random) { throw new UnsupportedOperationException(); }

    @Override
    protected SecretKey engineGenerateKey() {
      byte[] bytes = new byte[32];
      new SecureRandom().nextBytes(bytes);
      // The key bytes stay readable through getEncoded here, whereas Android's key store keys give
      // null there.
      SecretKey key = new SecretKeySpec(bytes, "HmacSHA256");
      KEYS.put(alias, key);
      return key;
    }
  }

  /** Carries a public key the way a key store entry's certificate does. */
  private static final class PublicKeyCertificate extends Certificate {
    private final PublicKey key;

    PublicKeyCertificate(PublicKey key) {
      super("X.509");
      this.key = key;
    }

    /**
     * Gives the public key's encoding, not a certificate's bytes as Android's self-signed
     * certificate does.
     */
    @Override public byte[] getEncoded() { return key.getEncoded(); }
    @Override public void verify(PublicKey key) { throw new UnsupportedOperationException(); }
    @Override public void verify(PublicKey key, String sigProvider) { throw new UnsupportedOperationException(); }
    @Override public String toString() { return "certificate for " + key; }
    @Override public PublicKey getPublicKey() { return key; }
  }
}
