/*
 * Moves stored Agile boards from a single-project layout to a multi-project one in three separate
 * transactions, then saves this refactoring as applied. The first pass rewrites each board:
 * project-level field links become prototype links, projects come from the version bundle's
 * usages, and state columns and hidden states are rebuilt by name. The second pass turns each
 * sprint's version link into a plain version name. The third pass gives each state sort order a
 * swimlane id and points its state at a board column instead of a field.
 */
package jetbrains.youtrack.agile.refactoring;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.customfields.complex.common.BundleProjectCustomFieldImpl;
import jetbrains.charisma.customfields.complex.common.FieldBundleImpl;
import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.AgileExt;
import jetbrains.youtrack.agile.common.persistence.AgileImpl;
import jetbrains.youtrack.agile.common.persistence.FieldBasedColorCodingImpl;
import jetbrains.youtrack.agile.common.persistence.IssueBasedSwimlaneSettingsImpl;
import jetbrains.youtrack.agile.common.persistence.IssueExt;

public class AgileEnhancementRefactoring_JT_16815 extends Refactoring {

  public AgileEnhancementRefactoring_JT_16815() {
  }

  public void apply(final Entity metaData) {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        for (Entity agile : Sequence.fromIterable(QueryOperations.queryGetAll("Agile"))) {
          // The old project is read here because processAgileBoard clears the project link, and
          // processAgileBoardStateColumns still needs it to find the state field's project custom
          // field.
          Entity oldProject = DnqUtils.cast(AssociationSemantics.getToOne(agile, "project"), "Project");
          // processAgileBoard must run first: it sets statePrototype, which
          // processAgileBoardStateColumns reads to find the bundle of states.
          processAgileBoard(agile);
          processAgileBoardStateColumns(agile, oldProject);
        }
      }
    });

    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        for (Entity sprint : Sequence.fromIterable(QueryOperations.queryGetAll("Sprint"))) {
          processSprint(sprint);
        }
      }
    });

    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        for (Entity sortOrder : Sequence.fromIterable(QueryOperations.queryGetAll("StateSortOrder"))) {
          Entity feature = AssociationSemantics.getToOne(sortOrder, "feature");
          // The swimlane id is the feature issue's local id as a Long; sort orders without a
          // feature get -1.
          if (!(EntityOperations.equals(feature, null))) {
            PrimitiveAssociationSemantics.set(sortOrder, "swimlaneId", Long.valueOf(IssueExt.getLocalId(DnqUtils.cast(feature, "Issue"))), Long.class);
          } else {
            PrimitiveAssociationSemantics.set(sortOrder, "swimlaneId", -1, Long.class);
          }
          // The feature link is cleared only after its id is copied, so the swimlane survives as a
          // number.
          DirectedAssociationSemantics.setToOne(sortOrder, "feature", null);
          // processSortOrder then swaps the state field for the board column of the same name.
          processSortOrder(sortOrder);
        }
      }
    });

    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metaData, "ApplicationMetaData")).saveAsAppliedRefactoring(this.getName(), metaData);
  }

  /**
   * Creates a board column for each element name in the bundle of the state field's project custom
   * field. That field is found through statePrototype and the old project. It then hands the names
   * of the board's hidden state fields to AgileExt.setHiddenSates.
   */
  private void processAgileBoardStateColumns(final Entity agile, Entity oldProject) {
    Entity customField = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(agile, "statePrototype"), "CustomFieldPrototype")).getProjectCustomField(oldProject, AssociationSemantics.getToOne(agile, "statePrototype"));
    Sequence.fromIterable(((FieldBundleImpl) DnqUtils.getPersistentClassInstance(DnqUtils.cast(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(customField, "ProjectCustomField")).getBundle(customField), "FieldBundle"), "FieldBundle")).getElements(DnqUtils.cast(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(customField, "ProjectCustomField")).getBundle(customField), "FieldBundle"))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity element) {
        ((AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile")).getOrCreateColumn((String) PrimitiveAssociationSemantics.get(element, "name", String.class, null), agile);
      }
    });
    final List<String> hiddenStates = ListSequence.fromList(new ArrayList<String>());
    for (Entity hiddenState : Sequence.fromIterable(AssociationSemantics.getToMany(agile, "hiddenStates"))) {
      ListSequence.fromList(hiddenStates).addElement((String) PrimitiveAssociationSemantics.get(DnqUtils.cast(hiddenState, "Field"), "name", String.class, null));
    }
    AgileExt.setHiddenSates(agile, hiddenStates);
  }

  /**
   * Rewrites one board's settings: each project-level field link is read first, then cleared, and
   * the matching prototype link is set in its place.
   */
  private void processAgileBoard(Entity agile) {
    // All old links are captured into locals before any is cleared below; reading them afterwards
    // would give null.
    Entity stateField = DnqUtils.cast(AssociationSemantics.getToOne(AssociationSemantics.getToOne(agile, "stateField"), "prototype"), "CustomFieldPrototype");
    Entity versionProjectField = DnqUtils.cast(AssociationSemantics.getToOne(agile, "versionField"), "BundleProjectCustomField");
    Entity versionField = DnqUtils.cast(AssociationSemantics.getToOne(versionProjectField, "prototype"), "CustomFieldPrototype");
    // Time, color and swimlane type fields may be unset, so getNullablePrototype returns null for
    // them instead of following an empty link.
    Entity timeField = getNullablePrototype(agile, "timeField");
    Entity colorField = getNullablePrototype(agile, "colorField");
    Entity swimlaneTypeField = getNullablePrototype(agile, "swimlaneTypeField");
    // The name falls back to IssueFolderImpl.getNullName() when unset. It is read before the
    // project link is cleared because it becomes the board name.
    final String oldProjectName = (String) PrimitiveAssociationSemantics.get(DnqUtils.cast(AssociationSemantics.getToOne(agile, "project"), "Project"), "name", String.class, IssueFolderImpl.getNullName());
    DirectedAssociationSemantics.setToOne(agile, "project", null);
    // Each usage returned for the version field's bundle is added to the board's projects link.
    Sequence.fromIterable((((BundleImpl) DnqUtils.getPersistentClassInstance(((BundleProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(versionProjectField, "BundleProjectCustomField")).getBundle(versionProjectField), "Bundle")).getUsages(((BundleProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(versionProjectField, "BundleProjectCustomField")).getBundle(versionProjectField)))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity __addallit__) {
        DirectedAssociationSemantics.createToMany(agile, "projects", __addallit__);
      }
    });
    PrimitiveAssociationSemantics.set(agile, "visibleForProjectBased", true, Boolean.class);
    PrimitiveAssociationSemantics.set(agile, "updateableByProjectBased", true, Boolean.class);
    // Slashes are removed: a project named "A/B" gives "AB", and a name of only "/" becomes empty
    // and falls to the default below.
    PrimitiveAssociationSemantics.set(agile, "name", oldProjectName.replaceAll("/", ""), String.class);
    // A null or empty name gets the fixed default "Agile Board".
    if (isEmpty_3sqm3s_a0q0c((String) PrimitiveAssociationSemantics.get(agile, "name", String.class, null))) {
      PrimitiveAssociationSemantics.set(agile, "name", "Agile Board", String.class);
    }
    DirectedAssociationSemantics.setToOne(agile, "stateField", null);
    DirectedAssociationSemantics.setToOne(agile, "statePrototype", stateField);
    DirectedAssociationSemantics.setToOne(agile, "versionField", null);
    DirectedAssociationSemantics.setToOne(agile, "versionPrototype", versionField);
    DirectedAssociationSemantics.setToOne(agile, "timeField", null);
    DirectedAssociationSemantics.setToOne(agile, "timePrototype", timeField);
    DirectedAssociationSemantics.setToOne(agile, "colorField", null);
    // Color coding is created only when the board had a color field.
    if (!(EntityOperations.equals(colorField, null))) {
      AggregationAssociationSemantics.setOneToOne(agile, "colorCoding", "agile", FieldBasedColorCodingImpl.constructor(colorField));
    }
    // With a swimlane type field, a settings aggregate is attached, linked to the prototype and
    // filled with the names of the chosen swimlane values. Only then is the old field link
    // cleared.
    if (!(EntityOperations.equals(swimlaneTypeField, null))) {
      Entity settings = IssueBasedSwimlaneSettingsImpl.constructor(swimlaneTypeField);
      AggregationAssociationSemantics.setOneToOne(agile, "swimlaneSettings", "parent", settings);
      DirectedAssociationSemantics.setToOne(settings, "field", swimlaneTypeField);
      final List<String> valueNames = ListSequence.fromList(new ArrayList<String>());
      for (Entity v : Sequence.fromIterable(AssociationSemantics.getToMany(agile, "swimlaneTypeValue"))) {
        ListSequence.fromList(valueNames).addElement((String) PrimitiveAssociationSemantics.get(DnqUtils.cast(v, "Field"), "name", String.class, null));
      }
      ((IssueBasedSwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(settings, "IssueBasedSwimlaneSettings")).setValues(valueNames, settings);
      DirectedAssociationSemantics.setToOne(agile, "swimlaneTypeField", null);
    }
  }

  /**
   * Follows the named link to a ProjectCustomField and returns its prototype, or null when the
   * link is empty.
   */
  private Entity getNullablePrototype(final Entity agile, final String fieldName) {
    Entity result = null;
    final Entity projectCustomField = DnqUtils.cast(AssociationSemantics.getToOne(agile, fieldName), "ProjectCustomField");
    if (!(EntityOperations.equals(projectCustomField, null))) {
      result = AssociationSemantics.getToOne(projectCustomField, "prototype");
    }
    return result;
  }

  /**
   * When a sprint has a version, its name is copied into versionName and the link is dropped;
   * sprints without one are left unchanged.
   */
  public void processSprint(Entity sprint) {
    Entity version = DnqUtils.cast(AssociationSemantics.getToOne(sprint, "version"), "ProjectVersion");
    if (!(EntityOperations.equals(version, null))) {
      PrimitiveAssociationSemantics.set(sprint, "versionName", (Comparable) PrimitiveAssociationSemantics.get(version, "name", String.class, null), String.class);
      DirectedAssociationSemantics.setToOne(sprint, "version", null);
    }
  }

  /**
   * The column is found or created by the field's name on the board reached through the sort
   * order's sprint.
   */
  public void processSortOrder(Entity order) {
    Entity field = DnqUtils.cast(AssociationSemantics.getToOne(order, "state"), "Field");
    Entity column = ((AgileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(AssociationSemantics.getToOne(order, "sprint"), "agile"), "Agile")).getOrCreateColumn((String) PrimitiveAssociationSemantics.get(field, "name", String.class, null), AssociationSemantics.getToOne(AssociationSemantics.getToOne(order, "sprint"), "agile"));
    DirectedAssociationSemantics.setToOne(order, "state", column);
  }

  /**
   * True for null or a zero-length string; a string of spaces counts as non-empty.
   */
  public static boolean isEmpty_3sqm3s_a0q0c(String value) {
    return value == null || value.length() == 0;
  }
}
