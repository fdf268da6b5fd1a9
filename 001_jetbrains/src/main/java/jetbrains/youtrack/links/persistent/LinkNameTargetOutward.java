/*
 * An immutable record of one issue reached through a link association: the association name,
 * prototype, target and direction. LinksModelIterable builds one for each linked issue it yields.
 */
package jetbrains.youtrack.links.persistent;

import jetbrains.exodus.entitystore.Entity;

/**
 * One linked issue as reached through a link association: the association name, the prototype,
 * the other issue and whether it was reached from the source end.
 */
public class LinkNameTargetOutward {
  /**
   * When built by LinksModelIterable, this is the prototype's association name for the outward
   * flag, not the key of the map that was walked.
   */
  private final String linkName;
  private final Entity prototype;
  private final Entity target;
  private final boolean outward;

  public LinkNameTargetOutward(String linkName, Entity prototype, Entity target, boolean outward) {
    this.linkName = linkName;
    this.prototype = prototype;
    this.target = target;
    this.outward = outward;
  }

  public String linkName() {
    return linkName;
  }

  public Entity prototype() {
    return prototype;
  }

  public Entity target() {
    return target;
  }

  public boolean outward() {
    return outward;
  }
}
