/*
 * Sorts issues by a folder's custom order, delegating to that folder's persistent IssueFolderImpl
 * instance.
 */
package jetbrains.charisma.smartui.parser.search;

import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class CustomOrderSort implements SortProperty {
  private Entity folder;

  public CustomOrderSort(Entity folder) {
    this.folder = folder;
  }

  @Override
  public Iterable<Entity> sort(Iterable<Entity> issues, Context context) {
    // The context's ordered-count callback is passed only when this folder equals the first
    // context folder; otherwise applyCustomOrder gets null.
    return ((IssueFolderImpl) DnqUtils.getPersistentClassInstance(this.folder, "IssueFolder")).applyCustomOrder(issues, isSameFolder(folder, QueryOperations.getFirst(context.getContextFolders())) ? context.getNumberOfOrderedCallback() : null, folder);
  }

  public Entity getFolder() {
    return folder;
  }

  /**
   * Null-aware equality: two nulls count as the same folder.
   */
  private static boolean isSameFolder(Object first, Object second) {
    return first != null ? first.equals(second) : first == second;
  }

}
