/*
 * Supplies the type-system engine with one step of the subtyping relation for TemplateType nodes.
 * getSubOrSuperType reads the template a TemplateType points to and asks Template_Behavior for
 * that template's super. The two nested quotation classes build the result: another TemplateType
 * aimed at the super template, or, when there is no super, a ClassifierType bound to a fixed
 * classifier in the template runtime model. The first kind of result is itself a TemplateType that
 * this rule accepts, so a chain of templates leads step by step to that classifier type.
 */
package jetbrains.mps.webr.stateless.template.typesystem;

import java.util.HashSet;

import jetbrains.mps.lang.smodel.generator.smodelAdapter.SLinkOperations;
import jetbrains.mps.lang.typesystem.runtime.ISubtypingRule_Runtime;
import jetbrains.mps.lang.typesystem.runtime.IsApplicableStatus;
import jetbrains.mps.lang.typesystem.runtime.SubtypingRule_Runtime;
import jetbrains.mps.project.GlobalScope;
import jetbrains.mps.smodel.SModelReference;
import jetbrains.mps.smodel.SModelUtil_new;
import jetbrains.mps.smodel.SNode;
import jetbrains.mps.smodel.SNodeId;
import jetbrains.mps.smodel.SReference;
import jetbrains.mps.typesystem.inference.TypeCheckingContext;
import jetbrains.mps.webr.stateless.template.behavior.Template_Behavior;

public class TemplateType_extends_TemplateType_SubtypingRule extends SubtypingRule_Runtime implements ISubtypingRule_Runtime {
  public TemplateType_extends_TemplateType_SubtypingRule() {
  }

  /**
   * Builds a new type node on each call rather than returning a shared one. Example: a
   * TemplateType whose template A has super B yields TemplateType{template = B}, and a
   * TemplateType whose template B has no super yields the ClassifierType from the first quotation
   * class.
   */
  public SNode getSubOrSuperType(SNode node, TypeCheckingContext typeCheckingContext, IsApplicableStatus status) {
    if (Template_Behavior.call_getSuper_6432151392052948656(SLinkOperations.getTarget(node, "template", false)) == null) {
      return new QuotationClass_7io7a4_a0a0a0a().createNode(typeCheckingContext);
    } else {
      // The super template is fetched again here and becomes the template reference of the new
      // TemplateType.
      return new QuotationClass_7io7a4_a0b0a().createNode(Template_Behavior.call_getSuper_6432151392052948656(SLinkOperations.getTarget(node, "template", false)), typeCheckingContext);
    }
  }

  public String getApplicableConceptFQName() {
    return "jetbrains.mps.webr.stateless.template.structure.TemplateType";
  }

  public IsApplicableStatus isApplicableAndPattern(SNode argumentNode) {
    // Matches TemplateType and any concept assignable to it, so subconcepts of TemplateType get
    // this rule too. The null second argument passes no pattern match on to getSubOrSuperType.
    boolean b = SModelUtil_new.isAssignableConcept(argumentNode.getConceptFqName(), getApplicableConceptFQName());
    return new IsApplicableStatus(b, null);
  }

  /**
   * Returns false, so the rule is registered as a strong subtyping rule.
   */
  public boolean isWeak() {
    return false;
  }

  /**
   * Quotation for the end of the chain: a ClassifierType with no children added, whose classifier
   * reference points at a fixed node of the template runtime model.
   */
  public static class QuotationClass_7io7a4_a0a0a0a {
    public QuotationClass_7io7a4_a0a0a0a() {
    }

    public SNode createNode(TypeCheckingContext sourceNode) {
      SNode result = null;
      HashSet<SNode> _justCreatedNodes_1 = new HashSet<SNode>();
      SNode quotedNode_1 = null;
      do {
        // Each do-while(false) block runs its body exactly once; the break only leaves this first
        // block.
        quotedNode_1 = SModelUtil_new.instantiateConceptDeclaration("jetbrains.mps.baseLanguage.structure.ClassifierType", null, GlobalScope.getInstance(), false);
        break;
      } while (false);
      SNode quotedNode1_2 = null;
      quotedNode1_2 = quotedNode_1;
      do {
        // The classifier is referenced by model reference and node id, so changing either string
        // moves the end of every template chain to a different classifier.
        quotedNode1_2.addReference(SReference.create("classifier", quotedNode1_2, SModelReference.fromString("r:881e5d26-ed93-43dc-96d6-6247a8c37fdf(jetbrains.mps.webr.stateless.template.runtime)"), SNodeId.fromString("3501968959745846462")));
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
        quotedNode1_2.addReference(SReference.create("classifier", quotedNode1_2, SModelReference.fromString("r:881e5d26-ed93-43dc-96d6-6247a8c37fdf(jetbrains.mps.webr.stateless.template.runtime)"), SNodeId.fromString("3501968959745846462")));
      } while (false);
      result = quotedNode1_2;
      return result;
    }
  }

  /**
   * Quotation for one step up the chain: a TemplateType whose template reference is set to the
   * node passed as parameter_1.
   */
  public static class QuotationClass_7io7a4_a0b0a {
    public QuotationClass_7io7a4_a0b0a() {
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
        // parameter_1 is cast to SNode, so passing any other kind of object throws
        // ClassCastException.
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
