/*
 * Applies one add, set or remove command for a custom field to an issue, and builds the text that
 * describes that command. The executor starts with one value, and callers may add more with
 * addValue before calling execute. execute checks that the project's copy of the field can be
 * edited. For a multi-value field it then merges the collected values into the issue's current
 * values or subtracts them. For a single-value field it sets or clears the value. The presentation
 * methods combine the command type, the field's presentation and the value names that
 * filterCreator produces.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.smartui.commands.BaseCommandExecutor;
import jetbrains.charisma.smartui.commands.PredefinedCommandType;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.CategorizedCustomField;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class ComplexCommandExecutor<T extends Entity> extends BaseCommandExecutor {
  protected CategorizedCustomField field;
  protected PredefinedCommandType commandType;
  /**
   * Insertion order is kept, so the single-value branch of execute picks the first value added and
   * getDebugDescription lists names in the order they were added; a value added twice is stored
   * once.
   */
  protected Set<T> values = new LinkedHashSet<T>();
  protected BaseCustomFieldValue<T> filterCreator;

  /**
   * The set is seeded with this first value, so it is never empty when execute runs.
   */
  public ComplexCommandExecutor(CategorizedCustomField field, PredefinedCommandType commandType, T value, BaseCustomFieldValue<T> filterCreator) {
    this.field = field;
    this.commandType = commandType;
    this.filterCreator = filterCreator;
    values.add(value);
  }

  public void addValue(T value) {
    values.add(value);
  }

  @Override
  public BaseField getField() {
    return field;
  }

  public PredefinedCommandType getCommandType() {
    return commandType;
  }

  protected boolean isAdd() {
    // A null command type counts as add, so an executor built without a type sets or adds values
    // rather than clearing them.
    return commandType == null || commandType == PredefinedCommandType.add;
  }

  @Override
  public void execute(Entity issue) {
    CustomFieldPrototypeImpl fieldPrototypeImpl = (CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(field.getCustomFieldPrototype(), "CustomFieldPrototype");
    // The project-level field is looked up from the issue's project and passed to
    // assertCanBeEdited before any value of the issue is written.
    Entity projectCustomField = fieldPrototypeImpl.getProjectCustomField(AssociationSemantics.getToOne(issue, "project"), field.getCustomFieldPrototype());
    ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(projectCustomField, "ProjectCustomField")).assertCanBeEdited(projectCustomField);
    Entity prototype = field.getCustomFieldPrototype();
    // For a single-value field, add writes only the first collected value (in insertion order) and
    // remove writes null, whatever values were collected.
    if (field.isMultivalue()) {
      // The issue's current values are copied into a new local set that shadows the field, so
      // this.values below means the command's values; for example current {A, B} with remove {B}
      // gives {A}, which is written back in one setValue call.
      Set<T> values = SetSequence.fromSetWithValues(new HashSet<T>(), (Iterable<T>) ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getValue(issue, prototype));
      if (isAdd()) {
        values.addAll(this.values);
      } else {
        values.removeAll(this.values);
      }
      ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).setValue(issue, values, prototype);
    } else {
      ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).setValue(issue, isAdd() ? (Entity) SetSequence.fromSet(values).iterator().next() : (Entity) null, prototype);
    }
  }

  @Override
  public String getPresentation() {
    // Remove gets its own clear message for both single- and multi-value fields, listing the value
    // names.
    if (PredefinedCommandType.remove == commandType) {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(("ComplexCommandExecutor.Clear_field_{0}"), new Object[]{getDebugDescription()});
    }
    // For a multi-value field the action word is the capitalized command type name, with add used
    // when the type is null; a single-value field always uses the localized Set word.
    return getPresentation((field.isMultivalue() ? StringUtils.capitalize((commandType == null ? PredefinedCommandType.add.getName() : commandType.getName())) : ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(("ComplexCommandExecutor.Set"), new Object[]{})), field.getPresentation(), getDebugDescription());
  }

  /**
   * The build argument carries the field presentation, and name is HTML-escaped and wrapped in a
   * bold span inside the localized three-part template.
   */
  protected String getPresentation(final String action, final String build, final String name) {
    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      @Override
      public void invoke(TBuilderContext builderContext) {
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ComplexCommandExecutor.{0}_{1}_{2}", builderContext, new Object[]{action, build, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          @Override
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<span class=\"bold\">");
            // Escaping makes a value name that contains markup characters render as plain text
            // inside the bold span.
            builderContext.append(HtmlStringUtil.html(name));
            builderContext.append("</span>");
          }
        }});
      }
    }, false);
  }

  @Override
  public String getDebugDescription() {
    // Each collected value is turned into its display name by filterCreator, and the names are
    // joined with single spaces.
    return IterableUtils.join(SetSequence.fromSet(values).select(new ISelector<T, String>() {
      @Override
      public String select(T it) {
        return filterCreator.getName(it);
      }
    }), " ");
  }
}
