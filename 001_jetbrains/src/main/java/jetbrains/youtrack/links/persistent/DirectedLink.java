/*
 * Pairs a link prototype entity with a direction, and can look such a pair up by role name. find
 * searches prototypes first by their source-to-target name, then by their target-to-source name,
 * and asks the matching prototype's persistent class for the directed link. Equality and hashing
 * use both prototype and direction, so one prototype in two directions gives two unequal values.
 */
package jetbrains.youtrack.links.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class DirectedLink {

  private Entity myPrototype;
  private LinkDirection myDirection;


  public DirectedLink(final Entity prototype, final LinkDirection direction) {
    setPrototype(prototype);
    setDirection(direction);
  }


  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof DirectedLink)) {
      return false;
    }
    DirectedLink that = (DirectedLink) o;
    // Both parts are compared with equals, tolerating null on either side.
    return nullSafeEqualsAlt(getPrototype(), that.getPrototype()) && nullSafeEquals(getDirection(), that.getDirection());
  }

  public int hashCode() {
    return getPrototype().hashCode() ^ getDirection().hashCode();
  }

  public Entity getPrototype() {
    return myPrototype;
  }

  private void setPrototype(Entity value) {
    myPrototype = value;
  }

  public LinkDirection getDirection() {
    return myDirection;
  }

  private void setDirection(LinkDirection value) {
    myDirection = value;
  }

  public String getCapitalizedRole() {
    // The role is taken as outward for every direction except INWARD, so BOTH reads as outward.
    return ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(getPrototype(), "IssueLinkPrototype")).getCapitalizedRoleName(getDirection() != LinkDirection.INWARD, getPrototype());
  }

  /**
   * Returns null when no prototype has this role on either side, or when the role only matches the
   * inward name of an undirected prototype.
   */
  public static DirectedLink find(final String role) {
    // Outward names win: if one prototype uses the role as its source name and another as its
    // target name, the first is returned.
    Entity outward = QueryOperations.getFirst(QueryOperations.query(null, "IssueLinkPrototype", new PropertyEqual("sourceToTarget", role)));
    if (!(EntityOperations.equals(outward, null))) {
      if (PrimitiveAssociationSemantics.get(outward, "directed", Boolean.class, null)) {
        // A directed prototype matched by its outward name gives OUTWARD; an undirected one falls
        // through to BOTH.
        return ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(outward, "IssueLinkPrototype")).getDirectedLink(LinkDirection.OUTWARD, outward);
      }
      return ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(outward, "IssueLinkPrototype")).getDirectedLink(LinkDirection.BOTH, outward);
    }
    // Only reached when no prototype has this source-to-target name.
    Entity inward = QueryOperations.getFirst(QueryOperations.query(null, "IssueLinkPrototype", new PropertyEqual("targetToSource", role)));
    if (!(EntityOperations.equals(inward, null))) {
      if (PrimitiveAssociationSemantics.get(inward, "directed", Boolean.class, null)) {
        return ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(inward, "IssueLinkPrototype")).getDirectedLink(LinkDirection.INWARD, inward);
      }
      // An undirected prototype matched only by its inward name yields no link.
      return null;
    }
    return null;
  }

  /**
   * True when both are null, or when first.equals(second) holds.
   */
  static private boolean nullSafeEquals(final Object first, final Object second) {
    return (first != null ?
    first.equals(second) : first == second);
  }

  static private boolean nullSafeEqualsAlt(final Object first, final Object second) {
    return (first != null ? first.equals(second) : first == second);
  }

}
