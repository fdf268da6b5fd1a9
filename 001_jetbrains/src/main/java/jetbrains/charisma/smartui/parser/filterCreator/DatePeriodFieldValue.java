/*
 * Wraps a date period as a search value for the updated, created, resolved and commented-at issue
 * fields, and as a command that writes a date into a custom field. The public single and range
 * filter and match methods all pass through two private dispatchers, which pick the issue
 * attribute from the filter group. The range variants first join this period with the right-hand
 * one into a RangeDatePeriod. Names are rendered in the current user's time zone. For commands,
 * canCreateExecutor checks the selected projects and the write permission, and create then builds
 * an executor that stores the period's start.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.HashSet;
import java.util.TimeZone;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.smartui.commands.BaseCommandExecutor;
import jetbrains.charisma.smartui.commands.ICommandExecutor;
import jetbrains.charisma.smartui.commands.ICommandExecutorFactory;
import jetbrains.charisma.smartui.commands.ICommandList;
import jetbrains.charisma.smartui.commands.PredefinedCommandType;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.CategorizedCustomField;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.parser.date.DatePeriod;
import jetbrains.charisma.smartui.parser.date.RangeDatePeriod;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.baseLanguage.dates.runtime.PredefinedFormats;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public abstract class DatePeriodFieldValue<T extends DatePeriod> extends BaseFieldValue<T> implements PredefinedFieldRangeValue, ICommandExecutorFactory {
  /**
   * Only these four fields make acceptsPredefinedField return true. A filter group outside this
   * set makes both private dispatchers below return null.
   */
  private static final Iterable<PredefinedField> ACCEPTABLE_FIELDS = SetSequence.<PredefinedField>fromSetAndArray(new HashSet<PredefinedField>(), PredefinedField.UPDATED, PredefinedField.CREATED, PredefinedField.RESOLVED, PredefinedField.COMMENTED_AT);

  protected DatePeriodFieldValue(T period) {
    // Passes null for both text arguments and 0 for the last one; getName and getDescription below
    // take their text from the period instead.
    super(period, null, null, 0);
  }

  public BaseField getAloneField() {
    return PredefinedField.UPDATED;
  }

  public String getName() {
    // The name depends on the current user's time zone, so the same period can read differently
    // for different users.
    return getFieldValue().getName(getTimeZone());
  }

  public TimeZone getTimeZone() {
    // Resolves the current resident on each call and converts that user's stored time zone to a
    // java.util.TimeZone.
    return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident()).toTimeZone();
  }

  public String getDescription() {
    return getFieldValue().getDescription();
  }

  public String getTooltip(BaseField filterGroup) {
    return getDescription();
  }

  public boolean acceptsPredefinedField(Context context, Context.Activity activity, Iterable<Entity> projects, PredefinedField field) {
    return Sequence.<PredefinedField>fromIterable(ACCEPTABLE_FIELDS).contains(field);
  }

  /**
   * @return all the issues, filtered by the given period.
   */
  public Iterable<Entity> filter(PredefinedField filterGroup, Context context, Entity me) {
    // Uses the stored period; getIssueRange below uses this same path with a combined range.
    return this.filter(filterGroup, this.getFieldValue(), me);
  }

  public Boolean matchesIssue(Entity it, PredefinedField filterGroup, Context context, Entity me) {
    return this.matchesIssue(it, filterGroup, this.getFieldValue(), me);
  }

  public Iterable<Entity> getIssueRange(PredefinedField filterGroup, IFieldValue right, Context context, Entity me) {
    // Only another date period can close a range. Any other right-hand value gives null, not an
    // empty result, so callers must handle null.
    if (right instanceof DatePeriodFieldValue) {
      DatePeriodFieldValue<?> r = ((DatePeriodFieldValue<?>) right);
      // This value becomes the lower end and the right-hand value the upper end of the combined
      // period.
      DatePeriod range = new RangeDatePeriod(this.getFieldValue(), r.getFieldValue());
      return this.filter(filterGroup, range, me);
    }
    return null;
  }

  public Boolean matchesIssueRange(Entity it, PredefinedField filterGroup, IFieldValue right, Context context, Entity me) {
    if (right instanceof DatePeriodFieldValue) {
      DatePeriodFieldValue<?> r = ((DatePeriodFieldValue<?>) right);
      DatePeriod range = new RangeDatePeriod(this.getFieldValue(), r.getFieldValue());
      return this.matchesIssue(it, filterGroup, range, me);
    }
    return null;
  }

  /**
   * Each branch starts from all Issue entities and narrows them by the period. COMMENTED_AT goes
   * through IssueCommentImpl instead of a period method. An unlisted group yields null.
   */
  private Iterable<Entity> filter(PredefinedField filterGroup, DatePeriod period, Entity me) {
    if (PredefinedField.UPDATED.equals(filterGroup)) {
      return period.filterByUpdated(QueryOperations.<Entity>queryGetAll("Issue"), me);
    } else if (PredefinedField.CREATED.equals(filterGroup)) {
      return period.filterByCreated(QueryOperations.<Entity>queryGetAll("Issue"), me);
    } else if (PredefinedField.RESOLVED.equals(filterGroup)) {
      return period.filterByResolved(QueryOperations.<Entity>queryGetAll("Issue"), me);
    } else if (PredefinedField.COMMENTED_AT.equals(filterGroup)) {
      return IssueCommentImpl.whereCommentedAt(QueryOperations.<Entity>queryGetAll("Issue"), period, me);
    } else {
      return null;
    }
  }

  /**
   * The per-issue form of the filter above. It reads the Long timestamp property named after the
   * group and lets the period test it. For example, CREATED reads "created". COMMENTED_AT and
   * unlisted groups behave as they do in filter.
   */
  private Boolean matchesIssue(Entity it, PredefinedField filterGroup, DatePeriod period, Entity me) {
    if (PredefinedField.UPDATED.equals(filterGroup)) {
      return period.matches((Long) PrimitiveAssociationSemantics.get(it, "updated", null));
    } else if (PredefinedField.CREATED.equals(filterGroup)) {
      return period.matches((Long) PrimitiveAssociationSemantics.get(it, "created", null));
    } else if (PredefinedField.RESOLVED.equals(filterGroup)) {
      return period.matches((Long) PrimitiveAssociationSemantics.get(it, "resolved", null));
    } else if (PredefinedField.COMMENTED_AT.equals(filterGroup)) {
      return IssueCommentImpl.isCommentedAt(it, period, me);
    } else {
      return null;
    }
  }

  public boolean canCreateExecutor(@NotNull ICommandList commandList, @Nullable PredefinedCommandType commandType, @Nullable BaseField field, @NotNull Context ctx) {

    // The date can only be written into a categorized custom field; any other field, or null,
    // refuses the command.
    if (!(field instanceof CategorizedCustomField)) {
      return false;
    }

    final Entity fieldPrototype = ((CategorizedCustomField) field).getCustomFieldPrototype();
    Iterable<Entity> valueUsedInProjects = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(fieldPrototype, "CustomFieldPrototype")).getProjects(fieldPrototype);
    Iterable<Entity> selectedProjects = ctx.getSelectedProjects();

    // exclude keeps the selected projects that do not use this prototype. If any project is left,
    // the field is missing somewhere, so the command is refused.
    if (!QueryOperations.isEmpty(QueryOperations.exclude(selectedProjects, valueUsedInProjects))) {
      return false;
    }

    // The prototype stores the name of its write permission. It is resolved through Enum.valueOf,
    // and the user must have that operation on the selected issues.
    if (!ctx.isSelectedIssuesAccessible(Enum.valueOf(Permission.class, (String) PrimitiveAssociationSemantics.get(fieldPrototype, "writePermissionName", String.class, null)).getOperation())) {
      return false;
    }

    return true;
  }

  @Nullable
  public ICommandExecutor create(@NotNull ICommandList commandList, @Nullable PredefinedCommandType commandType, @Nullable final BaseField field, @NotNull Context ctx) {

    if (!(field instanceof CategorizedCustomField)) {
      return null;
    }

    // Only the period's start is written. It is captured once, so the executor writes the value
    // this period had when create ran.
    final Long value = this.getFieldValue().getFrom();

    return new BaseCommandExecutor() {

      public String getDebugDescription() {
        return DatePeriodFieldValue.this.getName();
      }

      public String getPresentation() {
        return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {

          // Builds the localized "set field to value" message. Its arguments are the field's
          // presentation and a nested builder that renders the date.
          public void invoke(TBuilderContext builderContext) {
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("DatePeriodFieldValue.Set_{field_name}_to_{value}", builderContext, new Object[]{field.getPresentation(), new _FunctionTypes._void_P1_E0<TBuilderContext>() {

              public void invoke(TBuilderContext builderContext) {
                builderContext.append("<span class=\"bold\">");
                builderContext.appendNewLine();
                builderContext.increaseIndent();
                builderContext.appendIndent();
                builderContext.append("");
                builderContext.appendNewLine();
                builderContext.appendIndent();
                // The captured start is printed in the default format and HTML-escaped before it
                // goes inside the bold span.
                builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(value, PredefinedFormats.defaultFormat(), null, null)));
                builderContext.appendNewLine();
                builderContext.decreaseIndent();
                builderContext.appendIndent();
                builderContext.append("</span>");
              }
            }});
          }
        }, false);
      }

      public void execute(Entity issue) {
        // Looks up the prototype when execute runs and stores the captured start on the given
        // issue.
        final Entity prototype = ((CategorizedCustomField) field).getCustomFieldPrototype();
        ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).setValue(issue, value, prototype);
      }

      public BaseField getField() {
        return field;
      }
    };
  }
}
