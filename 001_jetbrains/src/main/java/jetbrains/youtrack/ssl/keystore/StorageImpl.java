/*
 * Keeps a Java key store serialized inside a storage entity's storageBytes blob and gives its
 * entries a persistent form. Each operation reloads the store from the blob with the fixed
 * password, changes it in memory and writes the whole store back through persistStore, so the blob
 * is the only shared state. Entries are linked through the entries association. Failures are
 * logged and turned into localized user-facing exceptions by reportException.
 */
package jetbrains.youtrack.ssl.keystore;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internationalization.runtime.CompositeLocalizationObject;
import jetbrains.mps.internationalization.runtime.Localization;
import jetbrains.mps.internationalization.runtime.LocalizationObject;
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StorageImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "Storage";
  /**
   * The same password both loads and saves the blob, so a store written with one value can be read
   * back only with that value.
   */
  public static final String DEFAULT_PASSWORD = "123456";
  public static final char[] DEFAULT_PASSWORD_CHARS = "123456".toCharArray();
  protected static Log log = LogFactory.getLog(StorageImpl.class);

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String name, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    // a new storage starts from the bundled empty key store
    PrimitiveAssociationSemantics.setBlob(entity, "storageBytes", entity.getClass().getClassLoader().getResourceAsStream("jetbrains/youtrack/keystore/empty.store"));
    PrimitiveAssociationSemantics.set(entity, "name", name, String.class);
    return entity;
  }

  /**
   * Returns a freshly loaded copy on each call; changes made to it are lost unless passed to
   * persistStore.
   */
  public KeyStore getStore(Entity entity) {
    return ((StorageImpl) DnqUtils.getPersistentClassInstance(entity, "Storage")).loadStore(entity);
  }

  /**
   * Reads the blob as a JKS store; any failure is logged and rethrown as a localized error by
   * reportException.
   */
  protected KeyStore loadStore(Entity entity) {
    try {
      return loadFromStream(PrimitiveAssociationSemantics.getBlob(entity, "storageBytes"), "JKS", DEFAULT_PASSWORD);
    } catch (Exception e) {
      reportException(e, new LocalizationObject("Storage.Error_initializing_a_store", new Object[0]));
      return null;
    }
  }

  /**
   * True when at least one entry of this storage has exactly this name; it compares the
   * user-facing name, not keystoreAlias.
   */
  public boolean isNameInUse(String name, Entity entity) {
    return !(QueryOperations.isEmpty(QueryOperations.query(AssociationSemantics.getToMany(entity, "entries"), "StorageEntry", new PropertyEqual("name", name))));
  }

  /**
   * Deletes the alias from a freshly loaded store and writes the whole store back; each checked
   * failure becomes a localized exception that names the alias.
   */
  void removeEntry(String alias, Entity entity) {
    try {
      KeyStore store = ((StorageImpl) DnqUtils.getPersistentClassInstance(entity, "Storage")).loadStore(entity);
      store.deleteEntry(alias);
      ((StorageImpl) DnqUtils.getPersistentClassInstance(entity, "Storage")).persistStore(store, entity);
    } catch (KeyStoreException e) {
      ((StorageImpl) DnqUtils.getPersistentClassInstance(entity, "Storage")).reportFailedToRemove(e, alias, entity);
    } catch (NoSuchAlgorithmException e) {
      ((StorageImpl) DnqUtils.getPersistentClassInstance(entity, "Storage")).reportFailedToRemove(e, alias, entity);
    } catch (CertificateException e) {
      ((StorageImpl) DnqUtils.getPersistentClassInstance(entity, "Storage")).reportFailedToRemove(e, alias, entity);
    } catch (IOException e) {
      ((StorageImpl) DnqUtils.getPersistentClassInstance(entity, "Storage")).reportFailedToRemove(e, alias, entity);
    }
  }

  private void reportFailedToRemove(Exception e, String alias, Entity entity) {
    reportException(e, new LocalizationObject("Storage.Failed_to_remove_entry_under_name_{0}", new Object[]{alias}));
  }

  /**
   * Label for entries of a plain storage; the trust storage overrides it with a localized one.
   */
  public String entryDisplayName(Entity entity) {
    return "";
  }

  /**
   * Serializes the store into a byte array with the fixed password and hands the bytes to the blob
   * as a stream, as its new value.
   */
  protected void persistStore(KeyStore store, Entity entity) throws CertificateException, KeyStoreException, IOException, NoSuchAlgorithmException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    store.store(out, DEFAULT_PASSWORD_CHARS);
    out.close();
    ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
    PrimitiveAssociationSemantics.setBlob(entity, "storageBytes", in);
    in.close();
  }

  /**
   * Returns null when the alias is absent or the store reports a KeyStoreException, which is
   * logged; a store that cannot be loaded fails earlier with a localized exception.
   */
  Certificate getCertificate(String alias, Entity entity) {
    KeyStore ks = ((StorageImpl) DnqUtils.getPersistentClassInstance(entity, "Storage")).loadStore(entity);
    try {
      return ks.getCertificate(alias);
    } catch (KeyStoreException e) {
      if (log.isErrorEnabled()) {
        log.error("The keystore has not been loaded", e);
      }
      return null;
    }
  }

  protected static Entity constructor(String name) {
    return ((StorageImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(name, __ENTITY_TYPE__);
  }

  // logs the failure and always throws a localized exception for the user
  protected static void reportException(Exception e, Localization messagePart) {
    if (log.isErrorEnabled()) {
      log.error(messagePart.getDefaultMessage(), e);
    }
    // Message parts go in order: the given part, then the exception's own text if non-empty, then
    // a pointer to the logs whenever an exception is given; e.g. an IOException with message "bad"
    // yields three parts, a null exception only the first.
    CompositeLocalizationObject message = new CompositeLocalizationObject();
    message.append(messagePart);
    if (e != null) {
      if (isNotEmpty(e.getMessage())) {
        message.append(new LocalizationObject("Storage._Reason_{0}", new Object[]{e.getMessage()}));
      }
      message.append(new LocalizationObject("Storage.See_log_files_for_more_details", new Object[0]));
    }
    throw new LocalizedLogicException(message);
  }

  /**
   * KeyStore.load reads the whole stream with the given password; a wrong password or corrupt data
   * surfaces as an IOException.
   */
  protected static KeyStore loadFromStream(InputStream stream, String type, String password) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
    KeyStore store = KeyStore.getInstance(type);
    store.load(stream, password.toCharArray());
    return store;
  }

  public static boolean isNotEmpty(String value) {
    return value != null && value.length() > 0;
  }
}
