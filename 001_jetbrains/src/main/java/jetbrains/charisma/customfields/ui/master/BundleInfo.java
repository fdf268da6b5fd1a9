/*
 * Contract for the bundle the wizard picked: willCreateNew tells a new bundle from an existing
 * one, and apply and checkRemoved may fail with MasterException.
 */
package jetbrains.charisma.customfields.ui.master;

import jetbrains.exodus.entitystore.Entity;

/**
 * The bundle the wizard chose for a field: an existing one or one to create; apply sets it on the
 * project field.
 */
public interface BundleInfo<T> {
  void clear();

  T getBundle();

  String getName();

  boolean willCreateNew();

  void apply(Entity projectField) throws MasterException;

  void checkRemoved() throws MasterException;
}
