/*
 * Walks a template's chain of "template" references. getSuper reads one link, and getHierarchy
 * follows that link from the node itself until it meets a null link or a template it already
 * collected. getHierarchyFields then joins the "field" children of each template in that order.
 * The methods are static and keep no state, so every call reads the model again.
 */
package jetbrains.mps.webr.stateless.template.behavior;

import java.util.ArrayList;
import java.util.List;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SLinkOperations;
import jetbrains.mps.smodel.SNode;

/**
 * A template extends the template its "template" reference names. Its hierarchy is the template
 * itself, then each super in turn; with B extending A, B's hierarchy is B, A.
 */
public class Template_Behavior {
  /**
   * The body is empty, so nothing is set up for a new template node.
   */
  public static void init(SNode thisNode) {
  }

  /**
   * The template this one extends, or null.
   */
  public static SNode call_getSuper_6432151392052948656(SNode thisNode) {
    return SLinkOperations.getTarget(thisNode, "template", false);
  }

  /**
   * The template and its supers, nearest first, each once even if the chain loops. A null
   * template has an empty hierarchy.
   */
  public static List<SNode> call_getHierarchy_6432151392052896758(SNode thisNode) {
    List<SNode> result = new ArrayList<SNode>();
    // The contains check ends a cyclic chain: with A extending B and B extending A, the hierarchy
    // of A is A, B and the loop stops before adding A again.
    for (SNode template = thisNode; template != null && !(ListSequence.fromList(result).contains(template)); template = call_getSuper_6432151392052948656(template)) {
      ListSequence.fromList(result).addElement(template);
    }
    return result;
  }

  /**
   * The fields of every template in the hierarchy, the template's own first.
   */
  public static List<SNode> call_getHierarchyFields_6432151392052949275(SNode thisNode) {
    List<SNode> result = new ArrayList<SNode>();
    for (SNode template : call_getHierarchy_6432151392052896758(thisNode)) {
      ListSequence.fromList(result).addSequence(ListSequence.fromList(SLinkOperations.getTargets(template, "field", true)));
    }
    return result;
  }
}
