/*
 * Migrates shared-ticket records whose processedComments property is unset, working in batches
 * through doUnit. Each batch takes up to limit TicketSharingInfo entities, collects the comment
 * UUIDs that each ticket can give for its issue's comments, and stores them with
 * addProcessedComments. Once doUnit returns, the refactoring is recorded under its own name as
 * applied on the application metadata entity.
 */
package jetbrains.youtrack.integration.zendesk.refactoring;

import java.util.List;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.integration.zendesk.persistence.TicketSharingInfoImpl;

public class RefactoringAddProcessedComments extends Refactoring {

  @Override
  public void apply(final Entity persistent) {
    doUnit("Processed %d shared tickets", new _FunctionTypes._return_P1_E0<Integer, Integer>() {
      public Integer invoke(final Integer limit) {
        // Only tickets whose processedComments equals null are fetched, at most limit of them, and
        // the result is copied into a list so that its size can still be returned after the loop.
        List<Entity> ticketsToProcess = Sequence.fromIterable(QueryOperations.take(QueryOperations.query(null, "TicketSharingInfo", new PropertyEqual("processedComments", (Comparable) null)), limit)).toListSequence();
        for (final Entity ticket : ListSequence.fromList(ticketsToProcess)) {
          Entity issue = ((TicketSharingInfoImpl) DnqUtils.getPersistentClassInstance(ticket, "TicketSharingInfo")).getIssue(ticket);
          ((TicketSharingInfoImpl) DnqUtils.getPersistentClassInstance(ticket, "TicketSharingInfo")).addProcessedComments(Sequence.fromIterable(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getComments(issue)).select(new ISelector<Entity, String>() {
            public String select(Entity it) {
              // Comments that map to null here are dropped by the filter below, so
              // addProcessedComments receives only non-null UUIDs.
              return ((TicketSharingInfoImpl) DnqUtils.getPersistentClassInstance(ticket, "TicketSharingInfo")).getCommentUuid(it, ticket);
            }
          }).where(new IWhereFilter<String>() {
            public boolean accept(String it) {
              return it != null;
            }
          }), ticket);
        }
        // The count is the number of tickets in this batch, not the number of comments, and it
        // fills the %d in the progress message.
        return QueryOperations.getSize(ticketsToProcess);
      }
    });
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(persistent, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), persistent);
  }
}
