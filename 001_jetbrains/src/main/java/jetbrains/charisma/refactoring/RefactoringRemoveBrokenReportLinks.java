/*
 * Repairs each user's "reports" links by dropping targets that can no longer be loaded. Users are
 * processed in batches through doUnit with a shared offset. For each user, the link targets are
 * re-read by id from the persistent store's current transaction and the ones that load are kept.
 * Only when some fail is the whole link set replaced by the survivors. Finally the refactoring is
 * recorded as applied.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityRemovedInDatabaseException;
import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringRemoveBrokenReportLinks extends Refactoring {

  protected static Log log = LogFactory.getLog(RefactoringRemoveBrokenReportLinks.class);

  @Override
  public void apply(Entity applicationMetaData) {
    // Number of users handled so far, used as the skip offset of the next batch.
    final Wrappers._int counter = new Wrappers._int(0);
    doUnit("Processed %d users...", new _FunctionTypes._return_P1_E0<Integer, Integer>() {
      public Integer invoke(Integer limit) {
        int processed = 0;
        for (Entity user : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(UserImpl.all(), counter.value), limit))) {
          if (log.isTraceEnabled()) {
            log.trace("Processing user " + PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>"));
          }
          Entity userEntity = user;
          Iterator<Entity> links = userEntity.getLinks("reports").iterator();

          // all counts every link step attempted, and valid holds the targets that loaded; any gap
          // between the two marks the user for rebuilding.
          int all = 0;
          List<Entity> valid = new ArrayList<Entity>();
          while (links.hasNext()) {
            ++all;
            try {
              Entity link = links.next();
              try {
                // Loading by id from the persistent transaction throws
                // EntityRemovedInDatabaseException for a removed target, which marks that link as
                // broken.
                valid.add(((PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore")).getCurrentTransaction().getEntity(link.getId()));
              } catch (EntityRemovedInDatabaseException e) {
                if (log.isInfoEnabled()) {
                  log.info("Broken link found for user " + PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>"));
                }
              }
            } catch (RuntimeException e) {
              // Any other runtime failure while stepping or loading is logged, and the link is
              // left out of valid, so it also counts as broken.
              if (log.isWarnEnabled()) {
                log.warn("Something went wrong during iteration for user " + PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>"), e);
              }
            }
          }
          // Example: 5 links with one removed target give all 5 and valid 4, so the links are
          // rebuilt with 4 entries; with none broken, the user is left untouched.
          if (valid.size() != all) {
            if (log.isInfoEnabled()) {
              log.info("Recalculating links for user: " + PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>"));
            }
            // All links are deleted before re-adding, so no broken link survives and no kept link
            // is duplicated.
            userEntity.deleteLinks("reports");
            for (Entity link : ListSequence.fromList(valid)) {
              // Each kept persistent entity is wrapped as an entity of the thread's transient
              // session before it is linked back.
              userEntity.addLink("reports", ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).getThreadSession().newEntity(link));
            }
          }
          if (log.isTraceEnabled()) {
            log.trace("Links processed");
          }
          processed++;
        }
        // The offset advances by the users seen in this batch, whether or not their links changed.
        counter.value += processed;
        return processed;
      }
    });

    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), applicationMetaData);
  }
}
