/*
 * Renders an HTML popup whose children are one dropdown item per report type, taken from the
 * "reportSettingsList" bean. Callers get a builder from create, which wraps a fresh template, then
 * pass it to build, which runs init on that template. render hands the body to the base class
 * render as an inner renderable, so the base class controls when the markup is written.
 */
package jetbrains.charisma.smartui.report.templates;

import jetbrains.charisma.smartui.report.ReportRenderingSettings;
import jetbrains.charisma.smartui.report.ReportsSettigns;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class ReportHeaderCreateMenuNewTemplate extends BaseTemplate {

  protected ReportHeaderCreateMenuNewTemplate() {
  }

  protected void init(ReportHeaderCreateMenuNewBuilder builder) {
    super.init(builder);
  }

  private void doRenderReportHeaderCreateMenuNew(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable last) {
    builderContext.appendIndent();
    builderContext.append("<div id=\"newItemPopup\" class=\"popupComponent\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The bean is fetched on every render, so the items match whatever settings the bean holds at
    // that moment; a bean of another type raises ClassCastException here.
    ReportsSettigns availableReports = (ReportsSettigns)ServiceLocator.getBean("reportSettingsList");
    // An empty settings list still produces the outer div, just with no items inside.
    for (ReportRenderingSettings settings : availableReports.getRenderingSettingsList()) {
      builderContext.appendIndent();
      builderContext.append("<div data-reportType=\"");
      builderContext.append(HtmlStringUtil.html(settings.getType()));
      builderContext.append("\" class=\"ring-dropdown__item yt-dropdown__item editReportSelector\">");
      builderContext.append(HtmlStringUtil.html(settings.getTypeDisplayName()));
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // Indent is lowered before the closing tag so it lines up with the opening div, balancing the
    // increaseIndent above.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Appending an empty string after the indent leaves a line holding only indentation before the
    // final newline.
    builderContext.append("");
    builderContext.appendNewLine();
  }

  @Override
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    super.render(builderContext, new IRenderable() {
      // The renderable's own second argument is ignored; the body receives the outer callback
      // instead.
      public void render(final TemplateBuilderContext builderContext, final IRenderable __ignore) {
        doRenderReportHeaderCreateMenuNew(builderContext, callback);
      }
    });
  }

  public static ReportHeaderCreateMenuNewTemplate build( Builder builder) {
    // Both casts assume the builder came from ReportHeaderCreateMenuNewBuilder.create; any other
    // Builder raises ClassCastException.
    ReportHeaderCreateMenuNewTemplate template = (ReportHeaderCreateMenuNewTemplate)builder.template;
    template.init((ReportHeaderCreateMenuNewBuilder)builder);
    return template;
  }

  public static class ReportHeaderCreateMenuNewBuilder extends BaseTemplate.Builder {
    protected ReportHeaderCreateMenuNewBuilder( ReportHeaderCreateMenuNewTemplate template) {
      super(template);
    }

    public static ReportHeaderCreateMenuNewBuilder create() {
      return new ReportHeaderCreateMenuNewBuilder(new ReportHeaderCreateMenuNewTemplate());
    }
  }
}
