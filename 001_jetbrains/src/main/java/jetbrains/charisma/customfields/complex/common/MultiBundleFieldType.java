/*
 * Abstract custom field type whose value on an issue is a set of bundle entities. The set is
 * stored as a many-to-many link named by the prototype's id. Reads return the link's targets, and
 * writes clear the link and recreate it from the new elements. canSetValue checks a candidate
 * against the project field's canBeEmpty flag and its bundle's children. filterIssues turns a set
 * of values into a union of per-value link queries, and renderers wrap a single-value renderer in
 * a multi-value one.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.IssueContainer;
import jetbrains.charisma.plugins.FieldValueRenderer;
import jetbrains.charisma.plugins.MultyValueRenderer;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * T is the bundle element type, and the field's value type is an Iterable of it.
 */
public abstract class MultiBundleFieldType<T extends Entity> extends BundleCustomFieldType<Iterable<T>> {

  public MultiBundleFieldWrapper<T> getFieldWrapper(IssueContainer project, Entity field) {
    return new MultiBundleFieldWrapper<T>(project, field, this);
  }

  /**
   * The prototype's id doubles as the link name on the issue, and the result is cast unchecked to
   * Iterable<T>.
   */
  public Iterable<T> getValue(Entity issue, Entity field) {
    final String fieldId = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(field, "AbstractCustomFieldPrototype")).getId(field);
    return (Iterable<T>) (Iterable<? extends Entity>) AssociationSemantics.getToMany(issue, fieldId);
  }

  /**
   * Exposes the same elements as plain Objects for callers that are not generic.
   */
  public Iterable<Object> getValues(final Entity issue, final Entity field) {
    return Sequence.fromIterable(getValue(issue, field)).select(new ISelector<T, Object>() {
      public Object select(T it) {
        return it;
      }
    });
  }

  @SuppressWarnings({"unchecked"})
  public void setValue(final Entity issue, Entity field, final Iterable<T> value) {
    final String fieldId = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(field, "AbstractCustomFieldPrototype")).getId(field);
    // The input is copied into a list before the clear, so its elements are read before the link
    // is emptied.
    Iterable<T> values = (value == null ? value : Sequence.fromIterable(value).toListSequence());
    UndirectedAssociationSemantics.clearManyToMany(issue, fieldId, fieldId);
    if (values != null) {
      Sequence.fromIterable(values).visitAll(new IVisitor<T>() {
        public void visit(T value) {
          if (!(EntityOperations.equals(value, (null)))) {
            UndirectedAssociationSemantics.createManyToMany(issue, fieldId, fieldId, value);
          }
        }
      });
    }
  }

  /**
   * Each element is drawn by the single-value renderer built with the same nullValueText.
   */
  public FieldValueRenderer<Iterable<T>> getValueRenderer(String nullValueText) {
    return new MultyValueRenderer<T>(getSingleValueRenderer(nullValueText));
  }

  public BundleFieldValueRenderer<T> getSingleValueRenderer(String nullValueText) {
    return new BundleFieldValueRenderer<T>(nullValueText);
  }

  @Override
  public boolean canSetValue(Entity issue, Entity prototype, Object value) {
    if (!(super.canSetValue(issue, prototype, value))) {
      return false;
    }

    // The project custom field is resolved from the issue's project and the prototype.
    Entity projectCustomField = DnqUtils.cast(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getProjectCustomField(AssociationSemantics.getToOne(issue, "project"), prototype), "BundleProjectCustomField");
    if (value == null) {
      return (Boolean) PrimitiveAssociationSemantics.get(projectCustomField, "canBeEmpty", Boolean.class, null);
    }
    if (value instanceof Iterable) {
      List<Entity> fieldValues = ListSequence.fromList(new ArrayList<Entity>());
      for (final Object valueValue : Sequence.fromIterable(((Iterable) value))) {
        if (DnqUtils._instanceOf(valueValue, "Field")) {
          ListSequence.fromList(fieldValues).addElement(DnqUtils.cast(valueValue, "Field"));
        } else {
          return false;
        }
      }
      if (QueryOperations.isEmpty(fieldValues)) {
        return (Boolean) PrimitiveAssociationSemantics.get(projectCustomField, "canBeEmpty", Boolean.class, null);
      }
      return Sequence.fromIterable(AssociationSemantics.getToMany(
        AssociationSemantics.getToOne(projectCustomField, "bundle"), "children")).containsSequence(ListSequence.fromList(fieldValues)
      );

    }
    // Any value that is neither null nor Iterable is rejected.
    return false;
  }

  /**
   * Casts each element to T without checking, then delegates to setValue.
   */
  public void setValues(final Entity issue, Entity prototype, final Iterable<Object> value) {
    setValue(issue, prototype, Sequence.fromIterable(value).select(new ISelector<Object, T>() {
      public T select(Object it) {
        return (T) it;
      }
    }));
  }

  @Override
  public boolean isMultiValue() {
    return true;
  }

  /**
   * Null finds issues with no linked value. A non-empty set returns issues linked to any of its
   * values, so {a, b} yields issues linked to a plus issues linked to b. An empty set returns no
   * issues.
   */
  public Iterable<Entity> filterIssues(Iterable<Entity> issues, Entity prototype, Iterable<T> value) {
    final String fieldId = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getId(prototype);

    if (value == null)
      return QueryOperations.query(issues, "Issue", new LinkEqual(fieldId, null));

    final Iterator<T> itr = Sequence.fromIterable(value).iterator();
    if (itr.hasNext()) {
      Iterable<Entity> result = QueryOperations.query(issues, "Issue", new LinkEqual(fieldId, itr.next()));

      while (itr.hasNext())
        result = QueryOperations.union(result, QueryOperations.query(issues, "Issue", new LinkEqual(fieldId, itr.next())));

      return result;
    }
    return QueryOperations.empty("Issue");
  }

  /**
   * Collects the distinct linked values across all the given issues.
   */
  public Iterable<Entity> selectValues(Iterable<Entity> issues, Entity prototype) {
    final String fieldId = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getId(prototype);
    return QueryOperations.selectManyDistinct(issues, fieldId);
  }

  /**
   * The single-entity overload defers to filterIssuesByValue.
   */
  public Iterable<Entity> filterIssues(Iterable<Entity> issues, Entity prototype, Entity value) {
    return filterIssuesByValue(issues, prototype, value);
  }
}
