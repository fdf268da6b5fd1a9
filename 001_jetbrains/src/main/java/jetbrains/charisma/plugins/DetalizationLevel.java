/*
 * Levels of detail a field value renderer can be asked to produce.
 */
package jetbrains.charisma.plugins;

public enum DetalizationLevel {
  PRIMITIVE,
  PRIMITIVE_NO_LOCALIZATION,
  BASIC,
  FULL,
  API;
}
