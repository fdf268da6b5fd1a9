/*
 * Handles the kind of issue view whose issues are the ones linked to it through the many-to-many
 * taggedIssues association, whose inverse on the issue is taggedByView. The constructors create or
 * reuse an entity and leave field setup to IssueViewImpl's constructor. The overrides supply the
 * type name, the issue list and the membership test read from those links. They also build a
 * filter view from a folder, and remove the tag link from an issue that matches the view's untag
 * condition.
 */
package jetbrains.charisma.persistent;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.exodus.query.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueViewWithTagsImpl extends IssueViewImpl {
  public IssueViewWithTagsImpl() {
    super();
  }

  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance("IssueViewWithTags", this);
  }

  @Override
  public String getTypeName(Entity thisEntity) {
    return "with tags";
  }

  @Override
  public Entity copyAndAddSimpleFilter(Entity value, Entity thisEntity, final Entity folder) {
    // The new view is named after folder and not after this view. For example, a folder named
    // "Bugs" gives "Bugs copy", and a folder with no name gives "<no folder>" plus " copy". Its
    // parent is the folder's parent, and this view is passed as the third argument.
    Entity view = IssueViewWithFilterImpl.constructor((String) PrimitiveAssociationSemantics.get(folder, "name", String.class, "<no folder>") + " copy", AssociationSemantics.getToOne(folder, "parent"), thisEntity, null);
    // Builds a view-reference expression on folder and an AND expression over it, both attached to
    // the new view.
    Entity viewRef = IssueFilterViewRefExprImpl.constructor(view, null, folder, null);
    Entity filterExprAnd = IssueFilterAndOpImpl.constructor(view, viewRef, null);
    // With a null value, no simple filter is copied into the AND expression.
    if (!EntityOperations.equals(value, null)) {
      ((IssueSimpleFilterExprImpl) DnqUtils.getPersistentClassInstance(value, "IssueSimpleFilterExpr")).copy(view, filterExprAnd, value);
    }

    return view;
  }

  @Override
  protected Iterable<Entity> getIssuesInternal(Entity thisEntity) {
    return new StaticTypedIterableDecorator("Issue", AssociationSemantics.getToMany(thisEntity, "taggedIssues"));
  }

  @Override
  public boolean containsIssueInternal(Entity issue, Entity thisEntity) {
    // Tests membership from the issue's side, by scanning its taggedByView links for this view.
    return Sequence.fromIterable(new StaticTypedIterableDecorator("IssueViewWithTags", AssociationSemantics.getToMany(issue, "taggedByView"))).contains(thisEntity);
  }

  public void checkUntagCondition(Entity issue, Entity view) {
    // Acts only when the view has an untagIssueCondition and the issue matches it. The link is
    // then removed in both directions, so the issue leaves taggedIssues and the view leaves
    // taggedByView.
    if (!EntityOperations.equals(AssociationSemantics.getToOne(view, "untagIssueCondition"), null) && ((IssueFilterExprImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(view, "untagIssueCondition"), "IssueFilterExpr")).matchesIssue(issue, AssociationSemantics.getToOne(view, "untagIssueCondition"))) {
      UndirectedAssociationSemantics.removeManyToMany(view, "taggedIssues", "taggedByView", issue);
    }
  }

  public static Entity constructor(String name, Entity parent, Entity owner, Entity _entity) {
    Entity entity;

    if (EntityOperations.equals(_entity, null)) {
      entity = DnqUtils.getCurrentTransientSession().newEntity("IssueViewWithTags");
    } else {
      entity = _entity;
    }

    IssueViewImpl.constructor(name, parent, owner, entity);

    return entity;
  }

  /**
   * Differs from the other constructor only by passing editable and shared through to
   * IssueViewImpl.
   */
  public static Entity constructor(String name, Entity parent, Entity owner, boolean editable, boolean shared, Entity _entity) {
    Entity entity;

    if (EntityOperations.equals(_entity, null)) {
      entity = DnqUtils.getCurrentTransientSession().newEntity("IssueViewWithTags");
    } else {
      entity = _entity;
    }

    IssueViewImpl.constructor(name, parent, owner, editable, shared, entity);

    return entity;
  }
}
