/*
 * Data migration that gives each user who owns an AgileUserProfile a direct agileProfile link back
 * to that profile, then records itself as applied.
 */
package jetbrains.youtrack.agile.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringLinkAgileProfiles extends Refactoring {

  public RefactoringLinkAgileProfiles() {
  }

  public void apply(Entity app) {
    // The base Refactoring apply runs before any links are written.
    super.apply(app);
    // Profiles with no owner are excluded, so the owner fetched below is set for each visited
    // profile.
    TreeKeepingEntityIterable agileUserProfiles = QueryOperations.query(null, "AgileUserProfile", new UnaryNot(new LinkEqual("owner", null)));
    Sequence.fromIterable(agileUserProfiles).visitAll(new IVisitor<Entity>() {
      public void visit(final Entity it) {
        Entity owner = AssociationSemantics.getToOne(it, "owner");
        // The directed setToOne writes only the owner-side link; if two profiles share an owner,
        // the profile visited last is the one kept.
        DirectedAssociationSemantics.setToOne(owner, "agileProfile", it);
      }
    });
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(app, "ApplicationMetaData")).saveAsAppliedRefactoring(this.getName(), app);
  }
}
