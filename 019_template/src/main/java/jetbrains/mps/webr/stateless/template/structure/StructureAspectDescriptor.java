/*
 * Supplies structure descriptors for this language's concepts, keyed by fully qualified concept
 * name. getDescriptor runs a binary search over a sorted array of the nineteen known names and
 * uses the match index to choose a hard-coded descriptor. A name that is not in the array falls
 * through to the interpreted structure aspect. Each call builds a new descriptor object, and the
 * array order and the case numbers must stay in step.
 */
package jetbrains.mps.webr.stateless.template.structure;

import java.util.Arrays;

import jetbrains.mps.smodel.runtime.ConceptDescriptor;
import jetbrains.mps.smodel.runtime.impl.CompiledConceptDescriptor;
import jetbrains.mps.smodel.runtime.interpreted.StructureAspectInterpreted;

public class StructureAspectDescriptor implements jetbrains.mps.smodel.runtime.StructureAspectDescriptor {

  public StructureAspectDescriptor() {
  }

  /**
   * fqName must not be null, because the search compares every probed entry against it. Lookup
   * example: "...structure.TemplateCreator" is entry 16, so the TemplateCreator descriptor is
   * returned.
   */
  public ConceptDescriptor getDescriptor(String fqName) {
    // Arrays.binarySearch returns the match index, or a negative number when absent; a negative
    // result matches no case and ends at the fallback below.
    switch (Arrays.binarySearch(stringSwitchCases_1htk8d_a0a0a, fqName)) {
      // Each descriptor lists the concept name, its superconcept, a flag, the parent concepts, the
      // property names and the reference names.
      case 0:
        return new CompiledConceptDescriptor("jetbrains.mps.webr.stateless.template.structure.CompactElement", "jetbrains.mps.xml.structure.Element", false, new String[]{"jetbrains.mps.xml.structure.Element"}, new String[0], new String[0]);
      case 1:
        return new CompiledConceptDescriptor("jetbrains.mps.webr.stateless.template.structure.CssClassReferenceText", "jetbrains.mps.xml.structure.BaseText", false, new String[]{"jetbrains.mps.xml.structure.BaseText", "jetbrains.mps.webr.stateless.template.structure.IAttributeValue"}, new String[0], new String[0]);
      case 2:
        return new CompiledConceptDescriptor("jetbrains.mps.webr.stateless.template.structure.CssContent", "jetbrains.mps.xml.structure.Content", false, new String[]{"jetbrains.mps.xml.structure.Content", "jetbrains.mps.webr.stateless.template.structure.IContentValue"}, new String[0], new String[0]);
      case 3:
        return new CompiledConceptDescriptor("jetbrains.mps.webr.stateless.template.structure.CssStyleText", "jetbrains.mps.xml.structure.BaseText", false, new String[]{"jetbrains.mps.xml.structure.BaseText", "jetbrains.mps.webr.stateless.template.structure.IAttributeValue"}, new String[0], new String[0]);
      case 4:
        // The three entries whose flag is true (IAttributeValue, IContentValue and
        // ITemplateDefaultConstructorCall) are the only ones with no superconcept.
        return new CompiledConceptDescriptor("jetbrains.mps.webr.stateless.template.structure.IAttributeValue", null, true, new String[0], new String[0], new String[0]);
      case 5:
        return new CompiledConceptDescriptor("jetbrains.mps.webr.stateless.template.structure.IContentValue", null, true, new String[0], new String[0], new String[0]);
      case 6:
        // ITemplateDefaultConstructorCall declares a "template" reference and is a parent of
        // IncludeTemplateCreator, Template and TemplateCreator.
        return new CompiledConceptDescriptor("jetbrains.mps.webr.stateless.template.structure.ITemplateDefaultConstructorCall", null, true, new String[]{"jetbrains.mps.baseLanguage.structure.TypeDerivable"}, new String[0], new String[]{"template"});
      case 7:
        return new CompiledConceptDescriptor("jetbrains.mps.webr.stateless.template.structure.IncludeTemplate", "jetbrains.mps.xml.structure.Content", false, new String[]{"jetbrains.mps.xml.structure.Content"}, new String[0], new String[0]);
      case 8:
        return new CompiledConceptDescriptor("jetbrains.mps.webr.stateless.template.structure.IncludeTemplateCreator", "jetbrains.mps.baseLanguage.structure.Expression", false, new String[]{"jetbrains.mps.baseLanguage.structure.Expression", "jetbrains.mps.webr.stateless.template.structure.ITemplateDefaultConstructorCall"}, new String[0], new String[0]);
      case 9:
        return new CompiledConceptDescriptor("jetbrains.mps.webr.stateless.template.structure.Inheritor", "jetbrains.mps.baseLanguage.structure.Expression", false, new String[]{"jetbrains.mps.baseLanguage.structure.Expression"}, new String[0], new String[0]);
      case 10:
        // This entry's superconcept comes from another language rather than from the xml or
        // baseLanguage concepts used by the others.
        return new CompiledConceptDescriptor("jetbrains.mps.webr.stateless.template.structure.JsExpressionText", "webr.javascript.structure.JsBaseText", false, new String[]{"webr.javascript.structure.JsBaseText"}, new String[0], new String[0]);
      case 11:
        return new CompiledConceptDescriptor("jetbrains.mps.webr.stateless.template.structure.JsRootReferenceText", "jetbrains.mps.xml.structure.BaseText", false, new String[]{"jetbrains.mps.xml.structure.BaseText", "jetbrains.mps.webr.stateless.template.structure.IAttributeValue"}, new String[0], new String[]{"root"});
      case 12:
        return new CompiledConceptDescriptor("jetbrains.mps.webr.stateless.template.structure.JsStatementAttributeText", "jetbrains.mps.xml.structure.BaseText", false, new String[]{"jetbrains.mps.xml.structure.BaseText", "jetbrains.mps.webr.stateless.template.structure.IAttributeValue"}, new String[0], new String[0]);
      case 13:
        // ScriptContent has three parents, one of them a statement-list holder from another
        // language.
        return new CompiledConceptDescriptor("jetbrains.mps.webr.stateless.template.structure.ScriptContent", "jetbrains.mps.xml.structure.Content", false, new String[]{"jetbrains.mps.xml.structure.Content", "webr.javascript.structure.JsStatementListHolder", "jetbrains.mps.webr.stateless.template.structure.IContentValue"}, new String[0], new String[0]);
      case 14:
        return new CompiledConceptDescriptor("jetbrains.mps.webr.stateless.template.structure.StylesheetReferenceText", "jetbrains.mps.xml.structure.BaseText", false, new String[]{"jetbrains.mps.xml.structure.BaseText", "jetbrains.mps.webr.stateless.template.structure.IAttributeValue"}, new String[0], new String[]{"stylesheet"});
      case 15:
        // "doNotLocalize" is the only property declared by any concept here; the localization
        // intentions read and write it.
        return new CompiledConceptDescriptor("jetbrains.mps.webr.stateless.template.structure.Template", "jetbrains.mps.lang.core.structure.BaseConcept", false, new String[]{"jetbrains.mps.baseLanguage.classifiers.structure.IClassifier", "jetbrains.mps.webr.stateless.template.structure.ITemplateDefaultConstructorCall", "jetbrains.mps.lang.core.structure.BaseConcept"}, new String[]{"doNotLocalize"}, new String[0]);
      case 16:
        return new CompiledConceptDescriptor("jetbrains.mps.webr.stateless.template.structure.TemplateCreator", "jetbrains.mps.baseLanguage.structure.AbstractCreator", false, new String[]{"jetbrains.mps.baseLanguage.structure.AbstractCreator", "jetbrains.mps.webr.stateless.template.structure.ITemplateDefaultConstructorCall"}, new String[0], new String[0]);
      case 17:
        return new CompiledConceptDescriptor("jetbrains.mps.webr.stateless.template.structure.TemplateDefaultConstructorCallArgument", "jetbrains.mps.lang.core.structure.BaseConcept", false, new String[]{"jetbrains.mps.lang.core.structure.BaseConcept"}, new String[0], new String[]{"field"});
      case 18:
        return new CompiledConceptDescriptor("jetbrains.mps.webr.stateless.template.structure.TemplateType", "jetbrains.mps.baseLanguage.classifiers.structure.BaseClassifierType", false, new String[]{"jetbrains.mps.baseLanguage.classifiers.structure.BaseClassifierType"}, new String[0], new String[]{"template"});
    }
    // Concept names not found in the array are resolved by the interpreted structure aspect.
    return StructureAspectInterpreted.getInstance().getDescriptor(fqName);
  }

