/*
 * Merges each user's "Watched Issues" and "Favorites" issue tags into one tag named "Star", in
 * batches driven by doUnit. Before the merge, any existing "Star" tag of the user is renamed so
 * the name is free. If a user has only one of the two tags, that tag is simply renamed. If the
 * user has both, the Favorites tag's watch rules and issues move to the Watched tag, which is then
 * renamed, and the Favorites tag is removed. The refactoring is recorded as applied once the
 * batches finish.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.watchFolder.WatchRuleImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.Or;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringMergeWatchedIssuesAndFavorites extends Refactoring {
  private static final String FAVORITES = "Favorites";
  private static final String WATCHED = "Watched Issues";
  private static final String FINAL_NAME = "Star";

  public RefactoringMergeWatchedIssuesAndFavorites() {
  }

  public void apply(Entity metadata) {
    // Each invocation handles at most count users and returns how many it took. Processed users no
    // longer hold either old tag name, so a later call selects the users still left.
    doUnit("Merged %d watched issues", new _FunctionTypes._return_P1_E0<Integer, Integer>() {
      public Integer invoke(Integer count) {
        // Selects only users with at least one tag named Favorites or Watched Issues.
        final List<Entity> usersToProcess = Sequence.fromIterable(QueryOperations.take(Sequence.fromIterable(UserImpl.all()).where(new IWhereFilter<Entity>() {
          public boolean accept(Entity it) {
            return !(EntityOperations.equals(QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(it, "tags"), "IssueTag", new Or(new PropertyEqual("name", FAVORITES), new PropertyEqual("name", WATCHED)))), null));
          }
        }), count)).toListSequence();

        for (Entity user : usersToProcess) {
          // rename if user has Star tag
          renameuserStarTagIfExists(user);

          final Entity wTag = IssueTagImpl.getTag(user, WATCHED, false);
          final Entity fTag = IssueTagImpl.getTag(user, FAVORITES, false);
          // The user was selected because one of the two tags exists, so when the Watched tag is
          // missing the Favorites tag is expected to be present.
          if (EntityOperations.equals(wTag, null)) {
            PrimitiveAssociationSemantics.set(fTag, "name", FINAL_NAME, String.class);
            continue;
          }
          if (EntityOperations.equals(fTag, null)) {
            PrimitiveAssociationSemantics.set(wTag, "name", FINAL_NAME, String.class);
            continue;
          }
          // both
          for (Entity rule : Sequence.fromIterable(AssociationSemantics.getToMany(fTag, "watchRules")).toListSequence()) {
            // Looks for a rule on the Watched tag with the same owner as this Favorites rule.
            final Entity sameUserRule = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(wTag, "watchRules"), "WatchRule", new LinkEqual("owner", AssociationSemantics.getToOne(rule, "owner"))));
            if (EntityOperations.equals(sameUserRule, null)) {
              // No rule for this owner yet, so the Favorites rule itself is attached to the
              // Watched tag.
              AggregationAssociationSemantics.createOneToMany(wTag, "watchRules", "watchFolder", rule);
              continue;
            }

            ((WatchRuleImpl) DnqUtils.getPersistentClassInstance(sameUserRule, "WatchRule")).merge(rule, sameUserRule);
          }
          // The issue list is copied before new links are added.
          Iterable<Entity> issuesToClean = Sequence.fromIterable(AssociationSemantics.getToMany(fTag, "issues")).toListSequence();
          for (Entity issue : Sequence.fromIterable(issuesToClean)) {
            // Each Favorites issue is linked to the Watched tag, and the tag is added to the
            // issue's "tags" side as well.
            UndirectedAssociationSemantics.createManyToMany(wTag, "issues", "tags", issue);
          }
          PrimitiveAssociationSemantics.set(wTag, "name", FINAL_NAME, String.class);
          // Removed only after its rules and issues have been moved.
          EntityOperations.remove(fTag);
        }

        // Counts users rather than tags, matching the "Merged %d" message.
        return QueryOperations.getSize(usersToProcess);
      }
    });
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metadata, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), metadata);
  }

  /**
   * Renames the user's existing "Star" tag to the first free name from Star0 to Star99. For
   * example, if Star0 is taken but Star1 is not, the tag becomes Star1. If all hundred names are
   * taken, the fixed fallback name is used.
   */
  public void renameuserStarTagIfExists(final Entity user) {
    final Entity starTag = IssueTagImpl.getTag(user, FINAL_NAME, false);
    if (EntityOperations.equals(starTag, null)) {
      return;
    }
    for (int i = 0; i < 100; i++) {
      String nameToTest = FINAL_NAME + Integer.toString(i);
      Entity existingTag = IssueTagImpl.getTag(user, nameToTest, false);
      if (EntityOperations.equals(existingTag, null)) {
        PrimitiveAssociationSemantics.set(starTag, "name", nameToTest, String.class);
        return;
      }
    }

    PrimitiveAssociationSemantics.set(starTag, "name", "myOwnStarTag1", String.class);
  }
}
