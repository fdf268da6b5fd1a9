/*
 * Callback contract with a single method that receives the old prototype entity first and its
 * replacement second.
 */
package jetbrains.charisma.customfields.complex.common;

import jetbrains.exodus.entitystore.Entity;

/**
 * Told when a field prototype is replaced by another, e.g. on a change of its type, so that what
 * refers to the old prototype can be moved to the new one.
 */
public interface CustomFieldPrototypeReplaceListener {
  void replace(Entity from, Entity to);
}
