/*
 * Serves the RegisterUserForm page to visitors who are not logged in, building the LoggedOut
 * layout around the page component with one shared parameter map. After the page fills that map,
 * its access check runs. When access is refused, the full requested URL is handed to the security
 * navigator and no component tree is returned.
 */
package jetbrains.charisma.user;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.layouts.LoggedOut_LayoutComponent;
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

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.BaseApplication;
import webr.framework.textBuilder.TBuilderContext;

public class RegisterUserForm_RootHtmlTemplateController extends RootTemplateController {
    public RegisterUserForm_RootHtmlTemplateController() {
        super("RegisterUserForm");
    }

    /**
     * idParameterValue is not used; the action always gets a null id parameter and is
     * transactional.
     */
    public ActionController createAction(String idParameterValue, String windowId) {
        IdParameter idParameter = null;
        return new Action(windowId, this, idParameter, true);
    }

    private static class Action extends TemplateActionController {
        public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter, boolean transactional) {
            super("RegisterUserForm", windowId, actionFactory, transactional);
            setIdParameter(idParameter);
        }

        /**
         * Returns the layout with the page nested inside it, or null when the page's access check
         * fails.
         */
        public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
            String rootTemplateName = "RegisterUserForm";
            // "RegisterUserForm" keeps its name. That name is used as the template name and
            // the ref name.
            rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
            builderContext.setCurrentTemplateName(rootTemplateName);

            // Shared by the layout and the page; the page writes into it during
            // fillTemplateParameters.
            Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<>());
            LayoutComponent layoutComponent = new LoggedOut_LayoutComponent(this, templateParameters);
            layoutComponent.setRefName(layoutComponent.getTemplateName());
            builderContext.setCurrentLayoutName("LoggedOut");

            TemplateComponent templateComponent = new RegisterUserForm_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
            layoutComponent.setNestedTemplateComponent(templateComponent);
            templateComponent.setRefName(rootTemplateName);

            builderContext.pushCurrentTemplateComponent(templateComponent);
            templateComponent.fillTemplateParameters(templateParameters, builderContext);
            // hasAccess is asked only after the page has filled its parameters.
            if (!templateComponent.hasAccess(builderContext)) {
                SecurityNavigator securityNavigator = (SecurityNavigator) ServiceLocator.getBean("securityNavigator");
                // The saved value is the request URL, a question mark and the query string joined
                // in that order, so a request for .../register with query a=1 is saved as
                // .../register?a=1.
                securityNavigator.saveRequestedUrl(BaseApplication.getRequest().getRequestURL().append("?").append(BaseApplication.getRequest().getQueryString()).toString());
                return null;
            }

            builderContext.popCurrentTemplateComponent();

            return layoutComponent;
        }

        /**
         * Lets the action run without a logged-in user; the page's own hasAccess check above still
         * applies.
         */
        public boolean allowAnonymous() {
            return true;
        }
    }
}
