/*
 * Initializes a new conditional content part with a fresh ContentParameter in its "content" child
 * link, then gives that parameter an empty xml Content node in its own "content" link.
 */
package jetbrains.mps.internationalization.behavior;

import jetbrains.mps.lang.smodel.generator.smodelAdapter.SConceptOperations;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SLinkOperations;
import jetbrains.mps.smodel.SNode;

public class ConditionalContentPart_Behavior {
  public static void init(SNode thisNode) {
    SLinkOperations.setTarget(thisNode, "content", SConceptOperations.createNewNode("jetbrains.mps.internationalization.structure.ContentParameter", null), true);
    // Must run after the previous line, since it reads back the ContentParameter just attached.
    SLinkOperations.setTarget(SLinkOperations.getTarget(thisNode, "content", true), "content", SConceptOperations.createNewNode("jetbrains.mps.xml.structure.Content", null), true);
  }
}
