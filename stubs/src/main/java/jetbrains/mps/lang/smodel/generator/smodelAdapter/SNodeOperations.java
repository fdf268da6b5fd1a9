// Stand-in for the language workbench (not the original): the node operations generated code
// calls; null nodes give null or false.
package jetbrains.mps.lang.smodel.generator.smodelAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import jetbrains.mps.smodel.SModel;
import jetbrains.mps.smodel.SModelUtil_new;
import jetbrains.mps.smodel.SNode;
import jetbrains.mps.smodel.SReference;

public class SNodeOperations {
  public static boolean isInstanceOf(SNode node, String conceptFqName) {
    return node != null && SModelUtil_new.isAssignableConcept(node.getConceptFqName(), conceptFqName);
  }

  public static SNode cast(SNode node, String conceptFqName) {
    return node;
  }

  public static SNode getParent(SNode node) {
    return (node == null ? null : node.getParent());
  }

  public static SModel getModel(SNode node) {
    return (node == null ? null : node.getModel());
  }

  public static SNode getContainingRoot(SNode node) {
    return (node == null ? null : node.getContainingRoot());
  }

  public static SNode getAncestor(SNode node, String conceptFqName, boolean inclusion, boolean root) {
    for (SNode ancestor = (node == null || inclusion ? node : node.getParent()); ancestor != null; ancestor = ancestor.getParent()) {
      if ((!(root) || ancestor.getParent() == null) && isInstanceOf(ancestor, conceptFqName)) {
        return ancestor;
      }
    }
    return null;
  }

  public static List<SNode> getDescendants(SNode node, String conceptFqName, boolean inclusion, String[] stopConceptFqNames) {
    List<SNode> result = new ArrayList<SNode>();
    if (node != null) {
      collect(node, conceptFqName, inclusion, Arrays.asList(stopConceptFqNames), result);
    }
    return result;
  }

  private static void collect(SNode node, String conceptFqName, boolean inclusion, List<String> stops, List<SNode> result) {
    if (inclusion && (conceptFqName == null || isInstanceOf(node, conceptFqName))) {
      result.add(node);
    }
    if (inclusion && stops.contains(node.getConceptFqName())) {
      return;
    }
    for (SNode child : node.getChildren()) {
      collect(child, conceptFqName, true, stops, result);
    }
  }

  public static SNode getPrevSibling(SNode node) {
    return sibling(node, -1);
  }

  public static SNode getNextSibling(SNode node) {
    return sibling(node, 1);
  }

  private static SNode sibling(SNode node, int step) {
    if (node == null || node.getParent() == null) {
      return null;
    }
    List<SNode> siblings = node.getParent().getChildren();
    int index = siblings.indexOf(node) + step;
    return (index >= 0 && index < siblings.size() ? siblings.get(index) : null);
  }

  public static boolean hasRole(SNode node, String parentConceptFqName, String role) {
    return node != null && isInstanceOf(node.getParent(), parentConceptFqName) && role.equals(node.getRoleInParent());
  }

  public static void replaceWithAnother(SNode node, SNode replacement) {
    if (node.getParent() != null) {
      List<SNode> siblings = node.getParent().getChildren(node.getRoleInParent());
      siblings.set(siblings.indexOf(node), replacement);
    } else if (node.getModel() != null) {
      node.getModel().addRoot(replacement);
      node.delete();
    }
  }

  public static SNode replaceWithNewChild(SNode node, String conceptFqName) {
    SNode replacement = SConceptOperations.createNewNode(conceptFqName, null);
    replaceWithAnother(node, replacement);
    return replacement;
  }

  public static void insertNextSiblingChild(SNode node, SNode sibling) {
    List<SNode> siblings = node.getParent().getChildren(node.getRoleInParent());
    siblings.add(siblings.indexOf(node) + 1, sibling);
  }

  public static void deleteNode(SNode node) {
    if (node != null) {
      node.delete();
    }
  }

  public static SNode copyNode(SNode node) {
    if (node == null) {
      return null;
    }
    SNode copy = new SNode(null, node.getConceptFqName());
    for (String property : node.getPropertyNames()) {
      copy.setProperty(property, node.getProperty(property));
    }
    for (SReference reference : node.getReferences()) {
      copy.setReferent(reference.getRole(), reference.getTargetNode());
    }
    for (SNode child : node.getChildren()) {
      copy.addChild(child.getRoleInParent(), copyNode(child));
    }
    return copy;
  }
}
