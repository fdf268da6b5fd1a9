/*
 * Sets the socketTimeOut and readTimeOut values of every stored TeamcityServer entity to 50, as a
 * one-time refactoring. shouldApply reports whether the ApplicationMetaData record lacks this
 * refactoring's name. apply updates all servers, commits, and then records the name, so later
 * shouldApply calls return false.
 */
package jetbrains.charisma.teamcity.refactoring;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class FillTimeoutsRefactoring extends Refactoring {
  public FillTimeoutsRefactoring() {
    super();
  }

  public boolean shouldApply(final Entity app) {
    return !(((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(app, "ApplicationMetaData")).refactoringApplied(getName(), app));
  }

  public void apply(final Entity app) {
    Sequence.fromIterable(new TreeKeepingEntityIterable(null, "TeamcityServer", new QueryTree.GetAll())).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        // TeamcityRest multiplies both values by 1000, so 50 here means a 50000 ms connect timeout
        // and a 50000 ms read timeout.
        PrimitiveAssociationSemantics.set(it, "socketTimeOut", 50, Integer.class);
        PrimitiveAssociationSemantics.set(it, "readTimeOut", 50, Integer.class);
      }
    });
    // The server updates are committed before the refactoring is marked as applied.
    DnqUtils.getCurrentTransientSession().intermediateCommit();
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(app, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), app);
  }
}
