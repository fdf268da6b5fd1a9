/*
 * Caches two values read from the ApplicationMetaData entity given to setInstance: the
 * restricted-mode flag and the license expiration messages. Each is loaded on first read and stays
 * until its clear method resets it. setInstance must be called before either getter.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ApplicationMetaDataAux {
  private String[] expirationMessages;
  private Boolean isRestrictedMode;
  private Entity instance;

  public void setInstance(Entity instance) {
    this.instance = instance;
  }

  /*package*/ void clearRestrictedMode() {
    synchronized (this) {
      isRestrictedMode = null;
    }
  }

  public boolean isRestrictedMode() {
    // Null means not loaded yet.
    if (isRestrictedMode == null) {
      synchronized (this) {
        isRestrictedMode = (Boolean)PrimitiveAssociationSemantics.get(instance, "restrictedMode", Boolean.class, null);
      }
    }
    return isRestrictedMode;
  }

  public boolean isRestEnabled() {
    return true;
  }

  public void clearExpirationMessages() {
    // When hideLicenseExpirationWarning is true, the cached array is kept as it is.
    if (!((Boolean)PrimitiveAssociationSemantics.get(instance, "hideLicenseExpirationWarning", Boolean.class, null))) {
      expirationMessages = null;
    }
  }

  public String[] getExpirationMessages() {
    if (expirationMessages == null) {
      synchronized (this) {
        if (expirationMessages == null) {
          // collectExpirationMessages yields an empty list when warnings are hidden, so an empty
          // array is cached rather than null.
          expirationMessages = ListSequence.fromList(((ApplicationMetaDataImpl)DnqUtils.getPersistentClassInstance(instance, "ApplicationMetaData")).collectExpirationMessages(instance)).toGenericArray(String.class);
        }
      }
    }
    return expirationMessages;
  }
}
