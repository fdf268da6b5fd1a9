/*
 * Provides one static helper that turns a context's selection into a phrase for messages.
 */
package jetbrains.charisma.smartui.commands;

import java.util.List;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

/**
 * Texts about the issues a command applies to.
 */
public class CommandsContext {
  private CommandsContext() {
  }

  /**
   * The id of the one selected issue, or the number of selected issues ("3 selected issues");
   * capitalize makes the first letter upper case.
   */
  public static String getSelectedIssuesDescription(Context context, boolean capitalize) {
    // Copies the selection into a list once so it can be counted and read; a null selection stays
    // null.
    List<Entity> issues = (context.getSelectedIssues() == null ? null : Sequence.fromIterable(context.getSelectedIssues()).toListSequence());
    String result;
    if (issues != null && issues.size() == 1) {
      result = ((IssueImpl) DnqUtils.getPersistentClassInstance(issues.get(0), "Issue")).getId(issues.get(0));
    } else {
      // For example, a null or empty selection gives "0 selected issues". Capitalizing leaves that
      // text unchanged because it starts with a digit, while one issue "abc-1" becomes "Abc-1".
      result = (issues == null ? 0 : issues.size()) + " selected issues";
    }
    return (capitalize ? StringUtils.capitalize(result) : result);
  }
}
