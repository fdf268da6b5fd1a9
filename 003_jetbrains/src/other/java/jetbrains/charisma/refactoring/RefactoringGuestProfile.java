/*
 * Sets the welcomeActiveTab of the guest user's profile to UserProfileImpl.TOTAL_WELCOME_TABS.
 * shouldApply always returns true and no marker is saved, so the update runs on every invocation
 * and writes the same value each time.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistent.UserProfileImpl;
import jetbrains.charisma.service.UserService;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;

public class RefactoringGuestProfile extends Refactoring{
    @Override
    public boolean shouldApply(Entity metaDataRoot) {
        return true;
    }

    @Override
    public void apply(Entity metaDataRoot) {
        // Matches users whose login equals UserService.GUEST_LOGIN; with no match the visitor is
        // never called.
        Sequence.fromIterable(new TreeKeepingEntityIterable(null, "User", new QueryTree.PropertyEqual("login", UserService.GUEST_LOGIN))).visitAll(new IVisitor<Entity>() {
            public void visit(Entity it) {
                PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne(it, "profile"), "welcomeActiveTab", UserProfileImpl.TOTAL_WELCOME_TABS, Integer.class);
            }
        });
    }
}
