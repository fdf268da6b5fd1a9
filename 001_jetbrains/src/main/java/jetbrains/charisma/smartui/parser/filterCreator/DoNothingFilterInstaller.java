/*
 * Registers the words "issue" and "issues" in the CUSTOM tree, both mapped to one shared
 * AllIssuesSpecialValue instance.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import jetbrains.charisma.plugins.IPrefixTreeInstaller;

public class DoNothingFilterInstaller extends PrefixTreeInstaller implements IPrefixTreeInstaller {
  public DoNothingFilterInstaller() {
    super("CUSTOM", true);
  }

  public void install() {
    // register do nothing
    AllIssuesSpecialValue value = new AllIssuesSpecialValue("issues");
    this.add(treeKey, "issue", value, false);
    this.add(treeKey, "issues", value, false);
  }
}
