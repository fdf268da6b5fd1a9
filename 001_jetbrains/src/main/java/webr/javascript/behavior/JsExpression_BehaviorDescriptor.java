// Stand-in for the language workbench's copy of the script language (not the original):
// behaviour of its expressions.
package webr.javascript.behavior;

import jetbrains.mps.lang.core.behavior.BaseConcept_BehaviorDescriptor;

/**
 * A behaviour descriptor for JsExpression concepts that adds nothing to the base concept's
 * behaviour except the concept's qualified name.
 */
public class JsExpression_BehaviorDescriptor extends BaseConcept_BehaviorDescriptor {
  public String getConceptFqName() {
    return "webr.javascript.structure.JsExpression";
  }
}
