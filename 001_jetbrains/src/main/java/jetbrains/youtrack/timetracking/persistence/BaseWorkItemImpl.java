/*
 * Holds the shared logic for "BaseWorkItem", a time-tracking work item tied to one issue and to an
 * author. The static constructor looks up the instance that run() registered and calls
 * _constructor, which creates the entity, sets the author and then links the issue through
 * setIssue. Subclasses reuse this path with their own type name. registerAssociation declares the
 * undirected Issue-to-item "TIME_TRACKING" link in the model metadata. The static helpers filter
 * items by issue or move all of one issue's items to another issue.
 */
package jetbrains.youtrack.timetracking.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.metadata.AssociationEndCardinality;
import jetbrains.exodus.entitystore.metadata.AssociationType;
import jetbrains.exodus.entitystore.metadata.ModelMetaData;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.plugin.TimeTrackingProjectService;

public class BaseWorkItemImpl extends BasePersistentClassImpl {
  /**
   * Type name that run() registers this instance under and that the static constructor looks up;
   * each subclass declares its own.
   */
  private static String __ENTITY_TYPE__ = "BaseWorkItem";

  public static final String ASSOCIATION_ID = "TIME_TRACKING";

  public BaseWorkItemImpl() {
    super();
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(Entity issue, Entity author, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    DirectedAssociationSemantics.setToOne(entity, "author", author);
    ((BaseWorkItemImpl) DnqUtils.getPersistentClassInstance(entity, "BaseWorkItem")).setIssue(issue, entity);
    return entity;
  }

  public Entity getIssue(Entity entity) {
    // The value of the undirected link is cast to the "Issue" type.
    return DnqUtils.<Entity>cast(AssociationSemantics.getToOne(entity, "TIME_TRACKING"), "Issue");
  }

  protected void setIssue(Entity issue, Entity entity) {
    // The link is set from the issue side, and the work-item end has cardinality _1 in
    // registerAssociation, so relinking moves the item rather than giving it a second issue.
    UndirectedAssociationSemantics.setManyToOne(issue, "TIME_TRACKING", "TIME_TRACKING", entity);
  }

  public static Entity constructor(Entity issue, Entity author) {
    // Depends on run() having registered an instance under __ENTITY_TYPE__.
    return ((BaseWorkItemImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(issue, author, __ENTITY_TYPE__);
  }

  public static void registerAssociation() {
    ((ModelMetaData) ServiceLocator.getBean("modelMetaData")).addAssociation("Issue", "BaseWorkItem", AssociationType.Undirected, "TIME_TRACKING", AssociationEndCardinality._0_n, true, false, false, true, "TIME_TRACKING", AssociationEndCardinality._1, false, true, true, false);
  }

  public static Iterable<Entity> filterWorkItemsByIssue(Iterable<Entity> items, Entity issue) {
    // Keeps only the items whose TIME_TRACKING link equals the given issue.
    return QueryOperations.query(items, "BaseWorkItem", new LinkEqual("TIME_TRACKING", issue));
  }

  public static void copyWorkItems(final Entity from, final Entity to) {
    // Every work item of from is relinked to to, so afterwards from has none of them left.
    Sequence.fromIterable(TimeTrackingProjectService.getIssueWorkItems(from)).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        ((BaseWorkItemImpl) DnqUtils.getPersistentClassInstance(it, "BaseWorkItem")).setIssue(to, it);
      }
    });
  }
}
