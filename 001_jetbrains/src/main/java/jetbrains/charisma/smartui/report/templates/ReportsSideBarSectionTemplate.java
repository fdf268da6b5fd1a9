/*
 * Renders one collapsible sidebar section for a single report type. It writes a container div
 * marked "active" when the settings say the section is expanded, then a header with the type's
 * display name and report count. Below the header comes either the full report list or an empty
 * placeholder carrying the list's id. After the container closes, it includes the settings' edit
 * template. Callers set settigns and reports through the builder before build() and render,
 * because rendering reads both.
 */
package jetbrains.charisma.smartui.report.templates;

import jetbrains.charisma.smartui.report.ReportRenderingSettings;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class ReportsSideBarSectionTemplate extends BaseTemplate {

    /**
     * Rendering settings for this section's report type. When the section is expanded, they are
     * passed on unchanged to ReportsListTemplate.
     */
    private ReportRenderingSettings settigns;

    /**
     * Counted for the header and, when the section is expanded, handed on to the list template.
     */
    private Iterable<Entity> reports;

    protected ReportsSideBarSectionTemplate() {
    }

    protected
    void init(ReportsSideBarSectionBuilder builder) {
        super.init(builder);

    }

    private
    void doRenderReportsSideBarSection(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
        builderContext.appendIndent();
        builderContext.append("<div id=\"");
        builderContext.append(HtmlStringUtil.html(("reportsBar-" + settigns.getType())));
        builderContext.append("\" class=\"jt-list-container ");
        // Appends "active" to the class list only when expanded. Otherwise the class attribute
        // ends with the trailing space written above.
        if (settigns.isExpanded()) {
            builderContext.append("active");
        }
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<div id=\"");
        builderContext.append(HtmlStringUtil.html(("sectionHeader-" + settigns.getType())));
        builderContext.append("\" class=\"title\">");
        // An "s" is written right after the display name, so a display name X shows as "Xs",
        // followed by the report count in parentheses.
        builderContext.append(HtmlStringUtil.html(settigns.getTypeDisplayName()));
        builderContext.append("s <span title=\"Number of reports\" class=\"light\">(");
        // QueryOperations.getSize supplies the count, which is boxed to an Integer before HTML
        // escaping.
        builderContext.append(HtmlStringUtil.html(Integer.valueOf(QueryOperations.getSize(reports))));
        builderContext.append(")<span class=\"arrow-r-grey\"></span></span></div>");
        builderContext.appendNewLine();
        if (settigns.isExpanded()) {
            // The list template draws its own wrapper div with id "reportsList-" plus the type.
            // The collapsed branch writes the same id, so the element exists in either state.
            include(ReportsListTemplate.build(ReportsListTemplate.ReportsListBuilder.create().reports(reports).settings(settigns)), builderContext);
        } else {
            // collapsed: empty placeholder for the list
            builderContext.appendIndent();
            builderContext.append("<div id=\"");
            builderContext.append(("reportsList-" + settigns.getType()));
            builderContext.append("\"></div>");
            builderContext.appendNewLine();
        }

        // Undoes the increase made after the opening container div.
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        // The edit template is included after the container closes, in both the expanded and the
        // collapsed state.
        include(settigns.getEditTemplate(), builderContext);
    }

    public
    void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
        // The caller's callback is forwarded to doRenderReportsSideBarSection, while the
        // IRenderable passed in by the base class is ignored.
        super.render(builderContext, new IRenderable() {
            public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
                doRenderReportsSideBarSection(builderContext, callback);
            }

        });
    }

    public static
    ReportsSideBarSectionTemplate build(BaseTemplate.Builder builder) {
        ReportsSideBarSectionTemplate template = ((ReportsSideBarSectionTemplate) builder.template);
        template.init(((ReportsSideBarSectionBuilder) builder));
        return template;
    }

    public static
    class ReportsSideBarSectionBuilder extends BaseTemplate.Builder {


        protected
        ReportsSideBarSectionBuilder(ReportsSideBarSectionTemplate template) {
            super(template);

        }


        public
        ReportsSideBarSectionBuilder settigns(ReportRenderingSettings value) {
            ((ReportsSideBarSectionTemplate) template).settigns = value;
            return ((ReportsSideBarSectionBuilder) this);

        }

        public
        ReportsSideBarSectionBuilder reports(Iterable<Entity> value) {
            ((ReportsSideBarSectionTemplate) template).reports = value;
            return ((ReportsSideBarSectionBuilder) this);

        }


        public static
        ReportsSideBarSectionBuilder create() {
            return new ReportsSideBarSectionBuilder(new ReportsSideBarSectionTemplate());
        }
    }
}
