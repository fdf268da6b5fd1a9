/*
 * Imports the private and secret keys of an uploaded key store file into the application's
 * persistent key store. The uploaded stream is probed as JKS, then as PKCS12, until one loads.
 * Each key entry is copied into the destination store under an alias taken from a newly created
 * storage entry entity. It is re-protected with the default password and linked to the storage
 * entity. The destination store is persisted only when at least one key was copied. Failures go
 * through reportException and reach callers as a null result.
 */
package jetbrains.youtrack.ssl.keystore;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.LocalizationObject;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class KeyStorageImpl extends StorageImpl {

  /**
   * Entity type under which run registers this instance and under which constructor looks it up.
   */
  private static String __ENTITY_TYPE__ = "KeyStorage";

  /**
   * Probe order for guessTypeAndLoad: JKS is tried before PKCS12.
   */
  private static final List<String> STORE_TYPES = ListSequence.fromListAndArray(new ArrayList<String>(), new String[]{"JKS", "PKCS12"});

  protected static Log log = LogFactory.getLog(KeyStorageImpl.class);

  public KeyStorageImpl() {
  }

  /**
   * Registers this instance, which constructor and the lookups below go through.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String _entityType_) {
    Entity entity = super._constructor("Key Storage", _entityType_);
    return entity;
  }

  public Set<Entity> importKeyStore(final InputStream content, String password, Entity storageEntity) {
    // A stream that loads as neither type throws LocalizedLogicException from here, outside the
    // try below. That exception reaches the caller rather than reportException.
    KeyStore src = ((KeyStorageImpl) DnqUtils.getPersistentClassInstance(storageEntity, "KeyStorage")).guessTypeAndLoad(content, password, storageEntity);

    try {
      if (log.isInfoEnabled()) {
        log.info("Starting to import key store of type " + src.getType());
      }

      KeyStore dest = ((StorageImpl) DnqUtils.getPersistentClassInstance(storageEntity, "Storage")).loadStore(storageEntity);

      Enumeration<String> aliases = src.aliases();
      // An empty source store returns an empty set without persisting or reporting. A store
      // holding only certificates instead returns null below.
      if (!aliases.hasMoreElements()) {
        if (log.isInfoEnabled()) {
          log.info("Attempted to import empty key store");
        }
        return SetSequence.fromSet(new HashSet<Entity>());
      }

      final Set<Entity> imported = SetSequence.fromSet(new HashSet<Entity>());

      while (aliases.hasMoreElements()) {
        String loadedAlias = aliases.nextElement();
        // Certificate-only entries are skipped; only private or secret key entries are imported.
        if (src.isKeyEntry(loadedAlias)) {

          Entity newEntry = StorageEntryImpl.constructor(loadedAlias);
          // The alias held by the new entry entity may differ from the loaded one, and it is the
          // one used in the destination store.
          String alias = (String) PrimitiveAssociationSemantics.get(newEntry, "keystoreAlias", String.class, null);

          // The entry is read with the uploaded store's password and written back under
          // DEFAULT_PASSWORD_CHARS, so the destination store does not depend on the import
          // password.
          dest.setEntry(alias, src.getEntry(loadedAlias, new KeyStore.PasswordProtection(password.toCharArray())), new KeyStore.PasswordProtection(DEFAULT_PASSWORD_CHARS));

          if (log.isInfoEnabled()) {
            log.info("'" + loadedAlias + "' key imported successfully" + (notEqualNullSafe(alias, loadedAlias) ? " under alias " + alias : ""));
          }

          AggregationAssociationSemantics.createOneToMany(storageEntity, "entries", "storage", newEntry);
          SetSequence.fromSet(imported).addElement(newEntry);
        }
      }

      // Persisting happens once, after the loop, so the store is written only when every entry was
      // copied without an exception.
      if (!QueryOperations.isEmpty(imported)) {
        ((StorageImpl) DnqUtils.getPersistentClassInstance(storageEntity, "Storage")).persistStore(dest, storageEntity);

        if (log.isInfoEnabled()) {
          log.info("Imported " + src.getType() + " key store. Number of imported private/secret keys: " + QueryOperations.getSize(imported));
        }

        return imported;
      } else {
        if (log.isInfoEnabled()) {
          log.info("Imported " + src.getType() + " key store did not contain any private/secret key.");
        }

        reportException(null, new LocalizationObject("KeyStorage.The_key_store_did_not_contain_any_private_key"));
        return null;
      }
    } catch (Exception e) {
      // Any failure while copying, such as a wrong password, is reported with the detected store
      // type and turned into a null result.
      reportException(e, new LocalizationObject("KeyStorage.Failed_to_import_key_store_of_type_{0}", src.getType()));
      return null;
    }
  }

  /**
   * Every entry gets the same localized label; the entity is not consulted.
   */
  public String entryDisplayName(final Entity entity) {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("KeyStorage.Key");
  }

  private KeyStore guessTypeAndLoad(InputStream importStoreStream, String password, Entity storageEntity) {
    // The mark lets each failed attempt rewind to the start, for up to 10 × 1024 × 1024 =
    // 10,485,760 bytes read. On a stream without mark support, reset fails and the failure is only
    // logged, so the next type reads from wherever the stream was left.
    importStoreStream.mark(10 * 1024 * 1024);
    for (String type : ListSequence.fromList(STORE_TYPES)) {
      try {
        // The first type that loads wins; a later type is tried only after an exception.
        return loadFromStream(importStoreStream, type, password);
      } catch (Exception e) {
        if (log.isWarnEnabled()) {
          log.warn("Falied to import key store of type " + type, e);
        }
        try {
          importStoreStream.reset();
        } catch (IOException ioe) {
          if (log.isErrorEnabled()) {
            log.error("Fail", ioe);
          }
        }
      }
    }

    throw new LocalizedLogicException(new LocalizationObject("KeyStorage.Failed_to_import_key_store_unknown_type_or_other_error_See_log_files_for_more_details"));
  }

  /**
   * Returns false when both values are null or equal, and true otherwise. It only decides whether
   * the log line mentions the changed alias.
   */
  private static boolean notEqualNullSafe(Object first, Object second) {
    return first != null ? !first.equals(second) : first != second;
  }

  /**
   * Creates a new KeyStorage entity through the instance registered by run, with the display name
   * set in _constructor.
   */
  public static Entity constructor() {
    return ((KeyStorageImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }
}
