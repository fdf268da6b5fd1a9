/*
 * Renames user groups whose names clash when case is ignored, giving each later clashing group its
 * name plus the smallest number suffix not yet taken. apply suspends any current transient
 * session, does the work in a fresh one, and resumes the outer session afterwards. Groups are
 * visited in a snapshot list. A map from lowercase name to group tracks which group owns each
 * name, and renamed groups are added under their new name. The applied record is written inside
 * the fresh session, and shouldApply consults ApplicationMetaData for it.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringFixDuplicateGroupNames extends Refactoring {

    /**
     * Shared log category that traces renames made to resolve unique-name clashes.
     */
    private static Log uniqueConstraintsLog = LogFactory.getLog("UNIQUECONSTRAINTSRESOLUTION");

    public RefactoringFixDuplicateGroupNames() {
    }

    @Override
    public boolean shouldApply(Entity FixDuplicateGroupNames) {
        ApplicationMetaDataImpl amd = (ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(FixDuplicateGroupNames, "ApplicationMetaData");
        return !(amd.refactoringApplied(getName(), FixDuplicateGroupNames));
    }

    @Override
    public void apply(Entity FixDuplicateGroupNames) {
        TransientStoreSession superSession = DnqUtils.getCurrentTransientSession();
        if (superSession != null) {
            // The outer session is suspended so this refactoring's changes go through its own
            // session, begun below.
            TransientStoreUtil.suspend(superSession);
        }
        try {
            TransientStoreSession ts = DnqUtils.beginTransientSession("apply_0", false);
            try {
                Map<String, Entity> groupMap = MapSequence.fromMap(new HashMap<String, Entity>());
                for (Entity it : Sequence.fromIterable(new TreeKeepingEntityIterable(null, "UserGroup", new QueryTree.GetAll())).toListSequence()) {
                    // A group with no name is treated as named All Users.
                    String name = (String) PrimitiveAssociationSemantics.get(it, "name", String.class, "All Users");
                    String nameLowerCase = name.toLowerCase();
                    Entity group = MapSequence.fromMap(groupMap).get(nameLowerCase);
                    // The first group seen for a lowercase name keeps that name unchanged.
                    if (EntityOperations.equals(group, null)) {
                        MapSequence.fromMap(groupMap).put(nameLowerCase, it);
                    } else {
                        int i = 0;
                        while (true) {
                            // Tries name0, name1 and so on. Groups Dev and then dev give the
                            // second one dev0, unless a group is already named exactly dev0.
                            String nameCandidate = name + i;
                            if (QueryOperations.isEmpty(new TreeKeepingEntityIterable(null, "UserGroup", new QueryTree.PropertyEqual("name", nameCandidate)))) {
                                PrimitiveAssociationSemantics.set(it, "name", nameCandidate, String.class);
                                uniqueConstraintsLog.trace("Group " + name + " got new name: " + nameCandidate);
                                // Adding the new name to the map lets a later group with that same
                                // name be caught as a clash too.
                                MapSequence.fromMap(groupMap).put(nameCandidate.toLowerCase(), it);
                                // Each rename is committed before the next group is read.
                                DnqUtils.getCurrentTransientSession().intermediateCommit();
                                break;
                            }
                            i++;
                        }
                    }
                }
                ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(FixDuplicateGroupNames, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), FixDuplicateGroupNames);
            } catch (Throwable ex) {
                // On any failure the session is aborted through TransientStoreUtil before a
                // RuntimeException is thrown.
                TransientStoreUtil.abort(ex, ts);
                throw new RuntimeException("Actual throws is inside about.");
            } finally {
                TransientStoreUtil.commit(ts);
            }
        } finally {
            if (superSession != null) {
                // Resumes the suspended outer session whether or not the work succeeded.
                DnqUtils.resumeTransientSession(superSession);
            }
        }
    }
}
