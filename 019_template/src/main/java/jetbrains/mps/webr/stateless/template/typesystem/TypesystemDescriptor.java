/*
 * Registers the template language's type-system rules with the engine. The constructor
 * instantiates five inference rules and one subtyping rule and appends them to the inherited
 * myInferenceRules and mySubtypingRules lists.
 */
package jetbrains.mps.webr.stateless.template.typesystem;

import jetbrains.mps.lang.typesystem.runtime.BaseHelginsDescriptor;
import jetbrains.mps.lang.typesystem.runtime.InferenceRule_Runtime;
import jetbrains.mps.lang.typesystem.runtime.SubtypingRule_Runtime;

public class TypesystemDescriptor extends BaseHelginsDescriptor {
  public TypesystemDescriptor() {
    InferenceRule_Runtime inferenceRule_Runtime_0 = new typeof_Include_InferenceRule();
    myInferenceRules.add(inferenceRule_Runtime_0);
    InferenceRule_Runtime inferenceRule_Runtime_1 = new typeof_IncludeTemplateCreator_InferenceRule();
    myInferenceRules.add(inferenceRule_Runtime_1);
    InferenceRule_Runtime inferenceRule_Runtime_2 = new typeof_Inheritor_InferenceRule();
    myInferenceRules.add(inferenceRule_Runtime_2);
    InferenceRule_Runtime inferenceRule_Runtime_3 = new typeof_TemplateCreator_InferenceRule();
    myInferenceRules.add(inferenceRule_Runtime_3);
    InferenceRule_Runtime inferenceRule_Runtime_4 = new typeof_TemplateDefaultConstructorCallArgument_InferenceRule();
    myInferenceRules.add(inferenceRule_Runtime_4);
    // Subtyping rules go into their own list, separate from the inference rules, so a new rule
    // class has to be added to the list that matches its kind.
    SubtypingRule_Runtime subtypingRule_Runtime_0 = new TemplateType_extends_TemplateType_SubtypingRule();
    mySubtypingRules.add(subtypingRule_Runtime_0);
  }
}
