/*
 * Wraps an integer parsed from a query or command as a field value, whose name is its decimal
 * text. As an ICommandExecutorFactory it first checks, in canCreateExecutor, that the target is a
 * categorized custom field used by all selected projects and that the selected issues are
 * accessible under the field's write permission. create then returns an executor that shows a
 * localized "set field to number" message and writes the number to each issue through the field
 * prototype. getAloneField supplies the integer field type's standalone field from the
 * "integerFieldType" bean.
 */
package jetbrains.charisma.customfields.simple.integer;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.smartui.commands.BaseCommandExecutor;
import jetbrains.charisma.smartui.commands.ICommandExecutor;
import jetbrains.charisma.smartui.commands.ICommandExecutorFactory;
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

import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * A number typed in a query or command for an integer custom field.
 */
public class IntegerFieldValue extends BaseFieldValue<Integer> implements ICommandExecutorFactory {

  public IntegerFieldValue(int value, String description) {
    // The name is the decimal text of the number, so 42 is named "42", and getDebugDescription
    // reports that name.
    super(value, String.valueOf(value), description, 0);
  }

  public BaseField getAloneField() {
    return ((IntegerFieldType) ServiceLocator.getBean("integerFieldType")).getAloneCustomField();
  }

  /**
   * An executor is offered only for categorized custom fields. Every selected project must use
   * this field's prototype, and the selected issues must be accessible under the prototype's write
   * permission.
   */
  public boolean canCreateExecutor(ICommandList commandList, PredefinedCommandType commandType, @Nullable BaseField field, Context ctx) {
    if (!(field instanceof CategorizedCustomField)) {
      return false;
    }
    CategorizedCustomField customField = (CategorizedCustomField) field;
    Entity fieldPrototype = customField.getCustomFieldPrototype();
    // Lists the projects that use this field's prototype. The next step compares them with the
    // current selection.
    final Iterable<Entity> valueUsedInProjects = (((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(fieldPrototype, "CustomFieldPrototype"))).getProjects(fieldPrototype);
    final Iterable<Entity> selectedProjects = ctx.getSelectedProjects();
    // Excluding the field's projects from the selection leaves nothing only when every selected
    // project uses the field.
    if (!QueryOperations.isEmpty(QueryOperations.<Entity>exclude(selectedProjects, valueUsedInProjects))) {
      return false;
    }
    // writePermissionName must name a Permission constant, because Enum.valueOf throws on null or
    // on an unknown name. The permission's operation is what the selected issues are tested
    // against.
    if (!ctx.isSelectedIssuesAccessible(Enum.valueOf(Permission.class, (String) PrimitiveAssociationSemantics.get(customField.getCustomFieldPrototype(), "writePermissionName", String.class, null)).getOperation())) {
      return false;
    }
    return true;
  }

  /**
   * Returns null for a null field. Any field that is not a CategorizedCustomField fails the cast.
   */
  public ICommandExecutor create(ICommandList commandList, PredefinedCommandType commandType, final BaseField field, final Context ctx) {
    if (field == null) {
      return null;
    }
    final CategorizedCustomField cf = (CategorizedCustomField) field;
    // Captured once, so presentation and execution use the same number.
    final Integer value = getFieldValue();

    return new BaseCommandExecutor() {
      public String getDebugDescription() {
        return IntegerFieldValue.this.getName();
      }

      // The field's presentation and the bold number fill the two placeholders of
      // "IntegerFieldValue.Set_{0}_to_{1}". The number is escaped before output.
      public String getPresentation() {
        return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("IntegerFieldValue.Set_{0}_to_{1}", builderContext, new Object[]{cf.getPresentation(), new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext builderContext) {
                builderContext.append("<span class=\"bold\">");
                builderContext.append(HtmlStringUtil.html(String.valueOf(value)));
                builderContext.append("</span>");
              }
            }});
            builderContext.appendNewLine();
          }
        }, false);
      }

      public void execute(Entity issue) {
        final Entity prototype = cf.getCustomFieldPrototype();
        (((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype"))).setValue(issue, value, prototype);
      }

      public BaseField getField() {
        return cf;
      }
    };
  }
}
