/*
 * Records whether a watch-folder match reached the user directly, when via is null ("own"), or
 * only through a duplicate issue, whose link getViaMessage renders. or and addIssue mutate the
 * instance and return it.
 */
package jetbrains.youtrack.notifications.jobs;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ViaHandler {
  private Entity via;

  public ViaHandler(Entity via) {
    this.via = via;
  }

  public ViaHandler(Entity via, boolean isOwn) {
    // An own handler stores no issue.
    this.via = (isOwn ? null : via);
  }

  public boolean isOwn() {
    return EntityOperations.equals(via, null);
  }

  public Entity getVia() {
    return via;
  }

  // NULL if at least one is null !!!
  public ViaHandler or(ViaHandler rvi) {
    if (rvi != null) {
      via = isOwn() || rvi.isOwn() ? null : via;
    }
    return this;
  }

  public ViaHandler addIssue(Entity issue) {
    // An own handler stays own; otherwise the stored issue is replaced by the given one.
    via = EntityOperations.equals(via, null) ? null : issue;
    return this;
  }

  public String getViaMessage() {
    if (isOwn()) {
      return "";
    }
    return " (<a href=\"" + ((IssueImpl) DnqUtils.getPersistentClassInstance(via, "Issue")).getUrl(via) + "\" title=\"Notified due to duplicate relation.\">" + ((IssueImpl) DnqUtils.getPersistentClassInstance(via, "Issue")).getId(via) + "</a>)";
  }

  public static ViaHandler addIssue(ViaHandler via, Entity issue) {
    return via == null ? new ViaHandler(issue) : via.addIssue(issue);
  }

  /**
   * Mutates and returns l when it is non-null, else r; the result becomes own if either side is
   * own.
   */
  public static ViaHandler or(ViaHandler l, ViaHandler r) {
    ViaHandler res = l == null ? r : l;
    if (res == null) {
      return null;
    }
    return res.or(l).or(r);
  }
}
