/*
 * Stores a single enum value per issue as a directed to-one link from the issue to an EnumField
 * entity, where the link name is the id of the field prototype. getValue and setValue read and
 * write that link, getValues and setValues adapt it to collections of zero or one item, and
 * filterIssues queries on it. registerAssociation declares the link in the model metadata and
 * unregisterAssocation removes it, both using the same prototype id as the link name.
 */
package jetbrains.charisma.customfields.complex.enumeration;

import com.jetbrains.teamsys.database.AssociationEndCardinality;
import com.jetbrains.teamsys.database.AssociationType;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.ModelMetaData;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Collections;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.plugins.CustomFieldWrapper;
import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldKeyWordInstaller;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class SingleEnumFieldType extends EnumCustomFieldType<Entity> {

  @Override
  public void install(KeyWordBundle bundle) {
    // The shared enum keywords are installed first; the installer then only needs toField, which
    // wraps each field prototype in a ParserSingleEnumField.
    EnumFieldFilterCreator.installKeyWords(bundle);

    CustomFieldKeyWordInstaller<ParserSingleEnumField> installer = new CustomFieldKeyWordInstaller<ParserSingleEnumField>(bundle, this) {
      @Override
      protected ParserSingleEnumField toField(Entity prototype) {
        return new ParserSingleEnumField(prototype);
      }
    };

    installer.installAndListen();
  }

  @Override
  public CustomFieldWrapper getFieldWrapper(Entity issue, Entity customField) {
    return new SingleEnumFieldWrapper(issue, customField);
  }

  @Override
  public void setValue(Entity parentEntity, Entity fieldPrototype, Entity value) {

    DirectedAssociationSemantics.setToOne(parentEntity, (((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(fieldPrototype, "CustomFieldPrototype")).getId(fieldPrototype)), value);
  }

  @Override
  public void setValues(Entity parentEntity, Entity fieldPrototype, Iterable<Object> values) {

    // Only the first value is used and any further values are ignored; the value is cast to
    // EnumField before it is stored.
    Object value = Sequence.fromIterable(values).first();
    setValue(parentEntity, fieldPrototype, DnqUtils.cast(value, "EnumField"));
  }

  @Override
  public Entity getValue(Entity parentEntity, Entity fieldPrototype) {

    Entity res = AssociationSemantics.<Entity>getToOne(parentEntity, (((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(fieldPrototype, "CustomFieldPrototype")).getId(fieldPrototype)));
    return DnqUtils.cast(res, "EnumField");
  }

  @Override
  public Iterable<Object> getValues(Entity parentEntity, Entity fieldPrototype) {

    // Yields one element when the link is set and an empty sequence otherwise, so an issue with no
    // value gives an empty list rather than a list holding null.
    Entity value = getValue(parentEntity, fieldPrototype);
    if (!(EntityOperations.equals(value, null))) {
      return Sequence.<Object>singleton(value);
    }
    return Sequence.<Object>fromIterable(Collections.<Object>emptyList());
  }

  @Override
  public Iterable<Entity> filterIssues(Iterable<Entity> issues, Entity fieldPrototype, Entity value) {

    // Keeps the issues whose link, named by the prototype id, equals value, expressed as a query
    // tree over the given issues.
    return new TreeKeepingEntityIterable(issues, "Issue", new QueryTree.LinkEqual((((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(fieldPrototype, "CustomFieldPrototype")).getId(fieldPrototype)), value));
  }

  /**
   * The link is declared from Issue to EnumField with cardinality zero-or-one, which matches the
   * single value stored per issue.
   */
  @Override
  public void registerAssociation(Entity prototype) {

    ((ModelMetaData) ServiceLocator.getBean("modelMetaData")).addAssociation("Issue", "EnumField", AssociationType.Directed, (((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getId(prototype)), AssociationEndCardinality._0_1, false, true, false, true, null, null, false, false, false, false);
  }

  @Override
  public void unregisterAssocation(Entity prototype) {

    ((ModelMetaData) ServiceLocator.getBean("modelMetaData")).removeAssociation("Issue", (((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getId(prototype)));
  }
}
