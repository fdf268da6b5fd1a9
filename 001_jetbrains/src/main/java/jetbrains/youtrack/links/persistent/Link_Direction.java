/*
 * Pairs a link prototype with a direction flag and resolves, through the prototype's persistent
 * class instance, the plain role name, the capitalized role name and the association name of the
 * opposite end for that flag. Values of this type fill the association maps that
 * LinksModelIterable is built from and that ModernIssueLinkHistory walks.
 */
package jetbrains.youtrack.links.persistent;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * A link prototype with the end an association is seen from (outward: from the source).
 */
public class Link_Direction {
  private final Entity linkPrototype;
  /**
   * The flag is a boxed Boolean; getOppositeAssociationName negates it, which unboxes it, so a
   * null here throws NullPointerException there.
   */
  private final Boolean outward;

  public Link_Direction(Entity linkPrototype, Boolean outward) {
    this.linkPrototype = linkPrototype;
    this.outward = outward;
  }

  public Entity linkPrototype() {
    return linkPrototype;
  }

  public Boolean outward() {
    return outward;
  }

  /**
   * Each call fetches the persistent instance again; nothing is cached in this object.
   */
  public String getRole() {
    return ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(linkPrototype, "IssueLinkPrototype")).getRoleName(outward, linkPrototype);
  }

  public String getCapitalizedRole() {
    return ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(linkPrototype, "IssueLinkPrototype")).getCapitalizedRoleName(outward, linkPrototype);
  }

  /**
   * The association that holds the same links seen from the other end.
   */
  public String getOppositeAssociationName() {
    return ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(linkPrototype, "IssueLinkPrototype")).getAssociationName(!(outward), linkPrototype);
  }
}
