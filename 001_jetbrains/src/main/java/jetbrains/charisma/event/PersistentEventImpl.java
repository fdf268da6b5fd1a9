/*
 * Persistence helpers for the PersistentEvent entity type: the static constructor creates and
 * fills an event, and instance methods read or change the event entity passed as their last
 * argument. The target link's name depends on the target type; for example, an Issue target is
 * stored under targetIssue, so readers first read targetType and then follow that link. Added and
 * removed link names are built the same way from the member name.
 */
package jetbrains.charisma.event;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Persistent class "PersistentEvent": one stored change of an entity. It keeps the type, author,
 * timestamp and marker of the change, the changed member's name, the target ("targetType" names
 * its type and "target" + type links to it; events on a comment or an attachment also link their
 * issue as "targetIssue"), the links added and removed ("added_" / "removed_" + member) and the
 * value a property had before ("oldValue": a blob for text, a property otherwise). New values are
 * not stored: they are worked out backwards from the target's current state.
 */
public class PersistentEventImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "PersistentEvent";
  private static final String TARGET_PREFIX = "target";
  private static final String ADDED_PREFIX = "added_";
  private static final String REMOVED_PREFIX = "removed_";
  private static final String OLD_VALUE = "oldValue";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  public static Entity constructor(Entity target, Entity type, Entity author, long timestamp, String memberName, EventMarker marker) {
    // Looks up the registered class instance without an entity in order to create the new event;
    // run is what registers that instance.
    Entity entity = ((PersistentEventImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
    DirectedAssociationSemantics.setToOne(entity, "type", type);
    DirectedAssociationSemantics.setToOne(entity, "author", author);
    PrimitiveAssociationSemantics.set(entity, "timestamp", timestamp, Long.class);
    PrimitiveAssociationSemantics.set(entity, "memberName", memberName, String.class);
    // Without a marker no marker property is written at all, rather than an id of 0.
    if (marker != null) {
      PrimitiveAssociationSemantics.set(entity, "marker", marker.getId(), Byte.class);
    }
    ((PersistentEventImpl) DnqUtils.getPersistentClassInstance(entity, __ENTITY_TYPE__)).setTarget(target, entity);
    return entity;
  }

  public static String getTargetAssociationName(String targetType) {
    return TARGET_PREFIX + targetType;
  }

  public static String getAddedLinkName(String memberName) {
    return ADDED_PREFIX + memberName;
  }

  public static String getRemovedLinkName(String memberName) {
    return REMOVED_PREFIX + memberName;
  }

  /**
   * Keeps the events whose own target is of the given type.
   */
  public static Iterable<Entity> byTargetType(Iterable<Entity> events, String targetType) {
    // Filters by the stored targetType, so an event on a comment does not match "Issue" even
    // though it also links its issue.
    return QueryOperations.query(events, __ENTITY_TYPE__, new PropertyEqual("targetType", targetType));
  }

  /**
   * The issues the events are about, each once.
   */
  public static Iterable<Entity> getTargetIssues(Iterable<Entity> events) {
    return QueryOperations.selectDistinct(events, getTargetAssociationName("Issue"));
  }

  public long getId(Entity entity) {
    return entity.getId().getLocalId();
  }

  public Entity getTarget(Entity entity) {
    Entity target = getNullableTarget(entity);
    // A missing targetType and an empty link both end here, as an IllegalStateException that names
    // the event.
    if (EntityOperations.equals(target, null)) {
      throw new IllegalStateException("Event " + entity.toIdString() + " has no target");
    }
    return target;
  }

  public Entity getNullableTarget(Entity entity) {
    String targetType = (String) PrimitiveAssociationSemantics.get(entity, "targetType", String.class, null);
    // Null when targetType was never set; otherwise the link named from it, for example
    // targetComment for a Comment.
    return (targetType == null ? null : AssociationSemantics.getToOne(entity, getTargetAssociationName(targetType)));
  }

  public void setTarget(Entity target, Entity entity) {
    // Both writes are needed, because the link cannot be found without targetType to name it.
    PrimitiveAssociationSemantics.set(entity, "targetType", target.getType(), String.class);
    DirectedAssociationSemantics.setToOne(entity, getTargetAssociationName(target.getType()), target);
  }

  /**
   * Points the event at another entity of its target's type.
   */
  public void resetTarget(Entity target, Entity entity) {
    // Keeps targetType as it is, so the new target must be of that type, or it is stored under a
    // link that does not match its type.
    DirectedAssociationSemantics.setToOne(entity, getTargetAssociationName((String) PrimitiveAssociationSemantics.get(entity, "targetType", String.class, null)), target);
  }

  public Entity getIssue(Entity entity) {
    return AssociationSemantics.getToOne(entity, getTargetAssociationName("Issue"));
  }

  public void setIssue(Entity issue, Entity entity) {
    // For an Issue target this is the same link as the target itself.
    DirectedAssociationSemantics.setToOne(entity, getTargetAssociationName("Issue"), issue);
  }

  public boolean isPropertyChange(Entity entity) {
    // Only MODIFY_PROPERTY counts; events of the older MODIFY type are not treated as property
    // changes here.
    return EntityOperations.equals(AssociationSemantics.getToOne(entity, "type"), EventTypeImpl.MODIFY_PROPERTY.get());
  }

  /**
   * The value the member had before this event, given the value it had after it.
   */
  public Comparable getOldPropertyValue(Comparable newValue, Entity entity) {
    // A blob takes precedence over a property, matching setOldPropertyValue, which writes strings
    // as blobs.
    String text = entity.getBlobString(OLD_VALUE);
    if (text != null) {
      return text;
    }
    return entity.getProperty(OLD_VALUE);
  }

  public void setOldPropertyValue(Comparable oldValue, Entity entity) {
    // Strings of any length go to a blob and other Comparable values to a property; a null old
    // value writes nothing.
    if (oldValue instanceof String) {
      PrimitiveAssociationSemantics.setBlob(entity, OLD_VALUE, (String) oldValue);
    } else if (oldValue != null) {
      entity.setProperty(OLD_VALUE, oldValue);
    }
  }

  public Iterable<Entity> getAddedLinks(Entity entity) {
    // The link name depends on the member: for a member named tags, the added links are read from
    // added_tags.
    return AssociationSemantics.getToMany(entity, getAddedLinkName((String) PrimitiveAssociationSemantics.get(entity, "memberName", String.class, null)));
  }

  public Iterable<Entity> getRemovedLinks(Entity entity) {
    return AssociationSemantics.getToMany(entity, getRemovedLinkName((String) PrimitiveAssociationSemantics.get(entity, "memberName", String.class, null)));
  }
}
