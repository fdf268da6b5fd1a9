/*
 * Renders the admin page for one job processor, chosen by the "jobProcessorName" template
 * parameter: a panel that shows the processor name, its current job and a numbered list of its
 * pending jobs. The framework calls onEnter before renderTemplate, and onEnter resolves the
 * processor into a field that renderTemplate reads. When the component is built by an action
 * controller, the name comes from the request's action parameters. An unknown name ends in
 * PageNotFoundException, and only users with ADMIN_APP permission get access.
 */
package jetbrains.charisma.maintenance;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.core.execution.JobProcessor;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.PageNotFoundException;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class NerdyTelemetryJobs_RootHtmlTemplateComponent extends TemplateComponent {
    
    /**
     * Set in onEnter and read by renderTemplate, which dereferences it without a null check.
     */
    private JobProcessor jobProcessor;

    public NerdyTelemetryJobs_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
        super(null, parentTemplateComponent, templateName, templateParameters);
    }

    public NerdyTelemetryJobs_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
        super(null, parentTemplateComponent, templateName);
    }

    public NerdyTelemetryJobs_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
        super(templateActionController, null, templateName, templateParameters);
    }

    public NerdyTelemetryJobs_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
        super(templateActionController, parentTemplateComponent, templateName, templateParameters);
    }

    public NerdyTelemetryJobs_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
        super(null, null, "NerdyTelemetryJobs", templateParameters);
    }

    public NerdyTelemetryJobs_RootHtmlTemplateComponent() {
        super(null, null, "NerdyTelemetryJobs");
    }

    /**
     * Example title: "Jobs | " followed by the application name from the centralManager bean.
     */
    public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
        MapSequence.fromMap(templateParameters).put("title", "Jobs" + " | " + (((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()));
    }

    /**
     * Loads the current resident as a persistent User and asks whether it has ADMIN_APP permission
     * for itself.
     */
    public boolean doHasAccess(TBuilderContext builderContext) {
        return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident());
    }

    /**
     * Resolving here lets an unknown processor name fail before any markup is written.
     */
    protected void onEnter() {
        jobProcessor = getJobProcessor();
    }

    protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" class=\"jt-panel\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-panel-title\">");
        // The processor name comes straight from the template parameters and is HTML-escaped
        // before output.
        builderContext.append(HtmlStringUtil.html((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("jobProcessorName")));
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-panel-content\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("Current Job: ");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // getJobName turns a missing current job into an empty string, so the line stays blank
        // instead of failing.
        builderContext.append(HtmlStringUtil.html(NerdyTelemetry.getJobName(jobProcessor.getCurrentJob())));
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<ol");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // Each pending job becomes one list item; with no pending jobs the list is written empty.
        for (Job job : jobProcessor.getPendingJobs()) {
            builderContext.appendIndent();
            builderContext.append("<li");
            builderContext.append(">");
            builderContext.append(HtmlStringUtil.html(NerdyTelemetry.getJobName(job)));
            builderContext.append("</li>");
            builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</ol>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
    }

    /**
     * Throws PageNotFoundException instead of returning null, so an unknown name becomes a
     * not-found page.
     */
    public JobProcessor getJobProcessor() {
        JobProcessor jobProcessor = NerdyTelemetry.getJobProcessor((String) getTemplateParameters().get("jobProcessorName"));
        if (jobProcessor == null) {
            throw new PageNotFoundException("Can not find job processor with name [" + (String) getTemplateParameters().get("jobProcessorName") + "]");
        }
        return jobProcessor;
    }

    /**
     * With an action controller, the raw "jobProcessorName" action parameter is converted to
     * String by the typeConvertManager bean and becomes the only template parameter; otherwise the
     * parent's default parameters apply.
     */
    protected Map<String, Object> initTemplateParameters() {
        if (templateActionController != null) {
            Map<String, Object> rootMap = new StringHashMap();
            // StringHashMap keys parameters by name for the lookups in renderTemplate and
            // getJobProcessor.
            MapSequence.fromMap(rootMap).put("jobProcessorName", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) templateActionController.getActionParameters().get("jobProcessorName"), String.class.getName()));
            return rootMap;
        } else {
            return super.initTemplateParameters();
        }
    }
}
