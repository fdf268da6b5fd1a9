/*
 * Specializes the storage as a trust store holding trusted X.509 certificates. Adding a
 * certificate parses it, places it in the serialized key store under the new entry's
 * keystoreAlias, saves the store and only then links the entry to the storage. Failures become
 * localized exceptions through the parent's reporting.
 */
package jetbrains.youtrack.ssl.keystore;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.LocalizationObject;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class TrustStorageImpl extends StorageImpl {
  private static String __ENTITY_TYPE__ = "TrustStorage";

  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * Trust storages always get the fixed name "Trust Storage"; the empty store comes from the
   * parent constructor.
   */
  @Override
  protected Entity _constructor(String _entityType_) {
    Entity entity = super._constructor("Trust Storage", _entityType_);
    return entity;
  }

  /**
   * Encodes the text with the platform default charset and delegates to the stream variant; X.509
   * parsing accepts both PEM and DER input.
   */
  public Entity addTrustedCert(String cert, String alias, Entity entity) {
    return addTrustedCert(new ByteArrayInputStream(cert.getBytes()), alias, entity);
  }

  @Override
  public String entryDisplayName(Entity entity) {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TrustStorage.Certificate", new Object[0]);
  }

  /**
   * Rejects an alias already present in the key store with an IllegalArgumentException carrying a
   * localized message, before any entry is created.
   */
  public Entity addTrustedCert(InputStream cert, String alias, Entity entity) {
    try {
      KeyStore store = ((StorageImpl) DnqUtils.getPersistentClassInstance(entity, "Storage")).loadStore(entity);
      if (store.containsAlias(alias)) {
        throw new IllegalArgumentException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TrustStorage.Alias_{0}_is_already_in_use", new Object[]{alias}));
      }
      Entity newEntry = StorageEntryImpl.constructor(alias);
      // Parses one X.509 certificate from the stream; input that cannot be parsed throws a
      // CertificateException.
      Certificate certificate = CertificateFactory.getInstance("X.509").generateCertificate(cert);
      store.setCertificateEntry(((String) PrimitiveAssociationSemantics.get(newEntry, "keystoreAlias", String.class, null)), certificate);
      ((StorageImpl) DnqUtils.getPersistentClassInstance(entity, "Storage")).persistStore(store, entity);
      // Linking comes after the store is saved, so an entry joins the storage only once its
      // certificate is in the blob.
      AggregationAssociationSemantics.createOneToMany(entity, "entries", "storage", newEntry);
      return newEntry;
    } catch (CertificateException e) {
      ((TrustStorageImpl) DnqUtils.getPersistentClassInstance(entity, "TrustStorage")).reportFailedToAdd(e, entity);
    } catch (IOException e) {
      ((TrustStorageImpl) DnqUtils.getPersistentClassInstance(entity, "TrustStorage")).reportFailedToAdd(e, entity);
    } catch (NoSuchAlgorithmException e) {
      ((TrustStorageImpl) DnqUtils.getPersistentClassInstance(entity, "TrustStorage")).reportFailedToAdd(e, entity);
    } catch (KeyStoreException e) {
      ((TrustStorageImpl) DnqUtils.getPersistentClassInstance(entity, "TrustStorage")).reportFailedToAdd(e, entity);
    }
    return null;
  }

  /**
   * Delegates to reportException, which throws, so a failed add ends with a localized message plus
   * the cause's text.
   */
  private void reportFailedToAdd(Exception e, Entity entity) {
    StorageImpl.reportException(e, new LocalizationObject("TrustStorage.Failed_to_add_trusted_certificate", new Object[0]));
  }

  /**
   * Creates a trust storage through the instance registered under the TrustStorage type name.
   */
  public static Entity constructor() {
    return ((TrustStorageImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }
}
