/*
 * Walks every SavedQuery entity in packs of 100, calling fixName on those whose query string is
 * non-empty and removing those whose query is null or empty. The transient session is flushed
 * after each pack, and the refactoring is then recorded as applied under NAME. As an
 * AppLifecycleListener it also runs itself from start, but only when shouldApply accepts the
 * applicationMetaData bean.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.plugins.AppLifecycleListener;
import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringSavedQueryAssociatedProject extends Refactoring implements AppLifecycleListener {
  private static final String NAME = "Calculate associated projects for saved queries (name modified)";
  private static final int PACKAGE_SIZE = 100;

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public void apply(Entity applicationMetaData) {
    // The count is taken once before the loop, so the number of packs is fixed by the size at the
    // start.
    int size = QueryOperations.getSize(QueryOperations.queryGetAll("SavedQuery"));
    int deleted = 0;
    for (int pack = 0; pack < size; pack += PACKAGE_SIZE) {
      // The skip offset is reduced by the number of queries removed so far, because removed
      // entities no longer appear when the query is re-run. For example, after 3 deletions in the
      // first pack, the second pack skips 97 rather than 100.
      for (Entity savedQuery : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(QueryOperations.queryGetAll("SavedQuery"), pack - deleted), PACKAGE_SIZE))) {
        // Both a null and an empty query string count as empty here, so such queries are deleted.
        if (isNotEmpty(((SavedQueryImpl) DnqUtils.getPersistentClassInstance(savedQuery, "SavedQuery")).getQuery(savedQuery))) {
          ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(savedQuery, "WatchFolder")).fixName(savedQuery);
        } else {
          // remove empty saved query
          System.out.println("Deleted saved query [" + PrimitiveAssociationSemantics.get(savedQuery, "name", String.class, IssueFolderImpl.getNullName()) + "] it is empty");
          EntityOperations.remove(savedQuery);
          deleted++;
        }
      }
      // Flushing per pack makes the removals and renames visible to the next pack's query, which
      // the deleted-count offset relies on.
      DnqUtils.getCurrentTransientSession().flush();
    }
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData")).saveAsAppliedRefactoring(NAME, applicationMetaData);
  }

  @Override
  public void start() {
    // start runs the refactoring against the application-wide metadata entity looked up from the
    // service locator.
    Entity instance = (Entity) ServiceLocator.getBean("applicationMetaData");
    if (shouldApply(instance)) {
      apply(instance);
    }
  }

  @Override
  public void stop() {

  }

  /**
   * Returns false for null as well as for the empty string.
   */
  public static boolean isNotEmpty(String str) {
    return (str != null && str.length() > 0);
  }
}
