/*
 * Descriptor naming ReusableMessageReferenceJsExpression as a JavaScript expression, with no
 * message behavior of its own.
 */
package jetbrains.mps.internationalization.behavior;

import webr.javascript.behavior.JsExpression_BehaviorDescriptor;

public class ReusableMessageReferenceJsExpression_BehaviorDescriptor extends JsExpression_BehaviorDescriptor {
  public ReusableMessageReferenceJsExpression_BehaviorDescriptor() {
  }

  public String getConceptFqName() {
    return "jetbrains.mps.internationalization.structure.ReusableMessageReferenceJsExpression";
  }
}
