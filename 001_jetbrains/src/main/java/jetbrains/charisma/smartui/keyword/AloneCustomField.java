/*
 * Keyword for one kind of custom-field value, where subclasses supply the value conversion (as),
 * the project custom field lookup and the field type. For a value that as recognizes, filter and
 * matchesIssue collect the distinct prototypes of the read-permitted project custom fields. They
 * then test issues against each prototype, taking the union of the results or the logical OR. Any
 * other value falls through to BaseCustomField, which handles only EmptyCustomFieldValue. The
 * field is never visible, and changing visibility does nothing.
 */
package jetbrains.charisma.smartui.keyword;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Collections;
import java.util.Iterator;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue;
import jetbrains.charisma.smartui.parser.filterCreator.EmptyCustomFieldValue;
import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.metadata.AssociationEndMetaData;
import jetbrains.exodus.entitystore.metadata.EntityMetaData;
import jetbrains.exodus.entitystore.metadata.ModelMetaData;
import jetbrains.mps.internal.collections.runtime.ILeftCombinator;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.Nullable;

/**
 * Implementation of BaseField communication with user custom field.
 */
public abstract class AloneCustomField<T extends Entity> extends BaseCustomField {

  /**
   * Set by the constructor and returned unchanged by getTreeKeys.
   */
  private Iterable<String> treeKeys;

  public AloneCustomField(String name, Iterable<String> treeKeys) {
    super(name);
    this.treeKeys = treeKeys;
  }

  @Override
  public Iterable<String> getTreeKeys() {
    return treeKeys;
  }

