/*
 * Constraints descriptor registered under the full name of the LocalizableContent concept, relying
 * wholly on the base descriptor's defaults.
 */
package jetbrains.mps.internationalization.constraints;

import jetbrains.mps.smodel.runtime.base.BaseConstraintsDescriptor;

/**
 * LocalizableContent adds no placement rule of its own: where it may stand is left to the concepts around it.
 */
public class LocalizableContent_Constraints extends BaseConstraintsDescriptor {
  public LocalizableContent_Constraints() {
    super("jetbrains.mps.internationalization.structure.LocalizableContent");
  }
}
