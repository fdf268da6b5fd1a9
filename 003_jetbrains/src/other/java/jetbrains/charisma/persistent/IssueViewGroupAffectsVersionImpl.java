/*
 * Groups the issues of a parent issue view into folders by the versions those issues affect.
 * collectExpectedChildren builds a map from folder name to Version: it adds a null-version entry
 * first, then one entry for each Version that shares at least one issue with the parent view.
 * adjustFilter turns a folder's value into a filter condition. The static constructor reuses or
 * creates the entity and runs the shared group setup with the AFFECTS_VERSION column.
 */
package jetbrains.charisma.persistent;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.exodus.query.StaticTypedIterableDecorator;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueViewGroupAffectsVersionImpl extends IssueViewGroupImpl {
  public IssueViewGroupAffectsVersionImpl() {
  }

  public void run() {
    DnqUtils.setPersistentClassInstance("IssueViewGroupAffectsVersion", this);
  }

  @Override
  protected void collectExpectedChildren(Map<String, Object> expectedChildren, Entity entity) {
    // The no-version folder's key is the name read from a null Version, with "<no version>" as the
    // fallback. Its value is null, and adjustFilter later maps null to the affectsNoVersion flag.
    MapSequence.fromMap(expectedChildren).put((String) PrimitiveAssociationSemantics.get(DnqUtils.<Entity>cast(null, "Version"), "name", String.class, "<no version>"), null);
    // Runs a GetAll query, so every Version entity in the store is checked.
    for (Entity version : new TreeKeepingEntityIterable(null, "Version", new QueryTree.GetAll())) {
      // A version becomes a folder only when the issues it affects intersect the parent view's
      // issues. The parent is looked up again through this group's parent link on each iteration.
      if (!(QueryOperations.isEmpty(QueryOperations.intersect(new StaticTypedIterableDecorator("Issue", AssociationSemantics.getToMany(version, "affectsIssues")), ((IssueViewImpl) DnqUtils.<Entity>getPersistentClassInstance(AssociationSemantics.getToOne(entity, "parent"), "IssueView")).getIssues(AssociationSemantics.<Entity>getToOne(entity, "parent")))))) {
        // Keys are version names, so two versions with the same name overwrite each other and the
        // one iterated last keeps the folder.
        MapSequence.fromMap(expectedChildren).put((String) PrimitiveAssociationSemantics.get(version, "name", String.class, "<no version>"), version);
      }
    }
  }

  @Override
  protected void adjustFilter(Entity filter, Object value, Entity entity) {
    Entity version = DnqUtils.<Entity>cast(value, "Version");
    // A null value stands for the no-version folder, so it sets a boolean flag instead of adding a
    // link.
    if (EntityOperations.equals(version, null)) {
      PrimitiveAssociationSemantics.set(filter, "affectsNoVersion", true, Boolean.class);
    } else {
      DirectedAssociationSemantics.createToMany(filter, "affectsVersions", version);
    }
  }

  public static Entity constructor(Entity parent, Entity owner, Entity existingEntity) {
    Entity result;
    // With no existing entity, a new IssueViewGroupAffectsVersion is created in the current
    // transient session; otherwise the given entity is initialised in place.
    if (EntityOperations.equals(existingEntity, null)) {
      result = DnqUtils.getCurrentTransientSession().newEntity("IssueViewGroupAffectsVersion");
    } else {
      result = existingEntity;
    }
    IssueViewGroupImpl.constructor(IssueViewGroupingColumn.AFFECTS_VERSION, parent, owner, result);
    return result;
  }
}
