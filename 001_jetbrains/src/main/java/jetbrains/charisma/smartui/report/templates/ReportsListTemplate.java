/*
 * Renders one report type's reports as an HTML list: a div whose id is "reportsList-" plus the
 * settings type, holding a ul with one li per report entity and a final "Create report" item. A
 * caller gets a builder from ReportsListBuilder.create(), fills reports and settings through its
 * chained setters, turns it into the template with build(), and only then renders. Rendering reads
 * both fields, so both must be set first. All output goes into the given TemplateBuilderContext,
 * and each increaseIndent is matched by a later decreaseIndent, so the indent ends where it
 * started.
 */
package jetbrains.charisma.smartui.report.templates;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.smartui.report.ReportRenderingSettings;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class ReportsListTemplate extends BaseTemplate {

    /**
     * Report entities to list. They are iterated once to draw the items and checked again by
     * QueryOperations.isEmpty to choose the class of the closing item.
     */
    private Iterable<Entity> reports;

    /**
     * Supplies the report type used in the element id and the reportType attributes, and the
     * per-report link target through getUiUrl.
     */
    private ReportRenderingSettings settings;


    protected ReportsListTemplate() {
    }

    protected
    void init(ReportsListBuilder builder) {
        super.init(builder);

    }

    private
    void doRenderReportsList(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
        builderContext.appendIndent();
        builderContext.append("<div id=\"");
        // ReportsSideBarSectionTemplate writes an empty placeholder div with this same id when it
        // is collapsed, so each type has one list element id in both states.
        builderContext.append(HtmlStringUtil.html(("reportsList-" + settings.getType())));
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<ul class=\"jt-list\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        for (Entity report : reports) {
            builderContext.appendIndent();
            builderContext.append("<li class=\"jt-list-item\"");
            // long names get the full name as a tooltip
            if (PrimitiveAssociationSemantics.get(report, "name", String.class, null).length() > 28) {
                // Only names of 29 or more characters reach here. A 28-character name gets no
                // title attribute.
                builderContext.append(" title=\"");
                builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(report, "name", String.class, null)));
                builderContext.append("\"");
            }
            builderContext.append(">");
            builderContext.appendNewLine();
            // Each item raises the indent twice, here and before the link text. The decreases
            // before "</a>" and before "</li>" undo them, so every iteration leaves the indent
            // unchanged.
            builderContext.increaseIndent();
            builderContext.appendIndent();
            // Open link: its href comes from settings.getUiUrl(report). Its reportType and
            // reportName attributes carry the same HTML-escaped values as the edit link below.
            builderContext.append("<a href=\"");
            builderContext.append(HtmlStringUtil.html(settings.getUiUrl(report)));
            builderContext.append("\" class=\"openReportSelector\" reportType=\"");
            builderContext.append(HtmlStringUtil.html(settings.getType()));
            builderContext.append("\" reportName=\"");
            builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(report, "name", String.class, null)));
            builderContext.append("\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(report, "name", String.class, null)));
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<span class=\"light\">&nbsp;</span>");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</a>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            // Edit link with no href. It is identified only by its reportType and reportName
            // attributes and the editReportSelector class.
            builderContext.append("<a reportType=\"");
            builderContext.append(HtmlStringUtil.html(settings.getType()));
            builderContext.append("\" reportName=\"");
            builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(report, "name", String.class, null)));
            builderContext.append("\" class=\"tt-edit-report editReportSelector\"><span class=\"small-hoveredit-ico\"></span></a>");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</li>");
            builderContext.appendNewLine();

        }

        builderContext.appendIndent();
        builderContext.append("<li class=\"jt-list-item ");
        // With no reports, the create item gets the class "smallText". With at least one report,
        // it gets "tt-create-report".
        builderContext.append(QueryOperations.isEmpty(reports) ? "smallText" : "tt-create-report");
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // Unlike the per-report edit links, this link carries no reportName attribute.
        builderContext.append("<a reportType=\"");
        builderContext.append(HtmlStringUtil.html(settings.getType()));
        builderContext.append("\" class=\"editReportSelector\">Create report</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</li>");
        builderContext.appendNewLine();
        // These two decreases close the levels opened for the div and the ul at the start of the
        // method.
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</ul>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();

    }

    public
    void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
        // BaseTemplate.render receives an anonymous IRenderable whose body draws this template's
        // markup. The IRenderable handed to that body is ignored, and the caller's callback is
        // passed on instead.
        super.render(builderContext, new IRenderable() {
            public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
                doRenderReportsList(builderContext, callback);
            }

        });
    }

    public static
    ReportsListTemplate build(BaseTemplate.Builder builder) {
        // Casts the builder's template to this class and runs init on it. A builder created for
        // another template class fails here with a ClassCastException.
        ReportsListTemplate template = ((ReportsListTemplate) builder.template);
        template.init(((ReportsListBuilder) builder));
        return template;
    }

    public static
    class ReportsListBuilder extends BaseTemplate.Builder {


        protected
        ReportsListBuilder(ReportsListTemplate template) {
            super(template);

        }


        /**
         * Writes straight into the template's private field and returns the builder, so the
         * setters can be chained in any order before build().
         */
        public
        ReportsListBuilder reports(Iterable<Entity> value) {
            ((ReportsListTemplate) template).reports = value;
            return ((ReportsListBuilder) this);

        }

        public
        ReportsListBuilder settings(ReportRenderingSettings value) {
            ((ReportsListTemplate) template).settings = value;
            return ((ReportsListBuilder) this);

        }


        public static
        ReportsListBuilder create() {
            // Each call creates a fresh template, so separate builders share no state.
            return new ReportsListBuilder(new ReportsListTemplate());
        }
    }
}
