/*
 * Supplies the keywords "read"/"viewed" and "unread"/"not viewed", which filter issues by whether
 * the current user has viewed them. The negative flag turns the viewed set into its complement,
 * and the keywords are unavailable in restricted mode.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import jetbrains.exodus.entitystore.Entity;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.persistent.IssueChangeImpl;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.exodus.query.TreeKeepingEntityIterable;

import org.jetbrains.annotations.Nullable;

public class ViewedFilterCreator extends BaseIssueFilterCreator<Entity> {
  private static final String VIEWED = "viewed";
  private static final String READ = "read";
  private static final String NOT_VIEWED = "not viewed";
  private static final String UNREAD = "unread";
  /**
   * True for the unread and not viewed keywords.
   */
  private boolean negative;

  protected ViewedFilterCreator(String name, boolean negative) {
    // There is no filter value, and the matching start is always 0.
    super(null, name, "Viewed issues", 0);
    this.negative = negative;
  }

  public BaseField getFilterGroup(BaseField category) {
    if (category == null) {
      // Without a category these keywords fall into the CUSTOM group.
      return PredefinedField.CUSTOM;
    }
    return category;
  }

  public Iterable<Entity> filter(PredefinedField filterGroup, Context context, Entity me) {
    Iterable<Entity> issues = IssueChangeImpl.getViewedIssues(me);
    if (negative) {
      // Unviewed means all issues minus those viewed by me.
      issues = QueryOperations.exclude(new TreeKeepingEntityIterable(null, "Issue", new QueryTree.GetAll()), issues);
    }
    return issues;
  }

  @Override
  public boolean matchesIssue(Entity it, PredefinedField filterGroup, Context context, Entity me) {
    boolean viewed = IssueChangeImpl.isViewed(me, it);
    // The comparison returns viewed when negative is false and not viewed when it is true.
    return negative != viewed;
  }

  @Override
  public boolean matchesContext(Context context) {
    return !ApplicationMetaDataImpl.isRestrictedMode();
  }

  /**
   * Registers two synonyms for each sense, all under CUSTOM.
   */
  public static void installKeyWords(KeyWordInstaller installer) {
    installer.add("CUSTOM", READ, new ViewedFilterCreator(READ, false), false);
    installer.add("CUSTOM", VIEWED, new ViewedFilterCreator(VIEWED, false), false);
    installer.add("CUSTOM", UNREAD, new ViewedFilterCreator(UNREAD, true), false);
    installer.add("CUSTOM", NOT_VIEWED, new ViewedFilterCreator(NOT_VIEWED, true), false);
  }

  @Nullable
  public static IFilterField findKeyWord(KeyWordBundle keyWordBundle) {
    // Finds the keyword through the "viewed" name only.
    return findKeyWord(keyWordBundle, ViewedFilterCreator.class, VIEWED, "CUSTOM", null);
  }
}
