/*
 * Serves the SetUp page. Each action builds the root SetUp component inside the StandaloneSetup
 * layout and checks access before returning the layout. When access is denied, it saves the
 * requested URL, including any query string, with the security navigator and returns null instead
 * of a component.
 */
package jetbrains.charisma.installation;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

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

public class SetUp_RootHtmlTemplateController extends RootTemplateController {

    public SetUp_RootHtmlTemplateController() {
        super("SetUp");
    }

    /**
     * The id parameter value and the window id are not inspected here; every action gets a null
     * IdParameter and runs transactionally.
     */
    public ActionController createAction(String idParameterValue, String windowId) {
        IdParameter idParameter = null;
        return new Action(windowId, this, idParameter, true);
    }

    private static class Action extends TemplateActionController {

        public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter, boolean transactional) {
            super("SetUp", windowId, actionFactory, transactional);
            setIdParameter(idParameter);
        }

        public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
            String rootTemplateName = "SetUp";
            // capitalize the first letter, keeping the rest of the name
            rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
            builderContext.setCurrentTemplateName(rootTemplateName);

            Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap());
            // The layout and the root share one parameter map; the root is created with null
            // parameters and filled from this map below.
            LayoutComponent layoutComponent = new StandaloneSetup_LayoutComponent(this, templateParameters);
            layoutComponent.setRefName(layoutComponent.getTemplateName());
            builderContext.setCurrentLayoutName("StandaloneSetup");

            TemplateComponent templateComponent = new SetUp_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
            layoutComponent.setNestedTemplateComponent(templateComponent);
            templateComponent.setRefName(rootTemplateName);

            // Pushes the root so that fillTemplateParameters and hasAccess run with it as the
            // current component.
            builderContext.pushCurrentTemplateComponent(templateComponent);
            templateComponent.fillTemplateParameters(templateParameters, builderContext);
            if (!(templateComponent.hasAccess(builderContext))) {
                // Rebuilds the address the user asked for: with a query a=1 the saved URL ends in
                // ?a=1, and with no query only the request URL is kept.
                StringBuffer requestedUrl = BaseApplication.getRequest().getRequestURL();
                String queryString = BaseApplication.getRequest().getQueryString();
                if (queryString != null) {
                    requestedUrl.append("?").append(queryString);
                }
                ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).saveRequestedUrl(requestedUrl.toString());
                return null;
            }
            // Only the granted path pops the root; the caller gets the layout, which holds the
            // root as its nested component.
            builderContext.popCurrentTemplateComponent();

            return layoutComponent;
        }
    }
}
