/*
 * Pairs a watch rule with the id of the issue that triggered it, and answers questions about the
 * rule's folder: its name, whether it is a saved search or a tag, and whether the rule's mask
 * covers a given RuleType. Two reasons are equal when both the rule and the issue id are equal.
 */
package jetbrains.youtrack.notifications.analyzer;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.smartui.watchFolder.RuleType;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class WatchFolderReason {

  private String reasonIssueId;
  private Entity rule;

  public WatchFolderReason(Entity watchRule, String reasonIssueId) {
    this.reasonIssueId = reasonIssueId;
    this.rule = watchRule;
  }

  public Entity getWatchFolder() {
    return AssociationSemantics.getToOne(rule, "watchFolder");
  }

  /**
   * Delegates the mask test to RuleType.is, passing the rule's stored mask.
   */
  public boolean has(RuleType type) {
    return type.is((Integer) PrimitiveAssociationSemantics.get(rule, "mask", Integer.class, null));
  }

  public String getIssueId() {
    return reasonIssueId;
  }

  public String getName() {
    // Falls back to IssueFolderImpl's null name when the folder has no name.
    return (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(rule, "watchFolder"), "name", String.class, IssueFolderImpl.getNullName());
  }

  public boolean isSavedSearch() {
    return DnqUtils._instanceOf(AssociationSemantics.getToOne(rule, "watchFolder"), "SavedQuery");
  }

  public boolean isTag() {
    return DnqUtils._instanceOf(AssociationSemantics.getToOne(rule, "watchFolder"), "IssueTag");
  }

  // equals/hashCode

  public boolean equals(Object object) {
    WatchFolderReason another = ((WatchFolderReason) object);
    return nullSafeEquals(another.rule, rule) && (nullSafeEqualsOther(another.reasonIssueId, reasonIssueId));
  }

  public int hashCode() {
    // Combines the same two fields that equals compares, so equal reasons share a hash.
    return reasonIssueId.hashCode() + 31 * rule.hashCode();
  }

  private static boolean nullSafeEquals(Object first, Object second) {
    return first != null ? first.equals(second) : first == second;
  }

  private static boolean nullSafeEqualsOther(Object first, Object second) {
    return first != null ? first.equals(second) : first == second;
  }
}
