/*
 * Renders the sprint finish-date control as HTML inside a button group. When canUpdateSprint
 * holds, the group contains a clickable button: an edit button showing the finish date if one is
 * set, or a new-sprint button if not, each followed by a script that attaches a localized tooltip.
 * Otherwise the finish date is shown as a disabled span, and the group stays empty when no finish
 * is set. The sprint is supplied through SprintDatesBuilder, build runs init, and render passes
 * the markup step to the base template as a callback.
 */
package jetbrains.youtrack.agile.sprint.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.rest.AgileDateFormats;
import jetbrains.youtrack.agile.sprint.persistent.SprintImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTimeFieldType;
import org.joda.time.DateTimeZone;

import webr.framework.function.HtmlStringUtil;

public class SprintDatesTemplate extends BaseTemplate {
  /**
   * Sprint entity, read for the permission check and for its "finish" property, a Long that may be
   * null.
   */
  private Entity sprint;

  protected SprintDatesTemplate() {
    super();
  }

  protected void init(SprintDatesBuilder builder) {
    super.init(builder);
  }

  /**
   * Writes the group's opening and closing tags around one of four branches, chosen by two tests:
   * canUpdateSprint, and whether finish is non-null.
   */
  private final void doRenderSprintDates(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor) {
    builderContext.appendIndent();
    builderContext.append("<div class=\"ring-btn-group btn-group_l\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Appends an empty string, so this step writes only the indentation and a line break.
    builderContext.append("");
    builderContext.appendNewLine();
    if (((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).canUpdateSprint(sprint)) {
      builderContext.appendIndent();
      // With a finish date, the button shows the day of month as text and the short-month text in
      // a superscript. For example, a finish on the 14th renders "14" followed by the sup element.
      if (DateTimeOperations.isNotNull(((Long) PrimitiveAssociationSemantics.get(sprint, "finish", null)))) {
        builderContext.append("<button class=\"ring-btn btn_wide ring-btn-group__last\" id=\"editSprint\"><span class=\"sb-edit-sprint-date-end\">");
        // The day number is HTML-escaped because it is written as element content.
        builderContext.append(HtmlStringUtil.html(DateTimeOperations.get(((Long) PrimitiveAssociationSemantics.get(sprint, "finish", null)), DateTimeFieldType.dayOfMonth())));
        builderContext.append("<sup class=\"sb-sprint-sup\">");
        // The month is printed after converting finish to the JVM's default time zone. It uses the
        // "short-month" formatter from AgileDateFormats and the locale of the localizer bean.
        builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert(((Long) PrimitiveAssociationSemantics.get(sprint, "finish", null)), DateTimeZone.getDefault()), AgileDateFormats.INSTANCE.getFormatter("short-month"), ((Localizer) ServiceLocator.getBean("localizer")).getLocale())));
        builderContext.append("</sup><span class=\"sb-menu-arrow\"></span></span></button><script type=\"text/javascript\">");
        builderContext.appendIndent();
        builderContext.append("$(function () {");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("new charisma.smartui.Tooltip($(\"#editSprint\"), \"");
        builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SprintDates.Edit_sprint")));
        builderContext.append("\");");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("});");
        builderContext.appendNewLine();
        builderContext.append("</script>");
      } else {
        // No finish date, so the button, with id newSprint for the script below, offers a new
        // sprint instead of a date. Its label is written by
        // localizedMsgForStatelessTemplateContent directly into builderContext rather than
        // returned and appended.
        builderContext.append("<button class=\"ring-btn btn_wide ring-btn-group__last\" id=\"newSprint\"><span class=\"sb-sprint-newdate-label\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("SprintDates.New", builderContext);
        builderContext.append("</span></button><script type=\"text/javascript\">");
        builderContext.appendIndent();
        builderContext.append("$(function () {");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("new charisma.smartui.Tooltip($(\"#newSprint\"), \"");
        builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SprintDates.Create_new_sprint")));
        builderContext.append("\");");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("});");
        builderContext.appendNewLine();
        builderContext.append("</script>");
      }
      builderContext.appendNewLine();
    } else {
      // Without update rights the date appears in a span with the disabled button style, with no
      // id and no tooltip script.
      builderContext.appendIndent();
      // When finish is null in this branch, only the line break below is written.
      if (DateTimeOperations.isNotNull(((Long) PrimitiveAssociationSemantics.get(sprint, "finish", null)))) {
        builderContext.append("<span class=\"ring-btn ring-btn_disabled btn_wide\">");
        builderContext.append(HtmlStringUtil.html(DateTimeOperations.get(((Long) PrimitiveAssociationSemantics.get(sprint, "finish", null)), DateTimeFieldType.dayOfMonth())));
        builderContext.append("<sup class=\"sb-sprint-sup\">");
        builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert(((Long) PrimitiveAssociationSemantics.get(sprint, "finish", null)), DateTimeZone.getDefault()), AgileDateFormats.INSTANCE.getFormatter("short-month"), ((Localizer) ServiceLocator.getBean("localizer")).getLocale())));
        builderContext.append("</sup></span>");
      }
      builderContext.appendNewLine();
    }
    // Undoes the indent raised after the opening div. Neither branch changes the indent level
    // overall.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Wraps doRenderSprintDates in an IRenderable for the base render, forwarding the caller's
   * callback as inheritor.
   */
  @Override
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable ignored) {
        doRenderSprintDates(builderContext, callback);
      }
    });
  }

  /**
   * The builder must come from SprintDatesBuilder.create(), or the casts throw ClassCastException.
   */
  public static SprintDatesTemplate build(Builder builder) {
    final SprintDatesTemplate template = (SprintDatesTemplate) builder.template;
    template.init((SprintDatesBuilder) builder);
    return template;
  }

  public static class SprintDatesBuilder extends Builder {
    protected SprintDatesBuilder(SprintDatesTemplate template) {
      super(template);
    }

    /**
     * Stores the sprint directly on the wrapped template. It must be set before render, which
     * always reads it.
     */
    public SprintDatesBuilder sprint(Entity value) {
      ((SprintDatesTemplate) template).sprint = value;
      return this;
    }

    public static SprintDatesBuilder create() {
      return new SprintDatesBuilder(new SprintDatesTemplate());
    }
  }
}
