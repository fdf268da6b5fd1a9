/*
 * Holds one history entry for display: a fixed diff text and two attachment lists. Only the added
 * list can later be narrowed, by refresh.
 */
package jetbrains.charisma.smartui.issueCommon;

import com.jetbrains.teamsys.dnq.database.EntityOperations;
import java.util.ArrayList;
import java.util.List;
import jetbrains.exodus.entitystore.Entity;

/**
 * One change of an issue as shown in its history: the rendered diff of the fields and the
 * attachments the change added and removed.
 */
public class IssueHistoryItem {
  public final String diff;
  public List<Entity> addedAttachments;
  public List<Entity> removedAttachments;

  public IssueHistoryItem(String diff, List<Entity> addedAttachments, List<Entity> removedAttachments) {
    this.diff = diff;
    this.addedAttachments = addedAttachments;
    this.removedAttachments = removedAttachments;
  }

  /**
   * Drops the added attachments that have been deleted since.
   */
  public void refresh() {
    // refresh builds a new list and swaps it in instead of removing items in place, so the list
    // given to the constructor is left unchanged. removedAttachments is not checked.
    List<Entity> present = new ArrayList<Entity>();
    for (Entity attachment : addedAttachments) {
      if (!(EntityOperations.isRemoved(attachment))) {
        present.add(attachment);
      }
    }
    addedAttachments = present;
  }
}
