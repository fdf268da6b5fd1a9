/*
 * Constraints descriptor registered under the full name of the LocalizableJsExpression concept,
 * relying wholly on the base descriptor's defaults.
 */
package jetbrains.mps.internationalization.constraints;

import jetbrains.mps.smodel.runtime.base.BaseConstraintsDescriptor;

/**
 * LocalizableJsExpression adds no placement rule of its own: where it may stand is left to the concepts around it.
 */
public class LocalizableJsExpression_Constraints extends BaseConstraintsDescriptor {
  public LocalizableJsExpression_Constraints() {
    super("jetbrains.mps.internationalization.structure.LocalizableJsExpression");
  }
}
