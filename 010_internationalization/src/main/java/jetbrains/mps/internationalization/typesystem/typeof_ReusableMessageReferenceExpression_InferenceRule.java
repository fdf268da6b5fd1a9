/*
 * Types every ReusableMessageReferenceExpression node, including nodes of subconcepts, as a
 * base-language String. applyRule takes the node's type from the context and adds an equation
 * making it equal to a fresh StringType from the nested quotation class. The rule adds no other
 * constraints.
 */
package jetbrains.mps.internationalization.typesystem;

import java.util.HashSet;
import java.util.Set;

import jetbrains.mps.lang.typesystem.runtime.AbstractInferenceRule_Runtime;
import jetbrains.mps.lang.typesystem.runtime.InferenceRule_Runtime;
import jetbrains.mps.lang.typesystem.runtime.IsApplicableStatus;
import jetbrains.mps.project.GlobalScope;
import jetbrains.mps.smodel.SModelUtil_new;
import jetbrains.mps.smodel.SNode;
import jetbrains.mps.typesystem.inference.EquationInfo;
import jetbrains.mps.typesystem.inference.TypeCheckingContext;

public class typeof_ReusableMessageReferenceExpression_InferenceRule extends AbstractInferenceRule_Runtime implements InferenceRule_Runtime {
  public typeof_ReusableMessageReferenceExpression_InferenceRule() {
  }

  public void applyRule(final SNode reusableMessageReferenceExpression, final TypeCheckingContext typeCheckingContext, IsApplicableStatus status) {
    SNode nodeToCheck_1 = reusableMessageReferenceExpression;
    EquationInfo info_0 = new EquationInfo(nodeToCheck_1, null, "r:1ae6e8b0-3f5f-4d31-b551-9b7e2d3ad0d9(jetbrains.mps.internationalization.typesystem)", "1057526599774081363", 0, null);
    // The right side does not depend on anything in the node itself, so every matching node gets
    // the same String type.
    typeCheckingContext.createEquation(typeCheckingContext.typeOf(nodeToCheck_1, "r:1ae6e8b0-3f5f-4d31-b551-9b7e2d3ad0d9(jetbrains.mps.internationalization.typesystem)", "1057526599774081365", true), new QuotationClass_s4ncj9_a0a0a0().createNode(typeCheckingContext), info_0);
  }

  public String getApplicableConceptFQName() {
    return "jetbrains.mps.internationalization.structure.ReusableMessageReferenceExpression";
  }

  public IsApplicableStatus isApplicableAndPattern(SNode argument) {
    // Concept assignability decides matching, so subconcepts of ReusableMessageReferenceExpression
    // are covered too. The null means no pattern was matched.
    boolean b = SModelUtil_new.isAssignableConcept(argument.getConceptFqName(), getApplicableConceptFQName());
    return new IsApplicableStatus(b, null);
  }

  public boolean overrides() {
    return false;
  }

  /**
   * Builds a new StringType node on each call, so equations never share a type node between
   * checked expressions. Both overloads are the same, and the one taking a context ignores its
   * argument.
   */
  public static class QuotationClass_s4ncj9_a0a0a0 {
    public QuotationClass_s4ncj9_a0a0a0() {
    }

    public SNode createNode(final TypeCheckingContext _context) {
      SNode result = null;
      Set<SNode> _linkTargets = new HashSet<SNode>();
      SNode _StringType_ref_1 = null;
      _StringType_ref_1 = SModelUtil_new.instantiateConceptDeclaration("jetbrains.mps.baseLanguage.structure.StringType", null, GlobalScope.getInstance(), false);
      SNode _StringType_ref_2 = _StringType_ref_1;
      result = _StringType_ref_2;
      return result;
    }

    public SNode createNode() {
      SNode result = null;
      Set<SNode> _linkTargets = new HashSet<SNode>();
      SNode _StringType_ref_1 = null;
      _StringType_ref_1 = SModelUtil_new.instantiateConceptDeclaration("jetbrains.mps.baseLanguage.structure.StringType", null, GlobalScope.getInstance(), false);
      SNode _StringType_ref_2 = _StringType_ref_1;
      result = _StringType_ref_2;
      return result;
    }
  }
}
