/*
 * Routes a request for the "NerdyTelemetryJobs" page to a transactional action that builds the
 * page. The id part of the request becomes the "jobProcessorName" parameter. The action wraps the
 * page component in the SmartAdmin layout, fills its parameters and checks access, then returns
 * the layout as the root to render. If access is denied, it saves the requested URL with the
 * securityNavigator bean and returns null.
 */
package jetbrains.charisma.maintenance;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import jetbrains.charisma.smartadmin.admin2.SmartAdmin_LayoutComponent;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.IdParameter;
import jetbrains.mps.webr.runtime.templateComponent.LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.RootTemplateController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.userManagement.runtime.SecurityNavigator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.BaseApplication;
import webr.framework.textBuilder.TBuilderContext;

public class NerdyTelemetryJobs_RootHtmlTemplateController extends RootTemplateController {

    public NerdyTelemetryJobs_RootHtmlTemplateController() {
        super("NerdyTelemetryJobs");
    }

    public ActionController createAction(String idParameterValue, String windowId) {
        // The id value from the request is exposed to the action under the name the page component
        // reads.
        IdParameter idParameter = new IdParameter("jobProcessorName", idParameterValue);
        return new NerdyTelemetryJobs_RootHtmlTemplateController.Action(windowId, this, idParameter, true);
    }

    private static class Action extends TemplateActionController {

        public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter, boolean transactional) {
            super("NerdyTelemetryJobs", windowId, actionFactory, transactional);
            setIdParameter(idParameter);
        }

        /**
         * Declares "jobProcessorName" as the only action parameter, which initTemplateParameters
         * in the component reads.
         */
        protected String[] getActionParameterNames() {
            return new String[]{"jobProcessorName"};
        }

        public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
            String rootTemplateName = "NerdyTelemetryJobs";
            // Upper-cases the first character; "NerdyTelemetryJobs" already starts with a capital,
            // so the name stays unchanged.
            rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
            builderContext.setCurrentTemplateName(rootTemplateName);
            Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
            LayoutComponent layoutComponent = new SmartAdmin_LayoutComponent(this, templateParameters);
            layoutComponent.setRefName(layoutComponent.getTemplateName());
            builderContext.setCurrentLayoutName("SmartAdmin");
            // A null parameter map makes the component build its own parameters through
            // initTemplateParameters from this action.
            TemplateComponent templateComponent = new NerdyTelemetryJobs_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
            layoutComponent.setNestedTemplateComponent(templateComponent);
            templateComponent.setRefName(rootTemplateName);
            builderContext.pushCurrentTemplateComponent(templateComponent);
            // Parameters are filled before hasAccess, while the component is still pushed as
            // current in the builder context.
            templateComponent.fillTemplateParameters(templateParameters, builderContext);
            if (!templateComponent.hasAccess(builderContext)) {
                StringBuffer requestedUrl = BaseApplication.getRequest().getRequestURL();
                String queryString = BaseApplication.getRequest().getQueryString();
                // the query part is only added when the request has one
                if (queryString != null) {
                    requestedUrl.append("?").append(queryString);
                }
                ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).saveRequestedUrl(requestedUrl.toString());
                return null;
            }
            builderContext.popCurrentTemplateComponent();
            // The layout is returned instead of the page component, so rendering starts from the
            // SmartAdmin frame around the nested page.
            return layoutComponent;
        }
    }
}
