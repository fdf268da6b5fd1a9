/*
 * Writes the print layout for reports on top of PrintLayoutTemplate: a header with the application
 * logo, then the inheriting content between two blank indented lines. An instance comes from
 * ReportPrintBuilder.create() and build(), and render() passes doRenderReportPrint to the
 * superclass as its body.
 */
package jetbrains.charisma.smartui.report.templates;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class ReportPrintTemplate extends PrintLayoutTemplate {



  protected ReportPrintTemplate() {
  }

  protected void init(ReportPrintBuilder builder) {
    super.init(builder);
  }

  private final void doRenderReportPrint(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    builderContext.appendIndent();
    builderContext.append("<div class=\"print-header\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<img class=\"logo\" width=\"125\" height=\"25\" src=\"");
    // The logo URL comes from the applicationMetaData bean entity. The entity is fetched twice,
    // once to get its persistent class and once as the argument to getLogoUrl. The URL is
    // HTML-escaped because it sits inside the src attribute.
    builderContext.append(HtmlStringUtil.html(ApplicationMetaDataImpl.class.cast(DnqUtils.getPersistentClassInstance(((Entity)ServiceLocator.getBean("applicationMetaData")), "ApplicationMetaData")).getLogoUrl(((Entity)ServiceLocator.getBean("applicationMetaData")))));
    builderContext.append("\" alt=\"Acme Issue &amp; Bug Tracker\" title=\"Acme Issue &amp; Bug Tracker\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Appending an empty string with indent and newline gives one blank, indented line before the
    // included content and another after it.
    builderContext.append("");
    builderContext.appendNewLine();
    // The content of the inheriting template goes below the header.
    BaseTemplate.include(inheritor, builderContext);
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
  }

  @Override
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable IRenderable callback) {
    super.render(builderContext, new IRenderable() {

      public void render(TemplateBuilderContext builderContextLocal, IRenderable __ignore) {
        doRenderReportPrint(builderContextLocal, callback);
      }
    });
  }

  public static ReportPrintTemplate build(Builder builder) {
    ReportPrintTemplate template = (ReportPrintTemplate)builder.template;
    template.init((ReportPrintBuilder)builder);
    return template;
  }

  public static class ReportPrintBuilder extends PrintLayoutBuilder {

    protected ReportPrintBuilder(ReportPrintTemplate template) {
      super(template);
    }

    /**
     * The only way to get an instance, because the constructors are protected.
     */
    public static ReportPrintBuilder create() {
      return new ReportPrintBuilder(new ReportPrintTemplate());
    }
  }
}
