/*
 * Rebuilds the projectTrace keys of issues in the projects listed, as comma-separated short names,
 * in a system property. For each listed project that exists, it walks the project's issues in
 * batches through doUnit and scans each issue's history. Every historical state that belonged to
 * another, non-null project gets an IssueKey for that project holding the historical
 * numberInProject. The key is created if missing, or its number is overwritten if it differs.
 * shouldApply runs the refactoring only when the property is set.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;

import jetbrains.charisma.persistent.IssueKeyImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class Refactoring_JT_17778 extends Refactoring {

  public Refactoring_JT_17778() {
  }

  /**
   * True only when the property is present and non-empty; the property is read again on each call.
   */
  public boolean shouldApply(Entity applicationMetaData) {
    return isNotEmpty(getProjectsName());
  }

  public void apply(Entity applicationMetaData) {
    // Names are used exactly as split, without trimming, so a space after a comma becomes part of
    // the looked-up name.
    String[] shortNames = getProjectsName().split(",");

    for (String shortName : shortNames) {
      // Takes the first project with this shortName; a name with no match yields null and is
      // skipped below.
      final Entity project = QueryOperations.getFirst(QueryOperations.query(null, "Project", new PropertyEqual("shortName", shortName)));

      if (!EntityOperations.equals(project, null)) {
        final Wrappers._int processed = new Wrappers._int(0);
        doUnit("Project " + shortName + ": processed %d issues", new _FunctionTypes._return_P1_E0<Integer, Integer>() {
          public Integer invoke(Integer count) {
            // The batch is made into a list so its size can be counted after processing;
            // processed.value is the offset of the first issue in this batch.
            final List<Entity> issuesBunch = Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(AssociationSemantics.getToMany(project, "issues"), processed.value), count)).toListSequence();
            for (Entity issue : ListSequence.fromList(issuesBunch)) {
              // Each history entry is cast to Issue so the project and number it had at that time
              // can be read.
              for (Entity historicalEntity : ListSequence.fromList(EntityOperations.getHistory(issue))) {
                Entity historicalIssue = DnqUtils.cast(historicalEntity, "Issue");
                Entity historicalProject = AssociationSemantics.getToOne(historicalIssue, "project");
                if (!EntityOperations.equals(historicalProject, project) && !EntityOperations.equals(historicalProject, null)) { // not current - what had been

                  // Looks for a trace key for that historical project among the issue's existing
                  // projectTrace keys.
                  Entity traceKey = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(issue, "projectTrace"), "IssueKey", new LinkEqual("project", historicalProject)));
                  if (EntityOperations.equals(traceKey, null)) {
                    DirectedAssociationSemantics.createToMany(issue, "projectTrace", IssueKeyImpl.constructor(historicalProject, (Long) PrimitiveAssociationSemantics.get(historicalIssue, "numberInProject", Long.class, null)));
                  } else {
                    if (PrimitiveAssociationSemantics.get(traceKey, "numberInProject", Long.class, null) != PrimitiveAssociationSemantics.get(historicalIssue, "numberInProject", Long.class, null)) {
                      // re-write the stored number with the historical one
                      PrimitiveAssociationSemantics.set(traceKey, "numberInProject", (Comparable) PrimitiveAssociationSemantics.get(historicalIssue, "numberInProject", Long.class, null), Long.class);
                    }
                  }
                }
              }
            }

            // The size of this batch moves the offset forward and is returned; it is 0 once no
            // issues remain.
            int bunchSize = QueryOperations.getSize(issuesBunch);
            processed.value += bunchSize;
            return bunchSize;
          }
        });
      }
    }
  }

  /**
   * Comma-separated project short names, or null when the property is not set.
   */
  public static String getProjectsName() {
    return System.getProperty("jetbrains.youtrack.restoreIssueTracesForProjects");
  }

  /**
   * Returns false for both null and "".
   */
  public static boolean isNotEmpty(String s) {
    return s != null && s.length() > 0;
  }
}
