/*
 * Behavior for content-value concepts inside XML elements. matchesContext checks whether a child
 * concept fits an element's content list by comparing declaration names. setDefaultType gives the
 * enclosing element a "type" attribute with a text value when the element has none.
 */
package jetbrains.mps.webr.stateless.template.behavior;

import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SLinkOperations;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SNodeOperations;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SPropertyOperations;
import jetbrains.mps.smodel.SNode;
import jetbrains.mps.smodel.action.SNodeFactoryOperations;
import jetbrains.mps.xmlSchema.behavior.ElementDeclaration_Behavior;

public class IContentValue_Behavior {
  public static void init(SNode thisNode) {
  }

  public static boolean matchesContext_7601104868858088984(SNode thisNode, SNode contentList, SNode child) {
    // True only when thisNode is the content link of ContentList, contentList fills an Element's
    // contentList role, and that Element's declaration name equals the name of the first element
    // declaration on the child concept. The role test runs before the parent is cast, because &&
    // stops at the first false.
    return SLinkOperations.findLinkDeclaration("jetbrains.mps.xml.structure.ContentList", "content") == thisNode && SNodeOperations.hasRole(contentList, "jetbrains.mps.xml.structure.Element", "contentList") && eqNames(SPropertyOperations.getString(SLinkOperations.getTarget(SNodeOperations.cast(SNodeOperations.getParent(contentList), "jetbrains.mps.xml.structure.Element"), "elementDeclaration", false), "name"), SPropertyOperations.getString(ListSequence.fromList(SLinkOperations.getConceptLinkTargets(child, "elementDeclaration")).first(), "name"));
  }

  /**
   * The parent of thisNode must be an XML Element, because it is cast without any check.
   */
  public static void setDefaultType_7601104868858105453(final SNode thisNode, String typeValue) {
    final SNode element = SNodeOperations.cast(SNodeOperations.getParent(thisNode), "jetbrains.mps.xml.structure.Element");
    // Only children that are Attribute instances are inspected. If one of them has a declaration
    // named "type", the method returns without adding anything.
    if (!(ListSequence.fromList(SLinkOperations.getTargets(element, "attribute", true)).any(new IWhereFilter<SNode>() {
      public boolean accept(SNode it) {
        return SNodeOperations.isInstanceOf(it, "jetbrains.mps.xml.structure.Attribute") && eqAttributeName(SPropertyOperations.getString(SLinkOperations.getTarget(SNodeOperations.cast(it, "jetbrains.mps.xml.structure.Attribute"), "attributeDeclaration", false), "name"), "type");
      }
    }))) {
      SNode typeAttribute = SNodeFactoryOperations.addNewChild(element, "attribute", "jetbrains.mps.xml.structure.Attribute");
      // Links the new attribute to the first attribute declaration named "type" on the element's
      // declaration. With typeValue "text/css", for example, the element ends up with a type
      // attribute whose Text child reads "text/css".
      SLinkOperations.setTarget(typeAttribute, "attributeDeclaration", ListSequence.fromList(ElementDeclaration_Behavior.call_getAttributeDeclarations_1213877429821(SLinkOperations.getTarget(element, "elementDeclaration", false))).findFirst(new IWhereFilter<SNode>() {
        public boolean accept(SNode it) {
          return eqDeclarationName(SPropertyOperations.getString(it, "name"), "type");
        }
      }), false);
      SPropertyOperations.set(SLinkOperations.setNewChild(typeAttribute, "value", "jetbrains.mps.xml.structure.Text"), "text", typeValue);
    }
  }

  private static boolean eqNames(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }

  private static boolean eqDeclarationName(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }

  private static boolean eqAttributeName(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }
}
