/*
 * Serves the Login page to visitors who are not logged in. The controller hands out an action, and
 * the action builds a component tree with the LoggedOut layout on the outside and the Login page
 * component nested inside it. The layout and the page share one parameter map, and the page fills
 * that map while it is the builder's current component. The caller gets back the layout.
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

import org.apache.commons.lang.StringUtils;

import webr.framework.textBuilder.TBuilderContext;

public class Login_RootHtmlTemplateController extends RootTemplateController {
    public Login_RootHtmlTemplateController() {
        super("Login");
    }

    /**
     * idParameterValue is not read here. The action always gets a null id parameter and runs as
     * transactional, so this page is not tied to any entity id.
     */
    public ActionController createAction(String idParameterValue, String windowId) {
        IdParameter idParameter = null;
        return new Action(windowId, this, idParameter, true);
    }

    private static class Action extends TemplateActionController {
        public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter, boolean transactional) {
            super("Login", windowId, actionFactory, transactional);
            setIdParameter(idParameter);
        }

        /**
         * Declares the four request parameter names this action takes for the Login page.
         */
        protected String[] getActionParameterNames() {
            return new String[]{"username", "bookmarklet", "gateway", "returnTo"};
        }

        public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
            String rootTemplateName = "Login";
            // Only the first character is upper-cased, so "Login" stays "Login". "Login" is
            // then used as both the current template name and the page's ref name.
            rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
            builderContext.setCurrentTemplateName(rootTemplateName);

            // The same map object goes to both the layout and the page, so values the page puts
            // into it during fillTemplateParameters are also visible to the layout.
            Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<>());
            LayoutComponent layoutComponent = new LoggedOut_LayoutComponent(this, templateParameters);
            layoutComponent.setRefName(layoutComponent.getTemplateName());
            builderContext.setCurrentLayoutName("LoggedOut");

            TemplateComponent templateComponent = new Login_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
            layoutComponent.setNestedTemplateComponent(templateComponent);
            templateComponent.setRefName(rootTemplateName);

            // The page has to be the builder's current component while it fills its parameters.
            // The push and pop around that call leave the builder's stack as it was before.
            builderContext.pushCurrentTemplateComponent(templateComponent);
            templateComponent.fillTemplateParameters(templateParameters, builderContext);
            builderContext.popCurrentTemplateComponent();

            // The layout, not the page, is returned; the page is reached through it as its nested
            // component.
            return layoutComponent;
        }

        public boolean allowAnonymous() {
            return true;
        }
    }
}
