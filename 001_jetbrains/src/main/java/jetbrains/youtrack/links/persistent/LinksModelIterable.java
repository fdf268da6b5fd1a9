/*
 * Specializes LinksIterable so that each linked issue comes out as a LinkNameTargetOutward. The
 * constructor only forwards the issue and the association map. transform turns a target, prototype
 * and direction into the record, naming it from the prototype.
 */
package jetbrains.youtrack.links.persistent;

import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.links.iterable.LinksIterable;

/**
 * Every issue linked to an issue through the given associations, with the association it was
 * reached through.
 */
public class LinksModelIterable extends LinksIterable<LinkNameTargetOutward> {

  public LinksModelIterable(Entity issue, Map<String, Link_Direction> associations) {
    super(issue, associations);
  }

  /**
   * The name is recomputed from the prototype and the flag, so two map keys that resolve to the
   * same prototype and direction give records with equal names.
   */
  protected LinkNameTargetOutward transform(Entity targetIssue, Entity linkPrototype, boolean outward) {
    return new LinkNameTargetOutward(((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(linkPrototype, "IssueLinkPrototype")).getAssociationName(outward, linkPrototype), linkPrototype, targetIssue, outward);
  }
}
