package jetbrains.charisma.plugins;

/**
 * CustomFieldWrapper renders getString, getPresentation and getFullPresentation at PRIMITIVE,
 * BASIC and FULL.
 */
public enum DetalizationLevel {
  PRIMITIVE,
  BASIC,
  FULL,
  API;
}
