/*
 * Registers each alias of each PredefinedField in the CATEGORY tree as a PredefinedFieldNode,
 * without plural forms. Uninstall walks the same aliases and removes only the nodes for the
 * matching field.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import jetbrains.charisma.plugins.IPrefixTreeInstaller;
import jetbrains.charisma.smartui.keyword.FieldAlias;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;

public class PredefinedFieldInstaller extends PrefixTreeInstaller<FieldAlias, BaseFieldNode> implements IPrefixTreeInstaller {
  public PredefinedFieldInstaller() {
    super("CATEGORY", false);
  }

  public void install() {
    for (PredefinedField c : PredefinedField.values()) {
      for (FieldAlias alias : c.getAliases()) {
        add(treeKey, alias.getAlias(), new PredefinedFieldNode(c, alias), false);
      }
    }
  }

  public void uninstall() {
    // c is final so the anonymous predicate below can capture it.
    for (final PredefinedField c : PredefinedField.values()) {
      for (FieldAlias alias : c.getAliases()) {
        // Only this field's own nodes go; custom fields share the tree.
        remove(treeKey, alias.getAlias(), new IPredicate<BaseFieldNode>() {
          public boolean matches(BaseFieldNode it) {
            // Both the node type and the field must match, so a node for another predefined field
            // with the same alias text is kept.
            return it instanceof PredefinedFieldNode && it.getField() == c;
          }
        }, false);
      }
    }
  }
}
