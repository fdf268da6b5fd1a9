/*
 * Renders the reports sidebar. It first writes a script tag that creates a
 * reports.EditHandlersContainer, then a div of class "tt-report-west" holding one section per
 * rendering-settings entry. The entries come from the "reportSettingsList" bean in ServiceLocator.
 * Each section receives its entry's reports from getReports(null, true). The builder takes no
 * values, so calling create() and then build() is enough before render.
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

public class ReportsSideBarTemplate extends BaseTemplate {

    protected ReportsSideBarTemplate() {
    }

    protected
    void init(ReportsSideBarBuilder builder) {
        super.init(builder);

    }

    private
    void doRenderReportsSideBar(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
        builderContext.appendIndent();
        // The script is written before any sidebar markup, so it precedes every section in the
        // output.
        builderContext.append("<script type=\"text/javascript\">");
        builderContext.appendIndent();
        builderContext.append("new reports.EditHandlersContainer();");
        builderContext.appendNewLine();
        builderContext.append("</script>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<div class=\"tt-report-west\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // The bean is looked up on every render. If it is not a ReportsSettigns, the cast throws a
        // ClassCastException.
        ReportsSettigns settings = (ReportsSettigns) ServiceLocator.getBean("reportSettingsList");
        // one section per report type
        for (ReportRenderingSettings settigns : settings.getRenderingSettingsList()) {
            builderContext.appendIndent();
            // Each section is built with a fresh builder. The same settings entry serves both as
            // the section's settigns and as the source of its reports, and sections appear in the
            // list's iteration order.
            include(ReportsSideBarSectionTemplate.build(ReportsSideBarSectionTemplate.ReportsSideBarSectionBuilder.create().settigns(settigns).reports(settigns.getReports(null, true))), builderContext);
            builderContext.appendNewLine();
        }

        // Restores the indent raised after the opening div, so every included section sits one
        // level deeper.
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
    }

    public
    void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
        super.render(builderContext, new IRenderable() {
            public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
                // The caller's callback is forwarded, and the IRenderable supplied by the base
                // class is ignored.
                doRenderReportsSideBar(builderContext, callback);
            }

        });
    }

    public static
    ReportsSideBarTemplate build(BaseTemplate.Builder builder) {
        ReportsSideBarTemplate template = ((ReportsSideBarTemplate) builder.template);
        template.init(((ReportsSideBarBuilder) builder));
        return template;
    }

    public static
    class ReportsSideBarBuilder extends BaseTemplate.Builder {


        protected
        ReportsSideBarBuilder(ReportsSideBarTemplate template) {
            super(template);

        }


        public static
        ReportsSideBarBuilder create() {
            return new ReportsSideBarBuilder(new ReportsSideBarTemplate());
        }
    }
}
