/*
 * Creates three saved queries owned by the root user's search request: reported by me, assigned to
 * me and commented by me. Each one is named by a localization id, and its text comes in the
 * application's locale. Each query is then pinned for every user in login order, in batches driven
 * by doUnit. The refactoring is recorded as applied after all three have been pinned.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.List;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.service.UserService;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.charisma.smartui.watchFolder.DefaultSavedQueriesContainer;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringPinDefaultSavedQueries extends Refactoring {
  public RefactoringPinDefaultSavedQueries() {
  }

  public void apply(Entity metadata) {
    UserService service = (UserService) ServiceLocator.getBean("userService");
    final Entity rootSearchRequest = SearchRequestImpl.getSearchRequest(service.getRoot());
    final Entity byMe = DefaultSavedQueriesContainer.createExplicitQueryByLocalizationIds(rootSearchRequest, "youtrack.savedsearch.reported_by_me.name", DefaultSavedQueriesContainer.getReportedByMeInLocale(ApplicationMetaDataImpl.getLocale()));
    final Entity forMe = DefaultSavedQueriesContainer.createExplicitQueryByLocalizationIds(rootSearchRequest, "youtrack.savedsearch.assigned_to_me.name", DefaultSavedQueriesContainer.getAssignedToMeInLocale(ApplicationMetaDataImpl.getLocale()));
    final Entity commentedByMe = DefaultSavedQueriesContainer.createExplicitQueryByLocalizationIds(rootSearchRequest, "youtrack.savedsearch.commented_by_me.name", DefaultSavedQueriesContainer.getCommentedByMeInLocale(ApplicationMetaDataImpl.getLocale()));
    // flush the created queries before pinning them
    DnqUtils.getCurrentTransientSession().flush();

    // Each pin call runs its own batch loop over all users.
    pin(byMe);
    pin(forMe);
    pin(commentedByMe);
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metadata, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), metadata);
  }

  /**
   * Pins the folder for users, one batch at a time. The offset kept in processed lets each call
   * continue where the previous one stopped.
   */
  private void pin(final Entity folder) {
    // Built once, with the folder's name or the null-name placeholder, before the batches start.
    String message = "Pinned [" + (String) PrimitiveAssociationSemantics.get(folder, "name", String.class, IssueFolderImpl.getNullName()) + "] for %d users";
    // A wrapper is used so the count survives between invocations of the anonymous function.
    final Wrappers._int processed = new Wrappers._int(0);

    doUnit(message, new _FunctionTypes._return_P1_E0<Integer, Integer>() {
      public Integer invoke(Integer count) {
        // Sorting by login ascending keeps the order stable, so the skip offset lines up between
        // batches. With count 100, the first call skips 0 users and takes 100, and the next call
        // skips 100.
        List<Entity> users = Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(QueryOperations.query(UserImpl.all(), "User", new SortByProperty(null, "login", true)), processed.value), count)).toListSequence();

        for (Entity user : ListSequence.fromList(users)) {
          ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(folder, "WatchFolder")).setPinned(user, true, folder);
        }

        // The last batch may be smaller than count, and a call with no users left returns 0.
        int actualCount = QueryOperations.getSize(users);
        processed.value += actualCount;
        return actualCount;
      }
    });
  }
}