  @Override
  public Iterable<String> getIdsForFieldValue(IFieldValue fieldValue) {
    // A recognized value yields the ids of the distinct prototypes. An empty-field value yields
    // the single id of its prototype, and anything else yields an empty sequence.
    BaseFieldValue<T> asValue = as(fieldValue);
    if (asValue != null) {
      // Passes onlyEmpty = false, whereas getPrototypes goes through the one-argument overload,
      // which passes true.
      Iterable<Entity> projectCustomFields = QueryOperations.selectDistinct(getReadPermittedProjectCustomFields(fieldValue, false), "prototype");
      return Sequence.fromIterable(projectCustomFields).select(new ISelector<Entity, String>() {
        public String select(Entity f) {
          return (((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(f, "AbstractCustomFieldPrototype"))).getId(f);
        }
      });
    } else if (fieldValue instanceof EmptyCustomFieldValue) {
      // The id comes from the prototype linked to the project custom field carried by the empty
      // value.
      return Sequence.singleton((((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(((EmptyCustomFieldValue) fieldValue).getFieldValue(), "prototype"), "AbstractCustomFieldPrototype"))).getId(AssociationSemantics.getToOne(((EmptyCustomFieldValue) fieldValue).getFieldValue(), "prototype")));
    } else {
      return Sequence.fromIterable(Collections.<String>emptyList());
    }
  }

  @Override
  public boolean acceptsFieldValue(Context.Activity activity, Iterable<Entity> projects, IFieldValue value) {
    // Empty values are checked against the project and the current user's read permission. Other
    // values go to BaseCustomField, whose version returns false, so a subclass must override this
    // method to accept its own values.
    if (value instanceof EmptyCustomFieldValue) {
      return acceptsFieldValue(projects, ((EmptyCustomFieldValue) value).getFieldValue());
    }
    return super.acceptsFieldValue(activity, projects, value);
  }

  @Override
  public Iterable<Entity> filter(IFieldValue fieldValue, Context context, Entity me) {
    BaseFieldValue<T> filterCreator = as(fieldValue);
    if (filterCreator != null) {
      T value = filterCreator.getFieldValue();
      Iterable<Entity> protos = this.getPrototypes(filterCreator);
      Iterator<Entity> itr = protos.iterator();
      if (itr.hasNext()) {
        CustomFieldType fieldType = getCustomFieldType();

        // The first prototype seeds the query and each further one is unioned in. For example,
        // prototypes a, b and c give union(union(a, b), c).
        Iterable<Entity> result = fieldType.filterIssues(QueryOperations.queryGetAll("Issue"), itr.next(), value);
        while (itr.hasNext()) {
          result = QueryOperations.union(result, fieldType.filterIssues(QueryOperations.queryGetAll("Issue"), itr.next(), value));
        }
        return result;
      } else {
        // With no permitted prototype, no issue can match.
        return QueryOperations.empty("Issue");
      }
    }

    // BaseCustomField filters empty-field values and returns null for all others.
    return super.filter(fieldValue, context, me);
  }

  @Override
  public Boolean matchesIssue(final Entity issue, IFieldValue filterField, Context context, Entity me) {
    BaseFieldValue<T> filterCreator = as(filterField);
    if (filterCreator != null) {
      final T value = filterCreator.getFieldValue();
      Iterable<Entity> protos = this.getPrototypes(filterCreator);
      // The fold starts at false, so no prototypes means no match. Because of ||, once one
      // prototype matches, the remaining prototypes are not checked.
      return Sequence.fromIterable(protos).foldLeft(false, new ILeftCombinator<Entity, Boolean>() {
        public Boolean combine(Boolean s, Entity it) {
          return s || matchesIssue(issue, it, value);
        }
      });
    }
    return super.matchesIssue(issue, filterField, context, me);
  }

  /**
   * The prototype id is used as the name of an Issue association. A multi-valued link matches if
   * it contains the value, and a single link matches if it equals the value. Missing metadata or a
   * missing association gives false.
   */
  protected boolean matchesIssue(final Entity issue, Entity it, T value) {
    TransientEntityStore store = (TransientEntityStore) ServiceLocator.getBean("transientEntityStore");
    ModelMetaData md = store.getModelMetaData();
    if (md == null) {
      // something wrong - metadata is null
      return false;
    }
    EntityMetaData emd = md.getEntityMetaData("Issue");
    if (emd == null) {
      // something wrong - again metadata is null
      return false;
    }
    String linkName = (((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(it, "AbstractCustomFieldPrototype"))).getId(it);
    AssociationEndMetaData aemd = emd.getAssociationEndMetaData(linkName);
    if (aemd == null) {
      return false;
    }
    if (aemd.getCardinality().isMultiple()) {
      Iterable<Entity> values = AssociationSemantics.getToMany(issue, linkName);
      return QueryOperations.contains(values, value);
    } else {
      return EntityOperations.equals(AssociationSemantics.getToOne(issue, linkName), value);
    }
  }

  /**
   * This overload passes onlyEmpty = true.
   */
  @Nullable
  public Iterable<Entity> getReadPermittedProjectCustomFields(IFieldValue fieldValue) {
    return getReadPermittedProjectCustomFields(fieldValue, true);
  }

  @Nullable
  public abstract Iterable<Entity> getReadPermittedProjectCustomFields(IFieldValue fieldValue, boolean onlyEmpty);

  /**
   * Distinct by prototype, so two project fields sharing one prototype are tested once.
   */
  private Iterable<Entity> getPrototypes(IFieldValue fieldValue) {
    Iterable<Entity> projectCustomFields = this.getReadPermittedProjectCustomFields(fieldValue);
    return QueryOperations.selectDistinct(projectCustomFields, "prototype");
  }

  /**
   * Must return null for values of another kind. getIdsForFieldValue, filter and matchesIssue use
   * that null to choose their fallback branch.
   */
  protected abstract BaseFieldValue<T> as(IFieldValue fieldValue);

  protected abstract CustomFieldType getCustomFieldType();

  @Override
  public boolean isVisible(Entity command) {
    return false;
  }

  @Override
  public void setVisible(Entity command, boolean visible) {
  }
}
