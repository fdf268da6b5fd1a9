/*
 * Contract for descriptors of parts that append text to a builder.
 */
package jetbrains.mps.internationalization.behavior;

import jetbrains.mps.smodel.SNode;

public interface MessagePart_BehaviorDescriptor {
  public void virtual_append_5114297017991562419(SNode thisNode, StringBuilder result);
}
