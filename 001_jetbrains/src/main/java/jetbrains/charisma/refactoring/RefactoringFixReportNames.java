/*
 * Renames every report whose name contains '<', '/' or '>' by passing the name through
 * Constraints.unforbidPath, working in packets through doUnit, then records the refactoring as
 * applied. The filtered sequence is read afresh for each packet, so progress comes from reports
 * leaving the filter rather than from a skip offset.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.Constraints;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

public class RefactoringFixReportNames extends Refactoring {
  @Override
  public void apply(Entity applicationMetaData) {
    final Iterable<Entity> reports = Sequence.fromIterable(QueryOperations.queryGetAll("Report")).where(new IWhereFilter<Entity>() {
      @Override
      public boolean accept(final Entity it) {
        // containsAny matches any single character of the given set, not the whole string, so a
        // name like "a/b" qualifies; a null name does not match.
        return StringUtils.containsAny((String) PrimitiveAssociationSemantics.get(it, "name", String.class, null), "</>");
      }
    });
    // The count of reports renamed so far, which grows by the count renamed in each packet.
    final Wrappers._int counter = new Wrappers._int(0);
    doUnit("Renamed %d reports...", new _FunctionTypes._return_P1_E0<Integer, Integer>() {
      @Override
      public Integer invoke(final Integer pack) {
        // Counts the reports renamed in this packet; the callback returns it, and it is zero once
        // no report matches.
        int processed = 0;
        // Each packet of size pack starts at the first report still matching, since renamed
        // reports no longer pass the filter.
        for (final Entity report : Sequence.fromIterable(QueryOperations.take(reports, pack))) {
          // If the new name still held one of those characters, the report would stay in the
          // filter and be taken again by the next packet.
          PrimitiveAssociationSemantics.set(report, "name", Constraints.unforbidPath((String) PrimitiveAssociationSemantics.get(report, "name", String.class, null)), String.class);
          processed++;
        }
        counter.value += processed;
        return processed;
      }
    });
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), applicationMetaData);
  }
}
