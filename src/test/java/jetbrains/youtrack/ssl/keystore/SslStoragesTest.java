/*
 * Checks the key and trust storages as the program's TLS context reads them, using key material
 * that start makes with the JDK's keytool in a temporary directory. That material is two PKCS12
 * stores with one RSA key pair each, their certificates as PEM text, and a JKS store holding only
 * the web certificate as a trusted entry. Tests that work on storages open a transient session and
 * abort it in finally, so nothing they create is kept. The mail sender test instead commits
 * through _Txn and polls until the sender's socket factory has been rebuilt. keys and trust return
 * the persistent class instances through which storage entities are changed and read.
 */
package jetbrains.youtrack.ssl.keystore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;
import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.charisma.standalone.ProgramServer;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.ssl.core.SSLContextFactory;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSenderImpl;

/**
 * The SSL management page's key import (a key store file and its password) into the
 * program's key storage and its trusted certificate upload into the trust storage, as the TLS
 * context of the program's outgoing connections reads them; the refusals of the import.
 */
public class SslStoragesTest {
  /**
   * Temporary directory where keytool runs and from which read loads files.
   */
  private static File dir;

  @BeforeClass
  public static void start() throws Exception {
    ProgramServer.startWithBeans();
    dir = Files.createTempDirectory("ssl").toFile();
    keytool("-genkeypair", "-keystore", "web.p12", "-storetype", "PKCS12", "-storepass", "secret", "-keypass", "secret", "-alias", "web", "-dname", "CN=web.example", "-keyalg", "RSA", "-keysize", "2048");
    keytool("-exportcert", "-rfc", "-keystore", "web.p12", "-storepass", "secret", "-alias", "web", "-file", "web.pem");
    keytool("-genkeypair", "-keystore", "mail.p12", "-storetype", "PKCS12", "-storepass", "secret", "-keypass", "secret", "-alias", "mail", "-dname", "CN=mail.example", "-keyalg", "RSA", "-keysize", "2048");
    keytool("-exportcert", "-rfc", "-keystore", "mail.p12", "-storepass", "secret", "-alias", "mail", "-file", "mail.pem");
    // A store with the web certificate as a trusted entry and no private key, used by the
    // refusals.
    keytool("-importcert", "-noprompt", "-keystore", "certs.jks", "-storetype", "JKS", "-storepass", "secret", "-alias", "ca", "-file", "web.pem");
  }

  /**
   * Runs keytool from java.home in dir with its output shown, and asserts exit code 0 so that a
   * failed step stops the class setup.
   */
  private static void keytool(String... args) throws Exception {
    String[] command = new String[args.length + 1];
    command[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
    System.arraycopy(args, 0, command, 1, args.length);
    Assert.assertEquals(0, new ProcessBuilder(command).directory(dir).inheritIO().start().waitFor());
  }

  private static byte[] read(String name) throws Exception {
    return Files.readAllBytes(new File(dir, name).toPath());
  }

  /**
   * Parses web.pem; the tests compare it with stored certificates and use it as a one-certificate
   * chain.
   */
  private static X509Certificate certificate() throws Exception {
    return (X509Certificate) java.security.cert.CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(read("web.pem")));
  }

  private static KeyStorageImpl keys() {
    return (KeyStorageImpl) DnqUtils.getPersistentClassInstance(null, "KeyStorage");
  }

  private static TrustStorageImpl trust() {
    return (TrustStorageImpl) DnqUtils.getPersistentClassInstance(null, "TrustStorage");
  }

