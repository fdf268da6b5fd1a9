/*
 * Represents "this custom field is empty in this project" both as a search value and as a command
 * that clears the field. Its option text is the field's null-value text. Its description is a
 * localized message naming the prototype and the project's short name. canCreateExecutor allows
 * clearing only under strict conditions: one matching project is selected, the field matches, no
 * project overrides the editor, and the user has write permission. create then builds an executor
 * that sets an empty value list.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Collections;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.plugins.CustomFieldEditorManager;
import jetbrains.charisma.smartui.commands.BaseCommandExecutor;
import jetbrains.charisma.smartui.commands.ICommandExecutor;
import jetbrains.charisma.smartui.commands.ICommandExecutorFactory;
import jetbrains.charisma.smartui.commands.ICommandList;
import jetbrains.charisma.smartui.commands.PredefinedCommandType;
import jetbrains.charisma.smartui.keyword.BaseCustomField;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.CategorizedCustomField;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.Nullable;

public class EmptyCustomFieldValue extends BaseFieldValue<Entity> implements ICommandExecutorFactory {

  public EmptyCustomFieldValue(Entity projectCustomField, int matchingStart) {
    // Arguments to the base, in order: the project custom field, its nullValueText, the localized
    // description, and the match start passed in.
    super(projectCustomField, (String) PrimitiveAssociationSemantics.get(projectCustomField, "nullValueText", String.class, null), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EmptyCustomFieldValue.undefined_{field_prototype_name}_in_{project}", new Object[]{((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(projectCustomField, "prototype"), "AbstractCustomFieldPrototype")).getNamePresentation(AssociationSemantics.getToOne(projectCustomField, "prototype")), PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(projectCustomField, "project"), "shortName", String.class, null)}), matchingStart);
  }

  public String getMultiValueDescription() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EmptyCustomFieldValue.undefined_value_in_several_projects", new Object[0]);
  }

  public BaseField getAloneField() {
    // The alone field comes from the prototype's type, not from this particular project field.
    return ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(getFieldValue(), "prototype"), "AbstractCustomFieldPrototype")).getType(AssociationSemantics.getToOne(getFieldValue(), "prototype")).getAloneCustomField();
  }

  public boolean canCreateExecutor(ICommandList commandList, PredefinedCommandType commandType, @Nullable BaseField field, Context ctx) {
    field = getCommandField(field);
    Iterable<Entity> selectedProjects = ctx.getSelectedProjects();
    Entity selectedProject = QueryOperations.getFirst(selectedProjects);
    // True only when the first selected project is this value's project and nothing follows it.
    // For example, a selection of just that project passes, but that project plus one more fails
    // because skip(1) is not empty.
    boolean singleProject = EntityOperations.equals(selectedProject, AssociationSemantics.getToOne(getFieldValue(), "project")) && QueryOperations.isEmpty(QueryOperations.skip(selectedProjects, 1));
    if (singleProject) {
      // Only categorized fields are checked against this value's prototype; other field kinds skip
      // this step.
      if (field instanceof CategorizedCustomField) {
        CategorizedCustomField parserCustomField = (CategorizedCustomField) field;
        if (!EntityOperations.equals(parserCustomField.getCustomFieldPrototype(), AssociationSemantics.getToOne(getFieldValue(), "prototype"))) {
          return false;
        }
      }
      // Refuses if any selected project overrides the editor for this prototype, according to the
      // customFieldEditorManager bean.
      if (!ctx.allSelectedProjects(new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
        public Boolean invoke(Entity project) {
          return !((CustomFieldEditorManager) ServiceLocator.getBean("customFieldEditorManager")).isOverriden(project, AssociationSemantics.getToOne(EmptyCustomFieldValue.this.getFieldValue(), "prototype"));
        }
      })) {
        return false;
      }
      // The field must be a BaseCustomField, and the user needs the prototype's write operation on
      // the selected issues; otherwise the result is false.
      if (field instanceof BaseCustomField) {
        return ctx.isSelectedIssuesAccessible(Enum.valueOf(Permission.class, (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(getFieldValue(), "prototype"), "writePermissionName", String.class, null)).getOperation());
      }
      return false;
    }
    return false;
  }

  public ICommandExecutor create(ICommandList commandList, PredefinedCommandType commandType, @Nullable BaseField field, Context ctx) {
    return new BaseCommandExecutor() {
      public String getDebugDescription() {
        return EmptyCustomFieldValue.this.getName();
      }

      public String getPresentation() {
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EmptyCustomFieldValue.Clear_{0}_value", new Object[]{((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(EmptyCustomFieldValue.this.getFieldValue(), "prototype"), "AbstractCustomFieldPrototype")).getNamePresentation(AssociationSemantics.getToOne(EmptyCustomFieldValue.this.getFieldValue(), "prototype"))});
      }

      public void execute(Entity issue) {

        Entity prototype = AssociationSemantics.getToOne(EmptyCustomFieldValue.this.getFieldValue(), "prototype");
        ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).setValues(issue, Sequence.fromIterable(Collections.emptyList()), prototype);
      }
    };
  }

  @Nullable
  public static IFieldValue findKeyWord(PrefixTrees keyWordBundle, Entity field) {
    // Looks up by the field's null-value text in the EMPTY_CUSTOM_FIELD tree, the same key and
    // tree that EmptyCustomFieldInstaller uses to register it.
    return findKeyWord(keyWordBundle, jetbrains.charisma.smartui.parser.filterCreator.EmptyCustomFieldValue.class, (String) PrimitiveAssociationSemantics.get(field, "nullValueText", String.class, null), "EMPTY_CUSTOM_FIELD", field);
  }
}
