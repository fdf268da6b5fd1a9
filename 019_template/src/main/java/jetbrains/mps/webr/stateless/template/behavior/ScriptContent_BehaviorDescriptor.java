/*
 * Behavior descriptor for ScriptContent that declares IContentValue_BehaviorDescriptor without
 * adding methods here; it only overrides the concept name.
 */
package jetbrains.mps.webr.stateless.template.behavior;

/**
 * Inherits content behavior and is marked as a content value.
 */
public class ScriptContent_BehaviorDescriptor extends jetbrains.mps.xml.behavior.Content_BehaviorDescriptor implements IContentValue_BehaviorDescriptor {
  @Override
  public String getConceptFqName() {
    return "jetbrains.mps.webr.stateless.template.structure.ScriptContent";
  }
}
