/*
 * Maps fully qualified concept names of the internationalization language to structure
 * descriptors. getDescriptor finds the name's index in a sorted name table and builds a new
 * CompiledConceptDescriptor for that index. Each descriptor gives the concept name, its
 * superconcept, a boolean flag, a parent list and two further arrays of member names. Names not in
 * the table go to the interpreted structure aspect. The table and the switch's case labels must
 * agree index by index.
 */
package jetbrains.mps.internationalization.structure;

import java.util.Arrays;

import jetbrains.mps.smodel.runtime.ConceptDescriptor;
import jetbrains.mps.smodel.runtime.impl.CompiledConceptDescriptor;
import jetbrains.mps.smodel.runtime.interpreted.StructureAspectInterpreted;

public class StructureAspectDescriptor implements jetbrains.mps.smodel.runtime.StructureAspectDescriptor {
  // sorted, looked up by binary search
  private static String[] conceptFqNames = new String[]{"jetbrains.mps.internationalization.structure.ConditionalContentPart", "jetbrains.mps.internationalization.structure.ConditionalExpressionPart", "jetbrains.mps.internationalization.structure.ConditionalPart", "jetbrains.mps.internationalization.structure.ContentParameter", "jetbrains.mps.internationalization.structure.ExpressionParameter", "jetbrains.mps.internationalization.structure.JsExpressionParameter", "jetbrains.mps.internationalization.structure.LocalizableContent", "jetbrains.mps.internationalization.structure.LocalizableExpression", "jetbrains.mps.internationalization.structure.LocalizableJsExpression", "jetbrains.mps.internationalization.structure.LocalizableMessage", "jetbrains.mps.internationalization.structure.LocalizableVariant", "jetbrains.mps.internationalization.structure.LocalizationObject", "jetbrains.mps.internationalization.structure.MessagePart", "jetbrains.mps.internationalization.structure.PluralityPart", "jetbrains.mps.internationalization.structure.ReusableKeyReferenceExpression", "jetbrains.mps.internationalization.structure.ReusableKeyReferenceSpringPropertyValue", "jetbrains.mps.internationalization.structure.ReusableMessage", "jetbrains.mps.internationalization.structure.ReusableMessageReferenceContent", "jetbrains.mps.internationalization.structure.ReusableMessageReferenceExpression", "jetbrains.mps.internationalization.structure.ReusableMessageReferenceJsExpression", "jetbrains.mps.internationalization.structure.ReusableMessagesList", "jetbrains.mps.internationalization.structure.TextPart"};

