/*
 * Gives TemplateCreator nodes a type. applyRule states that the node's type equals a TemplateType
 * pointing at the template the creator references, and the nested quotation class builds that
 * TemplateType. The rule has the same shape as the IncludeTemplateCreator rule but is applied to a
 * different concept. The resulting TemplateType then climbs its super chain through the
 * TemplateType subtyping rule.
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

public class typeof_TemplateCreator_InferenceRule extends AbstractInferenceRule_Runtime implements InferenceRule_Runtime {
  public typeof_TemplateCreator_InferenceRule() {
  }

  public void applyRule(final SNode templateCreator, final TypeCheckingContext context, IsApplicableStatus status) {
    SNode var_nodeToCheck = templateCreator;
    EquationInfo var_info = new EquationInfo(var_nodeToCheck, null, "r:77fcea7f-2b99-45c2-8807-3003649f360d(jetbrains.mps.webr.stateless.template.typesystem)", "6587531725554548970", 0, null);
    // The template is read as a reference (third argument false), not a child. For a creator
    // referencing template T, the equation fixes its type to TemplateType{template = T}.
    context.createEquation(context.typeOf(var_nodeToCheck, "r:77fcea7f-2b99-45c2-8807-3003649f360d(jetbrains.mps.webr.stateless.template.typesystem)", "6587531725554548967", true), new QuotationClass_q25k3x_a0a0a0().createNode(SLinkOperations.getTarget(templateCreator, "template", false), context), var_info);
  }

  public String getApplicableConceptFQName() {
    return "jetbrains.mps.webr.stateless.template.structure.TemplateCreator";
  }

  /**
   * Matches TemplateCreator and any concept assignable to it.
   */
  public IsApplicableStatus isApplicableAndPattern(SNode argumentNode) {
    boolean b = SModelUtil_new.isAssignableConcept(argumentNode.getConceptFqName(), getApplicableConceptFQName());
    return new IsApplicableStatus(b, null);
  }

  public boolean overrides() {
    return false;
  }

  /**
   * Builds a fresh TemplateType on each call with its template reference set to parameter_1. The
   * cast throws ClassCastException if parameter_1 is not an SNode.
   */
  public static class QuotationClass_q25k3x_a0a0a0 {
    public QuotationClass_q25k3x_a0a0a0() {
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
