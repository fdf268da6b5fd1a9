/*
 * Registers the internationalization language's typing rules with the inherited descriptor. There
 * are five inference rules, which the type checker uses to give types to nodes of particular
 * concepts, and one non-typesystem rule, which checks localizable variants. All registration
 * happens in the constructor by appending to the lists inherited from the base class.
 */
package jetbrains.mps.internationalization.typesystem;

import jetbrains.mps.lang.typesystem.runtime.BaseHelginsDescriptor;
import jetbrains.mps.lang.typesystem.runtime.InferenceRule_Runtime;
import jetbrains.mps.lang.typesystem.runtime.NonTypesystemRule_Runtime;

public class TypesystemDescriptor extends BaseHelginsDescriptor {
  public TypesystemDescriptor() {
    InferenceRule_Runtime rule0 = new typeof_LocalizableExpression_InferenceRule();
    myInferenceRules.add(rule0);
    InferenceRule_Runtime rule1 = new typeof_LocalizableJsExpression_InferenceRule();
    myInferenceRules.add(rule1);
    InferenceRule_Runtime rule2 = new typeof_LocalizationObject_InferenceRule();
    myInferenceRules.add(rule2);
    InferenceRule_Runtime rule3 = new typeof_ReusableMessageReferenceExpression_InferenceRule();
    myInferenceRules.add(rule3);
    InferenceRule_Runtime rule4 = new typeof_ReusableMessageReferenceJsExpression_InferenceRule();
    myInferenceRules.add(rule4);
    // Checking rules go into their own inherited list, apart from the inference rules above.
    NonTypesystemRule_Runtime rule0_ = new check_LocalizableVariant_NonTypesystemRule();
    myNonTypesystemRules.add(rule0_);
  }
}
