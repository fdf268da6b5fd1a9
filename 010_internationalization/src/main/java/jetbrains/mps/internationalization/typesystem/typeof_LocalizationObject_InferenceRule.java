/*
 * Types every LocalizationObject node, including nodes of subconcepts, as a class type whose
 * classifier lives in the internationalization runtime model. applyRule equates the node's type
 * with a ClassifierType built by the nested quotation class. Expressions of this concept are
 * therefore typed as instances of that runtime classifier.
 */
package jetbrains.mps.internationalization.typesystem;

import java.util.HashSet;
import java.util.Set;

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

public class typeof_LocalizationObject_InferenceRule extends AbstractInferenceRule_Runtime implements InferenceRule_Runtime {
  public typeof_LocalizationObject_InferenceRule() {
  }

  public void applyRule(final SNode localizationObject, final TypeCheckingContext typeCheckingContext, IsApplicableStatus status) {
    SNode nodeToCheck_1 = localizationObject;
    EquationInfo info_0 = new EquationInfo(nodeToCheck_1, null, "r:1ae6e8b0-3f5f-4d31-b551-9b7e2d3ad0d9(jetbrains.mps.internationalization.typesystem)", "122687316210961880", 0, null);
    // typeOf yields the type to be solved for this node. createEquation binds it to the quoted
    // classifier type, and info_0 links the equation to the checked node.
    typeCheckingContext.createEquation(typeCheckingContext.typeOf(nodeToCheck_1, "r:1ae6e8b0-3f5f-4d31-b551-9b7e2d3ad0d9(jetbrains.mps.internationalization.typesystem)", "122687316210961882", true), new QuotationClass_nwm9da_a0a0a0().createNode(typeCheckingContext), info_0);
  }

  public String getApplicableConceptFQName() {
    return "jetbrains.mps.internationalization.structure.LocalizationObject";
  }

  /**
   * Applies to LocalizationObject and to every concept assignable to it. There are no pattern
   * variables, so the status carries null.
   */
  public IsApplicableStatus isApplicableAndPattern(SNode argument) {
    boolean b = SModelUtil_new.isAssignableConcept(argument.getConceptFqName(), getApplicableConceptFQName());
    return new IsApplicableStatus(b, null);
  }

  public boolean overrides() {
    return false;
  }

  /**
   * Quotation that builds a new ClassifierType node on every call. The two createNode overloads do
   * the same work, and neither reads a context.
   */
  public static class QuotationClass_nwm9da_a0a0a0 {
    public QuotationClass_nwm9da_a0a0a0() {
    }

    public SNode createNode(final TypeCheckingContext _context) {
      SNode result = null;
      Set<SNode> _linkTargets = new HashSet<SNode>();
      SNode _ClassifierType_ref_1 = null;
      _ClassifierType_ref_1 = SModelUtil_new.instantiateConceptDeclaration("jetbrains.mps.baseLanguage.structure.ClassifierType", null, GlobalScope.getInstance(), false);
      final SNode _ClassifierType_ref_2 = _ClassifierType_ref_1;

      // The classifier reference is made from a model reference and a node id, not from a node
      // object, so those two keys alone identify the target in the runtime model. Changing either
      // string changes which classifier the resulting type denotes.
      _ClassifierType_ref_2.addReference(SReference.create("classifier", _ClassifierType_ref_2, SModelReference.fromString("r:12cc3c56-9b51-47db-87be-642248d9fbac(jetbrains.mps.internationalization.runtime)"), SNodeId.fromString("122687316210788091")));
      result = _ClassifierType_ref_2;
      return result;
    }

    public SNode createNode() {
      SNode result = null;
      Set<SNode> _linkTargets = new HashSet<SNode>();
      SNode _ClassifierType_ref_1 = null;
      _ClassifierType_ref_1 = SModelUtil_new.instantiateConceptDeclaration("jetbrains.mps.baseLanguage.structure.ClassifierType", null, GlobalScope.getInstance(), false);
      final SNode _ClassifierType_ref_2 = _ClassifierType_ref_1;

      _ClassifierType_ref_2.addReference(SReference.create("classifier", _ClassifierType_ref_2, SModelReference.fromString("r:12cc3c56-9b51-47db-87be-642248d9fbac(jetbrains.mps.internationalization.runtime)"), SNodeId.fromString("122687316210788091")));
      result = _ClassifierType_ref_2;
      return result;
    }
  }
}
