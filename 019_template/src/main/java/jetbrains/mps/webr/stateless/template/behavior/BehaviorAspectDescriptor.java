/*
 * Maps a concept's fully qualified name to the behavior descriptor that implements it, using a
 * sorted name table and a binary search in place of a string switch. Names missing from the table
 * are passed to the interpreted behavior aspect. Each match returns a newly created descriptor.
 */
package jetbrains.mps.webr.stateless.template.behavior;

import java.util.Arrays;

import jetbrains.mps.smodel.runtime.BehaviorDescriptor;
import jetbrains.mps.smodel.runtime.interpreted.BehaviorAspectInterpreted;

public class BehaviorAspectDescriptor implements jetbrains.mps.smodel.runtime.BehaviorAspectDescriptor {
  /**
   * Must stay in ascending string order, because binarySearch depends on it and each index is tied
   * to a case label below. Adding a concept means inserting its name in order and renumbering
   * every case after it.
   */
  private static String[] stringSwitchCases_846f5o_a0a0a = new String[]{"jetbrains.mps.webr.stateless.template.structure.CompactElement", "jetbrains.mps.webr.stateless.template.structure.CssClassReferenceText", "jetbrains.mps.webr.stateless.template.structure.CssContent", "jetbrains.mps.webr.stateless.template.structure.CssStyleText", "jetbrains.mps.webr.stateless.template.structure.IncludeTemplate", "jetbrains.mps.webr.stateless.template.structure.IncludeTemplateCreator", "jetbrains.mps.webr.stateless.template.structure.Inheritor", "jetbrains.mps.webr.stateless.template.structure.JsExpressionText", "jetbrains.mps.webr.stateless.template.structure.JsRootReferenceText", "jetbrains.mps.webr.stateless.template.structure.JsStatementAttributeText", "jetbrains.mps.webr.stateless.template.structure.ScriptContent", "jetbrains.mps.webr.stateless.template.structure.StylesheetReferenceText", "jetbrains.mps.webr.stateless.template.structure.Template", "jetbrains.mps.webr.stateless.template.structure.TemplateCreator", "jetbrains.mps.webr.stateless.template.structure.TemplateDefaultConstructorCallArgument", "jetbrains.mps.webr.stateless.template.structure.TemplateType"};
  @Override
  public BehaviorDescriptor getDescriptor(String fqName) {
    // binarySearch returns the index of a match or a negative number, so any unknown name falls
    // through to default. For example, "...structure.CssContent" is found at index 2 and yields
    // CssContent_BehaviorDescriptor.
    switch (Arrays.binarySearch(stringSwitchCases_846f5o_a0a0a, fqName)) {
      case 0:
        return new CompactElement_BehaviorDescriptor();
      case 1:
        return new CssClassReferenceText_BehaviorDescriptor();
      case 2:
        return new CssContent_BehaviorDescriptor();
      case 3:
        return new CssStyleText_BehaviorDescriptor();
      case 4:
        return new IncludeTemplate_BehaviorDescriptor();
      case 5:
        return new IncludeTemplateCreator_BehaviorDescriptor();
      case 6:
        return new Inheritor_BehaviorDescriptor();
      case 7:
        return new JsExpressionText_BehaviorDescriptor();
      case 8:
        return new JsRootReferenceText_BehaviorDescriptor();
      case 9:
        return new JsStatementAttributeText_BehaviorDescriptor();
      case 10:
        return new ScriptContent_BehaviorDescriptor();
      case 11:
        return new StylesheetReferenceText_BehaviorDescriptor();
      case 12:
        return new Template_BehaviorDescriptor();
      case 13:
        return new TemplateCreator_BehaviorDescriptor();
      case 14:
        return new TemplateDefaultConstructorCallArgument_BehaviorDescriptor();
      case 15:
        return new TemplateType_BehaviorDescriptor();
      default:
        // Concepts that have no generated descriptor in the table get one from the shared
        // interpreted aspect.
        return BehaviorAspectInterpreted.getInstance().getDescriptor(fqName);
    }
  }
}
