/*
 * Serves the "Users" admin page by wrapping the Users root template component inside the
 * SmartAdmin layout. The controller wraps the incoming id value as a "groupName" parameter and
 * creates a transactional action. The action then sets the current template name and builds the
 * layout with an empty shared parameter map. It nests the Users component in the layout and pushes
 * that component on the builder context so its parameters can be filled and its access checked. It
 * returns the layout for rendering, or null after saving the requested URL when access is denied.
 */
package jetbrains.charisma.smartadmin.user2;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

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

public class Users_RootHtmlTemplateController extends RootTemplateController {
	public Users_RootHtmlTemplateController() {
		super("Users");
	}

	/**
	 * Each call creates a new transactional action, and the raw id value is wrapped under the name
	 * "groupName".
	 */
	public ActionController createAction(String idParameterValue, String windowId) {
		IdParameter idParameter = new IdParameter("groupName", idParameterValue);
		return new Action(windowId, this, idParameter, true);
	}


	private static class Action extends TemplateActionController {

		public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter, boolean transactional) {
			super("Users", windowId, actionFactory, transactional);
			setIdParameter(idParameter);
		}
		/**
		 * Declares the parameter names for the base action controller; "groupName" matches the
		 * name of the id parameter set in createAction.
		 */
		protected String[] getActionParameterNames() {
			return new String[] {"query", "groupName", "start", "group", "role", "permission", "project", "online", "reporter" };
		}

		public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
			String rootTemplateName = "Users";
			// Keeps the whole name with its first character upper-cased, so "Users" stays "Users".
			// That value is used as both the current template name and the component's ref name.
			rootTemplateName = StringUtils.capitalize(rootTemplateName);
			builderContext.setCurrentTemplateName(rootTemplateName);
			// The same map instance goes to the layout and is later filled by the nested component
			// in fillTemplateParameters, so the layout sees the values the component computes.
			Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
			LayoutComponent layoutComponent = new SmartAdmin_LayoutComponent(this, templateParameters);
			// The layout's ref name is just its own template name, while the nested component's
			// ref name is set from rootTemplateName below.
			layoutComponent.setRefName(layoutComponent.getTemplateName());
			builderContext.setCurrentLayoutName("SmartAdmin");
			TemplateComponent templateComponent = new Users_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
			layoutComponent.setNestedTemplateComponent(templateComponent);
			templateComponent.setRefName(rootTemplateName);
			// The component must be current before fillTemplateParameters and hasAccess run, since
			// both receive the builder context and may read it from there.
			builderContext.pushCurrentTemplateComponent(templateComponent);
			templateComponent.fillTemplateParameters(templateParameters, builderContext);
			// On denial the request URL plus "?" and the query string is stored for the security
			// navigator, and null is returned before the pop below runs.
			if (!templateComponent.hasAccess(builderContext)) {
				SecurityNavigator securityNavigator = (SecurityNavigator)ServiceLocator.getBean("securityNavigator");
				securityNavigator.saveRequestedUrl(BaseApplication.getRequest().getRequestURL().append("?").append(BaseApplication.getRequest().getQueryString()).toString());
				return null;
			}
			builderContext.popCurrentTemplateComponent();
			// The layout is returned rather than the template component because the layout holds
			// the component as its nested child.
			return layoutComponent;
		}
	}
}
