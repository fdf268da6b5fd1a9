/*
 * Reuses the XML element behavior unchanged and only reports the compact-element concept name as
 * its own.
 */
package jetbrains.mps.webr.stateless.template.behavior;

public class CompactElement_BehaviorDescriptor extends jetbrains.mps.xml.behavior.Element_BehaviorDescriptor {
  @Override
  public String getConceptFqName() {
    return "jetbrains.mps.webr.stateless.template.structure.CompactElement";
  }

}
