/*
 * Wraps a predefined field and one of its aliases as a field node for the parser, and registers
 * every alias of every predefined field as a keyword.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.FieldAlias;
import jetbrains.charisma.smartui.keyword.PredefinedField;

public class PredefinedFieldNode extends BaseFieldNode {
  public PredefinedFieldNode(PredefinedField field, FieldAlias fieldAlias) {
    super(field, fieldAlias);
  }

  public static void installKeyWords(PrefixTreeInstaller<?, BaseFieldNode> installer) {
    for (BaseField c : PredefinedField.values()) {
      for (FieldAlias alias : c.getAliases()) {
        // One node is added per alias, so a field with three aliases yields three CATEGORY entries
        // that all point to the same field.
        installer.add("CATEGORY", alias.getAlias(), new BaseFieldNode(c, alias), false);
      }
    }
  }
}
