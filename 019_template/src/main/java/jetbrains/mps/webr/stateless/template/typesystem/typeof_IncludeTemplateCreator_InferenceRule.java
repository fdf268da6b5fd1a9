/*
 * Gives IncludeTemplateCreator nodes a type. applyRule states that the node's type equals a
 * TemplateType pointing at the template the node references. isApplicableAndPattern decides which
 * nodes are handed to applyRule, and the nested quotation class builds the TemplateType on the
 * right-hand side of the equation. That TemplateType then takes part in subtyping through the
 * TemplateType subtyping rule registered beside this rule.
 */
package jetbrains.mps.webr.stateless.template.typesystem;

import java.util.HashSet;

import jetbrains.mps.lang.smodel.generator.smodelAdapter.SLinkOperations;
import jetbrains.mps.lang.typesystem.runtime.AbstractInferenceRule_Runtime;
import jetbrains.mps.lang.typesystem.runtime.InferenceRule_Runtime;
import jetbrains.mps.lang.typesystem.runtime.IsApplicableStatus;
import jetbrains.mps.project.GlobalScope;
import jetbrains.mps.smodel.SModelUtil_new;
import jetbrains.mps.smodel.SNode;
import jetbrains.mps.typesystem.inference.EquationInfo;
import jetbrains.mps.typesystem.inference.TypeCheckingContext;

public class typeof_IncludeTemplateCreator_InferenceRule extends AbstractInferenceRule_Runtime implements InferenceRule_Runtime {
  public typeof_IncludeTemplateCreator_InferenceRule() {
  }

  /**
   * Creates an equation, not an inequality, so the node's type is fixed to exactly this
   * TemplateType. For a creator referencing template T, the type becomes TemplateType{template =
   * T}.
   */
  public void applyRule(final SNode includeTemplateCreator, final TypeCheckingContext context, IsApplicableStatus status) {
    SNode var_nodeToCheck = includeTemplateCreator;
    // EquationInfo ties the equation to the checked node and to rule identifiers in the typesystem
    // model.
    EquationInfo var_info = new EquationInfo(var_nodeToCheck, null, "r:77fcea7f-2b99-45c2-8807-3003649f360d(jetbrains.mps.webr.stateless.template.typesystem)", "5114563544558574686", 0, null);
    context.createEquation(context.typeOf(var_nodeToCheck, "r:77fcea7f-2b99-45c2-8807-3003649f360d(jetbrains.mps.webr.stateless.template.typesystem)", "5114563544558574695", true), new QuotationClass_nnqp1z_a0a0a0().createNode(SLinkOperations.getTarget(includeTemplateCreator, "template", false), context), var_info);
  }

  public String getApplicableConceptFQName() {
    return "jetbrains.mps.webr.stateless.template.structure.IncludeTemplateCreator";
  }

  /**
   * Matches IncludeTemplateCreator and any concept assignable to it.
   */
  public IsApplicableStatus isApplicableAndPattern(SNode argumentNode) {
    boolean b = SModelUtil_new.isAssignableConcept(argumentNode.getConceptFqName(), getApplicableConceptFQName());
    return new IsApplicableStatus(b, null);
  }

  public boolean overrides() {
    return false;
  }

  /**
   * Builds a fresh TemplateType on each call and sets its template reference to parameter_1, which
   * must be an SNode or the cast throws ClassCastException.
   */
  public static class QuotationClass_nnqp1z_a0a0a0 {
    public QuotationClass_nnqp1z_a0a0a0() {
    }

    public SNode createNode(Object parameter_1, TypeCheckingContext sourceNode) {
      SNode result = null;
      HashSet<SNode> _justCreatedNodes_1 = new HashSet<SNode>();
      SNode quotedNode_1 = null;
      do {
        quotedNode_1 = SModelUtil_new.instantiateConceptDeclaration("jetbrains.mps.webr.stateless.template.structure.TemplateType", null, GlobalScope.getInstance(), false);
        break;
      } while (false);
      SNode quotedNode1_2 = null;
      quotedNode1_2 = quotedNode_1;
      do {
        quotedNode1_2.setReferent("template", (SNode) parameter_1);
      } while (false);
      result = quotedNode1_2;
      return result;
    }

    /**
     * Builds the same node without a TypeCheckingContext.
     */
    public SNode createNode(Object parameter_1) {
      SNode result = null;
      HashSet<SNode> _justCreatedNodes_1 = new HashSet<SNode>();
      SNode quotedNode_1 = null;
      do {
        quotedNode_1 = SModelUtil_new.instantiateConceptDeclaration("jetbrains.mps.webr.stateless.template.structure.TemplateType", null, GlobalScope.getInstance(), false);
        break;
      } while (false);
      SNode quotedNode1_2 = null;
      quotedNode1_2 = quotedNode_1;
      do {
        quotedNode1_2.setReferent("template", (SNode) parameter_1);
      } while (false);
      result = quotedNode1_2;
      return result;
    }
  }
}
