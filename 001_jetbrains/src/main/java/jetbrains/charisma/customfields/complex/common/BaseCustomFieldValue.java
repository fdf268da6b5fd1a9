/*
 * Base for parsed custom-field values that can become commands on the selected issues.
 * canCreateExecutor and create both first pass the field through getCommandField, then resolve it
 * to a categorized custom field. That happens either directly or, for an AloneCustomField, through
 * the prototype that every selected project shares, as found by getCommonPrototype.
 * canCreateExecutorForPrototype allows a command only when no selected project overrides the
 * prototype, every selected project uses this value, and the selected issues allow the prototype's
 * write permission. create either starts a new ComplexCommandExecutor or, for a multivalue field
 * with a matching executor, adds this value to that executor.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.plugins.CustomFieldEditorManager;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.smartui.commands.ICommandExecutor;
import jetbrains.charisma.smartui.commands.ICommandExecutorFactory;
import jetbrains.charisma.smartui.commands.ICommandList;
import jetbrains.charisma.smartui.commands.PredefinedCommandType;
import jetbrains.charisma.smartui.keyword.AloneCustomField;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.CategorizedCustomField;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue;
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldNode;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.suggest.Suggestion;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BaseCustomFieldValue<T extends Entity> extends BaseFieldValue<T> implements ICommandExecutorFactory {
  /**
   * Fixed at construction; getAloneField reads it to find the field used for the suggestion
   * category.
   */
  private CustomFieldType customFieldType;

  protected BaseCustomFieldValue(T fieldValue, int matchingStart, CustomFieldType customFieldType) {
    super(fieldValue, null, null, matchingStart);
    this.customFieldType = customFieldType;
  }

  protected BaseCustomFieldValue(T fieldValue, int matchingStart, CustomFieldType customFieldType, boolean shouldSuggest) {
    super(fieldValue, null, null, matchingStart, shouldSuggest);
    this.customFieldType = customFieldType;
  }

  public BaseField getAloneField() {
    return customFieldType.getAloneCustomField();
  }

  public CustomFieldType getCustomFieldType() {
    return customFieldType;
  }

  public String getName() {
    return getName((T) getFieldValue());
  }

  protected abstract String getName(T value);

  public boolean canCreateExecutor(ICommandList commandList, PredefinedCommandType commandType, BaseField field, final Context ctx) {
    // The branch below depends on the field returned by getCommandField, not on the argument as
    // passed.
    field = getCommandField(field);

    if (field instanceof AloneCustomField) {
      final Entity prototype = getCommonPrototype(((AloneCustomField) field), ctx);
      // If the selected projects share no common prototype, no executor can be offered for this
      // field.
      return !EntityOperations.equals(prototype, null) && canCreateExecutorForPrototype(ctx, prototype);
    } else {
      // Any other field type yields false.
      return field instanceof CategorizedCustomField && canCreateExecutorForPrototype(ctx, ((CategorizedCustomField) field).getCustomFieldPrototype());
    }
  }

  public Suggestion getSuggestion(@Nullable final Context context, String query, int start, int end) {
    // The matched range starts at matchingStart and runs for the query's length: matchingStart 3
    // with query "abc" gives 3 to 6.
    Suggestion suggestion = new Suggestion(getName(), getDescription(), start, end, matchingStart, matchingStart + query.length(), getSuggestionType()) {
      @Override
      public String calculateCategoryName() {
        BaseField field = BaseCustomFieldValue.this.getAloneField();
        // A category name is produced only for an AloneCustomField and a non-null context;
        // otherwise it is null.
        if (field instanceof AloneCustomField && context != null) {
          return (String) PrimitiveAssociationSemantics.get(BaseCustomFieldValue.this.getCommonPrototype(((AloneCustomField) field), context), "name", String.class, null);
        }
        return null;
      }
    };
    suggestion.setMultiValueDescription(getMultiValueDescription());
    return suggestion;
  }

  public abstract Iterable<Entity> getProjectsUsingValue(final Entity fieldPrototype);

  @Nullable
  protected Entity getCommonPrototype(@NotNull AloneCustomField field, @NotNull Context ctx) {
    final Set<Entity> selectedProjects = ctx.getSelectedProjects();
    int selectedProjectsSize = QueryOperations.getSize(selectedProjects);
    Iterable<Entity> projectCustomFields = field.getReadPermittedProjectCustomFields(this);
    // With exactly one selected project, the prototype comes straight from that project's readable
    // custom field; zero or several projects take the grouping path.
    if (selectedProjectsSize == 1) {
      Entity selectedProject = QueryOperations.getFirst(selectedProjects);
      return AssociationSemantics.getToOne(QueryOperations.getFirst(QueryOperations.query(projectCustomFields, "ProjectCustomField", new LinkEqual("project", selectedProject))), "prototype");
    } else {
      // group the selected projects by the prototype their custom field uses
      final Map<Entity, Set<Entity>> map = MapSequence.fromMap(new LinkedHashMap<Entity, Set<Entity>>(16, (float) 0.75, false));
      // Only project custom fields belonging to a selected project are grouped.
      for (final Entity projectCustomField : Sequence.fromIterable(projectCustomFields).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return QueryOperations.contains(selectedProjects, AssociationSemantics.getToOne(it, "project"));
        }
      })) {
        Set<Entity> projects = MapSequence.fromMap(map).get(AssociationSemantics.getToOne(projectCustomField, "prototype"));
        // The first project seen for a prototype creates that prototype's set.
        if (projects == null) {
          projects = SetSequence.fromSet(new HashSet<Entity>());
          MapSequence.fromMap(map).put(AssociationSemantics.getToOne(projectCustomField, "prototype"), projects);
        }
        SetSequence.fromSet(projects).addElement(AssociationSemantics.getToOne(projectCustomField, "project"));
      }
      // a prototype is common only if it covers every selected project
      for (Entity customFieldPrototype : SetSequence.fromSet(MapSequence.fromMap(map).keySet())) {
        if (SetSequence.fromSet(MapSequence.fromMap(map).get(customFieldPrototype)).containsSequence(SetSequence.fromSet(selectedProjects))) {
          return customFieldPrototype;
        }
      }
      // This also covers an empty selection, because no project custom field passes the filter and
      // the map stays empty.
      return null;
    }
  }

  protected boolean canCreateExecutorForPrototype(Context ctx, final Entity fieldPrototype) {
    // Every selected project must leave this prototype's editor not overridden.
    if (!ctx.allSelectedProjects(new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
      public Boolean invoke(Entity project) {
        CustomFieldEditorManager customFieldEditorManager = (CustomFieldEditorManager) ServiceLocator.getBean("customFieldEditorManager");
        return !customFieldEditorManager.isOverriden(project, fieldPrototype);
      }
    })) {
      return false;
    }

    Iterable<Entity> projectsUsingValueForPrototype = getProjectsUsingValue(fieldPrototype);
    Iterable<Entity> selectedProjects = ctx.getSelectedProjects();
    // Removing the projects that use the value leaves any selected project that lacks it. For
    // example, selected {A, B} with users {A} leaves {B}, which gives false.
    if (!QueryOperations.isEmpty(QueryOperations.exclude(selectedProjects, projectsUsingValueForPrototype))) {
      return false;
    }

    // writePermissionName must be the name of a Permission constant, otherwise Enum.valueOf
    // throws. The result then depends on whether all selected issues allow that permission's
    // operation.
    return ctx.isSelectedIssuesAccessible(Enum.valueOf(Permission.class, (String) PrimitiveAssociationSemantics.get(fieldPrototype, "writePermissionName", String.class, null)).getOperation());
  }

  public ICommandExecutor create(ICommandList commandList, PredefinedCommandType commandType, @Nullable BaseField field, Context ctx) {
    field = getCommandField(field);
    CategorizedCustomField cf = null;
    if (field instanceof AloneCustomField) {
      final Entity prototype = getCommonPrototype(((AloneCustomField) field), ctx);
      // The prefix trees map the common prototype to its keyword node, and that node's field
      // becomes the categorized field.
      CustomFieldNode node = CustomFieldNode.findKeyWord(((PrefixTrees) ServiceLocator.getBean("prefixTrees")), prototype);
      cf = (node != null ? node.getField() : null);
    } else if (field instanceof CategorizedCustomField) {
      cf = ((CategorizedCustomField) field);
    }
    if (cf == null) {
      // No categorized field could be resolved, so no executor is returned.
      return null;
    }

    ComplexCommandExecutor<T> ce = (ComplexCommandExecutor<T>) commandList.getCommandExecutor(cf);
    // A new executor is created when cf has none yet, when cf is single-valued, or when the
    // existing executor's command type differs from this one.
    if (ce == null || !(cf.isMultivalue()) || !(compareCommandTypes(ce.getCommandType(), commandType))) {
      return createCommandExecutor(cf, commandType);
    } else {
      // The value is merged into the existing multivalue executor, so null is returned and no
      // second executor is created.
      ce.addValue((T) getFieldValue());
      return null;
    }
  }

  /**
   * The default executor starts with this value and uses this object as its factory; subclasses
   * may override it.
   */
  protected ComplexCommandExecutor<T> createCommandExecutor(CategorizedCustomField field, PredefinedCommandType commandType) {
    return new ComplexCommandExecutor<T>(field, commandType, (T) this.getFieldValue(), this);
  }
}
