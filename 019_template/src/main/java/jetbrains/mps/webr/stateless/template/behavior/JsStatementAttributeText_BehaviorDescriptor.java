/*
 * Behavior descriptor for JsStatementAttributeText that declares
 * IAttributeValue_BehaviorDescriptor without adding methods here; it only overrides the concept
 * name.
 */
package jetbrains.mps.webr.stateless.template.behavior;

/**
 * Inherits text behavior and is marked as an attribute value.
 */
public class JsStatementAttributeText_BehaviorDescriptor extends jetbrains.mps.xml.behavior.BaseText_BehaviorDescriptor implements IAttributeValue_BehaviorDescriptor {
  @Override
  public String getConceptFqName() {
    return "jetbrains.mps.webr.stateless.template.structure.JsStatementAttributeText";
  }
}
