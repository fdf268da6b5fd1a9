/*
 * Merges each user's issue tags that share a name into a single tag, once, guarded by a marker
 * keyed by getName(). For each user, apply first collects the names that occur on more than one of
 * that user's tags. For each such name it keeps the first tag, moves the issues and associated
 * projects of the others onto it, and removes the others. Each user with duplicates is committed
 * on its own, and the marker is saved after all users. A session opened here is aborted on failure
 * and committed in the finally block.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringMergeDuplicateTags extends Refactoring{

    protected static Log log = LogFactory.getLog(RefactoringMergeDuplicateTags.class);

    @Override
    public boolean shouldApply(Entity metaDataRoot) {
        return !((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metaDataRoot, "ApplicationMetaData")).refactoringApplied(getName(), metaDataRoot);
    }

    @Override
    public void apply(final Entity metaDataRoot) {
        // Only a session begun by this method is aborted or committed below; an outer session is
        // left to its owner.
        boolean isNewSession = DnqUtils.getCurrentTransientSession() == null;
        TransientStoreSession session = DnqUtils.beginTransientSession("apply_0");
        try {
            // Reused across users and cleared at the start of each iteration, so names found for
            // one user never carry over to the next.
            final Set<String> duplicates = SetSequence.fromSet(new HashSet<String>());
            for (final Entity user : new TreeKeepingEntityIterable(null, "User", new QueryTree.GetAll())) {
                SetSequence.fromSet(duplicates).clear();
                // a tag name is duplicated when more than one of the user's tags carries it
                for (final Entity tag : new StaticTypedIterableDecorator("IssueTag", AssociationSemantics.getToMany(user, "tags"))) {
                    // Skipping one match and testing for emptiness means at least two of the
                    // user's tags carry this name. Tags named Bug, Bug and UI yield {Bug}; each
                    // Bug tag adds the name, and the set keeps one entry.
                    if (!(QueryOperations.isEmpty(QueryOperations.skip(new TreeKeepingEntityIterable(new StaticTypedIterableDecorator("IssueTag", AssociationSemantics.getToMany(user, "tags")),
                            "IssueTag", new QueryTree.PropertyEqual("name",
                            (String) PrimitiveAssociationSemantics.get(tag, "name", String.class, null))), 1)))) {
                        SetSequence.fromSet(duplicates).addElement((String) PrimitiveAssociationSemantics.get(tag, "name", String.class, null));
                    }
                }
                for (String tagName : SetSequence.fromSet(duplicates)) {
                    // Lazy query over this user's tags with this name; it is evaluated several
                    // times below (size, first, skip).
                    final Iterable<Entity> tags = new TreeKeepingEntityIterable(new StaticTypedIterableDecorator("IssueTag", AssociationSemantics.getToMany(user, "tags")),
                            "IssueTag", new QueryTree.PropertyEqual("name", tagName));
                    if (log.isInfoEnabled()) {
                        log.info(PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>") + " has " + QueryOperations.getSize(tags) + " tags " + tagName);
                    }

                    // The first tag in query order survives; all other tags with the same name are
                    // folded into it.
                    final Entity baseTag = QueryOperations.getFirst(tags);
                    // Copied into a list before any removal, so the set of tags walked is fixed
                    // before EntityOperations.remove runs.
                    List<Entity> duplicatedTags = Sequence.fromIterable(QueryOperations.skip(tags, 1)).toListSequence();

                    for (final Entity duplicatedTag : ListSequence.fromList(duplicatedTags)) {
                        Sequence.fromIterable(new StaticTypedIterableDecorator("Issue", AssociationSemantics.getToMany(duplicatedTag, "issues"))).visitAll(new IVisitor<Entity>() {
                            public void visit(Entity __addallit__) {
                                // Links each issue of the duplicate to the base tag through the
                                // paired issues/tags association, so both sides are updated.
                                UndirectedAssociationSemantics.createManyToMany(baseTag, "issues", "tags", __addallit__);
                            }
                        });

                        Sequence.fromIterable(new StaticTypedIterableDecorator("Project", AssociationSemantics.getToMany(duplicatedTag, "associatedProjects"))).visitAll(new IVisitor<Entity>() {
                            public void visit(Entity __addallit__) {
                                // Associated projects are copied onto the base tag through the
                                // one-directional link.
                                DirectedAssociationSemantics.createToMany(baseTag, "associatedProjects", __addallit__);
                            }
                        });

                        // Removed only after its issues and projects have been transferred to the
                        // base tag.
                        EntityOperations.remove(duplicatedTag);
                    }
                }

                // Commits once per user, and only when that user had at least one duplicated name.
                if (SetSequence.fromSet(duplicates).isNotEmpty()) {
                    DnqUtils.getCurrentTransientSession().intermediateCommit();
                }
            }
            ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metaDataRoot, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), metaDataRoot);
        } catch (Throwable e) {
            if (isNewSession) {
                TransientStoreUtil.abort(e, session);
            }
            // Unchecked exceptions are rethrown as they are; anything else, including errors, is
            // wrapped in a RuntimeException.
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }

            throw new RuntimeException(e);
        } finally {
            if (isNewSession) {
                TransientStoreUtil.commit(session);
            }

        }
    }
}
