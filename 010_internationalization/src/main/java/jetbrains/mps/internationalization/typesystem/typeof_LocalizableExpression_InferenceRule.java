/*
 * Types every LocalizableExpression node, including nodes of subconcepts, as a base-language
 * String. applyRule asks the context for the node's type and adds an equation setting it equal to
 * a fresh StringType node built by the nested quotation class. Later inference therefore sees the
 * expression as a string.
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

public class typeof_LocalizableExpression_InferenceRule extends AbstractInferenceRule_Runtime implements InferenceRule_Runtime {
  public typeof_LocalizableExpression_InferenceRule() {
  }

  public void applyRule(final SNode localizableExpression, final TypeCheckingContext typeCheckingContext, IsApplicableStatus status) {
    SNode nodeToCheck_2 = localizableExpression;
    // The equation info records the checked node alongside the equation that follows.
    EquationInfo info_0 = new EquationInfo(nodeToCheck_2, null, "r:1ae6e8b0-3f5f-4d31-b551-9b7e2d3ad0d9(jetbrains.mps.internationalization.typesystem)", "5114297017991427157", 0, null);
    typeCheckingContext.createEquation(typeCheckingContext.typeOf(nodeToCheck_2, "r:1ae6e8b0-3f5f-4d31-b551-9b7e2d3ad0d9(jetbrains.mps.internationalization.typesystem)", "5114297017991427146", true), new QuotationClass_lzlbkr_a0a0a0().createNode(typeCheckingContext), info_0);
  }

  public String getApplicableConceptFQName() {
    return "jetbrains.mps.internationalization.structure.LocalizableExpression";
  }

  /**
   * Matching goes by concept assignability, so nodes of LocalizableExpression and of any concept
   * derived from it get this rule. No pattern is bound, hence the null.
   */
  public IsApplicableStatus isApplicableAndPattern(SNode argument) {
    boolean b = SModelUtil_new.isAssignableConcept(argument.getConceptFqName(), getApplicableConceptFQName());
    return new IsApplicableStatus(b, null);
  }

  public boolean overrides() {
    return false;
  }

  /**
   * Builds the String type node used on the right side of the equation. Each call returns a new
   * instance, so no type node is shared between checked expressions.
   */
  public static class QuotationClass_lzlbkr_a0a0a0 {
    public QuotationClass_lzlbkr_a0a0a0() {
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

    /**
     * Does the same as the overload above. That overload ignores its context argument, so both
     * give equal results.
     */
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
