/*
 * Builds a TLS SSLContext from two stored key stores. Its key material comes from the store of the
 * KeyStorage entity. Its trust combines the JVM default trust store with the store of the
 * TrustStorage entity. createSSLContext calls getKeyManagers, which wraps each key manager so it
 * serves only the given entry's alias, and getTrustManagers, which merges the two trust sources
 * into a CompositeTrustManager. Each storage is read as the first entity of its type.
 */
package jetbrains.youtrack.ssl.core;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.ssl.keystore.StorageImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SSLContextFactory {
  protected static Log log = LogFactory.getLog(SSLContextFactory.class);

  public SSLContextFactory() {
    QueryOperations.getFirst(QueryOperations.queryGetAll("StorageEntry"));
  }

  /**
   * key is the storage entry whose keystoreAlias the context will present. A
   * GeneralSecurityException from setup is rethrown wrapped in a RuntimeException.
   */
  public static SSLContext createSSLContext(final Entity key) {
    SSLContext context;
    try {
      context = SSLContext.getInstance("TLS");
      context.init(getKeyManagers(key), getTrustManagers(), new SecureRandom());
    } catch (GeneralSecurityException e) {
      throw new RuntimeException(e);
    }
    return context;
  }

  public static TrustManager[] getTrustManagers() throws GeneralSecurityException {
    // default JVM trust managers
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    // Initialising with a null KeyStore makes the factory use the JVM default trust store.
    tmf.init((KeyStore) null);

    // These managers must be taken before the factory is re-initialised below, since init replaces
    // what getTrustManagers returns.
    TrustManager[] managers = tmf.getTrustManagers();

    // get YouTrack managers
    KeyStore trustStore = ((StorageImpl) DnqUtils.getPersistentClassInstance(QueryOperations.getFirst(QueryOperations.queryGetAll("TrustStorage")), "Storage")).getStore(QueryOperations.getFirst(QueryOperations.queryGetAll("TrustStorage")));
    tmf.init(trustStore);
    TrustManager[] ytManagers = tmf.getTrustManagers();

    // JVM managers come first, so inside the composite the default trust store is checked before
    // the stored one. The concatenation is iterated twice, once per filter below, and non-X509
    // managers pass through unchanged.
    Iterable<TrustManager> allManagers = Sequence.fromIterable(Sequence.fromArray(managers)).concat(Sequence.fromIterable(Sequence.fromArray(ytManagers)));

    // non-X509
    List<TrustManager> nonX509Managers = Sequence.fromIterable(allManagers).where(new IWhereFilter<TrustManager>() {
      public boolean accept(TrustManager it) {
        return !(it instanceof X509TrustManager);
      }
    }).toListSequence();

    // X509

    List<TrustManager> x509Managers = Sequence.fromIterable(allManagers).where(new IWhereFilter<TrustManager>() {
      public boolean accept(TrustManager it) {
        return it instanceof X509TrustManager;
      }
    }).toListSequence();

    // Exactly two X509 managers are merged into one composite, and a single one is added as is.
    // With zero or more than two, no X509 manager is added.
    if (ListSequence.fromList(x509Managers).count() == 2) {
      ListSequence.fromList(nonX509Managers).addElement(new CompositeTrustManager(((X509TrustManager) ListSequence.fromList(x509Managers).getElement(0)), ((X509TrustManager) ListSequence.fromList(x509Managers).getElement(1))));
    } else if (ListSequence.fromList(x509Managers).count() == 1) {
      ListSequence.fromList(nonX509Managers).addElement(ListSequence.fromList(x509Managers).first());
    }

    return ListSequence.fromList(nonX509Managers).toGenericArray(TrustManager.class);
  }

  private static KeyManager[] getKeyManagers(final Entity key) throws GeneralSecurityException {
    KeyStore keyStore = ((StorageImpl) DnqUtils.getPersistentClassInstance(QueryOperations.getFirst(QueryOperations.queryGetAll("KeyStorage")), "Storage")).getStore(QueryOperations.getFirst(QueryOperations.queryGetAll("KeyStorage")));
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    // Every key entry in the store must be recoverable with this one fixed password, or init
    // throws.
    kmf.init(keyStore, "123456".toCharArray());

    KeyManager[] managers = kmf.getKeyManagers();

    // Each manager is replaced in place. A single non-X509 manager aborts the whole setup with
    // IllegalArgumentException, which createSSLContext does not catch.
    for (int i = 0; i < managers.length; i++) {
      KeyManager manager = managers[i];

      if (!(manager instanceof X509KeyManager)) {
        if (log.isErrorEnabled()) {
          log.error("Can not deal with KeyManager of type " + manager.getClass().getName());
        }
        throw new IllegalArgumentException("Can not deal with KeyManager of type " + manager.getClass().getName());
      }

      // Wrapping pins the manager to key's alias, so the context offers only that entry whatever
      // other keys the store holds.
      managers[i] = new YouTrackKeyManager((X509KeyManager) manager, key);
    }

    return managers;
  }
}
