/*
 * Maps a concept's fully qualified name to the constraints descriptor for that concept.
 * getDescriptor binary-searches the sorted name table and turns the found index into a new
 * instance of the matching constraints class. Names not in the table get a plain
 * BaseConstraintsDescriptor built for that name.
 */
package jetbrains.mps.internationalization.constraints;

import java.util.Arrays;

import jetbrains.mps.smodel.runtime.ConstraintsDescriptor;
import jetbrains.mps.smodel.runtime.base.BaseConstraintsDescriptor;

public class ConstraintsAspectDescriptor implements jetbrains.mps.smodel.runtime.ConstraintsAspectDescriptor {

  // must stay sorted for the binary search below
  private static String[] conceptFqNames = new String[]{
    "jetbrains.mps.internationalization.structure.ConditionalContentPart",
    "jetbrains.mps.internationalization.structure.ConditionalExpressionPart",
    "jetbrains.mps.internationalization.structure.ContentParameter",
    "jetbrains.mps.internationalization.structure.LocalizableContent",
    "jetbrains.mps.internationalization.structure.LocalizableExpression",
    "jetbrains.mps.internationalization.structure.LocalizableJsExpression",
    "jetbrains.mps.internationalization.structure.LocalizableVariant",
    "jetbrains.mps.internationalization.structure.PluralityPart"};

  public ConstraintsDescriptor getDescriptor(String fqName) {
    // A hit yields an index from 0 to 7, e.g. "...ContentParameter" gives 2; a miss yields a
    // negative insertion point, which falls to default. Each call builds a fresh descriptor.
    switch ( 
      Arrays.binarySearch(conceptFqNames, fqName)
    ) {
      case 0:
        return new ConditionalContentPart_Constraints();
      case 1:
        return new ConditionalExpressionPart_Constraints();
      case 2:
        return new ContentParameter_Constraints();
      case 3:
        return new LocalizableContent_Constraints();
      case 4:
        return new LocalizableExpression_Constraints();
      case 5:
        return new LocalizableJsExpression_Constraints();
      case 6:
        return new LocalizableVariant_Constraints();
      case 7:
        return new PluralityPart_Constraints();
      default:
        return new BaseConstraintsDescriptor(fqName);
    }
  }

}