  @Override
  public ConceptDescriptor getDescriptor(String fqName) {
    // An exact match returns its index: TextPart, the last entry, gives 21. A missing name gives a
    // negative value that no case label matches, so the call falls to default. This holds only
    // while the array stays sorted by String.compareTo.
    int idx = Arrays.binarySearch(conceptFqNames, fqName);
    // Each call builds a fresh descriptor object, so callers get a new instance every time and not
    // a shared one.
    switch(idx) {
      case 0:
        // The two conditional parts extend ConditionalPart and list it as their only parent, so
        // they reach MessagePart only through ConditionalPart.
        return new CompiledConceptDescriptor("jetbrains.mps.internationalization.structure.ConditionalContentPart", "jetbrains.mps.internationalization.structure.ConditionalPart", false, new String[]{"jetbrains.mps.internationalization.structure.ConditionalPart"}, new String[0], new String[0]);
      case 1:
        return new CompiledConceptDescriptor("jetbrains.mps.internationalization.structure.ConditionalExpressionPart", "jetbrains.mps.internationalization.structure.ConditionalPart", false, new String[]{"jetbrains.mps.internationalization.structure.ConditionalPart"}, new String[0], new String[0]);
      case 2:
        // ConditionalPart, the four parameter concepts, PluralityPart and TextPart all extend
        // BaseConcept and list MessagePart as a second parent.
        return new CompiledConceptDescriptor("jetbrains.mps.internationalization.structure.ConditionalPart", "jetbrains.mps.lang.core.structure.BaseConcept", false, new String[]{"jetbrains.mps.lang.core.structure.BaseConcept", "jetbrains.mps.internationalization.structure.MessagePart"}, new String[0], new String[0]);
      case 3:
        return new CompiledConceptDescriptor("jetbrains.mps.internationalization.structure.ContentParameter", "jetbrains.mps.lang.core.structure.BaseConcept", false, new String[]{"jetbrains.mps.lang.core.structure.BaseConcept", "jetbrains.mps.internationalization.structure.MessagePart"}, new String[0], new String[0]);
      case 4:
        return new CompiledConceptDescriptor("jetbrains.mps.internationalization.structure.ExpressionParameter", "jetbrains.mps.lang.core.structure.BaseConcept", false, new String[]{"jetbrains.mps.lang.core.structure.BaseConcept", "jetbrains.mps.internationalization.structure.MessagePart"}, new String[0], new String[0]);
      case 5:
        return new CompiledConceptDescriptor("jetbrains.mps.internationalization.structure.JsExpressionParameter", "jetbrains.mps.lang.core.structure.BaseConcept", false, new String[]{"jetbrains.mps.lang.core.structure.BaseConcept", "jetbrains.mps.internationalization.structure.MessagePart"}, new String[0], new String[0]);
      case 6:
        // LocalizableContent, LocalizableExpression and LocalizableJsExpression each extend a
        // concept from another language (xml Content, baseLanguage Expression, javascript
        // JsExpression). Each also lists LocalizableMessage as a second parent.
        return new CompiledConceptDescriptor("jetbrains.mps.internationalization.structure.LocalizableContent", "jetbrains.mps.xml.structure.Content", false, new String[]{"jetbrains.mps.xml.structure.Content", "jetbrains.mps.internationalization.structure.LocalizableMessage"}, new String[0], new String[0]);
      case 7:
        return new CompiledConceptDescriptor("jetbrains.mps.internationalization.structure.LocalizableExpression", "jetbrains.mps.baseLanguage.structure.Expression", false, new String[]{"jetbrains.mps.baseLanguage.structure.Expression", "jetbrains.mps.internationalization.structure.LocalizableMessage"}, new String[0], new String[0]);
      case 8:
        return new CompiledConceptDescriptor("jetbrains.mps.internationalization.structure.LocalizableJsExpression", "webr.javascript.structure.JsExpression", false, new String[]{"webr.javascript.structure.JsExpression", "jetbrains.mps.internationalization.structure.LocalizableMessage"}, new String[0], new String[0]);
      case 9:
        // LocalizableMessage has no superconcept, an empty parent list and the flag set to true.
        // Its fifth array holds only "id".
        return new CompiledConceptDescriptor("jetbrains.mps.internationalization.structure.LocalizableMessage", null, true, new String[0], new String[]{"id"}, new String[0]);
      case 10:
        return new CompiledConceptDescriptor("jetbrains.mps.internationalization.structure.LocalizableVariant", "jetbrains.mps.lang.core.structure.BaseConcept", false, new String[]{"jetbrains.mps.lang.core.structure.BaseConcept", "jetbrains.mps.internationalization.structure.LocalizableMessage"}, new String[0], new String[0]);
      case 11:
        return new CompiledConceptDescriptor("jetbrains.mps.internationalization.structure.LocalizationObject", "jetbrains.mps.baseLanguage.structure.Expression", false, new String[]{"jetbrains.mps.baseLanguage.structure.Expression", "jetbrains.mps.internationalization.structure.LocalizableMessage"}, new String[0], new String[0]);
      case 12:
        // MessagePart is the only other concept built with true and a null superconcept. The part
        // concepts list it as a parent instead of extending it.
        return new CompiledConceptDescriptor("jetbrains.mps.internationalization.structure.MessagePart", null, true, new String[0], new String[0], new String[0]);
      case 13:
        // "count" is the only member name among the message parts other than TextPart's "text".
        // The remaining parts have empty member arrays.
        return new CompiledConceptDescriptor("jetbrains.mps.internationalization.structure.PluralityPart", "jetbrains.mps.lang.core.structure.BaseConcept", false, new String[]{"jetbrains.mps.lang.core.structure.BaseConcept", "jetbrains.mps.internationalization.structure.MessagePart"}, new String[]{"count"}, new String[0]);
      case 14:
        // The reference concepts in cases 14, 15, 17, 18 and 19 put "text" in the sixth array, not
        // the fifth, and none of them lists LocalizableMessage as a parent.
        return new CompiledConceptDescriptor("jetbrains.mps.internationalization.structure.ReusableKeyReferenceExpression", "jetbrains.mps.baseLanguage.structure.Expression", false, new String[]{"jetbrains.mps.baseLanguage.structure.Expression"}, new String[0], new String[]{"text"});
      case 15:
        return new CompiledConceptDescriptor("jetbrains.mps.internationalization.structure.ReusableKeyReferenceSpringPropertyValue", "jetbrains.springframework.configuration.structure.Value", false, new String[]{"jetbrains.springframework.configuration.structure.Value"}, new String[0], new String[]{"text"});
      case 16:
        // ReusableMessage is the only concept here with three parents: BaseConcept, INamedConcept
        // and LocalizableMessage. It also puts "description" in the fifth array.
        return new CompiledConceptDescriptor("jetbrains.mps.internationalization.structure.ReusableMessage", "jetbrains.mps.lang.core.structure.BaseConcept", false, new String[]{"jetbrains.mps.lang.core.structure.BaseConcept", "jetbrains.mps.lang.core.structure.INamedConcept", "jetbrains.mps.internationalization.structure.LocalizableMessage"}, new String[]{"description"}, new String[0]);
      case 17:
        return new CompiledConceptDescriptor("jetbrains.mps.internationalization.structure.ReusableMessageReferenceContent", "jetbrains.mps.xml.structure.Content", false, new String[]{"jetbrains.mps.xml.structure.Content"}, new String[0], new String[]{"text"});
      case 18:
        return new CompiledConceptDescriptor("jetbrains.mps.internationalization.structure.ReusableMessageReferenceExpression", "jetbrains.mps.baseLanguage.structure.Expression", false, new String[]{"jetbrains.mps.baseLanguage.structure.Expression"}, new String[0], new String[]{"text"});
      case 19:
        return new CompiledConceptDescriptor("jetbrains.mps.internationalization.structure.ReusableMessageReferenceJsExpression", "webr.javascript.structure.JsExpression", false, new String[]{"webr.javascript.structure.JsExpression"}, new String[0], new String[]{"text"});
      case 20:
        // ReusableMessagesList takes INamedConcept as a parent but has no LocalizableMessage
        // parent and empty member arrays.
        return new CompiledConceptDescriptor("jetbrains.mps.internationalization.structure.ReusableMessagesList", "jetbrains.mps.lang.core.structure.BaseConcept", false, new String[]{"jetbrains.mps.lang.core.structure.BaseConcept", "jetbrains.mps.lang.core.structure.INamedConcept"}, new String[0], new String[0]);
      case 21:
        return new CompiledConceptDescriptor("jetbrains.mps.internationalization.structure.TextPart", "jetbrains.mps.lang.core.structure.BaseConcept", false, new String[]{"jetbrains.mps.lang.core.structure.BaseConcept", "jetbrains.mps.internationalization.structure.MessagePart"}, new String[]{"text"}, new String[0]);
      default:
        // Any name outside the table is resolved by the shared instance of the interpreted
        // structure aspect.
        return StructureAspectInterpreted.getInstance().getDescriptor(fqName);
    }
  }
}
