/*
 * Implements the multi-value group field type for issues, where the value is the set of user
 * groups linked from an issue. The many-to-many link is named by the prototype's id. Writes clear
 * that link and re-add each non-null group, and canSetValue checks a value against the project's
 * field settings. The filter and select methods build queries over the same link. Display is
 * delegated to a per-group renderer wrapped for lists, and editing to MultiGroupFieldWrapper.
 */
package jetbrains.charisma.customfields.complex.group;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.IssueContainer;
import jetbrains.charisma.plugins.CustomFieldWrapper;
import jetbrains.charisma.plugins.FieldValueRenderer;
import jetbrains.charisma.plugins.MultyValueRenderer;
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldKeyWordInstaller;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class MultiGroupFieldType extends GroupFieldType<Iterable<Entity>> {

  /**
   * Supplies the keyword installer that turns each field entity into a ParserMultiGroupField.
   */
  protected CustomFieldKeyWordInstaller createInstaller() {
    return new CustomFieldKeyWordInstaller<ParserMultiGroupField>(this) {
      protected ParserMultiGroupField toField(Entity entity) {
        return new ParserMultiGroupField(entity);
      }
    };
  }

  /**
   * The link name is the prototype's id, so each prototype has its own link on the issue.
   */
  public Iterable<Entity> getValue(Entity issue, Entity prototype) {
    return AssociationSemantics.getToMany(issue, ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getId(prototype));
  }

  public Iterable<Object> getValues(Entity issue, Entity prototype) {
    return Sequence.fromIterable(getValue(issue, prototype)).select(new ISelector<Entity, Object>() {
      public Object select(Entity it) {
        return it;
      }
    });
  }

  /**
   * Replaces the whole value: every current group is unlinked first, a null value leaves the field
   * empty, and null elements are skipped.
   */
  public void setValue(final Entity issue, Entity prototype, Iterable<Entity> value) {
    final String id = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getId(prototype);
    // The same id serves as the link name in both directions of the many-to-many link.
    UndirectedAssociationSemantics.clearManyToMany(issue, id, id);
    if (value != null) {
      Sequence.fromIterable(value).visitAll(new IVisitor<Entity>() {
        public void visit(Entity it) {
          if (!EntityOperations.equals(it, null)) {
            UndirectedAssociationSemantics.createManyToMany(issue, id, id, it);
          }
        }
      });
    }
  }

  /**
   * Each element is cast to UserGroup before being handed to setValue.
   */
  public void setValues(Entity issue, Entity prototype, Iterable<Object> value) {
    setValue(issue, prototype, Sequence.fromIterable(value).select(new ISelector<Object, Entity>() {
      public Entity select(Object it) {
        return DnqUtils.cast(it, "UserGroup");
      }
    }));
  }

  /**
   * After the inherited check, null and an empty sequence are allowed only when the project's
   * field for this issue's project has canBeEmpty set. A non-empty sequence is allowed only if
   * every element is a UserGroup. Any other value, such as a single group not wrapped in a
   * sequence, is refused.
   */
  public boolean canSetValue(Entity issue, Entity prototype, Object value) {
    if (!(super.canSetValue(issue, prototype, value))) {
      return false;
    }

    final CustomFieldPrototypeImpl builder = (CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype");
    // The project-level settings are found through the issue's project together with this
    // prototype.
    Entity projectCustomField = builder.getProjectCustomField(AssociationSemantics.getToOne(issue, "project"), prototype);

    if (value == null) {
      return (Boolean) PrimitiveAssociationSemantics.get(projectCustomField, "canBeEmpty", Boolean.class, null);
    }

    if (value instanceof Iterable) {
      Iterable<Object> values = (Iterable<Object>)value;
      if (Sequence.fromIterable(values).isEmpty()) {
        return (Boolean) PrimitiveAssociationSemantics.get(projectCustomField, "canBeEmpty", Boolean.class, null);
      }
      // A single element that is not a group rejects the whole list.
      for (Object v : Sequence.fromIterable(values)) {
        if (!(DnqUtils._instanceOf(v, "UserGroup"))) {
          return false;
        }
      }
      return true;
    }
    return false;
  }

  public boolean isMultiValue() {
    return true;
  }

  /**
   * Renders a list by applying the single-group renderer, built with nullValueText, to each
   * element.
   */
  public FieldValueRenderer<Iterable<Entity>> getValueRenderer(String nullValueText) {
    return new MultyValueRenderer<Entity>(getSingleValueRenderer(nullValueText));
  }

  public GroupFieldValueRenderer getSingleValueRenderer(String nullValueText) {
    return new GroupFieldValueRenderer(nullValueText);
  }

  /**
   * A null value selects issues with no group linked. Otherwise the result is the union of the
   * issues linked to each given group, so groups A and B match issues linked to A, to B or to
   * both. An empty sequence matches nothing.
   */
  public Iterable<Entity> filterIssues(Iterable<Entity> issues, Entity prototype, Iterable<Entity> value) {
    String id = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getId(prototype);
    if (value == null) {
      return QueryOperations.query(issues, "Issue", new LinkEqual(id, null));
    }
    Iterable<Entity> filtered = QueryOperations.empty("Issue");
    for (Entity v : Sequence.fromIterable(value)) {
      filtered = QueryOperations.union(filtered, QueryOperations.query(issues, "Issue", new LinkEqual(id, v)));
    }

    return filtered;
  }

  /**
   * Single-group variant that selects the issues linked to the given group.
   */
  public Iterable<Entity> filterIssues(Iterable<Entity> issues, Entity prototype, Entity value) {
    return QueryOperations.query(issues, "Issue", new LinkEqual(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getId(prototype), value));
  }

  public CustomFieldWrapper<Entity, Iterable<Entity>> getFieldWrapper(IssueContainer issueContainer, Entity field) {
    return new MultiGroupFieldWrapper(issueContainer, field, this);
  }

  /**
   * Collects every group linked from any of the issues, without duplicates.
   */
  public Iterable<Entity> selectValues(Iterable<Entity> issues, Entity prototype) {
    return QueryOperations.selectManyDistinct(issues, ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getId(prototype));
  }

}
