/*
 * Recalculates issues' resolved dates whenever a State entity's isResolved flag changes. Once the
 * service locator finishes initializing, a listener for State updates is registered, and each
 * qualifying update hands the user-action job container a job titled "Recalculate resolved date",
 * passing the state. The job runs in a transaction and collects the distinct custom field
 * prototypes of project fields that use the state's bundle. It then walks the issues each
 * prototype selects for that state in pages of 100, committing after every page.
 */
package jetbrains.charisma.customfields.complex.state;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.UserActionJobContainer;
import jetbrains.charisma.service.IssueStateService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.springframework.configuration.runtime.ServiceLocatorAdapter;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class StatesResolvedPropertyChangedListenerServiceLocatorListener extends ServiceLocatorAdapter {
  public void onAfterInit() {
    EventsMultiplexer.getInstance().addListener("State", new EntityAdapter<Entity>() {
      @Override
      public void updatedAsync(final Entity old, final Entity current) {
        // A removed state, or an update that leaves isResolved unchanged, needs no recalculation,
        // so the method returns early.
        if (EntityOperations.isRemoved(current) || PrimitiveAssociationSemantics.get(old, "isResolved", Boolean.class, null) == PrimitiveAssociationSemantics.get(current, "isResolved", Boolean.class, null)) {
          return;
        }
        UserActionJobContainer container = (UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer");
        container.getOrCreateJob(new Runnable() {
          public void run() {
            _Txn.run(new _FunctionTypes._void_P0_E0() {
              public void invoke() {
                // Selecting distinct prototypes means that project fields sharing one prototype do
                // not cause its issues to be walked twice.
                List<Entity> fieldsToProcess = Sequence.fromIterable(QueryOperations.selectDistinct(QueryOperations.query(null, "BundleProjectCustomField", new LinkEqual("bundle", AssociationSemantics.getToOne(current, "bundle"))), "prototype")).toListSequence();
                for (Entity field : ListSequence.fromList(fieldsToProcess)) {
                  Iterable<Entity> issuesToProcess;
                  boolean goOn = true;
                  int page = 0;
                  int max = 100;
                  // The loop goes on only while the previous page returned at least one issue.
                  while (goOn) {
                    goOn = false;
                    // page is the skip offset. The take count page + max - page reduces to max, so
                    // each pass reads at most 100 issues.
                    issuesToProcess = Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(field, "CustomFieldPrototype")).filterIssues(QueryOperations.queryGetAll("Issue"), current, field), page), page + max - page)).toListSequence();
                    for (Entity issue : Sequence.fromIterable(issuesToProcess)) {
                      // Each processed issue advances the offset. A full first page moves the next
                      // skip to 100, and a second page of 30 makes it 130. The empty page that
                      // follows ends the loop.
                      page++;
                      goOn = true;
                      IssueStateService.updateResolvedDateAndUntag(issue);
                    }
                    // Each page's updates are committed before the next page is queried.
                    DnqUtils.getCurrentTransientSession().intermediateCommit();
                  }
                }
              }
            });
          }
        }, "Recalculate resolved date", current);
      }
    });
  }
}
