/*
 * Redirects a Welcome dispatch request to the Dashboard template. The factory builds one Action
 * per call, holding the window id and the projectKey id parameter. On entry the Action reads the
 * projectKey and tab parameters, converts them to String and Integer through the
 * typeConvertManager bean, and returns a redirect to the Dashboard URI built from both values.
 */
package jetbrains.charisma.smartui.welcomeScreen;

import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.IdParameter;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.ControllerOperations;
import webr.framework.runtime.response.ResponseAction;
import webr.framework.url.UrlUtil;

public class Welcome_DispatchAction extends ActionFactory {
	public Welcome_DispatchAction() {
		super("Welcome");
	}

	public ActionController createAction(String idParameter, String windowId) {
		return new Action(windowId, this, idParameter);
	}

	private static class Action extends ActionController {
		public Action(String windowId, ActionFactory actionFactory,
				String idParameter) {
			super("dispatchAction", windowId, actionFactory);
			// The raw id string is registered as the id parameter under the name projectKey, the
			// same key doEnterAction later reads.
			setIdParameter(new IdParameter("projectKey", idParameter));
		}

		/**
		 * doEnterAction reads both values by these exact keys, so a name changed here must also be
		 * changed there.
		 */
		protected String[] getActionParameterNames() {
			return new String[] { "projectKey", "tab" };
		}

		/**
		 * Each conversion and each QueryParameter fetches the converter bean from the
		 * ServiceLocator separately. tab goes to Integer and projectKey stays a String.
		 */
		protected ResponseAction doEnterAction() {
			return ControllerOperations.getRedirectResponseAction(
					UrlUtil.getHtmlTemplateUri("Dashboard", "projectKey",
							new QueryParameter(
									"projectKey",
									(String) ((TypeConvertManager) ServiceLocator
											.getBean("typeConvertManager"))
											.fromString(
													(String) super
															.getActionParameters()
															.get("projectKey"),
													String.class.getName()),
									(TypeConvertManager) ServiceLocator
											.getBean("typeConvertManager")),
							new QueryParameter(
									"tab",
									(Integer) ((TypeConvertManager) ServiceLocator
											.getBean("typeConvertManager"))
											.fromString(
													(String) super
															.getActionParameters()
															.get("tab"),
													Integer.class.getName()),
									(TypeConvertManager) ServiceLocator
											.getBean("typeConvertManager"))));
		}
	}
}
