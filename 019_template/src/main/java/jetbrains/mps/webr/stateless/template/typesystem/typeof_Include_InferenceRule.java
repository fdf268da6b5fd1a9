/*
 * Checks the template child of IncludeTemplate nodes. applyRule requires that child's type to be a
 * subtype of a ClassifierType built by the nested quotation class. That classifier is a fixed node
 * of the template runtime model. It is the same node the Inheritor rule uses, and its node id
 * differs from the one the TemplateType subtyping rule ends its chain at. Whether a TemplateType
 * child passes therefore depends on where its super chain leads through the subtyping rule.
 */
package jetbrains.mps.webr.stateless.template.typesystem;

import java.util.HashSet;

import jetbrains.mps.lang.smodel.generator.smodelAdapter.SLinkOperations;
import jetbrains.mps.lang.typesystem.runtime.AbstractInferenceRule_Runtime;
import jetbrains.mps.lang.typesystem.runtime.InferenceRule_Runtime;
import jetbrains.mps.lang.typesystem.runtime.IsApplicableStatus;
import jetbrains.mps.project.GlobalScope;
import jetbrains.mps.smodel.SModelReference;
import jetbrains.mps.smodel.SModelUtil_new;
import jetbrains.mps.smodel.SNode;
import jetbrains.mps.smodel.SNodeId;
import jetbrains.mps.smodel.SReference;
import jetbrains.mps.typesystem.inference.EquationInfo;
import jetbrains.mps.typesystem.inference.TypeCheckingContext;

public class typeof_Include_InferenceRule extends AbstractInferenceRule_Runtime implements InferenceRule_Runtime {
  public typeof_Include_InferenceRule() {
  }

  public void applyRule(final SNode include, final TypeCheckingContext context, IsApplicableStatus status) {
    // The node checked and recorded in EquationInfo is the include's child in role template, not
    // the include itself.
    SNode var_nodeToCheck = SLinkOperations.getTarget(include, "template", true);
    EquationInfo var_info = new EquationInfo(var_nodeToCheck, null, "r:77fcea7f-2b99-45c2-8807-3003649f360d(jetbrains.mps.webr.stateless.template.typesystem)", "5114563544558574674", 0, null);
    // A less-than inequality only bounds the child's type from above, unlike the equation used by
    // the creator rules, so the classifier type or any of its subtypes is accepted.
    context.createLessThanInequality(context.typeOf(var_nodeToCheck, "r:77fcea7f-2b99-45c2-8807-3003649f360d(jetbrains.mps.webr.stateless.template.typesystem)", "5114563544558574664", true), new QuotationClass_72nh14_a0a0a0().createNode(context), false, true, var_info);
  }

  public String getApplicableConceptFQName() {
    return "jetbrains.mps.webr.stateless.template.structure.IncludeTemplate";
  }

  /**
   * Matches IncludeTemplate and any concept assignable to it.
   */
  public IsApplicableStatus isApplicableAndPattern(SNode argumentNode) {
    boolean b = SModelUtil_new.isAssignableConcept(argumentNode.getConceptFqName(), getApplicableConceptFQName());
    return new IsApplicableStatus(b, null);
  }

  public boolean overrides() {
    return false;
  }

  /**
   * Builds a fresh ClassifierType on each call, with its classifier reference given by model
   * reference and node id. Both overloads produce the same node.
   */
  public static class QuotationClass_72nh14_a0a0a0 {
    public QuotationClass_72nh14_a0a0a0() {
    }

    public SNode createNode(TypeCheckingContext sourceNode) {
      SNode result = null;
      HashSet<SNode> _justCreatedNodes_1 = new HashSet<SNode>();
      SNode quotedNode_1 = null;
      // The do-while(false) block runs once; the break only leaves it.
      do {
        quotedNode_1 = SModelUtil_new.instantiateConceptDeclaration("jetbrains.mps.baseLanguage.structure.ClassifierType", null, GlobalScope.getInstance(), false);
        break;
      } while (false);
      SNode quotedNode1_2 = null;
      quotedNode1_2 = quotedNode_1;
      do {
        quotedNode1_2.addReference(SReference.create("classifier", quotedNode1_2, SModelReference.fromString("r:881e5d26-ed93-43dc-96d6-6247a8c37fdf(jetbrains.mps.webr.stateless.template.runtime)"), SNodeId.fromString("7382726484748950980")));
      } while (false);
      result = quotedNode1_2;
      return result;
    }

    public SNode createNode() {
      SNode result = null;
      HashSet<SNode> _justCreatedNodes_1 = new HashSet<SNode>();
      SNode quotedNode_1 = null;
      do {
        quotedNode_1 = SModelUtil_new.instantiateConceptDeclaration("jetbrains.mps.baseLanguage.structure.ClassifierType", null, GlobalScope.getInstance(), false);
        break;
      } while (false);
      SNode quotedNode1_2 = null;
      quotedNode1_2 = quotedNode_1;
      do {
        quotedNode1_2.addReference(SReference.create("classifier", quotedNode1_2, SModelReference.fromString("r:881e5d26-ed93-43dc-96d6-6247a8c37fdf(jetbrains.mps.webr.stateless.template.runtime)"), SNodeId.fromString("7382726484748950980")));
      } while (false);
      result = quotedNode1_2;
      return result;
    }
  }
}
