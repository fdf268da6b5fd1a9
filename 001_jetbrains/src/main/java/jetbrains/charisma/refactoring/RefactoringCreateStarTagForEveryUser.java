/*
 * Gives a star tag to each user who lacks one and has the CREATE_WATCH_FOLDER permission, in packs
 * handled through doUnit. The callback selects users who are not among the distinct owners of
 * star-named tags and keeps those with the permission. It then takes up to pack of them, calls
 * IssueTagImpl.getTag with true for each and returns how many it took.
 */
package jetbrains.charisma.refactoring;

import java.util.List;

import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringCreateStarTagForEveryUser extends Refactoring {
  @Override
  public void apply(Entity applicationMetaData) {
    doUnit("Created Star tag for %d users", new _FunctionTypes._return_P1_E0<Integer, Integer>() {
      public Integer invoke(Integer pack) {
        // No skip is used: each call reads from the start of the remaining set. The permission
        // filter runs before the take, so users without permission never use up a pack slot.
        List<Entity> entities = Sequence.fromIterable(QueryOperations.take(Sequence.fromIterable(QueryOperations.exclude(QueryOperations.queryGetAll("User"), QueryOperations.selectDistinct(QueryOperations.query(null, "IssueTag", new PropertyEqual("name", IssueTagImpl.getStar())), "owner")))
            .where(new IWhereFilter<Entity>() {
              public boolean accept(Entity it) {
                return ((UserImpl) DnqUtils.getPersistentClassInstance(it, "User")).hasPermission(Permission.CREATE_WATCH_FOLDER, it);
              }
            }), pack)).toListSequence();
        for (Entity newUser : ListSequence.fromList(entities)) {
          IssueTagImpl.getTag(newUser, IssueTagImpl.getStar(), true);
        }
        // Returns the number of users selected in this pack, zero when none are left.
        return entities.size();
      }
    });
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), applicationMetaData);
  }
}
