package jetbrains.charisma.customfields.ui.master;

import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.entitystore.Entity;

/**
 * The field prototype the wizard works on, existing or being edited.
 */
public interface PrototypeInfo {
  void clear();

  Entity getPrototype();

  String getName();

  CustomFieldType getType();

  void checkRemoved() throws MasterException;
}
