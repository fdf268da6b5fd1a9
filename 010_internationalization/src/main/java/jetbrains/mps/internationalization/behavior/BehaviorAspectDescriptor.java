/*
 * Maps a concept's fully qualified name to the behavior descriptor for that concept. A static
 * table of 19 names is searched with binary search, and the index found picks which descriptor
 * class to instantiate. Names absent from the table fall through to the shared interpreted
 * behavior aspect. A new descriptor is created on every lookup, so nothing is cached between
 * calls.
 */
package jetbrains.mps.internationalization.behavior;

import java.util.Arrays;

import jetbrains.mps.smodel.runtime.BehaviorDescriptor;
import jetbrains.mps.smodel.runtime.interpreted.BehaviorAspectInterpreted;

public class BehaviorAspectDescriptor implements jetbrains.mps.smodel.runtime.BehaviorAspectDescriptor {

  /**
   * The array must stay sorted in String.compareTo order, because Arrays.binarySearch gives
   * undefined results on unsorted data. The position of each name must also equal its case label
   * in getDescriptor. Adding a concept therefore means inserting its name in sorted position and
   * renumbering both the array entries and the switch cases together, or names will map to the
   * wrong descriptor.
   */
  private static String[] conceptFqNames = new String[19];
  static {
    conceptFqNames[0] = "jetbrains.mps.internationalization.structure.ConditionalContentPart";
    conceptFqNames[1] = "jetbrains.mps.internationalization.structure.ConditionalExpressionPart";
    conceptFqNames[2] = "jetbrains.mps.internationalization.structure.ContentParameter";
    conceptFqNames[3] = "jetbrains.mps.internationalization.structure.ExpressionParameter";
    conceptFqNames[4] = "jetbrains.mps.internationalization.structure.JsExpressionParameter";
    conceptFqNames[5] = "jetbrains.mps.internationalization.structure.LocalizableContent";
    conceptFqNames[6] = "jetbrains.mps.internationalization.structure.LocalizableExpression";
    conceptFqNames[7] = "jetbrains.mps.internationalization.structure.LocalizableJsExpression";
    conceptFqNames[8] = "jetbrains.mps.internationalization.structure.LocalizableVariant";
    conceptFqNames[9] = "jetbrains.mps.internationalization.structure.LocalizationObject";
    conceptFqNames[10] = "jetbrains.mps.internationalization.structure.PluralityPart";
    conceptFqNames[11] = "jetbrains.mps.internationalization.structure.ReusableKeyReferenceExpression";
    conceptFqNames[12] = "jetbrains.mps.internationalization.structure.ReusableKeyReferenceSpringPropertyValue";
    conceptFqNames[13] = "jetbrains.mps.internationalization.structure.ReusableMessage";
    conceptFqNames[14] = "jetbrains.mps.internationalization.structure.ReusableMessageReferenceContent";
    conceptFqNames[15] = "jetbrains.mps.internationalization.structure.ReusableMessageReferenceExpression";
    conceptFqNames[16] = "jetbrains.mps.internationalization.structure.ReusableMessageReferenceJsExpression";
    conceptFqNames[17] = "jetbrains.mps.internationalization.structure.ReusableMessagesList";
    conceptFqNames[18] = "jetbrains.mps.internationalization.structure.TextPart";
  }

  public BehaviorAspectDescriptor() {
  }

  public BehaviorDescriptor getDescriptor(String fqName) {
    // binarySearch returns the matching index, or -(insertion point) - 1 when the name is absent.
    // For example, a name sorting between entries 4 and 5 yields -6, which reaches the default
    // branch. A null name throws NullPointerException, because String.compareTo is called with it.
    switch (Arrays.binarySearch(conceptFqNames, fqName)) {
      case 0:
        return new ConditionalContentPart_BehaviorDescriptor();
      case 1:
        return new ConditionalExpressionPart_BehaviorDescriptor();
      case 2:
        return new ContentParameter_BehaviorDescriptor();
      case 3:
        return new ExpressionParameter_BehaviorDescriptor();
      case 4:
        return new JsExpressionParameter_BehaviorDescriptor();
      case 5:
        return new LocalizableContent_BehaviorDescriptor();
      case 6:
        return new LocalizableExpression_BehaviorDescriptor();
      case 7:
        return new LocalizableJsExpression_BehaviorDescriptor();
      case 8:
        return new LocalizableVariant_BehaviorDescriptor();
      case 9:
        return new LocalizationObject_BehaviorDescriptor();
      case 10:
        return new PluralityPart_BehaviorDescriptor();
      case 11:
        return new ReusableKeyReferenceExpression_BehaviorDescriptor();
      case 12:
        return new ReusableKeyReferenceSpringPropertyValue_BehaviorDescriptor();
      case 13:
        return new ReusableMessage_BehaviorDescriptor();
      case 14:
        return new ReusableMessageReferenceContent_BehaviorDescriptor();
      case 15:
        return new ReusableMessageReferenceExpression_BehaviorDescriptor();
      case 16:
        return new ReusableMessageReferenceJsExpression_BehaviorDescriptor();
      case 17:
        return new ReusableMessagesList_BehaviorDescriptor();
      case 18:
        return new TextPart_BehaviorDescriptor();
      default:
        // Covers every name not in the table, including other languages' concepts, by asking the
        // interpreted behavior aspect singleton.
        return BehaviorAspectInterpreted.getInstance().getDescriptor(fqName);
    }
  }
}
