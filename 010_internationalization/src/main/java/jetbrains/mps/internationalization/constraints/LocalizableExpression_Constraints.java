/*
 * Constraints descriptor registered under the full name of the LocalizableExpression concept,
 * relying wholly on the base descriptor's defaults.
 */
package jetbrains.mps.internationalization.constraints;

import jetbrains.mps.smodel.runtime.base.BaseConstraintsDescriptor;

/**
 * LocalizableExpression adds no placement rule of its own: where it may stand is left to the concepts around it.
 */
public class LocalizableExpression_Constraints extends BaseConstraintsDescriptor {
  public LocalizableExpression_Constraints() {
    super("jetbrains.mps.internationalization.structure.LocalizableExpression");
  }
}