  /**
   * Must stay sorted by String.compareTo for the binary search to work, with each position equal
   * to its case number. Uppercase letters sort before lowercase, so
   * "ITemplateDefaultConstructorCall" ('T') comes before "IncludeTemplate" ('n'). Any new name
   * must be inserted in order and all later cases renumbered.
   */
  private static String[] stringSwitchCases_1htk8d_a0a0a = new String[]{"jetbrains.mps.webr.stateless.template.structure.CompactElement", "jetbrains.mps.webr.stateless.template.structure.CssClassReferenceText", "jetbrains.mps.webr.stateless.template.structure.CssContent", "jetbrains.mps.webr.stateless.template.structure.CssStyleText", "jetbrains.mps.webr.stateless.template.structure.IAttributeValue", "jetbrains.mps.webr.stateless.template.structure.IContentValue", "jetbrains.mps.webr.stateless.template.structure.ITemplateDefaultConstructorCall", "jetbrains.mps.webr.stateless.template.structure.IncludeTemplate", "jetbrains.mps.webr.stateless.template.structure.IncludeTemplateCreator", "jetbrains.mps.webr.stateless.template.structure.Inheritor", "jetbrains.mps.webr.stateless.template.structure.JsExpressionText", "jetbrains.mps.webr.stateless.template.structure.JsRootReferenceText", "jetbrains.mps.webr.stateless.template.structure.JsStatementAttributeText", "jetbrains.mps.webr.stateless.template.structure.ScriptContent", "jetbrains.mps.webr.stateless.template.structure.StylesheetReferenceText", "jetbrains.mps.webr.stateless.template.structure.Template", "jetbrains.mps.webr.stateless.template.structure.TemplateCreator", "jetbrains.mps.webr.stateless.template.structure.TemplateDefaultConstructorCallArgument", "jetbrains.mps.webr.stateless.template.structure.TemplateType"};
}
