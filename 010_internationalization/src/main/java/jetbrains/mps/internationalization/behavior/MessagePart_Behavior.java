/*
 * Dispatch helpers for message parts, which write their contribution into a shared StringBuilder.
 * call_append resolves the descriptor of the part's concrete concept, such as TextPart or
 * PluralityPart, and invokes its append by name. callSuper_append runs the version above a given
 * concept instead. Neither returns a value; results accumulate only in the caller's builder.
 */
package jetbrains.mps.internationalization.behavior;

import jetbrains.mps.lang.smodel.generator.smodelAdapter.SNodeOperations;
import jetbrains.mps.smodel.SNode;
import jetbrains.mps.smodel.behaviour.BehaviorManager;
import jetbrains.mps.smodel.language.ConceptRegistry;
import jetbrains.mps.smodel.runtime.BehaviorDescriptor;

public class MessagePart_Behavior {
  public static void init(SNode thisNode) {
  }

  public static void call_append_5114297017991562419(SNode thisNode, StringBuilder result) {
    BehaviorDescriptor bd = ConceptRegistry.getInstance().getBehaviorDescriptorForInstanceNode(thisNode);
    bd.invoke(Object.class, SNodeOperations.cast(thisNode, "jetbrains.mps.internationalization.structure.MessagePart"), "virtual_append_5114297017991562419", PARAMETERS_5114297017991562419, result);
  }

  public static void callSuper_append_5114297017991562419(SNode thisNode, String callerConceptFqName, StringBuilder result) {
    BehaviorManager.getInstance().invokeSuper(Object.class, SNodeOperations.cast(thisNode, "jetbrains.mps.internationalization.structure.MessagePart"), callerConceptFqName, "virtual_append_5114297017991562419", PARAMETERS_5114297017991562419, result);
  }

  /**
   * Reflective signature of append: the node followed by the target builder.
   */
  private static Class[] PARAMETERS_5114297017991562419 = new Class[]{SNode.class, StringBuilder.class};
}
