/*
 * Renders the edit form for a time-type report as indented HTML plus an inline script, layered on
 * the generic report editor. A caller gets a template through EditTimeReportBuilder.create(),
 * configures it through the inherited builder and passes the builder to build, which runs init.
 * render then hands the parent render a callback, so the time-specific markup is written wherever
 * the parent template invokes it. Every input and container id carries the "-time" suffix,
 * matching the type set in init and the handler key registered in the script.
 */
package jetbrains.youtrack.timetracking.ui;

import jetbrains.charisma.smartui.report.templates.EditReportTemplate;
import jetbrains.mps.webr.stateless.template.dependency.StaticJavascriptDependenciesTemplate;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.youtrack.agile.common.components.CustomComponentTemplate;
import jetbrains.youtrack.agile.common.components.LabeledInputComponentTemplate;
import jetbrains.youtrack.agile.common.components.SimpleComboboxTemplate;
import jetbrains.youtrack.agile.common.components.TextComponentTemplate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EditTimeReportTemplate extends EditReportTemplate {
  protected EditTimeReportTemplate() {
  }

  /**
   * Stores the "time" type on the builder before handing it to the parent init, so the parent
   * receives a builder already tagged with this report type.
   */
  protected void init(EditTimeReportBuilder builder) {
    builder.type("time");
    super.init(builder);
  }

  /**
   * Each increaseIndent is matched by a decreaseIndent before the closing tag of its div (five of
   * each), so the depth ends where it started; changing one without the other shifts all later
   * output.
   */
  private final void doRenderEditTimeReport(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor) {
    // The dependencies are keyed by the runtime class name, so a subclass would get its own class
    // name here rather than this one.
    BaseTemplate.include(StaticJavascriptDependenciesTemplate.build(StaticJavascriptDependenciesTemplate.StaticJavascriptDependenciesBuilder.create().templateClassName(getClass().getName())), builderContext);
    builderContext.appendIndent();
    builderContext.append("<div id=\"reportDetails-time\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Only the report name is marked required; context, query and group-by are optional, and none
    // of the four labels is placed on top of its input.
    BaseTemplate.include(LabeledInputComponentTemplate.build(LabeledInputComponentTemplate.LabeledInputComponentBuilder.create().input(TextComponentTemplate.build(TextComponentTemplate.TextComponentBuilder.create().name("reportName-time"))).label("Report name:").required(true).lableOnTop(false)), builderContext);
    BaseTemplate.include(LabeledInputComponentTemplate.build(LabeledInputComponentTemplate.LabeledInputComponentBuilder.create().input(SimpleComboboxTemplate.build(SimpleComboboxTemplate.SimpleComboboxBuilder.create().name("reportContext-time"))).label("Context:").required(false).lableOnTop(false)), builderContext);
    BaseTemplate.include(LabeledInputComponentTemplate.build(LabeledInputComponentTemplate.LabeledInputComponentBuilder.create().input(TextComponentTemplate.build(TextComponentTemplate.TextComponentBuilder.create().name("reportQuery-time"))).label("Query:").required(false).lableOnTop(false)), builderContext);
    BaseTemplate.include(LabeledInputComponentTemplate.build(LabeledInputComponentTemplate.LabeledInputComponentBuilder.create().input(SimpleComboboxTemplate.build(SimpleComboboxTemplate.SimpleComboboxBuilder.create().name("reportGroupBy-time"))).label("Group report by:").required(false).lableOnTop(false)), builderContext);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div id=\"reportDates-time\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-sprint-date-start\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-sprint-date-label\">From:</div>");
    builderContext.appendNewLine();
    // The From and To dates are custom components named reportFrom-time and reportTo-time, each
    // inside its own labelled start or end block.
    BaseTemplate.include(CustomComponentTemplate.build(CustomComponentTemplate.CustomComponentBuilder.create().name("reportFrom-time")), builderContext);
    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-sprint-datepicker-shadow\"><div></div><div></div></div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-sprint-date-end\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-sprint-date-label\">To:</div>");
    builderContext.appendNewLine();
    BaseTemplate.include(CustomComponentTemplate.build(CustomComponentTemplate.CustomComponentBuilder.create().name("reportTo-time")), builderContext);
    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-sprint-datepicker-shadow\"><div></div><div></div></div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<script type=\"text/javascript\">");
    builderContext.appendIndent();
    // Registers the edit handler under the key "time", the same value init sets as the report
    // type; the handler comes from doGetEditHandler called with false.
    builderContext.append("editHandlersContainer.registerHandler(\"time\", reports.TimeReportsController.doGetEditHandler(false));");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Construction of reports.EditTimeReport is wrapped in a $(function ...) callback instead of
    // running inline with the registration above.
    builderContext.append("$(function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("new reports.EditTimeReport();");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("});");
    builderContext.appendNewLine();
    builderContext.append("</script>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
  }

  /**
   * The parent gets an anonymous IRenderable instead of the caller's callback and decides where to
   * invoke it; that invocation writes this template's body, ignores its second argument and
   * forwards the original callback as the inheritor.
   */
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        doRenderEditTimeReport(builderContext, callback);
      }
    });
  }

  /**
   * Needs a builder from EditTimeReportBuilder.create(): a template held by any other builder
   * fails the cast with ClassCastException. init runs again on each build call.
   */
  public static EditTimeReportTemplate build(BaseTemplate.Builder builder) {
    EditTimeReportTemplate template = (EditTimeReportTemplate) (builder.template);
    template.init((EditTimeReportBuilder) builder);
    return template;
  }

  public static class EditTimeReportBuilder extends EditReportTemplate.EditReportBuilder {
    protected EditTimeReportBuilder(EditTimeReportTemplate template) {
      super(template);
    }

    /**
     * Each call creates a fresh template, so a builder is tied to exactly one template instance.
     */
    public static EditTimeReportBuilder create() {
      return new EditTimeReportBuilder(new EditTimeReportTemplate());
    }
  }
}
