package jetbrains.charisma.smartui.parser.filterCreator;

import jetbrains.charisma.plugins.IPrefixTreeInstaller;
import jetbrains.charisma.smartui.keyword.FieldAlias;
import jetbrains.charisma.smartui.keyword.PredefinedField;

public class PredefinedFieldInstaller extends PrefixTreeInstaller<FieldAlias, BaseFieldNode> implements IPrefixTreeInstaller {
  public PredefinedFieldInstaller() {
    super("CATEGORY", false);
  }

  public void install() {
    for (PredefinedField c : PredefinedField.values()) {
      for (FieldAlias alias : c.getAliases()) {
        // Every alias of every predefined field becomes its own key, and each node keeps the alias
        // it was added under.
        add(treeKey, alias.getAlias(), new PredefinedFieldNode(c, alias), false);
      }
    }
  }
}
