/*
 * Persists the pairing of a user with a help-desk agreement under a uuid. The uuid is either given
 * by the caller or generated by the base class. getOrCreate keeps at most one record per user and
 * agreement pair for records it creates, by reusing the first match.
 */
package jetbrains.youtrack.integration.zendesk.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class UserSharingInfoImpl extends NetworkedHelpDeskEntityImpl {
  private static String __ENTITY_TYPE__ = "UserSharingInfo";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * Used when the uuid is already known, so it is passed straight to the base constructor.
   */
  protected Entity _constructor(final Entity user, final Entity agreement, final String uuid, final String _entityType_) {
    final Entity entity = super._constructor(uuid, _entityType_);
    DirectedAssociationSemantics.setToOne(entity, "agreement", agreement);
    DirectedAssociationSemantics.setToOne(entity, "user", user);
    return entity;
  }

  /**
   * The uuid is generated only after both links are set on the new entity.
   */
  protected Entity _constructor(final Entity user, final Entity agreement, final String _entityType_) {
    final Entity entity = super._constructor(_entityType_);
    DirectedAssociationSemantics.setToOne(entity, "agreement", agreement);
    DirectedAssociationSemantics.setToOne(entity, "user", user);
    ((NetworkedHelpDeskEntityImpl) DnqUtils.getPersistentClassInstance(entity, "NetworkedHelpDeskEntity")).generateUuidAndSet(entity);
    return entity;
  }

  protected String getEntityType(Entity entity) {
    return "User";
  }

  protected String getSenderUrl(Entity entity) {
    return (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "agreement"), "senderUrl", String.class, null);
  }

  /**
   * Both static factories depend on run having registered the instance for "UserSharingInfo".
   */
  public static Entity constructor(Entity user, Entity agreement, String uuid) {
    return ((UserSharingInfoImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(user, agreement, uuid, __ENTITY_TYPE__);
  }

  public static Entity constructor(Entity user, Entity agreement) {
    return ((UserSharingInfoImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(user, agreement, __ENTITY_TYPE__);
  }

  /**
   * Looks up by user and agreement across all UserSharingInfo records. A new record is created
   * when none matches both.
   */
  public static Entity getOrCreate(Entity user, Entity agreement) {
    // A null source queries every UserSharingInfo entity, and both links must match. A newly
    // created record gets a generated uuid.
    Entity result = QueryOperations.getFirst(QueryOperations.query(null, "UserSharingInfo", new And(new LinkEqual("user", user), new LinkEqual("agreement", agreement))));
    if (EntityOperations.equals(result, null)) {
      result = constructor(user, agreement);
    }
    return result;
  }
}
