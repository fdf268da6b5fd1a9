/*
 * Exposes an ordinal and a prototype entity; the overload takes an attach flag whose effect the
 * implementations define.
 */
package jetbrains.charisma.plugins;

import jetbrains.exodus.entitystore.Entity;

/**
 * A custom field the program brings with it; fields are ordered by ordinal.
 */
public interface SuppliedField {
  int getOrdinal();

  Entity getPrototype();

  Entity getPrototype(boolean attach);
}
