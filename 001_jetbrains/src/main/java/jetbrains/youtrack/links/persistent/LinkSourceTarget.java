/*
 * An immutable triple of prototype, source and target entities, set once in the constructor and
 * only read back through the getters.
 */
package jetbrains.youtrack.links.persistent;

import jetbrains.exodus.entitystore.Entity;

/**
 * One stored link: its prototype, source issue and target issue.
 */
public class LinkSourceTarget {
  private final Entity linkPrototype;
  private final Entity source;
  private final Entity target;

  /**
   * There are no null checks; each argument is returned unchanged by its getter.
   */
  public LinkSourceTarget(Entity linkPrototype, Entity source, Entity target) {
    this.linkPrototype = linkPrototype;
    this.source = source;
    this.target = target;
  }

  public Entity getLinkPrototype() {
    return linkPrototype;
  }

  public Entity getSource() {
    return source;
  }

  public Entity getTarget() {
    return target;
  }
}
