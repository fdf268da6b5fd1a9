/*
 * After the base class step, sets the "searchRequest" link of every SearchRequest owner back to
 * that request, so owner and request point at each other. It then records itself as applied.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringLinkSearchRequests extends Refactoring {

  @Override
  public void apply(Entity applicationMetaData) {
    super.apply(applicationMetaData);

    // Excludes requests without an owner, so the getToOne below is never null.
    Iterable<Entity> requests = QueryOperations.query(null, "SearchRequest", new UnaryNot(new LinkEqual("owner", null)));
    Sequence.fromIterable(requests).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        // If one owner has several requests, each visit overwrites the link and the last request
        // visited wins.
        DirectedAssociationSemantics.setToOne(AssociationSemantics.getToOne(it, "owner"), "searchRequest", it);
      }
    });
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), applicationMetaData);
  }
}
