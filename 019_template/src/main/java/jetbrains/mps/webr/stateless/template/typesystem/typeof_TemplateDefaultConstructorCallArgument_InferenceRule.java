/*
 * Checks the argument of TemplateDefaultConstructorCallArgument nodes. applyRule requires the type
 * of the node's argument child to be a subtype of the type of the field the node references. Both
 * sides come from context.typeOf, so this rule needs no quotation class.
 */
package jetbrains.mps.webr.stateless.template.typesystem;

import jetbrains.mps.lang.smodel.generator.smodelAdapter.SLinkOperations;
import jetbrains.mps.lang.typesystem.runtime.AbstractInferenceRule_Runtime;
import jetbrains.mps.lang.typesystem.runtime.InferenceRule_Runtime;
import jetbrains.mps.lang.typesystem.runtime.IsApplicableStatus;
import jetbrains.mps.smodel.SModelUtil_new;
import jetbrains.mps.smodel.SNode;
import jetbrains.mps.typesystem.inference.EquationInfo;
import jetbrains.mps.typesystem.inference.TypeCheckingContext;

public class typeof_TemplateDefaultConstructorCallArgument_InferenceRule extends AbstractInferenceRule_Runtime implements InferenceRule_Runtime {
  public typeof_TemplateDefaultConstructorCallArgument_InferenceRule() {
  }

  public void applyRule(final SNode templateDefaultConstructorCall, final TypeCheckingContext context, IsApplicableStatus status) {
    // The checked node is the argument child, so the inequality is recorded against it rather than
    // against the call node.
    SNode var_nodeToCheck = SLinkOperations.getTarget(templateDefaultConstructorCall, "argument", true);
    EquationInfo var_info = new EquationInfo(var_nodeToCheck, null, "r:77fcea7f-2b99-45c2-8807-3003649f360d(jetbrains.mps.webr.stateless.template.typesystem)", "7093576498823478404", 0, null);
    // Example: if the referenced field has type X, an argument of type X or of any subtype of X
    // satisfies the inequality.
    context.createLessThanInequality(context.typeOf(var_nodeToCheck, "r:77fcea7f-2b99-45c2-8807-3003649f360d(jetbrains.mps.webr.stateless.template.typesystem)", "7093576498823478406", true), context.typeOf(SLinkOperations.getTarget(templateDefaultConstructorCall, "field", false), "r:77fcea7f-2b99-45c2-8807-3003649f360d(jetbrains.mps.webr.stateless.template.typesystem)", "7093576498823478411", true), false, true, var_info);
  }

  public String getApplicableConceptFQName() {
    return "jetbrains.mps.webr.stateless.template.structure.TemplateDefaultConstructorCallArgument";
  }

  public IsApplicableStatus isApplicableAndPattern(SNode argumentNode) {
    boolean b = SModelUtil_new.isAssignableConcept(argumentNode.getConceptFqName(), getApplicableConceptFQName());
    return new IsApplicableStatus(b, null);
  }

  public boolean overrides() {
    return false;
  }
}
