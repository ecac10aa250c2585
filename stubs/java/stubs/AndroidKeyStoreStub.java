/*
 * Stand-in for the Android keystore, which Robolectric does not have: a JCA provider named
 * "AndroidKeyStore" with the KeyStore and the AES KeyGenerator that AccountVault asks for. A
 * generated key is kept in this process's memory under the alias of its KeyGenParameterSpec.
 */
package stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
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

public final class AndroidKeyStoreStub extends Provider {
  /**
   * Keys live only in this static map for the life of the JVM. The Android keystore keeps them on
   * the device across restarts and never gives out raw key bytes, as this SecretKeySpec does.
   */
  private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

  public AndroidKeyStoreStub() {
    super("AndroidKeyStore", "1.0", "In-memory stand-in for the Android keystore");
    putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null));
    putService(new Service(this, "KeyGenerator", "AES", Generator.class.getName(), null, null));
  }

  /** Puts this provider in place of any earlier one of the same name. */
  public static void install() {
    Security.removeProvider("AndroidKeyStore");
    Security.addProvider(new AndroidKeyStoreStub());
  }

  public static final class Generator extends KeyGeneratorSpi {
    private String alias;
    private SecureRandom random = new SecureRandom();

    @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom source) {
      alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
      if (source != null) random = source;
    }

    @Override protected void engineInit(SecureRandom source) {
      throw new IllegalStateException("A KeyGenParameterSpec is required");
    }

    @Override protected void engineInit(int size, SecureRandom source) {
      throw new IllegalStateException("A KeyGenParameterSpec is required");
    }

    @Override protected SecretKey engineGenerateKey() {
      // Always 32 random bytes, whatever key size the spec names. The spec's purposes, block modes
      // and paddings are never enforced afterwards, unlike on Android.
      byte[] material = new byte[32];
      random.nextBytes(material);
      SecretKey key = new SecretKeySpec(material, "AES");
      KEYS.put(alias, key);
      return key;
    }
  }

  public static final class Store extends KeyStoreSpi {
    @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
    @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
    @Override public void engineLoad(InputStream stream, char[] password) {}
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
    @Override public int engineSize() { return KEYS.size(); }
    @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
    @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
    @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
    @Override public Certificate engineGetCertificate(String alias) { return null; }
    /**
     * Null here, where Android gives the entry's creation date.
     */
    @Override public Date engineGetCreationDate(String alias) { return null; }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public String engineGetCertificateAlias(Certificate certificate) { return null; }
    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
      throw new UnsupportedOperationException();
    }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
      throw new UnsupportedOperationException();
    }
    @Override public void engineSetCertificateEntry(String alias, Certificate certificate) {
      throw new UnsupportedOperationException();
    }
    @Override public void engineStore(OutputStream stream, char[] password) {
      throw new UnsupportedOperationException();
    }
  }
}
