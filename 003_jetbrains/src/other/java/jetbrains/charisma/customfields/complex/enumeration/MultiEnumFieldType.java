/*
 * Implements a custom field type whose value on an issue is a set of enum entities. The set is
 * stored as a directed to-many link from the issue, and the link is named by the id that the
 * field's CustomFieldPrototype gives. Reading, writing and filtering all derive that link name the
 * same way, so the association must already be declared through registerAssociation before they
 * run. install hooks the type into the search keyword bundle, creating a parser field for each
 * prototype entity. Filtering turns each wanted value into a link-equality query and unions the
 * results.
 */
package jetbrains.charisma.customfields.complex.enumeration;

import com.jetbrains.teamsys.database.AssociationEndCardinality;
import com.jetbrains.teamsys.database.AssociationType;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.ModelMetaData;
import com.jetbrains.teamsys.database.impl.iterate.EntityIterableBase;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.plugins.CustomFieldWrapper;
import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldKeyWordInstaller;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class MultiEnumFieldType extends EnumCustomFieldType<Iterable<Entity>> {
  public void install(final KeyWordBundle bundle) {
    // The anonymous installer supplies the parser field object for each prototype entity it is
    // given.
    final CustomFieldKeyWordInstaller<ParserMultiEnumField> installer = new CustomFieldKeyWordInstaller<ParserMultiEnumField>(bundle, this) {
      protected ParserMultiEnumField toField(Entity prototypeEntity) {
        return new ParserMultiEnumField(prototypeEntity);
      }
    };
    installer.installAndListen();
  }

  public CustomFieldWrapper getFieldWrapper(Entity issue, Entity field) {
    return new MultiEnumFieldWrapper(issue, field);
  }

  @SuppressWarnings({"unchecked"})
  public Iterable<Entity> getValue(Entity issue, Entity field) {
    // The link name is the prototype id for this field, the same name that registerAssociation
    // declares.
    return AssociationSemantics.getToMany(issue, ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(field, "CustomFieldPrototype")).getId(field));
  }

  /**
   * Widens each linked entity to Object for callers of the untyped interface; no conversion takes
   * place.
   */
  public Iterable<Object> getValues(Entity issue, Entity field) {
    return Sequence.fromIterable(getValue(issue, field)).select(new ISelector<Entity, Object>() {
      public Object select(Entity fv) {
        return ((Object) (fv));
      }
    });
  }

  public void setValue(final Entity issue, Entity field, Iterable<Entity> values) {
    final String id = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(field, "CustomFieldPrototype")).getId(field);
    // Existing links are cleared before any are added, so passing null for values leaves the field
    // empty.
    DirectedAssociationSemantics.clearToMany(issue, id);
    if (values != null) {
      Sequence.fromIterable(values).visitAll(new IVisitor<Entity>() {
        public void visit(Entity value) {
          DirectedAssociationSemantics.createToMany(issue, id, value);
        }
      });
    }
  }

  public void setValues(final Entity issue, Entity field, Iterable<Object> values) {
    // Each object is cast to an EnumField entity through DnqUtils.cast before it is linked.
    setValue(issue, field, Sequence.fromIterable(values).select(new ISelector<Object, Entity>() {
      public Entity select(Object o) {
        return DnqUtils.<Entity>cast(o, "EnumField");
      }
    }));
  }

  public Iterable<Entity> filterIssues(final Iterable<Entity> issues, final Entity field, final Iterable<Entity> value) {
    final String id = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(field, "CustomFieldPrototype")).getId(field);
    // A null value selects the issues that have no link for this field.
    if (value == null) {
      return new TreeKeepingEntityIterable(issues, "Issue", new QueryTree.LinkEqual(id, null));
    } else {
      // Starts from an empty Issue-typed iterable and unions one link-equality query per value, so
      // an issue matching any value is returned. For example, values {A, B} give the issues linked
      // to A together with those linked to B. An empty collection yields no issues.
      Iterable<Entity> filteredIssues = new StaticTypedIterableDecorator("Issue", EntityIterableBase.EMPTY);
      for (Entity v : Sequence.fromIterable(value)) {
        filteredIssues = QueryOperations.union(filteredIssues, new TreeKeepingEntityIterable(issues, "Issue", new QueryTree.LinkEqual(id, v)));
      }
      return filteredIssues;
    }
  }

  /**
   * Single-value form: returns the issues linked to the given value, and a null value matches the
   * issues with no link.
   */
  public Iterable<Entity> filterIssues(Iterable<Entity> issues, Entity field, Entity value) {
    return new TreeKeepingEntityIterable(issues, "Issue", new QueryTree.LinkEqual(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(field, "CustomFieldPrototype")).getId(field), value));
  }

  /**
   * Declares a directed association from Issue to EnumField with 0..n cardinality, named by the
   * field's prototype id.
   */
  public void registerAssociation(Entity field) {
    ((ModelMetaData) ServiceLocator.getBean("modelMetaData")).addAssociation("Issue", "EnumField", AssociationType.Directed, ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(field, "CustomFieldPrototype")).getId(field), AssociationEndCardinality._0_n, false, true, false, true, null, null, false, false, false, false);
  }

  /**
   * Removes the association that registerAssociation added, found by the same prototype id.
   */
  public void unregisterAssocation(Entity field) {
    ((ModelMetaData) ServiceLocator.getBean("modelMetaData")).removeAssociation("Issue", ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(field, "CustomFieldPrototype")).getId(field));
  }
}
