/*
 * Provides date-period grouping for the date subclasses. The expected children are the business
 * periods from DatePeriodImpl, keyed by period name, and each child is created as an
 * IssueViewWithDateFilter owned by the current user. getChildrenViews returns only readable
 * children, in two blocks: date-filter views come first, ordered by their period's type, and all
 * other children follow, ordered by name. Subclasses supply adjustFilter and call the static
 * constructor with their own column.
 */
package jetbrains.charisma.persistent;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortOperations;
import jetbrains.exodus.query.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueViewGroupDateImpl extends IssueViewGroupImpl {
  public IssueViewGroupDateImpl() {
  }

  public void run() {
    DnqUtils.setPersistentClassInstance("IssueViewGroupDate", this);
  }

  @Override
  public Iterable<Entity> getChildrenViews(Entity entity) {
    Iterable<Entity> result;
    // With no children at all, a fresh empty list is returned and both sorted queries are skipped.
    if (QueryOperations.isEmpty(new StaticTypedIterableDecorator("IssueView", AssociationSemantics.getToMany(entity, "children")))) {
      return ListSequence.fromList(new ArrayList<Entity>());
    }

    // First block: children the caller may READ that are also IssueViewWithDateFilter entities.
    Iterable<Entity> dateViews = SortOperations.sort(Sequence.fromIterable(new StaticTypedIterableDecorator("IssueView", AssociationSemantics.getToMany(entity, "children"))).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return ((IssueViewImpl) DnqUtils.<Entity>getPersistentClassInstance(it, "IssueView")).isAccessible(OperationImpl.READ, it) && DnqUtils._instanceOf(it, "IssueViewWithDateFilter");
      }
    }), SortOperations.toComparator(new ISelector<Entity, Comparable>() {
      public Comparable select(Entity it) {
        // The sort key is the type of the child's datePeriod, so date folders follow period-type
        // order rather than their names.
        return ((DatePeriodImpl) DnqUtils.<Entity>getPersistentClassInstance(AssociationSemantics.getToOne(DnqUtils.<Entity>cast(it, "IssueViewWithDateFilter"), "datePeriod"), "DatePeriod")).getType(AssociationSemantics.getToOne(DnqUtils.<Entity>cast(it, "IssueViewWithDateFilter"), "datePeriod"));
      }
    }), true);
    // Second block: readable children that are not date-filter views, sorted by name. concat keeps
    // them after the date views.
    result = QueryOperations.<Entity>concat(dateViews, SortOperations.<Entity>sort("IssueView", "name", Sequence.fromIterable(new StaticTypedIterableDecorator("IssueView", AssociationSemantics.getToMany(entity, "children"))).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return ((IssueViewImpl) DnqUtils.<Entity>getPersistentClassInstance(it, "IssueView")).isAccessible(OperationImpl.READ, it) && !(DnqUtils._instanceOf(it, "IssueViewWithDateFilter"));
      }
    }), SortOperations.toComparator(new ISelector<Entity, Comparable>() {
      public Comparable select(Entity it) {
        // A child with no name sorts under the "<no folder>" fallback string.
        return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, "<no folder>");
      }
    }), true));
    return result;
  }

  @Override
  protected void collectExpectedChildren(Map<String, Object> expectedChildren, Entity entity) {
    // Folders come from the business periods alone and not from the parent's issues, so every
    // period gets a folder even when no issue falls in it.
    for (Entity period : Sequence.fromIterable(DatePeriodImpl.getBusinessPeriods())) {
      MapSequence.fromMap(expectedChildren).put(((DatePeriodImpl) DnqUtils.<Entity>getPersistentClassInstance(period, "DatePeriod")).getName(period), period);
    }
  }

  @Override
  protected Entity createChildView(String folderName, Object value, Entity entity) {
    // The value is cast to DatePeriod and becomes the new view's period. The owner is the current
    // resident user, and the last argument is passed as null.
    return IssueViewWithDateFilterImpl.constructor(folderName, entity, CurrentUserResidence.getResident(), DnqUtils.<Entity>cast(value, "DatePeriod"), null);
  }

  /**
   * The column is a parameter so that each date subclass can pass its own. With no existing
   * entity, a plain IssueViewGroupDate entity is created.
   */
  public static Entity constructor(Entity parent, Entity owner, IssueViewGroupingColumn column, Entity existingEntity) {
    Entity result;
    if (EntityOperations.equals(existingEntity, null)) {
      result = DnqUtils.getCurrentTransientSession().newEntity("IssueViewGroupDate");
    } else {
      result = existingEntity;
    }
    IssueViewGroupImpl.constructor(column, parent, owner, result);
    return result;
  }
}
