/*
 * Renders the reports landing page inside ReportLayoutTemplate, which this class extends. The page
 * has a heading, an introductory paragraph, two creation blocks for matrix and time reports, and a
 * script that starts a reports.ReportsController. Each block carries a reportType attribute,
 * "matrix" or "time", together with the editReportSelector class. The list and sidebar templates
 * use the same attribute-and-class pairing for their edit and create links. The only values that
 * change between renders are the folder id and URL written into the controller call.
 * ReportsBuilder extends the layout builder, so any layout values are set through it before
 * build().
 */
package jetbrains.charisma.smartui.report.templates;

import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ReportsTemplate extends ReportLayoutTemplate {

    protected ReportsTemplate() {
    }

    protected
    void init(ReportsBuilder builder) {
        super.init(builder);

    }

    private
    void doRenderReports(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
        builderContext.appendIndent();
        builderContext.append("<div class=\"tt-report clearfix\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<h3>Reports</h3>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<p>Create reports to visually keep track of the whole team or your personal progress, either at the moment or during a specific time period. Recalculate your reports when needed, and export or print to share them with others.</p>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<div class=\"tt-create-report-bl\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // The icon div and the link both carry reportType="matrix" and editReportSelector, so
        // either can act as the trigger for creating a matrix report.
        builderContext.append("<div reportType=\"matrix\" class=\"tt-report-mtrx-ico editReportSelector\"></div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // The href "javascript:void(0)" keeps a click from navigating away, which leaves the
        // reportType attribute as the only thing the link conveys.
        builderContext.append("<a reportType=\"matrix\" href=\"javascript:void(0)\" class=\"editReportSelector\">Create Matrix Report</a>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<p>For any set of search results, create a report as a matrix, choosing any issue fields for the two axes. A Matrix Report helps you track your project issues by states, assignees etc.</p>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<div class=\"tt-create-report-bl\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // The time icon adds tt-report-time-ico on top of the shared tt-report-mtrx-ico class.
        builderContext.append("<div reportType=\"time\" class=\"tt-report-mtrx-ico tt-report-time-ico editReportSelector\"></div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<a reportType=\"time\" href=\"javascript:void(0)\" class=\"editReportSelector\">Create Time Report</a>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<p>Track the total time spent working on a specific subsystem, iteration or project during a specific time period, by creating a Time Report.</p>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        // Closes the outer tt-report div. Each inner block has already undone its own increase, so
        // the four increases and four decreases in this method balance.
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<script type=\"text/javascript\">");
        builderContext.appendIndent();
        // The controller call is wrapped in a function passed to $ instead of running directly as
        // the script is read.
        builderContext.append("$(function () {");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // The controller receives true and two empty strings, then the folder id and URL. The
        // surrounding quotes are written literally here, and the two values pass through
        // JsStringUtil.stringLiteral before being placed between them.
        builderContext.append("new reports.ReportsController(true, \"\", \"\", \"");
        // folder is not declared in this class, so it is a field inherited from
        // ReportLayoutTemplate. SpecialFolders derives the id from it here, and the URL on the
        // next line, with an empty second argument.
        builderContext.append(JsStringUtil.stringLiteral(SpecialFolders.getFqFolderId(folder)));
        builderContext.append("\", \"");
        builderContext.append(JsStringUtil.stringLiteral(SpecialFolders.getUrl(folder,"")));
        builderContext.append("\");");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("});");
        builderContext.appendNewLine();
        builderContext.append("</script>");
        builderContext.appendNewLine();
    }

    public
    void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
        // The caller's callback is forwarded to doRenderReports, and the IRenderable supplied by
        // the layout's render is ignored.
        super.render(builderContext, new IRenderable() {
            public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
                doRenderReports(builderContext, callback);
            }

        });
    }

    public static
    ReportsTemplate build(BaseTemplate.Builder builder) {
        // The cast requires a builder created by ReportsBuilder.create(); a builder holding
        // another template type fails here.
        ReportsTemplate template = ((ReportsTemplate) builder.template);
        template.init(((ReportsBuilder) builder));
        return template;
    }

    public static
    class ReportsBuilder extends ReportLayoutTemplate.ReportLayoutBuilder {


        protected
        ReportsBuilder(ReportsTemplate template) {
            super(template);

        }


        public static
        ReportsBuilder create() {
            return new ReportsBuilder(new ReportsTemplate());
        }
    }
}
