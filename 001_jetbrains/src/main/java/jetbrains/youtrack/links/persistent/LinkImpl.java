/*
 * Builds the smartui link for one prototype and pair of issues, filling in the two role names and
 * the association name that the base constructor takes from the prototype's persistent class
 * instance.
 */
package jetbrains.youtrack.links.persistent;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * A link of one issue, read through the link associations; the role names and association name
 * are taken from the prototype.
 */
public class LinkImpl extends jetbrains.charisma.smartui.panel.links.LinkImpl {

  public LinkImpl(Entity linkPrototype, Entity from, Entity to, boolean outward) {
    // The role for true is always passed before the role for false, whatever the direction, while
    // the association name follows the outward flag, so an inward link carries the association
    // seen from the target.
    super(linkPrototype, from, to, outward, ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(linkPrototype, "IssueLinkPrototype")).getRoleName(true, linkPrototype), ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(linkPrototype, "IssueLinkPrototype")).getRoleName(false, linkPrototype), ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(linkPrototype, "IssueLinkPrototype")).getAssociationName(outward, linkPrototype));
  }
}
