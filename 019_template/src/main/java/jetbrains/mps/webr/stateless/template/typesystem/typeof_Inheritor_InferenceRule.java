/*
 * Bounds the type of Inheritor nodes. applyRule requires the type of the Inheritor node itself to
 * be a subtype of a ClassifierType built by the nested quotation class. That classifier is the
 * same runtime-model node the IncludeTemplate rule uses, so Inheritor nodes and included templates
 * are held to the same upper bound. isApplicableAndPattern selects Inheritor nodes and nodes of
 * concepts assignable to Inheritor.
 */
package jetbrains.mps.webr.stateless.template.typesystem;

import java.util.HashSet;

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

public class typeof_Inheritor_InferenceRule extends AbstractInferenceRule_Runtime implements InferenceRule_Runtime {
  public typeof_Inheritor_InferenceRule() {
  }

  public void applyRule(final SNode inheritor, final TypeCheckingContext context, IsApplicableStatus status) {
    // Unlike the IncludeTemplate rule, this checks the Inheritor itself rather than one of its
    // children.
    SNode var_nodeToCheck = inheritor;
    EquationInfo var_info = new EquationInfo(var_nodeToCheck, null, "r:77fcea7f-2b99-45c2-8807-3003649f360d(jetbrains.mps.webr.stateless.template.typesystem)", "7382726484748959463", 0, null);
    // Only an upper bound is set and no equation is created, so the classifier type or any of its
    // subtypes satisfies this rule.
    context.createLessThanInequality(context.typeOf(var_nodeToCheck, "r:77fcea7f-2b99-45c2-8807-3003649f360d(jetbrains.mps.webr.stateless.template.typesystem)", "7382726484748959468", true), new QuotationClass_3fdovn_a0a0a0().createNode(context), false, true, var_info);
  }

  public String getApplicableConceptFQName() {
    return "jetbrains.mps.webr.stateless.template.structure.Inheritor";
  }

  public IsApplicableStatus isApplicableAndPattern(SNode argumentNode) {
    boolean b = SModelUtil_new.isAssignableConcept(argumentNode.getConceptFqName(), getApplicableConceptFQName());
    return new IsApplicableStatus(b, null);
  }

  public boolean overrides() {
    return false;
  }

  /**
   * Builds a fresh ClassifierType on each call; the overload without a context yields the same
   * node.
   */
  public static class QuotationClass_3fdovn_a0a0a0 {
    public QuotationClass_3fdovn_a0a0a0() {
    }

    public SNode createNode(TypeCheckingContext sourceNode) {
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
        // This node id matches the one in the IncludeTemplate rule but is a separate copy, so
        // editing it here changes the bound for Inheritor alone.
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
