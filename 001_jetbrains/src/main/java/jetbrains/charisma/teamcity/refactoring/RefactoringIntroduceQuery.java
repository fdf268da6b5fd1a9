/*
 * Rewrites each TeamcityBuildConfMapping to the query-based options. processRelatedIssues is
 * turned on, the old processResolvedIssues value moves into processMatchingIssues, the old
 * property is cleared, and a fixed default search query is stored. The refactoring is then
 * recorded as applied.
 */
package jetbrains.charisma.teamcity.refactoring;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringIntroduceQuery extends Refactoring {

  public RefactoringIntroduceQuery() {
  }

  @Override
  public void apply(Entity md) {
    Sequence.fromIterable(QueryOperations.queryGetAll("TeamcityBuildConfMapping")).visitAll(new IVisitor<Entity>() {
      @Override
      public void visit(Entity mapping) {
        PrimitiveAssociationSemantics.set(mapping, "processRelatedIssues", Boolean.valueOf(true), Boolean.class);
        // Must read processResolvedIssues before the next line clears it, otherwise null would be
        // copied.
        PrimitiveAssociationSemantics.set(mapping, "processMatchingIssues", (Comparable) PrimitiveAssociationSemantics.get(mapping, "processResolvedIssues", Boolean.class, null), Boolean.class);
        PrimitiveAssociationSemantics.set(mapping, "processResolvedIssues", null);
        // Every mapping gets this same search string, replacing any query it had; the ${...} parts
        // are kept literally in the stored text.
        PrimitiveAssociationSemantics.set(mapping, "query", "State: Fixed State: Verified resolved date: ${prev.build.time} .. ${build.time}", String.class);
      }
    });
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(md, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), md);
  }

}
