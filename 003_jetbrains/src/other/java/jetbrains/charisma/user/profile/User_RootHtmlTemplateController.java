/*
 * Builds the "User" profile page: createAction turns the request's id value into a "userLogin"
 * parameter and an Action. The Action wraps a User_RootHtmlTemplateComponent in a User2 layout,
 * fills the template parameters, and checks access while that component is the builder's current
 * one. A user who cannot read the profile gets null instead of the layout. The page title is the
 * user's login followed by " profile".
 */
package jetbrains.charisma.user.profile;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.persistent.OperationImpl;
import jetbrains.charisma.persistent.UserProfileImpl;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.IdParameter;
import jetbrains.mps.webr.runtime.templateComponent.LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.RootTemplateController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.textBuilder.TBuilderContext;

public class User_RootHtmlTemplateController extends RootTemplateController {
    public User_RootHtmlTemplateController() {
        super("User");
    }

    @Override
    public ActionController createAction(String idParameterValue, String windowId) {
        // The id segment of the request is bound under the name "userLogin", whatever its value.
        IdParameter idParameter = new IdParameter("userLogin", idParameterValue);
        return new Action(windowId, this, idParameter);
    }

    private static class Action extends TemplateActionController {
        public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter) {
            super("User", windowId, actionFactory);
            setIdParameter(idParameter);
        }

        @Override
        protected String[] getActionParameterNames() {
            return new String[]{"user", "userLogin", "tab"};
        }

        @Override
        public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
            String rootTemplateName = "User";
            // Only the first character is upper-cased, so "User" stays "User". That value
            // is used as the template name and the ref name.
            rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
            builderContext.setCurrentTemplateName(rootTemplateName);
            // The same map is handed to the layout and then filled through the template component,
            // so the parameters written by fillParameters are the ones the layout was built with.
            Map<String, Object> templateParameters = (Map<String, Object>) MapSequence.fromMap(new HashMap<String, Object>());
            LayoutComponent layoutComponent = new User2_LayoutComponent(this, templateParameters);
            layoutComponent.setRefName(layoutComponent.getTemplateName());

            builderContext.setCurrentLayoutName("User2");

            // The layout is the parent and the template parameters are null here; the layout is
            // then told which component it nests.
            TemplateComponent templateComponent = new User_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
            layoutComponent.setNestedTemplateComponent(templateComponent);
            templateComponent.setRefName(rootTemplateName);
            // The component must be current before filling and the access check, because
            // fillParameters and hasAccess fetch it with getCurrentTemplateComponent and cast it
            // to User_RootHtmlTemplateComponent.
            builderContext.pushCurrentTemplateComponent(templateComponent);
            templateComponent.fillTemplateParameters(templateParameters, builderContext);
            // Both branches pop, so the builder's component stack stays balanced whether access is
            // granted or denied.
            if (!(templateComponent.hasAccess(builderContext))) {
                builderContext.popCurrentTemplateComponent();
                return null;
            }
            builderContext.popCurrentTemplateComponent();
            return layoutComponent;
        }

        @Override
        public boolean hasAccess(Map<String, Object> rootMap, TBuilderContext builderContext) {
            // Access requires READ on the entity reached through the user's "profile" association.
            return ((UserProfileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(((User_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getUser(), "profile"), "UserProfile")).isAccessible(OperationImpl.READ, AssociationSemantics.getToOne(((User_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getUser(), "profile"));
        }

        @Override
        public void fillParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
            // A login of "admin" gives "admin profile"; with no login the default gives "<no user>
            // profile".
            MapSequence.fromMap(templateParameters).put("title", PrimitiveAssociationSemantics.get(((User_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getUser(), "login", String.class, "<no user>") + " profile");
        }
    }
}
