/*
 * Extension point: a subclass returns an HTML fragment for a build entity, and the build field
 * renderer appends it without escaping.
 */
package jetbrains.charisma.customfields.complex.build;

import jetbrains.exodus.entitystore.Entity;

/**
 * Adds markup after a build value, e.g. a link to the build on a build server; "" adds nothing.
 */
public abstract class BuildDecorator {
  public BuildDecorator() {
  }

  public abstract String decorate(Entity build);
}
