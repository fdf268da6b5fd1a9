/*
 * Maps a concept's fully qualified name to a fresh constraints descriptor for one of seven
 * template concepts, and gives any other name a generic base descriptor. The lookup works only
 * because each position in the sorted name array matches the case number that builds that
 * concept's class.
 */
package jetbrains.mps.webr.stateless.template.constraints;

import java.util.Arrays;

import jetbrains.mps.smodel.runtime.ConstraintsDescriptor;
import jetbrains.mps.smodel.runtime.base.BaseConstraintsDescriptor;

public class ConstraintsAspectDescriptor implements jetbrains.mps.smodel.runtime.ConstraintsAspectDescriptor {
  // kept sorted, as required by Arrays.binarySearch
  private static String[] conceptFqNames = {
      "jetbrains.mps.webr.stateless.template.structure.IAttributeValue",
      "jetbrains.mps.webr.stateless.template.structure.IncludeTemplateCreator",
      "jetbrains.mps.webr.stateless.template.structure.Inheritor",
      "jetbrains.mps.webr.stateless.template.structure.JsRootReferenceText",
      "jetbrains.mps.webr.stateless.template.structure.StylesheetReferenceText",
      "jetbrains.mps.webr.stateless.template.structure.Template",
      "jetbrains.mps.webr.stateless.template.structure.TemplateDefaultConstructorCallArgument",};

  public ConstraintsDescriptor getDescriptor(String conceptFqName) {
    // binarySearch returns the match's index or a negative value, so "...structure.Inheritor"
    // yields 2, and an unlisted name falls to default. Adding a concept means inserting its name
    // in sorted order and renumbering every later case.
    int index = Arrays.binarySearch(conceptFqNames, conceptFqName);
    switch (index) {
      case 0:
        return new IAttributeValue_Constraints();
      case 1:
        return new IncludeTemplateCreator_Constraints();
      case 2:
        return new Inheritor_Constraints();
      case 3:
        return new JsRootReferenceText_Constraints();
      case 4:
        return new StylesheetReferenceText_Constraints();
      case 5:
        return new Template_Constraints();
      case 6:
        return new TemplateDefaultConstructorCallArgument_Constraints();
      default:

    }
    // A new object is built on every call, and unmatched names get a base descriptor that carries
    // only the name, so this method never returns null.
    return new BaseConstraintsDescriptor(conceptFqName);
  }
}