  /**
   * The key of an uploaded PKCS12 store is kept under the entry's alias, readable with the
   * program's own password, and serves the TLS context made for that entry; removing the entry
   * drops it from the store.
   */
  @Test
  public void importedKeyIsStoredAndServesTheTlsContext() throws Exception {
    // Everything made from here on is discarded by the abort in finally.
    TransientStoreSession session = DnqUtils.beginTransientSession("keys");
    try {
      // Both storages are created when none exists, so the TLS context finds one of each.
      if (QueryOperations.isEmpty(QueryOperations.queryGetAll("KeyStorage"))) {
        KeyStorageImpl.constructor();
        TrustStorageImpl.constructor();
      }
      // the TLS context reads the first key storage, with the program's password
      Entity storage = QueryOperations.getFirst(QueryOperations.queryGetAll("KeyStorage"));
      // Opened with the store's own password; the result holds one entry for each private key,
      // here one.
      Set<Entity> imported = keys().importKeyStore(new ByteArrayInputStream(read("web.p12")), "secret", storage);
      Assert.assertEquals(1, imported.size());
      Entity entry = imported.iterator().next();
      // The entry's name keeps the original alias, while the store alias only starts with that
      // name and an underscore.
      Assert.assertEquals("web", PrimitiveAssociationSemantics.get(entry, "name", String.class, null));
      String alias = PrimitiveAssociationSemantics.get(entry, "keystoreAlias", String.class, null);
      Assert.assertTrue(alias, alias.startsWith("web_"));
      KeyStore store = keys().getStore(storage);
      Assert.assertTrue(store.isKeyEntry(alias));
      // The key opens with DEFAULT_PASSWORD_CHARS, not the uploaded store's password, so the key
      // is held under the program's password.
      Assert.assertNotNull(store.getKey(alias, StorageImpl.DEFAULT_PASSWORD_CHARS));
      Assert.assertEquals(certificate(), ((StorageEntryImpl) DnqUtils.getPersistentClassInstance(entry, "StorageEntry")).getCertificate(entry));
      Assert.assertNotNull(SSLContextFactory.createSSLContext(entry));

      // Removing the entity also removes its alias from the store, as a fresh getStore shows.
      EntityOperations.remove(entry);
      Assert.assertFalse(keys().getStore(storage).containsAlias(alias));
    } finally {
      TransientStoreUtil.abort(session);
    }
  }

  /**
   * An uploaded certificate (PEM text) makes a server presenting it trusted by the program's TLS
   * context, besides the JVM's own trusted authorities.
   */
  @Test
  public void trustedCertificateIsTrustedByTheTlsContext() throws Exception {
    TransientStoreSession session = DnqUtils.beginTransientSession("trust");
    try {
      if (QueryOperations.isEmpty(QueryOperations.queryGetAll("TrustStorage"))) {
        KeyStorageImpl.constructor();
        TrustStorageImpl.constructor();
      }
      // the TLS context reads the first trust storage
      Entity storage = QueryOperations.getFirst(QueryOperations.queryGetAll("TrustStorage"));
      // A chain of the single web certificate.
      X509Certificate[] chain = {certificate()};
      // Before the certificate is added the check must throw; an AssertionError from fail is
      // rethrown so it is not taken for the expected refusal.
      try {
        trustManager().checkServerTrusted(chain, "RSA");
        Assert.fail("trusted before it was added");
      } catch (AssertionError e) {
        throw e;
      } catch (Exception expected) {
        // with an empty trust storage the JDK's manager of it fails with an unchecked exception
      }
      // The PEM file is read as US-ASCII text and added under the name web.
      Entity entry = trust().addTrustedCert(new String(read("web.pem"), "US-ASCII"), "web", storage);
      Assert.assertEquals("web", PrimitiveAssociationSemantics.get(entry, "name", String.class, null));
      Assert.assertTrue(trust().isNameInUse("web", storage));
      // No exception means the server certificate is now trusted.
      trustManager().checkServerTrusted(chain, "RSA");
    } finally {
      TransientStoreUtil.abort(session);
    }
  }

