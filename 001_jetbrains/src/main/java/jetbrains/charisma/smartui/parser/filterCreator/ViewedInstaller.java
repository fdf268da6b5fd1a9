/*
 * Registers four CUSTOM-field keywords: "read" and "viewed" map to a plain ViewedFieldValue, while
 * "unread" and "not viewed" map to a negated one.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import jetbrains.charisma.plugins.IPrefixTreeInstaller;

public class ViewedInstaller extends PrefixTreeInstaller implements IPrefixTreeInstaller {

  static final String VIEWED = "viewed";
  private static final String READ = "read";
  private static final String NOT_VIEWED = "not viewed";
  private static final String UNREAD = "unread";

  public ViewedInstaller() {
    super("CUSTOM", false);
  }

  public void install() {
    // Each word gets its own instance built with that word, so the displayed name equals the word
    // that was typed.
    add("CUSTOM", READ, new ViewedFieldValue(READ, false), false);
    add("CUSTOM", VIEWED, new ViewedFieldValue(VIEWED, false), false);
    add("CUSTOM", UNREAD, new ViewedFieldValue(UNREAD, true), false);
    add("CUSTOM", NOT_VIEWED, new ViewedFieldValue(NOT_VIEWED, true), false);
  }
}
