/*
 * When a "Subtask" link type exists, turns each issue's subtasks association into Subtask issue
 * links from that issue to each subtask, then clears the association. The work is handed to doUnit
 * as a callback that processes at most the given amount of issues and returns how many it handled.
 * Clearing the association removes the issue from the callback's LinkNotNull query, so a repeated
 * call picks up issues not yet processed. The refactoring is recorded as applied whether or not
 * the link type exists.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.IssueLinkImpl;
import jetbrains.charisma.persistent.IssueLinkTypeImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.LinkNotNull;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringCreateSubtaskLinkAndMigrateImportedSubtasksToCreated extends Refactoring {
    public RefactoringCreateSubtaskLinkAndMigrateImportedSubtasksToCreated() {
    }

    @Override
    public void apply(final Entity applicationMetaData) {
        // With no link type named "Subtask", the migration body is skipped and only the marker is
        // saved.
        final Entity subtaskType = IssueLinkTypeImpl.getLinkType("Subtask");
        if (!(EntityOperations.equals(subtaskType, null))) {
            doUnit("%d meta issues migrated.", new _FunctionTypes._return_P1_E0<Integer, Integer>() {
                @Override
                public Integer invoke(Integer amount) {
                    // Selects issues with at least one subtasks link and copies up to amount of
                    // them into a list before any of them are modified.
                    Iterable<Entity> metaIssues = Sequence.fromIterable(QueryOperations.take(QueryOperations.query(null, "Issue", new LinkNotNull("subtasks")), amount)).toListSequence();
                    int count = 0;
                    for (Entity meta : Sequence.fromIterable(metaIssues)) {
                        Iterable<Entity> metaSubtasks = AssociationSemantics.getToMany(meta, "subtasks");
                        Iterator<Entity> subtask_it = Sequence.fromIterable(metaSubtasks).iterator();
                        while (subtask_it.hasNext()) {
                            Entity subtask_var = subtask_it.next();
                            // An issue listed among its own subtasks gets no link to itself, but
                            // its entry is still removed by the clear below.
                            if (EntityOperations.equals(meta, subtask_var)) {
                                continue;
                            }
                            // drop subtask links pointing at the subtask itself, then link it to its meta issue
                            Sequence.fromIterable(QueryOperations.query(AssociationSemantics.getToMany(subtask_var, "issueLinks2"), "IssueLink", new And(new LinkEqual("linkType", subtaskType), new LinkEqual("target", subtask_var)))).toListSequence().visitAll(new IVisitor<Entity>() {
                                @Override
                                public void visit(Entity issueLink) {
                                    ((IssueLinkImpl) DnqUtils.getPersistentClassInstance(issueLink, "IssueLink")).detach(issueLink);
                                }
                            });
                            // The link is created only if the subtask has no Subtask link from
                            // this meta issue in issueLinks2, so a rerun does not duplicate it.
                            if (QueryOperations.isEmpty(QueryOperations.query(AssociationSemantics.getToMany(subtask_var, "issueLinks2"), "IssueLink", new And(new LinkEqual("linkType", subtaskType), new LinkEqual("source", meta))))) {
                                IssueLinkImpl.constructor(subtaskType, meta, subtask_var);
                            }
                        }
                        // Clears both sides of the association, the meta issue's subtasks and each
                        // subtask's metaIssue.
                        UndirectedAssociationSemantics.clearOneToMany(meta, "subtasks", "metaIssue");
                        count++;
                    }
                    // Counts meta issues, not subtasks; for example, 3 meta issues with 10
                    // subtasks between them return 3.
                    return count;
                }
            });
        }
        ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), applicationMetaData);
    }
}