  /**
   * A certificate added to the trust storage reaches the mail sender: its SSL socket factory is
   * made again from the storages.
   */
  @Test
  public void addedCertificateRebuildsTheMailSender() throws Exception {
    final JavaMailSenderImpl mail = (JavaMailSenderImpl) ServiceLocator.getBean("mailSender");
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // SMTP on localhost is enabled so the sender is configured with an SSL socket factory.
        Entity config = (Entity) ServiceLocator.getBean("notificationsConfig");
        PrimitiveAssociationSemantics.set(config, "enableSmtp", true, Boolean.class);
        PrimitiveAssociationSemantics.set(config, "smtpHost", "localhost", String.class);
        if (QueryOperations.isEmpty(QueryOperations.queryGetAll("TrustStorage"))) {
          KeyStorageImpl.constructor();
          TrustStorageImpl.constructor();
        }
      }
    });
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The third argument is passed as null.
        ConfigurationUtil.configureMailSender(mail, (SimpleMailMessage) ServiceLocator.getBean("templateMessage"), null);
      }
    });
    // The current factory object, kept to detect by identity that it was replaced.
    Object factory = mail.getJavaMailProperties().get("mail.smtp.ssl.socketFactory");
    Assert.assertNotNull(factory);
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        try {
          Entity storage = QueryOperations.getFirst(QueryOperations.queryGetAll("TrustStorage"));
          // Adding mail.pem is committed when this transaction ends.
          trust().addTrustedCert(new String(read("mail.pem"), "US-ASCII"), "mail", storage);
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    });
    // Polls every 100 ms for at most 10 s, since the rebuild is not awaited by the add above.
    long deadline = System.currentTimeMillis() + 10000;
    while (mail.getJavaMailProperties().get("mail.smtp.ssl.socketFactory") == factory && System.currentTimeMillis() < deadline) {
      Thread.sleep(100);
    }
    // Identity, not equality: a new factory object must have been set.
    Assert.assertNotSame(factory, mail.getJavaMailProperties().get("mail.smtp.ssl.socketFactory"));
  }

  /**
   * Scans the context's trust managers, asserts that there is no second X509 one, and returns the
   * one found.
   */
  private static X509TrustManager trustManager() throws Exception {
    X509TrustManager result = null;
    for (TrustManager manager : SSLContextFactory.getTrustManagers()) {
      if (manager instanceof X509TrustManager) {
        Assert.assertNull("one X509 trust manager", result);
        result = (X509TrustManager) manager;
      }
    }
    return result;
  }

  /**
   * Refused: a key store opened with a wrong password or of no known type, a store holding only
   * certificates, and certificate text that is no certificate; nothing is stored.
   */
  @Test
  public void refusals() throws Exception {
    TransientStoreSession session = DnqUtils.beginTransientSession("refusals");
    try {
      // Fresh storages inside the session, so the emptiness checks at the end see only what these
      // calls added.
      Entity keyStorage = KeyStorageImpl.constructor();
      Entity trustStorage = TrustStorageImpl.constructor();
      // A wrong password for a valid PKCS12 store.
      assertRefused(read("web.p12"), "wrong", keyStorage, "Failed to import key store");
      // Bytes that are no store of any known type.
      assertRefused("not a key store".getBytes(), "secret", keyStorage, "Failed to import key store unknown type");
      // A valid store holding only a certificate.
      assertRefused(read("certs.jks"), "secret", keyStorage, "The key store did not contain any private key");
      try {
        // PEM markers around a body that is no certificate.
        trust().addTrustedCert("-----BEGIN CERTIFICATE-----\nbroken\n-----END CERTIFICATE-----\n", "broken", trustStorage);
        Assert.fail();
      } catch (LocalizedLogicException e) {
        Assert.assertTrue(e.getMessage(), e.getMessage().contains("Failed to add trusted certificate"));
      }
      // After all four refusals, both stores still have no aliases.
      Assert.assertFalse(keys().getStore(keyStorage).aliases().hasMoreElements());
      Assert.assertFalse(trust().getStore(trustStorage).aliases().hasMoreElements());
    } finally {
      TransientStoreUtil.abort(session);
    }
  }

  /**
   * Expects a LocalizedLogicException whose message contains the given text. If the import
   * succeeds, fail reports that text, and its AssertionError is not caught here.
   */
  private static void assertRefused(byte[] content, String password, Entity storage, String message) {
    try {
      keys().importKeyStore(new ByteArrayInputStream(content), password, storage);
      Assert.fail(message);
    } catch (LocalizedLogicException e) {
      Assert.assertTrue(e.getMessage(), e.getMessage().contains(message));
    }
  }
}
