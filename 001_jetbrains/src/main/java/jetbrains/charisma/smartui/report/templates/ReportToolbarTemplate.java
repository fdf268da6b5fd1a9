/*
 * Renders the report toolbar: a right-aligned group that holds the inheriting template's output,
 * then an export link and a print button. The export link is built from the type and report
 * fields, which are set through ReportToolbarBuilder before build(). render() passes
 * doRenderReportToolbar to BaseTemplate as its body.
 */
package jetbrains.charisma.smartui.report.templates;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;
import webr.framework.url.UrlUtil;

public class ReportToolbarTemplate extends BaseTemplate {

  /**
   * The report whose "name" property goes into the export URL; unlike type, this field is
   * protected.
   */
  protected Entity report;
  /**
   * The report type, sent as the "type" query parameter of the export URL.
   */
  private String type;



  protected ReportToolbarTemplate() {
  }

  protected void init(ReportToolbarBuilder builder) {
    super.init(builder);
  }

  private final void doRenderReportToolbar(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-toolbar\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-toolbar-r\">");
    // The inheritor's output lands inside sb-toolbar-r ahead of the two buttons, so extra controls
    // come before export and print in the markup.
    BaseTemplate.include(inheritor, builderContext);
    builderContext.append("<a class=\"sb-btn sb-btn-wide sb-border-left3 sb-toolbar-btn-gr-first\" id=\"export\" href=\"");
    // Points the export URL at the exportReport action of Export, with type and name parameters
    // converted by the typeConvertManager bean. The whole URL is HTML-escaped because it sits
    // inside href.
    builderContext.append(HtmlStringUtil.html(UrlUtil.getActionUrl("Export", "exportReport", true, true, new QueryParameter("type", this.type, ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))), new QueryParameter("name", PrimitiveAssociationSemantics.get(report, "name", String.class, null), ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))))));
    // The print button has only an id and no href.
    builderContext.append("\"><span class=\"sb-export-ico\"></span></a><a class=\"sb-btn sb-btn-wide sb-border-right3 sb-toolbar-btn-last\" id=\"print\"><span class=\"sb-print-ico\"></span></a></div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  @Override
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable IRenderable callback) {
    super.render(builderContext, new IRenderable() {

      public void render(TemplateBuilderContext builderContextLocal, IRenderable __ignore) {
        doRenderReportToolbar(builderContextLocal, callback);
      }
    });
  }

  public static ReportToolbarTemplate build(Builder builder) {
    ReportToolbarTemplate template = (ReportToolbarTemplate)builder.template;
    template.init((ReportToolbarBuilder)builder);
    return template;
  }

  public static class ReportToolbarBuilder extends Builder {

    protected ReportToolbarBuilder(ReportToolbarTemplate template) {
      super(template);
    }

    /**
     * Sets the report whose name is used in the export link. It must be called before build().
     */
    public ReportToolbarBuilder report(Entity value) {
      ((ReportToolbarTemplate)template).report = value;
      return this;
    }

    /**
     * Like report(), this must be called before build() so the value is set when rendering.
     */
    public ReportToolbarBuilder type(String value) {
      ((ReportToolbarTemplate)template).type = value;
      return this;
    }

    public static ReportToolbarBuilder create() {
      return new ReportToolbarBuilder(new ReportToolbarTemplate());
    }
  }
}
