/*
 * Represents one named entry of a storage entity and ties it to an entry in that storage's
 * serialized key store. Each entry has a user-facing name and a separate keystoreAlias. Reads and
 * deletes go through the owning storage by keystoreAlias, and deleting the entity first removes
 * the matching key store entry. Before each flush the name must be non-blank.
 */
package jetbrains.youtrack.ssl.keystore;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.security.cert.Certificate;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class StorageEntryImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "StorageEntry";

  /**
   * Registers this instance under the StorageEntry type name; the static constructor fetches the
   * instance registered under that name.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String alias, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    // name keeps the alias as given, while keystoreAlias is derived from it; e.g. alias "root"
    // created at time 42 ms gives "root_42".
    PrimitiveAssociationSemantics.set(entity, "name", alias, String.class);
    // the alias inside the key store is made unique with a timestamp suffix
    PrimitiveAssociationSemantics.set(entity, "keystoreAlias", alias + "_" + System.currentTimeMillis(), String.class);
    return entity;
  }

  /**
   * Removes the key store entry under keystoreAlias from the owning storage and saves the store
   * before super.destructor runs, while the storage link and alias can still be read; a failure
   * there surfaces as a localized exception from removeEntry.
   */
  @Override
  public void destructor(Entity entity) {
    ((StorageImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "storage"), "Storage")).removeEntry(((String) PrimitiveAssociationSemantics.get(entity, "keystoreAlias", String.class, null)), AssociationSemantics.getToOne(entity, "storage"));
    super.destructor(entity);
  }

  /**
   * Chooses the label by the storage the entry was linked to at the start of the transaction (its
   * old value): the key label for a KeyStorage, the certificate label otherwise.
   */
  @Override
  public String getDisplayName(Entity entity) {
    super.getDisplayName(entity);
    if (DnqUtils._instanceOf(AssociationSemantics.getOldValue((TransientEntity) entity, "storage"), "KeyStorage")) {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("StorageEntry.key", new Object[0]);
    } else {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("StorageEntry.certificate", new Object[0]);
    }
  }

  /**
   * Rejects a null, empty or whitespace-only name; e.g. "  " trims to "" and fails. For an entity
   * already removed, the exception carries no entity reference.
   */
  @Override
  public void executeBeforeFlushTrigger(Entity entity) {
    super.executeBeforeFlushTrigger(entity);
    if (isEmpty(trim(((String) PrimitiveAssociationSemantics.get(entity, "name", String.class, null))))) {
      throw EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException("Name should be non-empty")) : new ConstraintsValidationException(new UserConstraintValidationException("Name should be non-empty", (TransientEntity) entity));
    }
  }

  /**
   * Looks the certificate up in the owning storage's key store by keystoreAlias, not by name; the
   * result is null when that alias is absent.
   */
  public Certificate getCertificate(Entity entity) {
    return ((StorageImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "storage"), "Storage")).getCertificate(((String) PrimitiveAssociationSemantics.get(entity, "keystoreAlias", String.class, null)), AssociationSemantics.getToOne(entity, "storage"));
  }

  /**
   * The new entry is not yet linked to any storage.
   */
  public static Entity constructor(String alias) {
    return ((StorageEntryImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(alias, __ENTITY_TYPE__);
  }

  /**
   * Null-tolerant helpers for the flush check: isEmpty(null) is true and trim(null) stays null.
   */
  public static boolean isEmpty(String value) {
    return value == null || value.length() == 0;
  }

  public static String trim(String value) {
    return value == null ? null : value.trim();
  }
}
