/*
 * Rewrites stored data for enumeration fields and bundles. apply moves each EnumField's "value"
 * into "name". It then relinks, for three bundle types, every child reached through the old
 * parent-to-children link under the common "children"/"bundle" aggregation, and finally records
 * the refactoring as applied.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.GetAll;
import jetbrains.exodus.query.QueryEngine;
import jetbrains.exodus.query.StaticTypedIterableDecorator;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringRenameValuePropertyToNameProperty extends Refactoring {

  @Override
  public void apply(Entity context) {
    Iterable<Entity> enumFields = QueryOperations.<String>queryGetAll("EnumField");
    for (Entity enumField : Sequence.fromIterable(enumFields).toListSequence()) {
      String value = (String) PrimitiveAssociationSemantics.<Entity, String>get(enumField, "value", String.class, null);
      // Only non-null values are moved; a field without a value keeps its current name.
      if (value != null) {
        PrimitiveAssociationSemantics.<Entity, String>set(enumField, "name", value, String.class);
        // The old property is cleared so the text is held only in "name".
        PrimitiveAssociationSemantics.<Entity, String>set(enumField, "value", null);
      }
    }
    renameBundleLinks("StatesBundle", "State", "stateBundle", "states");
    renameBundleLinks("EnumFieldsBundle", "EnumField", "parent", "children");
    renameBundleLinks("ProjectVersionsBundle", "ProjectVersion", "bundle", "versions");

    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(context, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), context);
  }

  /**
   * Maps each bundle's old link names onto the fixed new pair, "children" from the bundle and
   * "bundle" from the child; for StatesBundle, the entities under "states" become its "children".
   */
  private void renameBundleLinks(String parentClass, String childClass, String oldChildrenToParentLink, String oldParentToChildrenLink) {
    renameParentToChildAssociation(parentClass, childClass, oldParentToChildrenLink, "children", oldChildrenToParentLink, "bundle");
  }

  /**
   * Each parent's children under the old link are read as a typed childClass query and copied to a
   * list before relinking. Each child then gets one setManyToOne call with that parent, so a
   * bundle with five states yields five calls.
   */
  private void renameParentToChildAssociation(String parentClass, String childClass, String oldParentToChildLink, String newParentToChildLink, String oldChildToParentLink, String newChildToParentLink) {
    Iterable<Entity> bundles = QueryOperations.<String>queryGetAll(parentClass);
    for (Entity stateBundle : Sequence.fromIterable(bundles).toListSequence()) {
      for (Entity state : Sequence.fromIterable(QueryOperations.<String>query(new StaticTypedIterableDecorator(childClass, AssociationSemantics.<Entity>getToMany(stateBundle, oldParentToChildLink), ((QueryEngine) ServiceLocator.<QueryEngine>getBean("queryEngine"))), childClass, new GetAll())).toListSequence()) {
        AggregationAssociationSemantics.<Entity, Entity>setManyToOne(stateBundle, newParentToChildLink, newChildToParentLink, state);
      }
    }
  }
}
