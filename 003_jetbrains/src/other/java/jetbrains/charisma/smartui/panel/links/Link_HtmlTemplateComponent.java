/*
 * Renders one issue link as an HTML list item and handles deleting the link and showing a preview
 * of the linked issue. onEnter fills defaults for "expanded" and "lightVersion" and stores read
 * access to the target issue as a template variable. doBeforeRender derives "linkKey" from the
 * link entity. renderTemplate then writes either a plain span (light version) or a delete anchor,
 * an anchor to the target issue and a popup holding a LinkPreview child referenced as "p".
 * canDelete and showPreview run inside the executor's transaction and open their own only when the
 * thread has no session matching the executor's.
 */
package jetbrains.charisma.smartui.panel.links;

import com.jetbrains.teamsys.core.util.StringHashMap;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.IssueLinkImpl;
import jetbrains.charisma.persistent.OperationImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.bl.HtmlPopupComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Expects the template parameters "issue", "targetIssue" and "issueLink" as entities; most render
 * and event code reads them without null checks.
 */
public class Link_HtmlTemplateComponent extends TemplateComponent {

	/**
	 * Child of another component with no action controller of its own.
	 */
	public Link_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
		super(null, parentTemplateComponent, templateName, templateParameters);
	}

	public Link_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
		super(null, parentTemplateComponent, templateName);
	}

	public Link_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
		super(templateActionController, null, templateName, templateParameters);
	}

	public Link_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
		super(templateActionController, parentTemplateComponent, templateName, templateParameters);
	}

	/**
	 * Standalone component with the fixed template name "Link" and neither controller nor parent.
	 */
	public Link_HtmlTemplateComponent(Map<String, Object> templateParameters) {
		super(null, null, "Link", templateParameters);
	}

	public Link_HtmlTemplateComponent() {
		super(null, null, "Link");
	}
	/**
	 * The delete click handler carries canDelete as its guard, so deletion is gated by the same
	 * check that decides whether the delete anchor is rendered at all.
	 */
	protected void initEventHandlers() {
		addEventHandler(new TemplateEventHandler(this.getWidget("delete").getEventName("click"), new _FunctionTypes._void_P0_E0() {
			public void invoke() {
				// If targetIssue reports the link as outward relative to itself, the expected
				// "target" end is the "issue" parameter; otherwise it is targetIssue itself.
				Entity target = ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("targetIssue"), "Issue")).isOutward((Entity) getTemplateParameters().get("issueLink"), (Entity) getTemplateParameters().get("targetIssue")) ? (Entity) getTemplateParameters().get("issue") : (Entity) getTemplateParameters().get("targetIssue");
				// The link is detached only when its stored "target" association matches that
				// expected end; on a mismatch nothing is detached, but the commit and refresh
				// below still run.
				if (EntityOperations.equals(AssociationSemantics.getToOne((Entity) getTemplateParameters().get("issueLink"), "target"), target)) {
					((IssueLinkImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("issueLink"), "IssueLink")).detach((Entity) getTemplateParameters().get("issueLink"));
				}
				// Flushes pending changes of the current session before the refresh is queued.
				DnqUtils.getCurrentTransientSession().intermediateCommit();

				// Refreshes the parent rather than this component, so the list containing this
				// item is rebuilt after the deletion.
				Widget.addCommandResponseSafe(getParentTemplateComponent(), HtmlTemplate.refresh(getParentTemplateComponent()));
			}
		}, new _FunctionTypes._return_P0_E0<Boolean>() {
			// Guard consulted for the click event; a false result means the delete handler above
			// is not run.
			public Boolean invoke() {
				return Link_HtmlTemplateComponent.this.canDelete();
			}
		}));
		// Exposes canDelete and showPreview as callable event paths, so the client can invoke them
		// by name.
		addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_canDelete")) {
			public void handle() {
				Link_HtmlTemplateComponent.this.canDelete();
			}
		});
		addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_showPreview")) {
			public void handle() {
				Link_HtmlTemplateComponent.this.showPreview();
			}
		});
	}
	/**
	 * Both canDelete and showPreview read this executor through this.executor, so it must be
	 * created before either is called.
	 */
	protected void createExecutor() {
		this.executor = new InheritTransactionExecutor();
	}
	protected void doBeforeRender(TBuilderContext builderContext) {
		// When issueLink is null, "linkKey" is not written and keeps whatever value the parameters
		// already held, possibly none.
		Entity link = (Entity) getTemplateParameters().get("issueLink");
		if (!EntityOperations.equals(link, null)) {
			// linkKey becomes part of the list item id and is passed as "key" to the preview
			// child.
			getTemplateParameters().put("linkKey", link.toString());
		}
	}
	protected void onEnter() {
		// Defaults are needed because renderTemplate and doBuildComponentTree unbox "lightVersion"
		// with a plain cast, which would fail on null.
		if (getTemplateParameters().get("expanded") == null) {
			getTemplateParameters().put("expanded", false);
		}
		if (getTemplateParameters().get("lightVersion") == null) {
			getTemplateParameters().put("lightVersion", false);
		}
		// Computed on each entry and read as a Boolean during rendering; renderTemplate unboxes it
		// directly, so it must be set before any render.
		getTemplateVariables().put("hasAccessToTargetIssue", ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("targetIssue"), "Issue")).isAccessible(OperationImpl.READ, (Entity) getTemplateParameters().get("targetIssue")));
	}
	protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
		// The id combines "link" with issue, targetIssue and linkKey; for example two links
		// between the same issues get distinct ids only through linkKey.
		String id = ParameterUtil.getParameterString("link", new Object[]{(Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("targetIssue"), (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("linkKey")});
		// Registering this id lets later refreshes replace exactly this list item.
		this.setRefreshElementId(id);
		// When the component is rendered hidden, nothing else is written.
		if (tryRenderHidden(rootMap, builderContext, id)) {
			return;
		}
		builderContext.appendIndent();
		builderContext.append("<li id=\"");
		builderContext.append(HtmlStringUtil.html(builderContext.checkId("link", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("targetIssue"), (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("linkKey"))));
		builderContext.append("\" class=\"");
		// The "resolved" class is added only if the user can read the target and it is resolved;
		// the popup class further down checks resolution without the access check.
		if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("hasAccessToTargetIssue") && ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("targetIssue"), "Issue")).isResolved((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("targetIssue"))) {
			builderContext.append("resolved");
		}
		builderContext.append("\">");
		builderContext.appendNewLine();
		builderContext.increaseIndent();
		// The light version shows only the target issue's id as text, with no delete control,
		// navigation or preview popup.
		if ((Boolean) ((Link_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("lightVersion")) {
			builderContext.appendIndent();
			builderContext.append("<span");
			builderContext.append(" class=\"link\"");
			builderContext.append(">");
			builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("targetIssue"), "Issue")).getId((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("targetIssue"))));
			builderContext.append("</span>");
			builderContext.appendNewLine();
		} else {
			// canDelete runs again here in its own or an inherited transaction; the same check
			// guards the click handler.
			if (((Link_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).canDelete()) {
				builderContext.appendIndent();
				builderContext.append("<a");
				builderContext.append(" cn=\"");
				// The cn attribute carries the widget ref path, matching the "delete" widget whose
				// click event is registered in initEventHandlers.
				builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("delete"));
				builderContext.append("\"");
				HtmlComponentUtil.addTemplateParamAttributes(builderContext);
				builderContext.append(" id=\"");
				builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("delete"))));
				builderContext.append("\"");
				builderContext.append(" title=\"");
				builderContext.append(HtmlStringUtil.html("Remove link"));
				builderContext.append("\"");
				builderContext.append(" class=\"delete\"");
				builderContext.append(" href=\"javascript:void(0)\">&times;</a>");
				builderContext.appendNewLine();
			}
			builderContext.appendIndent();
			builderContext.append("<a");
			builderContext.append(" cn=\"");
			builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("tl"));
			builderContext.append("\"");
			HtmlComponentUtil.addTemplateParamAttributes(builderContext);
			builderContext.append(" id=\"");
			builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("tl"))));
			builderContext.append("\"");
			builderContext.append(" class=\"link\"");
			builderContext.append(" href=\"");
			// With read access the anchor points to the Issue template with the target's id as the
			// issueId query parameter; without it the href is javascript:void(0), so clicking does
			// not navigate.
			builderContext.append(HtmlStringUtil.html(((Boolean) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("hasAccessToTargetIssue")).booleanValue() ? UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("targetIssue"), "Issue")).getId((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("targetIssue")), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))) : "javascript:void(0)"));
			builderContext.append("\">");
			builderContext.appendNewLine();
			builderContext.increaseIndent();
			builderContext.appendIndent();
			// The target issue id is printed even when the user lacks read access; only the href
			// depends on access.
			builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("targetIssue"), "Issue")).getId((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("targetIssue"))));
			builderContext.appendNewLine();
			builderContext.decreaseIndent();
			builderContext.appendIndent();
			builderContext.append("</a>");
			builderContext.appendNewLine();
			builderContext.appendIndent();
			builderContext.append("<div");
			builderContext.append(" cn=\"");
			// This div is the "pu" popup that showPreview opens; its id derives from the same
			// labeled name.
			builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("pu"));
			builderContext.append("\"");
			HtmlComponentUtil.addTemplateParamAttributes(builderContext);
			builderContext.append(" id=\"");
			builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("pu"))));
			builderContext.append("\"");
			builderContext.append(" class=\"jt-panel popupComponent issueContainer ");
			if (((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("targetIssue"), "Issue")).isResolved((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("targetIssue"))) {
				builderContext.append("resolved");
			}
			builderContext.append("\"");
			builderContext.append(">");
			builderContext.appendNewLine();
			builderContext.increaseIndent();
			builderContext.appendIndent();
			builderContext.append("<div class=\"jt-panel-content\">");
			// The preview child gets targetIssue as "issue", the link key as "key" and the access
			// flag as "hasAccess".
			Map<String, Object> childTemplateParameters = new StringHashMap<>();
			childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("targetIssue"));
			childTemplateParameters.put("key", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("linkKey"));
			childTemplateParameters.put("hasAccess", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("hasAccessToTargetIssue"));
			TemplateComponent templateComponent;
			// A child named "p" from the previous build is reused with fresh parameters so its
			// identity survives re-renders; otherwise a new one is created under this component.
			if (builderContext.getCurrentTemplateComponent() != null) {
				templateComponent = builderContext.getOldChildTemplateComponent("p");
				if (templateComponent == null) {
					templateComponent = new LinkPreview_HtmlTemplateComponent(builderContext.getCurrentTemplateComponent(), "p", childTemplateParameters);
				} else {
					templateComponent.setTemplateParameters(childTemplateParameters);
				}
			} else {
				// Without a current component the preview is built standalone and is not
				// registered as a child.
				templateComponent = new LinkPreview_HtmlTemplateComponent();
				templateComponent.setTemplateParameters(childTemplateParameters);

			}

			// The ref name "p" is the key showPreview uses to find this child among the children.
			templateComponent.setRefName("p");
			if (builderContext.getCurrentTemplateComponent() != null) {
				builderContext.getCurrentTemplateComponent().addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);
			}
			new AbstractWrapper(templateComponent) {
				public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
					return false;
				}
			};
			// Writes the child's markup inside the content div before the wrappers are closed.
			TemplateComponent.buildTemplateComponent(templateComponent, builderContext);
			builderContext.append("</div>");
			builderContext.appendNewLine();
			builderContext.decreaseIndent();
			builderContext.appendIndent();
			builderContext.append("</div>");
			builderContext.appendNewLine();
		}
		// Closes the list item for both the light and full variants, balancing the indent increase
		// after the opening tag.
		builderContext.decreaseIndent();
		builderContext.appendIndent();
		builderContext.append("</li>");
		builderContext.appendNewLine();
	}
	protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
		// Mirrors the child setup of renderTemplate without producing output, so the "p" child
		// exists in the component tree even before rendering; in the light version no child is
		// built.
		if (!(Boolean) ((Link_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("lightVersion")) {
			Map<String, Object> childTemplateParameters = new StringHashMap<>();
			childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("targetIssue"));
			childTemplateParameters.put("key", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("linkKey"));
			childTemplateParameters.put("hasAccess", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("hasAccessToTargetIssue"));
			TemplateComponent templateComponent;
			if (builderContext.getCurrentTemplateComponent() != null) {
				templateComponent = builderContext.getOldChildTemplateComponent("p");
				if (templateComponent != null) {
					templateComponent.setTemplateParameters(childTemplateParameters);
				} else {
					templateComponent = new LinkPreview_HtmlTemplateComponent(builderContext.getCurrentTemplateComponent(), "p", childTemplateParameters);
				}
				// Registration under the template name makes the child reachable when the next
				// build looks up old children.
				builderContext.getCurrentTemplateComponent().addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);
			} else {
				templateComponent = new LinkPreview_HtmlTemplateComponent(childTemplateParameters);
			}

			TemplateComponent.buildComponentTree(templateComponent, builderContext);
		}
	}

	/**
	 * This component binds no input values.
	 */
	protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
	}
	/**
	 * Returns true only when issueLink is set and the user holds LINK permission on both the
	 * source and the target issue.
	 */
	public boolean canDelete() {
		ITransactionExecutor txExecutor = this.executor;
		TransientStoreSession txSession = txExecutor.getThreadSession();
		boolean ownsTransaction;
		// If the thread already runs in the executor's session, that transaction is joined and
		// left alone; otherwise prolog opens a session that this method owns and must close.
		if (txSession != null && txSession == txExecutor.getSession()) {
			ownsTransaction = false;
		} else {
			txSession = txExecutor.prolog();
			ownsTransaction = true;
		}
		try {
			if (ownsTransaction) {
				txExecutor.start();
			}

			// The checks short-circuit, so with a null issueLink no permission lookups run.
			return !EntityOperations.equals((Entity) getTemplateParameters().get("issueLink"), null) && ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("issue"), "Issue")).isAccessible(OperationImpl.LINK, (Entity) getTemplateParameters().get("issue")) && ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("targetIssue"), "Issue")).isAccessible(OperationImpl.LINK, (Entity) getTemplateParameters().get("targetIssue"));

		} catch (Throwable ex) {
			if (ownsTransaction) {
				txExecutor.handleException(ex);
				throw new DoNothingException();
			} else {
				if (ex instanceof RuntimeException) {
					throw (RuntimeException) ex;
				} else {
					throw new RuntimeException(ex);
				}
			}
		} finally {
			// epilog runs only for a transaction opened here, whether the call returned or threw.
			if (ownsTransaction) {
				txExecutor.epilog(txSession);
			}
		}
	}
	/**
	 * Queues two client responses: loading the preview child's content and then showing the popup
	 * that contains it, inside the same transaction handling as canDelete.
	 */
	public void showPreview() {
		ITransactionExecutor txExecutor = this.executor;
		TransientStoreSession txSession = txExecutor.getThreadSession();
		boolean ownsTransaction;
		if (txSession != null && txSession == txExecutor.getSession()) {
			ownsTransaction = false;
		} else {
			txSession = txExecutor.prolog();
			ownsTransaction = true;
		}
		try {
			if (ownsTransaction) {
				txExecutor.start();
			}

			// The child is looked up by the ref name "p", so it must have been registered during
			// the component tree build or render.
			Widget.addCommandResponseSafe((LinkPreview_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("p"), HtmlTemplate.load((LinkPreview_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("p")));

			// The popup widget is resolved from "pu" and shown by its widget id after the preview
			// load is queued.
			Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("pu")), HtmlPopupComponent.show(getWidget(ParameterUtil.getParameterString("pu")).getWidgetId()));
		} catch (Throwable ex) {
			if (ownsTransaction) {
				txExecutor.handleException(ex);
				throw new DoNothingException();
			} else {
				if (ex instanceof RuntimeException) {
					throw (RuntimeException) ex;
				} else {
					throw new RuntimeException(ex);
				}
			}
		} finally {
			if (ownsTransaction) {
				txExecutor.epilog(txSession);
			}
		}
	}

	/**
	 * Reuses a previously built child with the given template name when one exists under the
	 * current component, else creates a new one with the current component as parent, or a
	 * standalone one when there is no current component.
	 */
	public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
		TemplateComponent templateComponent;
		if (builderContext.getCurrentTemplateComponent() != null) {
			templateComponent = builderContext.getOldChildTemplateComponent(templateName);
			if (templateComponent == null) {
				templateComponent = new Link_HtmlTemplateComponent(builderContext.getCurrentTemplateComponent(), templateName);
			}
		} else {
			templateComponent = new Link_HtmlTemplateComponent();
		}

		// Parameters are replaced in every branch, so a reused component never keeps the previous
		// render's values.
		templateComponent.setTemplateParameters(templateParameters);
		return templateComponent;
	}
}
