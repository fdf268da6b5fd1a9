/*
 * Closes gaps in issue numbering for issue ids listed in a JVM system property. shouldApply adds
 * the requirement that the property be non-empty. apply splits the property on commas and, for
 * each issue found, renumbers the later non-draft issues of the same project in ascending order.
 * The first of them gets the start issue's number plus one, and each following issue the next
 * number. The refactoring is then recorded as applied.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyRange;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringFixIssueNumberGaps extends Refactoring {
    private static final String SYSTEM_PROPERTY_NAME = "jetbrains.youtrack.internal.RefactoringFixIssueNumberGaps";

    public boolean shouldApply(Entity metaDataEntity) {
        // This repeats the literal held in SYSTEM_PROPERTY_NAME, so the two must be kept in step.
        return super.shouldApply(metaDataEntity) && (isNotEmpty_1hzb2d_a0a0a0(System.getProperty("jetbrains.youtrack.internal.RefactoringFixIssueNumberGaps")));
    }

    public void apply(Entity metaDataEntity) {
        String prop = System.getProperty(SYSTEM_PROPERTY_NAME);
        // When the property is empty, apply returns without recording the refactoring as applied.
        if (prop == null || prop.length() == 0) {
            return;
        }

        // comma-separated ids of issues after which the numbers are shifted down to close the gap
        String[] issueIds = prop.split(",");
        // The ids are used as split, without trimming, so "A-1, A-2" yields " A-2" with a leading
        // space.
        for (String id : issueIds) {
            final Entity gapStartIssue = IssueImpl.fromId(id);
            // Ids that resolve to no issue are skipped.
            if (EntityOperations.equals(gapStartIssue, null)) {
                continue;
            }
            final Entity project = AssociationSemantics.getToOne(gapStartIssue, "project");
            long numberInProject = (Long) PrimitiveAssociationSemantics.get(gapStartIssue, "numberInProject", Long.class, null);

            // Selects the project's issues numbered strictly above the start issue, sorted in
            // ascending order, then keeps only the non-draft issues of the same project.
            for (Entity issue : Sequence.fromIterable(QueryOperations.query(QueryOperations.query(AssociationSemantics.getToMany(project, "issues"), "Issue", new PropertyRange("numberInProject", PrimitiveAssociationSemantics.nextGreater(numberInProject, Long.class), PrimitiveAssociationSemantics.positiveInfinity(Long.class))), "Issue", new SortByProperty(null, "numberInProject", true))).where(new IWhereFilter<Entity>() {
                public boolean accept(Entity issue) {
                    return EntityOperations.equals(AssociationSemantics.getToOne(issue, "project"), project) && !(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isDraft(issue));
                }
            })) {
                // The pre-increment assigns consecutive numbers. With a start issue numbered 10,
                // the later issues 13, 14 and 20 become 11, 12 and 13.
                PrimitiveAssociationSemantics.set(issue, "numberInProject", numberInProject += 1, Long.class);
            }
        }

        ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metaDataEntity, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), metaDataEntity);
    }

    public static boolean isNotEmpty_1hzb2d_a0a0a0(String p) {
        return p != null && p.length() > 0;
    }
}
