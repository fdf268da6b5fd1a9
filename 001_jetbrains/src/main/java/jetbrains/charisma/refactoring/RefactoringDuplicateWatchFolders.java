/*
 * Merges duplicate watch rules: for each watch folder and each distinct owner of its rules, that
 * owner's rules on the folder are collapsed into one. Folders are read in pages of PACKAGE_SIZE up
 * to the total counted at the start, and the session is flushed after each page. The kept rule
 * receives the bitwise OR of all the merged masks, so no bit set on any duplicate is lost; the
 * refactoring is then recorded under NAME.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringDuplicateWatchFolders extends Refactoring {

  private static final String NAME = "Merge duplicate watchfolders for pair (tag, user) once more";

  /**
   * Page size for walking the folders and the number of folders handled between flushes.
   */
  private static final int PACKAGE_SIZE = 100;


  protected static Log log = LogFactory.getLog(RefactoringDuplicateWatchFolders.class);

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public void apply(Entity entity) {
    // Counted once; only rules are removed, so the number of folders stays the same during the
    // loop.
    final int wfSize = QueryOperations.getSize(QueryOperations.queryGetAll("WatchFolder"));
    for (int pack = 0; pack < wfSize; pack += PACKAGE_SIZE) {
      for (final Entity watchFolder : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(QueryOperations.queryGetAll("WatchFolder"), pack), PACKAGE_SIZE))) {
        // selectDistinct on "owner" visits each user once even when they own several rules on this
        // folder.
        Sequence.fromIterable(QueryOperations.selectDistinct(AssociationSemantics.getToMany(watchFolder, "watchRules"), "owner")).visitAll(new IVisitor<Entity>() {
          @Override
          public void visit(Entity user) {
            // The rules of this user that point at this folder.
            Iterable<Entity> watchRules = QueryOperations.query(AssociationSemantics.getToMany(user, "watchRules"), "WatchRule", new LinkEqual("watchFolder", watchFolder));

            int wrSize = QueryOperations.getSize(watchRules);
            // With one rule or none there is nothing to merge.
            if (wrSize > 1) {
              Entity remaining = QueryOperations.getFirst(watchRules);

              final Wrappers._T<Integer> currentMask = new Wrappers._T<Integer>((Integer) PrimitiveAssociationSemantics.get(remaining, "mask", Integer.class, null));

              // merge the masks of the duplicates into the first rule
              Sequence.fromIterable(QueryOperations.skip(watchRules, 1)).visitAll(new IVisitor<Entity>() {
                @Override
                public void visit(Entity it) {
                  // For example, duplicate masks 4 and 6 on a first rule with mask 1 give 1 | 4 |
                  // 6 = 7.
                  currentMask.value = currentMask.value | (Integer) PrimitiveAssociationSemantics.get(it, "mask", Integer.class, null);
                  EntityOperations.remove(it);

                }
              });
              // The merged mask is written once, after all duplicates have been folded in and
              // removed.
              PrimitiveAssociationSemantics.set(remaining, "mask", currentMask.value, Integer.class);
            }
          }
        });
      }
      DnqUtils.getCurrentTransientSession().flush();
    }

    ApplicationMetaDataImpl metadata = (ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(entity, "ApplicationMetaData");
    metadata.saveAsAppliedRefactoring(NAME, entity);
  }
}
