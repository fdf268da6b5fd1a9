/*
 * Type inference rule that equates the type of every LocalizableJsExpression node, including nodes
 * of sub-concepts, with a newly made string type. The checker asks isApplicableAndPattern first
 * and then calls applyRule, which records a single equation in the checking context.
 */
package jetbrains.mps.internationalization.typesystem;

import jetbrains.mps.lang.typesystem.runtime.AbstractInferenceRule_Runtime;
import jetbrains.mps.lang.typesystem.runtime.InferenceRule_Runtime;
import jetbrains.mps.lang.typesystem.runtime.IsApplicableStatus;
import jetbrains.mps.project.GlobalScope;
import jetbrains.mps.smodel.SModelUtil_new;
import jetbrains.mps.smodel.SNode;
import jetbrains.mps.typesystem.inference.EquationInfo;
import jetbrains.mps.typesystem.inference.TypeCheckingContext;

/**
 * The script form of the message expression is typed as a string too, like the other message
 * expressions of this language.
 */
public class typeof_LocalizableJsExpression_InferenceRule extends AbstractInferenceRule_Runtime implements InferenceRule_Runtime {
  public typeof_LocalizableJsExpression_InferenceRule() {
  }

  public void applyRule(final SNode localizableJsExpression, final TypeCheckingContext typeCheckingContext, IsApplicableStatus status) {
    SNode nodeToCheck_1 = localizableJsExpression;
    // Ties the equation to the checked node and to this rule's model, using the same reference
    // string that typeOf receives.
    EquationInfo info_0 = new EquationInfo(nodeToCheck_1, null, "r:1ae6e8b0-3f5f-4d31-b551-9b7e2d3ad0d9(jetbrains.mps.internationalization.typesystem)", null, 0, null);
    // A new StringType node is created on every run rather than shared between runs.
    typeCheckingContext.createEquation(typeCheckingContext.typeOf(nodeToCheck_1, "r:1ae6e8b0-3f5f-4d31-b551-9b7e2d3ad0d9(jetbrains.mps.internationalization.typesystem)", null, true), SModelUtil_new.instantiateConceptDeclaration("jetbrains.mps.baseLanguage.structure.StringType", null, GlobalScope.getInstance(), false), info_0);
  }

  public String getApplicableConceptFQName() {
    return "jetbrains.mps.internationalization.structure.LocalizableJsExpression";
  }

  public IsApplicableStatus isApplicableAndPattern(SNode argument) {
    // Assignable means the node's concept is this one or extends it, so nodes of sub-concepts
    // match too.
    boolean b = SModelUtil_new.isAssignableConcept(argument.getConceptFqName(), getApplicableConceptFQName());
    return new IsApplicableStatus(b, null);
  }

  public boolean overrides() {
    return false;
  }
}
