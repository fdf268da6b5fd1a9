/*
 * Moves the single global TeamCity url, login and password into a new TeamcityServer entity and
 * points existing TeamCity data at it. apply first checks that all three global values are
 * present, then creates the server and copies them over. It then sets the server on every
 * TeamcityBuildConfMapping and TeamcityChange, and builds a Teamcity project build for each
 * ProjectBuild that has a buildId. Each stage ends with an intermediate commit. The refactoring is
 * recorded as applied only after the last stage, and shouldApply checks that record.
 */
package jetbrains.charisma.teamcity.refactoring;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.charisma.teamcity.persistence.TeamcityProjectBuildImpl;
import jetbrains.charisma.teamcity.persistence.TeamcityServerImpl;
import jetbrains.charisma.teamcity.persistence.TeamcityServerSettingsImpl;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

public class MultipleServersRefactoring extends Refactoring {
  public MultipleServersRefactoring() {
    super();
  }

  public boolean shouldApply(final Entity app) {
    return !(((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(app, "ApplicationMetaData")).refactoringApplied(getName(), app));
  }

  public void apply(final Entity app) {
    Entity tss = TeamcityServerSettingsImpl.getGlobal();

    // If any of url, login or password is empty, apply returns before recording the refactoring,
    // so shouldApply stays true and the migration is tried again on a later run.
    if (StringUtils.isEmpty((String) PrimitiveAssociationSemantics.get(tss, "url", String.class, null)) || StringUtils.isEmpty((String) PrimitiveAssociationSemantics.get(tss, "login", String.class, null)) || StringUtils.isEmpty((String) PrimitiveAssociationSemantics.get(tss, "password", String.class, null))) {
      return;
    }

    final Entity ts = TeamcityServerImpl.constructor(null);
    PrimitiveAssociationSemantics.set(ts, "url", (String) PrimitiveAssociationSemantics.get(tss, "url", String.class, null), String.class);
    PrimitiveAssociationSemantics.set(ts, "login", (String) PrimitiveAssociationSemantics.get(tss, "login", String.class, null), String.class);
    PrimitiveAssociationSemantics.set(ts, "password", (String) PrimitiveAssociationSemantics.get(tss, "password", String.class, null), String.class);

    // Each stage is committed before the next one starts, so the work is persisted in steps rather
    // than all at the end.
    DnqUtils.getCurrentTransientSession().intermediateCommit();

    Sequence.fromIterable(new TreeKeepingEntityIterable(null, "TeamcityBuildConfMapping", new QueryTree.GetAll())).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        // Every mapping is pointed at the new server, whatever server it had before.
        DirectedAssociationSemantics.setToOne(it, "server", ts);
      }
    });

    DnqUtils.getCurrentTransientSession().intermediateCommit();

    Sequence.fromIterable(new TreeKeepingEntityIterable(null, "TeamcityChange", new QueryTree.GetAll())).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        DirectedAssociationSemantics.setToOne(it, "server", ts);
      }
    });

    DnqUtils.getCurrentTransientSession().intermediateCommit();

    // UnaryNot over PropertyEqual("buildId", null) selects only ProjectBuild entities whose
    // buildId is set.
    Sequence.fromIterable(new TreeKeepingEntityIterable(null, "ProjectBuild", new QueryTree.UnaryNot(new QueryTree.PropertyEqual("buildId", null)))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        // Each selected build is passed with the new server to
        // TeamcityProjectBuildImpl.constructor.
        TeamcityProjectBuildImpl.constructor(it, ts, null);
      }
    });

    DnqUtils.getCurrentTransientSession().intermediateCommit();

    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(app, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), app);
  }
}
