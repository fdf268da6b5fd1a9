/*
 * Maps one field to an iterable of key strings; how the keys are used is up to the callers.
 */
package jetbrains.charisma.plugins;

import jetbrains.charisma.smartui.keyword.BaseField;

/**
 * Gives extra prefix tree keys under which a field is also found.
 */
public interface FieldTreeKeyExtender {
  Iterable<String> getAdditionalTreeKeys(BaseField field);
}
