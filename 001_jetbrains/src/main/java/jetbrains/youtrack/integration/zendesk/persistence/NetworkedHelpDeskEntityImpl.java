/*
 * Base persistent class for help desk entities that carry a uuid. Subclasses supply getEntityType
 * and getSenderUrl. generateUuidAndSet hashes the sender url, the entity type and the persistent
 * id into the uuid. The static constructors fetch the registered class instance by type name and
 * build a new entity, with or without a uuid.
 */
package jetbrains.youtrack.integration.zendesk.persistence;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.core.crypto.MessageDigestUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class NetworkedHelpDeskEntityImpl extends BasePersistentClassImpl {

  private static String __ENTITY_TYPE__ = "NetworkedHelpDeskEntity";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String uuid, String _entityType_) {
    // Delegates to the base constructor by type, then writes the given uuid, which may be null; a
    // null uuid is filled in later by the added-entity listener.
    Entity _newInstance_ = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(_newInstance_, "uuid", uuid, String.class);
    return _newInstance_;
  }

  protected Entity _constructor(String _entityType_) {
    Entity _newInstance_ = super._constructor(_entityType_);
    return _newInstance_;
  }

  public void generateUuidAndSet(Entity entity) {
    // Flushes before reading the persistent id, which is part of the hash input.
    DnqUtils.getCurrentTransientSession().flush();
    // The sha1 input is senderUrl, then entityType, then the persistent id, joined as text. For an
    // agreement, that is its sender url, then 'agreement', then its id.
    PrimitiveAssociationSemantics.set(entity, "uuid", MessageDigestUtil.sha1(((NetworkedHelpDeskEntityImpl) DnqUtils.getPersistentClassInstance(entity, "NetworkedHelpDeskEntity")).getSenderUrl(entity) + ((NetworkedHelpDeskEntityImpl) DnqUtils.getPersistentClassInstance(entity, "NetworkedHelpDeskEntity")).getEntityType(entity) + DnqUtils.toPersistentId(entity)), String.class);
  }

  /**
   * The base version only throws: NullPointerException for a null entity and
   * UnsupportedOperationException otherwise. A concrete subclass such as AgreementImpl must
   * override it.
   */
  protected String getEntityType(Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  /**
   * Same rule as getEntityType: every concrete subclass has to override it.
   */
  protected String getSenderUrl(Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  /**
   * Depends on run having registered the instance under this type name, since the lookup is made
   * with a null entity and the type alone.
   */
  public static Entity constructor(String uuid) {
    NetworkedHelpDeskEntityImpl _NE_jetbrains_youtrack_integration_zendesk_persistence_NetworkedHelpDeskEntityImpl_0_ = ((NetworkedHelpDeskEntityImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__));
    Entity _newInstance_ = _NE_jetbrains_youtrack_integration_zendesk_persistence_NetworkedHelpDeskEntityImpl_0_._constructor(uuid, __ENTITY_TYPE__);
    return _newInstance_;
  }

  /**
   * Builds an entity without a uuid; the added-entity listener generates one on add.
   */
  public static Entity constructor() {
    NetworkedHelpDeskEntityImpl _NE_jetbrains_youtrack_integration_zendesk_persistence_NetworkedHelpDeskEntityImpl_1_ = ((NetworkedHelpDeskEntityImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__));
    Entity _newInstance_ = _NE_jetbrains_youtrack_integration_zendesk_persistence_NetworkedHelpDeskEntityImpl_1_._constructor(__ENTITY_TYPE__);
    return _newInstance_;
  }
}
