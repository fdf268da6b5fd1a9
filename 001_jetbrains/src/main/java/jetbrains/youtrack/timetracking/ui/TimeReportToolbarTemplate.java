/*
 * Renders the toolbar for a time report on top of ReportToolbarTemplate. init sets the toolbar
 * type to "time" on the builder before the parent's init runs, and render passes
 * doRenderTimeReportToolbar to the parent's render as a callback. The per-user and per-issue
 * buttons are written only when the report, cast to AbstractTimeReport, reports that per-user view
 * is available; otherwise only an indent and a newline are written.
 */
package jetbrains.youtrack.timetracking.ui;

import jetbrains.charisma.smartui.report.templates.ReportToolbarTemplate;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.persistence.AbstractTimeReportImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TimeReportToolbarTemplate extends ReportToolbarTemplate {
  protected TimeReportToolbarTemplate() {
  }

  protected void init(TimeReportToolbarBuilder builder) {
    builder.type("time");
    super.init(builder);
  }

  private final void doRenderTimeReportToolbar(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    builderContext.appendIndent();
    // The report field is not declared in this class; it is cast to AbstractTimeReport both to
    // look up the persistent class and as the argument to perUserAvailable.
    if (((AbstractTimeReportImpl) DnqUtils.getPersistentClassInstance(DnqUtils.cast(report, "AbstractTimeReport"), "AbstractTimeReport"))
            .perUserAvailable(DnqUtils.cast(report, "AbstractTimeReport"))) {
      // The two anchors form one button group, first and last, with the ids perUser and perIssue.
      builderContext.append("<a class=\"sb-btn sb-btn-normal sb-toolbar-btn-gr-first sb-border-left3\" id=\"perUser\"><span class=\"sb-toolbar-ico sb-assign-ico\"></span></a><a class=\"sb-btn sb-btn-normal sb-border-right3 sb-toolbar-btn-last\" id=\"perIssue\"><span class=\"sb-toolbar-ico sb-report-ico\"></span></a>");
    }
    builderContext.appendNewLine();
  }
  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        doRenderTimeReportToolbar(builderContext, callback);
      }
    });
  }
  /**
   * The builder must come from TimeReportToolbarBuilder.create, which pairs it with a new
   * template; any other builder fails the cast.
   */
  public static TimeReportToolbarTemplate build(BaseTemplate.Builder builder) {
    TimeReportToolbarTemplate template = (TimeReportToolbarTemplate) builder.template;
    template.init((TimeReportToolbarBuilder) builder);
    return template;
  }

  public static class TimeReportToolbarBuilder extends ReportToolbarBuilder {
    protected TimeReportToolbarBuilder(TimeReportToolbarTemplate template) {
      super(template);
    }

    public static TimeReportToolbarBuilder create() {
      return new TimeReportToolbarBuilder(new TimeReportToolbarTemplate());
    }
  }
}
