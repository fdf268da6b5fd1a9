// Stand-in for the language workbench (not the original): reads and sets a node's children and
// references by role. A role's child list is live.
package jetbrains.mps.lang.smodel.generator.smodelAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import jetbrains.mps.smodel.SNode;

public class SLinkOperations {
  private static final Map<String, SNode> ourLinkDeclarations = new HashMap<String, SNode>();

  public static SNode getTarget(SNode node, String role, boolean child) {
    if (node == null) {
      return null;
    }
    if (child) {
      List<SNode> children = node.getChildren(role);
      return (children.isEmpty() ? null : children.get(0));
    }
    return node.getReferent(role);
  }

  public static List<SNode> getTargets(SNode node, String role, boolean child) {
    return (node == null ? new ArrayList<SNode>() : node.getChildren(role));
  }

  public static void setTarget(SNode node, String role, SNode target, boolean child) {
    if (node == null) {
      return;
    }
    if (!(child)) {
      node.setReferent(role, target);
      return;
    }
    List<SNode> children = node.getChildren(role);
    for (SNode old : new ArrayList<SNode>(children)) {
      if (old != target) {
        children.remove(old);
      }
    }
    if (target != null && !(children.contains(target))) {
      children.add(target);
    }
  }

  public static SNode setNewChild(SNode node, String role, String childConceptFqName) {
    SNode child = SConceptOperations.createNewNode(childConceptFqName, null);
    setTarget(node, role, child, true);
    return child;
  }

  public static SNode addNewChild(SNode node, String role, String childConceptFqName) {
    SNode child = SConceptOperations.createNewNode(childConceptFqName, null);
    node.addChild(role, child);
    return child;
  }

  /**
   * A concept's values for a concept link are kept as its declaration node's children in that role.
   */
  public static List<SNode> getConceptLinkTargets(SNode conceptDeclaration, String linkName) {
    return getTargets(conceptDeclaration, linkName, true);
  }

  public static synchronized SNode findLinkDeclaration(String conceptFqName, String role) {
    String key = conceptFqName + "#" + role;
    if (!(ourLinkDeclarations.containsKey(key))) {
      SNode declaration = new SNode(null, "jetbrains.mps.lang.structure.structure.LinkDeclaration");
      declaration.setProperty("role", role);
      SConceptOperations.findConceptDeclaration(conceptFqName).addChild("linkDeclaration", declaration);
      ourLinkDeclarations.put(key, declaration);
    }
    return ourLinkDeclarations.get(key);
  }
}
