/*
 * Descriptor naming ReusableMessageReferenceContent as XML Content, with no message behavior of
 * its own.
 */
package jetbrains.mps.internationalization.behavior;

import jetbrains.mps.xml.behavior.Content_BehaviorDescriptor;

public class ReusableMessageReferenceContent_BehaviorDescriptor extends Content_BehaviorDescriptor {
  public ReusableMessageReferenceContent_BehaviorDescriptor() {
  }

  public String getConceptFqName() {
    return "jetbrains.mps.internationalization.structure.ReusableMessageReferenceContent";
  }
}
