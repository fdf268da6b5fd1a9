/*
 * Custom field type for fields that hold several users, stored on each issue as a many-to-many
 * association named by the prototype's id. Reads, writes, validation, issue filtering and value
 * selection all resolve that id first and then operate on the association. `canSetValue` checks a
 * proposed value against the project field's bundle and its canBeEmpty flag.
 * `unregisterAssocation` removes the association from the model metadata.
 */
package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.IssueContainer;
import jetbrains.charisma.plugins.CustomFieldWrapper;
import jetbrains.charisma.plugins.FieldValueRenderer;
import jetbrains.charisma.plugins.MultyValueRenderer;
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldKeyWordInstaller;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.metadata.ModelMetaData;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class MultiUserFieldType extends UserFieldType<Iterable<Entity>> {
  @Override
  protected CustomFieldKeyWordInstaller createInstaller() {
    return createInstaller(true);
  }

  @Override
  public Iterable<Entity> getValue(Entity issue, Entity prototype) {
    // The association name is the prototype's id, so each prototype maps to its own link on Issue.
    return AssociationSemantics.getToMany(issue, DnqUtils.<AbstractCustomFieldPrototypeImpl>getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype").getId(prototype));
  }

  @Override
  public Iterable<Object> getValues(Entity issue, Entity prototype) {
    Iterable<Entity> value = getValue(issue, prototype);
    // Each user entity is widened to Object to fit the untyped values interface.
    Iterable<Object> res = Sequence.fromIterable(value).select(new ISelector<Entity, Object>() {
      public Object select(Entity it) {
        return (Object) it;
      }
    });
    return res;
  }

  @Override
  public void setValue(final Entity issue, final Entity prototype, Iterable<Entity> value) {
    final String id = DnqUtils.<AbstractCustomFieldPrototypeImpl>getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype").getId(prototype);
    // The value is materialized into a list before the association is cleared, so an iterable that
    // reads the same association, such as getValue's result, still yields the old users.
    value = (value != null ? Sequence.fromIterable(value).toListSequence() : value);
    // Every existing link is removed, so the call replaces the value rather than adding to it; the
    // id is used as both end names.
    UndirectedAssociationSemantics.clearManyToMany(issue, id, id);
    if (value != null) {
      Sequence.fromIterable(value).visitAll(new IVisitor<Entity>() {
        public void visit(Entity it) {
          // Null elements are skipped instead of being linked.
          if (!(EntityOperations.equals(it, null))) {
            UndirectedAssociationSemantics.createManyToMany(issue, id, id, it);
          }
        }
      });
    }
  }

  @Override
  public boolean canSetValue(Entity issue, Entity prototype, Object value) {
    if (!super.canSetValue(issue, prototype, value)) {
      return false;
    }
    // The project field is resolved from the issue's project and cast to UserProjectCustomField,
    // because canBeEmpty and the bundle live there.
    Entity field = DnqUtils.cast(DnqUtils.<CustomFieldPrototypeImpl>getPersistentClassInstance(prototype, "CustomFieldPrototype").getProjectCustomField(AssociationSemantics.<Entity>getToOne(issue, "project"), prototype), "UserProjectCustomField");
    if (value == null) {
      // A null value is allowed only when the field's canBeEmpty flag permits it.
      return PrimitiveAssociationSemantics.get(field, "canBeEmpty", Boolean.class, null);
    }

    if (value instanceof Iterable) {
      List<Entity> users = ListSequence.fromList(new ArrayList<Entity>());
      for (Object v : Sequence.fromIterable((Iterable) value)) {
        // A single non-User element rejects the whole value.
        if (!DnqUtils._instanceOf(v, "User")) {
          return false;
        } else {
          ListSequence.fromList(users).addElement(DnqUtils.cast(v, "User"));
        }
      }
      // An empty collection is treated like null and also depends on canBeEmpty.
      if (QueryOperations.isEmpty(users)) {
        return PrimitiveAssociationSemantics.get(field, "canBeEmpty", Boolean.class, null);
      } else {
        // Every proposed user must belong to the bundle; for example, with bundle users {A, B},
        // [A] passes and [A, C] fails.
        return Sequence.fromIterable(DnqUtils.<UsersBundleImpl>getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(field, "bundle"), "UsersBundle").getUsers(AssociationSemantics.<Entity>getToOne(field, "bundle"))).containsSequence(ListSequence.fromList(users));
      }
    }
    // A non-null value that is not an Iterable is rejected.
    return false;
  }


  @Override
  public void setValues(Entity issue, Entity prototype, Iterable<Object> value) {
    // Each object is cast to User, and setValue then performs the replacement, including skipping
    // nulls.
    Iterable<Entity> users = Sequence.fromIterable(value).select(new ISelector<Object, Entity>() {
      public Entity select(Object it) {
        return DnqUtils.cast(it, "User");
      }
    });
    setValue(issue, prototype, users);
  }

  @Override
  public Iterable<Entity> filterIssues(Iterable<Entity> issues, Entity prototype, Iterable<Entity> value) {
    final String id = DnqUtils.<AbstractCustomFieldPrototypeImpl>getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype").getId(prototype);
    if (value == null) {
      // A null value selects the issues whose association is empty.
      return QueryOperations.query(issues, "Issue", new LinkEqual(id, null));
    } else {
      // Starting from an empty set, the result is the union of issues linked to each given user;
      // for example, [A, B] gives issues that have A or B, and an empty list gives no issues.
      Iterable<Entity> filtered = QueryOperations.empty("Issue");
      for (Entity v : Sequence.fromIterable(value)) {
        filtered = QueryOperations.union(filtered, QueryOperations.query(issues, "Issue", new LinkEqual(id, v)));
      }
      return filtered;
    }
  }

  @Override
  public CustomFieldWrapper<Entity, Iterable<Entity>> getFieldWrapper(IssueContainer i, Entity field) {
    return new MultiUserFieldWrapper(i, field, this);
  }

  @Override
  public Iterable<Entity> selectValues(final Iterable<Entity> issues, final Entity prototype) {
    String id = DnqUtils.<AbstractCustomFieldPrototypeImpl>getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype").getId(prototype);
    // Returns the distinct users referenced across the given issues.
    return QueryOperations.selectManyDistinct(issues, id);
  }


  /**
   * Drops the Issue association named by the prototype id from the model metadata.
   */
  @Override
  public void unregisterAssocation(Entity prototype) {
    ((ModelMetaData) ServiceLocator.getBean("modelMetaData")).removeAssociation("Issue", DnqUtils.<AbstractCustomFieldPrototypeImpl>getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype").getId(prototype));
  }

  @Override
  public boolean isMultiValue() {
    return true;
  }

  @Override
  public FieldValueRenderer<Iterable<Entity>> getValueRenderer(String nullValueText) {
    // Wraps the single-user renderer so that each user in the value is rendered with it.
    return new MultyValueRenderer<>(getSingleValueRenderer(nullValueText));
  }

  @Override
  public UserFieldValueRenderer getSingleValueRenderer(String nullValueText) {
    return new UserFieldValueRenderer(nullValueText);
  }
}
