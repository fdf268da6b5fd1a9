/*
 * A parsed command value that sets a simple custom field on issues. canCreateExecutor accepts a
 * category only if it is a CategorizedCustomField, every selected project uses the field's
 * prototype, and the selected issues are accessible for the prototype's write permission. create
 * returns an executor that shows a localized "set field to value" text. When executed, the
 * executor checks that the issue's project field can be edited and then writes the captured value
 * through the prototype.
 */
package jetbrains.charisma.customfields.simple.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.smartui.commands.BaseCommandExecutor;
import jetbrains.charisma.smartui.commands.ICommandExecutor;
import jetbrains.charisma.smartui.commands.ICommandList;
import jetbrains.charisma.smartui.commands.PredefinedCommandType;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.CategorizedCustomField;
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public abstract class SimpleIssueFieldValue<V> extends BaseFieldValue<V> {

  public SimpleIssueFieldValue(V value, String name, String description, int matchingStart) {
    super(value, name, description, matchingStart);
  }

  public boolean canCreateExecutor(ICommandList commandList, PredefinedCommandType commandType, BaseField category, Context ctx) {
    // Categories that are not custom fields cannot take this value.
    if (!(category instanceof CategorizedCustomField)) return false;
    CategorizedCustomField field = (CategorizedCustomField) category;
    Entity fieldPrototype = field.getCustomFieldPrototype();
    Iterable<Entity> valueUsedInProjects = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(fieldPrototype, "CustomFieldPrototype")).getProjects(fieldPrototype);
    Iterable<Entity> selectedProjects = ctx.getSelectedProjects();
    // Takes the selected projects minus the projects using the field. For example, selected {A, B}
    // with the field used only in {A} leaves {B}, which is not empty, so the result is false.
    if (!(QueryOperations.isEmpty(QueryOperations.<Entity>exclude(selectedProjects, valueUsedInProjects)))) {
      return false;
    }
    // The permission name stored on the prototype is mapped to a Permission constant by name.
    // Enum.valueOf throws for a null name or a name that matches no constant.
    if (!(ctx.isSelectedIssuesAccessible(Enum.valueOf(Permission.class, ((String) PrimitiveAssociationSemantics.get(field.getCustomFieldPrototype(), "writePermissionName", String.class, null))).getOperation()))) {
      return false;
    }
    return true;
  }

  public ICommandExecutor create(ICommandList commandList, PredefinedCommandType commandType, BaseField category, Context ctx) {
    // A non-null category must be a CategorizedCustomField, because it is cast without a check.
    if (category == null) return null;
    final CategorizedCustomField cf = ((CategorizedCustomField) category);
    // The value is captured once when the executor is created, and every executed issue receives
    // that same value.
    final V value = this.getFieldValue();
    return new BaseCommandExecutor() {
      @Override
      public String getDebugDescription() {
        return SimpleIssueFieldValue.this.getName();
      }

      @Override
      public String getPresentation() {
        // The message gets the field's presentation and this value's HTML-escaped name in bold.
        return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SimpleIssueFieldValue.Set_{field}_to_{value}", builderContext, new Object[]{cf.getPresentation(), new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext builderContext) {
                builderContext.append("<span class=\"bold\">");
                builderContext.append(HtmlStringUtil.html(SimpleIssueFieldValue.this.getName()));
                builderContext.append("</span>");
              }
            }});
            builderContext.appendNewLine();
          }
        }, false);
      }

      @Override
      public void execute(Entity issue) {
        // The field is looked up for the issue's own project, and assertCanBeEdited runs before
        // setValue, so an exception from it leaves the issue unchanged.
        Entity prototype = cf.getCustomFieldPrototype();
        ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance((((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getProjectCustomField(AssociationSemantics.getToOne(issue, "project"), prototype)), "ProjectCustomField")).assertCanBeEdited((((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getProjectCustomField(AssociationSemantics.getToOne(issue, "project"), prototype)));
        ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).setValue(issue, value, prototype);
      }

      // Returns the field this executor writes to.
      public BaseField getCategory() {
        return cf;
      }
    };
  }

}
