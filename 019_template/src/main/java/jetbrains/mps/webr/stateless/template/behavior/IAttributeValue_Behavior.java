/*
 * Decides whether a concept that implements the attribute-value interface may be placed under a
 * given node in an XML tree. The check filters first by concept, then by the declared name of the
 * enclosing element, then by the declared name of the parent attribute. All three checks must
 * pass.
 */
package jetbrains.mps.webr.stateless.template.behavior;

import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SConceptOperations;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SLinkOperations;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SNodeOperations;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SPropertyOperations;
import jetbrains.mps.smodel.SNode;

public class IAttributeValue_Behavior {
  public static void init(SNode thisNode) {
  }

  /**
   * Reads parentNode and childConcept without changing them. The child is described by its
   * concept, so the declarations compared here come from concept-level links and not from a node
   * instance.
   */
  public static boolean canBeChild_4920572024107626018(SNode parentNode, SNode childConcept) {
    if (!(SConceptOperations.isSubConceptOf(childConcept, "jetbrains.mps.webr.stateless.template.structure.IAttributeValue"))) {
      return false;
    }
    final SNode attributeValueConcept = childConcept;
    // An empty element-declaration list means the concept fits any element, so this block is
    // skipped. Otherwise the parent of parentNode must be an Element whose declaration name
    // appears in the list.
    if (ListSequence.fromList(SLinkOperations.getConceptLinkTargets(attributeValueConcept, "elementDeclaration")).isNotEmpty()) {
      if (!(SNodeOperations.isInstanceOf(SNodeOperations.getParent(parentNode), "jetbrains.mps.xml.structure.Element"))) {
        return false;
      }
      final SNode element = SNodeOperations.cast(SNodeOperations.getParent(parentNode), "jetbrains.mps.xml.structure.Element");
      if (!(ListSequence.fromList(SLinkOperations.getConceptLinkTargets(attributeValueConcept, "elementDeclaration")).any(new IWhereFilter<SNode>() {
        public boolean accept(SNode it) {
          return eqElementName(SPropertyOperations.getString(it, "elementName"), SPropertyOperations.getString(SLinkOperations.getTarget(element, "elementDeclaration", false), "elementName"));
        }
      }))) {
        return false;
      }
    }
    if (!(SNodeOperations.isInstanceOf(parentNode, "jetbrains.mps.xml.structure.Attribute"))) {
      return false;
    }
    final SNode attr = SNodeOperations.cast(parentNode, "jetbrains.mps.xml.structure.Attribute");
    // Unlike the element list, an empty attribute-declaration list makes any() false, so such a
    // concept is rejected under every attribute.
    if (!(ListSequence.fromList(SLinkOperations.getConceptLinkTargets(attributeValueConcept, "attributeDeclaration")).any(new IWhereFilter<SNode>() {
      public boolean accept(SNode it) {
        return eqAttributeName(SPropertyOperations.getString(it, "attributeName"), SPropertyOperations.getString(SLinkOperations.getTarget(attr, "attributeDeclaration", false), "attributeName"));
      }
    }))) {
      return false;
    }
    return true;
  }

  /**
   * Compares names with null in mind: two null names count as equal, and a null name never equals
   * a non-null one.
   */
  private static boolean eqElementName(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }

  private static boolean eqAttributeName(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }
}
