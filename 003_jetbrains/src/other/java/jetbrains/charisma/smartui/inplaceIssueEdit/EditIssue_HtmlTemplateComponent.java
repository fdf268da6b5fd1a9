/*
 * Renders and drives an in-place issue editor: a container holding a form with child panels (id,
 * text, links, tags, attachments, properties), a button row and a preview checkbox, followed by a
 * preview panel. Every path reads the edited entity from the "issue" template parameter. Children
 * are found later by name (ii, eit, lp, tp, atch, props, ip), so renderTemplate and
 * doBuildComponentTree must create them under the same names and conditions. Client clicks and
 * named method calls arrive through handlers from initEventHandlers. Each action method runs
 * inside the executor and ends by invoking "onEditFinish" or by queuing refreshes of children.
 */
package jetbrains.charisma.smartui.inplaceIssueEdit;

import com.jetbrains.teamsys.core.util.StringHashMap;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientEntity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main._FormatTables;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.OperationImpl;
import jetbrains.charisma.persistent.PermissionImpl;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.charisma.smartui.issueDetailLevel2.IssueId_HtmlTemplateComponent;
import jetbrains.charisma.smartui.issueDetailLevel2.IssueProperties_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.attachment.AttachmentPanel_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.links.LinkPanel_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.tags.TagsPanel_HtmlTemplateComponent;
import jetbrains.charisma.smartui.persistent.PropertyVisibilityImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.joda.time.DateTimeFieldType;
import org.joda.time.DateTimeZone;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template parameters read here are "issue" (the edited Entity, used by almost every path),
 * "hideProperties" (a Boolean where null counts as false) and "onEditFinish" (a one-argument
 * callback that receives true after a successful submit and false from cancel or postpone). The
 * inherited executor field is set in createExecutor and is read by each of the six public action
 * methods, which share one transaction-handling pattern described at submit.
 */
public class EditIssue_HtmlTemplateComponent extends TemplateComponent {

	/**
	 * The constructors differ only in which of the action controller, parent component, template
	 * name and parameter map the caller supplies; anything not supplied reaches the superclass
	 * constructor as null. Forms that take no name use the fixed template name "EditIssue".
	 */
	public EditIssue_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
		super(null, parentTemplateComponent, templateName, templateParameters);
	}

	public EditIssue_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
		super(null, parentTemplateComponent, templateName);
	}

	public EditIssue_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
		super(templateActionController, null, templateName, templateParameters);
	}

	public EditIssue_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
		super(templateActionController, parentTemplateComponent, templateName, templateParameters);
	}

	public EditIssue_HtmlTemplateComponent(Map<String, Object> templateParameters) {
		super(null, null, "EditIssue", templateParameters);
	}

	/**
	 * getTemplateComponent uses this no-argument form when there is no current component, and then
	 * sets the parameters separately through setTemplateParameters.
	 */
	public EditIssue_HtmlTemplateComponent() {
		super(null, null, "EditIssue");
	}

	/**
	 * Registers one handler per button click, one for a project change inside the eit child, and
	 * six more for the methodCall_ event paths that the client can trigger by name. The widget
	 * names used here (clearButton, cancelButton, submitButton and eit's project) must match the
	 * names whose ref paths and ids renderTemplate writes into the markup; otherwise the events
	 * would not map to these handlers.
	 */
	@Override
	protected void initEventHandlers() {
		// The Clear button is only rendered while the issue is a draft. Its handler asks the
		// current user's UserImpl to clear the draft and then updates every panel that shows draft
		// content, ending with the preview.
		addEventHandler(new TemplateEventHandler(getWidget("clearButton").getEventName("click"), new _FunctionTypes._void_P0_E0() {
			public void invoke() {
				((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).clearDraft(CurrentUserResidence.getResident());
				// Commits the cleared draft before eit's summary and description template
				// variables are set to null. These are the same variables that
				// updateSummaryAndDescription fills, and they are cleared before any child is
				// refreshed.
				DnqUtils.getCurrentTransientSession().intermediateCommit();
				((EditIssueText_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditIssue_HtmlTemplateComponent.this).get("eit")).getTemplateVariables().put("summary", null);
				((EditIssueText_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditIssue_HtmlTemplateComponent.this).get("eit")).getTemplateVariables().put("description", null);
				// Queues one refresh response each for the text, link, tag and attachment panels.
				// Each panel is looked up by the name it was registered under during rendering.
				Widget.addCommandResponseSafe(((EditIssueText_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditIssue_HtmlTemplateComponent.this).get("eit")), HtmlTemplate.refresh(((EditIssueText_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditIssue_HtmlTemplateComponent.this).get("eit"))));
				Widget.addCommandResponseSafe(((LinkPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditIssue_HtmlTemplateComponent.this).get("lp")), HtmlTemplate.refresh(((LinkPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditIssue_HtmlTemplateComponent.this).get("lp"))));
				Widget.addCommandResponseSafe(((TagsPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditIssue_HtmlTemplateComponent.this).get("tp")), HtmlTemplate.refresh(((TagsPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditIssue_HtmlTemplateComponent.this).get("tp"))));
				Widget.addCommandResponseSafe(((AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditIssue_HtmlTemplateComponent.this).get("atch")), HtmlTemplate.refresh(((AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditIssue_HtmlTemplateComponent.this).get("atch"))));
				// Uses the same null-or-false test on hideProperties as renderTemplate, so
				// updateProperties only runs when the properties panel is shown. After that the
				// preview child is refreshed with an empty summary and an empty description.
				if (getTemplateParameters().get("hideProperties") == null || !(((Boolean) getTemplateParameters().get("hideProperties")))) {
					EditIssue_HtmlTemplateComponent.this.updateProperties();
				}
				((IssuePreview_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditIssue_HtmlTemplateComponent.this).get("ip")).refresh("", "");
			}
		}));
		// The Close link carries the cancelButton widget name, so a click on it reaches cancel and
		// reports false to onEditFinish.
		addEventHandler(new TemplateEventHandler(getWidget("cancelButton").getEventName("click"), new _FunctionTypes._void_P0_E0() {
			public void invoke() {
				EditIssue_HtmlTemplateComponent.this.cancel();
			}
		}));
		// A Submit click calls submit directly. The keyboard shortcut written by the properties
		// script reaches the same method through the methodCall_submit path registered below.
		addEventHandler(new TemplateEventHandler(getWidget("submitButton").getEventName("click"), new _FunctionTypes._void_P0_E0() {
			public void invoke() {
				EditIssue_HtmlTemplateComponent.this.submit();
			}
		}));
		// Handles the Submit event of the project selector inside eit. The first callback moves
		// the issue to the chosen project and refreshes dependent panels. The second callback is
		// passed as the handler's condition and returns whether the issue permits UPDATE.
		addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "eit").getWidget("project").getEventName("Submit"), 
		new _FunctionTypes._void_P0_E0() {
			public void invoke() {
				// Reads the entity chosen in the widget that raised the event and links the issue
				// to it as its project. The association is named by its two ends, "issues" and
				// "project".
				AggregationAssociationSemantics.setManyToOne(ControllerOperations.getLabeledInputValue(HtmlComponentUtil.getSource().getWidgetId(), Entity.class), "issues", "project", (Entity) getTemplateParameters().get("issue"));
				// Commits the project change before updateProperties recomputes propertyVisibility
				// from the issue, and before the preview and visibility panels render again.
				DnqUtils.getCurrentTransientSession().intermediateCommit();
				EditIssue_HtmlTemplateComponent.this.updateProperties();
				Widget.addCommandResponseSafe(((IssuePreview_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditIssue_HtmlTemplateComponent.this).get("ip")), HtmlTemplate.refresh(((IssuePreview_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditIssue_HtmlTemplateComponent.this).get("ip"))));
				// The visibility panel is a child of eit, not of this component, so it is found
				// through eit's own children. Guests skip this refresh.
				if (!(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident()))) {
					Widget.addCommandResponseSafe(((IssueVisibility_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((EditIssueText_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditIssue_HtmlTemplateComponent.this).get("eit"))).get("visibility")), HtmlTemplate.refresh(((IssueVisibility_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((EditIssueText_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditIssue_HtmlTemplateComponent.this).get("eit"))).get("visibility"))));
				}
			}
		}, new _FunctionTypes._return_P0_E0<Boolean>() {
			public Boolean invoke() {
				// Returns true when IssueImpl.isAccessible grants OperationImpl.UPDATE on the
				// issue from the "issue" parameter.
				return ((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("issue")), "Issue")).isAccessible(OperationImpl.UPDATE, (Entity) getTemplateParameters().get("issue"));
			}
		}));
		// Each methodCall_ handler forwards to the public method of the same name. The key-handler
		// script emitted in renderTemplate calls this first path with an empty argument object.
		addEventHandler(new TemplateEventHandler(getEventPath("methodCall_submit")) {
			public void handle() {
				EditIssue_HtmlTemplateComponent.this.submit();
			}
		});
		addEventHandler(new TemplateEventHandler(getEventPath("methodCall_cancel")) {
			public void handle() {
				EditIssue_HtmlTemplateComponent.this.cancel();
			}
		});
		// No button or script in this template targets postpone; it can only be reached through
		// its method-call path.
		addEventHandler(new TemplateEventHandler(getEventPath("methodCall_postpone")) {
			public void handle() {
				EditIssue_HtmlTemplateComponent.this.postpone();
			}
		});
		addEventHandler(new TemplateEventHandler(getEventPath("methodCall_togglePreview")) {
			public void handle() {
				EditIssue_HtmlTemplateComponent.this.togglePreview();
			}
		});
		// Exposes updateProperties so the client can ask for a refresh of the properties panel and
		// the PropertySelector root.
		addEventHandler(new TemplateEventHandler(getEventPath("methodCall_updateProperties")) {
			public void handle() {
				EditIssue_HtmlTemplateComponent.this.updateProperties();
			}
		});
		// The client passes the texts as event parameters named __param__summary and
		// __param__description. ControllerOperations reads both as String before they are
		// forwarded.
		addEventHandler(new TemplateEventHandler(getEventPath("methodCall_updateSummaryAndDescription")) {
			public void handle() {
				EditIssue_HtmlTemplateComponent.this.updateSummaryAndDescription(ControllerOperations.getEventParameter("__param__summary", java.lang.String.class), ControllerOperations.getEventParameter("__param__description", java.lang.String.class));
			}
		});
	}

	/**
	 * Actions run through an InheritTransactionExecutor. Whether an action opens a transaction of
	 * its own is decided per call, by comparing the thread's session with the executor's session.
	 */
	@Override
	protected void createExecutor() {
		this.executor = new InheritTransactionExecutor();
	}

	/**
	 * No preparation is needed before rendering.
	 */
	@Override
	protected void doBeforeRender(TBuilderContext builderContext) {
	}

	/**
	 * Sets hideProperties to false when the caller omitted it. Every reader of this parameter
	 * still treats null as false, so the outcome does not depend on whether onEnter ran first.
	 */
	protected void onEnter() {
		if (getTemplateParameters().get("hideProperties") == null) {
			getTemplateParameters().put("hideProperties", false);
		}
	}

	/**
	 * Writes the markup in document order and builds or reuses each child where it appears. The
	 * nesting is: container div, then the form div with the child panels, the properties script
	 * and the button list, then the preview panel after the form but still inside the container.
	 * Each increaseIndent is matched by a decreaseIndent before the closing tag of the same
	 * element.
	 */
	@Override
	protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {

		// An explicit "id" template parameter takes precedence; otherwise the full labeled input
		// name of editIssueContainer is used. Refresh responses for this component target the
		// element with this id.
		String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editIssueContainer"));
		this.setRefreshElementId(id);
		// When tryRenderHidden returns true it has dealt with the component, and nothing further
		// is written.
		if (this.tryRenderHidden(rootMap, builderContext, id)) {
			return;
		}

		// tag div
		builderContext.appendIndent();
			// begin tag div
			builderContext.append("<div");
			// add required attributes
			 builderContext.append(" cn=\"");
			 // The cn attribute carries the container's ref path, like every interactive element
			 // below. The id attribute is escaped with HtmlStringUtil.html before it is written.
			 builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editIssueContainer"));
			 builderContext.append("\"");
			HtmlComponentUtil.addTemplateParamAttributes(builderContext);
			builderContext.append(" id=");
			builderContext.append("\"");
			builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editIssueContainer"))));
			builderContext.append("\"");

			// finish begin tag div
			builderContext.append(">");
			builderContext.appendNewLine();
			builderContext.increaseIndent();
			// tag div
			builderContext.appendIndent();
			builderContext.append("<div");
			builderContext.append(" class=");
			builderContext.append("\"");
			builderContext.append("form");
			builderContext.append("\"");
			builderContext.append(">");
			builderContext.appendNewLine();
			builderContext.increaseIndent();
				// template call
				if (!((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).isDraft((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
					builderContext.appendIndent();
					// Each render builds a fresh parameter map holding only the issue, so no
					// values from the previous pass are carried over.
					Map<String, Object> childTemplateParameters = new StringHashMap<>();childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
					TemplateComponent templateComponent;
					TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
					if (currentTemplateComponent != null) {
						String childTemplateName = "ii";
						// Reuses the child built on an earlier pass under the same name and gives
						// it the new parameters, so the same component object survives
						// re-rendering. A new child is constructed only when none exists yet.
						templateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
						if (templateComponent == null) {
							templateComponent = new IssueId_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
						} else {
							templateComponent.setTemplateParameters(childTemplateParameters);
						}
					} else {
						// With no current component, the child is created unattached and receives
						// its parameters afterwards.
						templateComponent = new IssueId_HtmlTemplateComponent();
						templateComponent.setTemplateParameters(childTemplateParameters);
					}
					templateComponent.setRefName("ii");
					TemplateComponent currentTemplateComponent_2 = builderContext.getCurrentTemplateComponent();
					if (currentTemplateComponent_2 != null) {
						// Registers the child under its template name, which matches the ref name
						// for a child created here. Handlers and action methods find children
						// through getChildrenTemplateComponents using these names.
						currentTemplateComponent_2.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);
					}
					TemplateComponent.buildTemplateComponent(templateComponent, builderContext);
					builderContext.appendNewLine();
				}
				// template call
				Map<String, Object> childTemplateParameters = new StringHashMap<>();childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
				TemplateComponent templateComponent;
				TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
				if (currentTemplateComponent != null) {
					// The text editor eit is always present. Clear, submit,
					// updateSummaryAndDescription, the project handler and the focus script below
					// all reach into it by this name.
					String childTemplateName = "eit";
					templateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
					if (templateComponent == null) {
						templateComponent = new EditIssueText_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
					} else {
						templateComponent.setTemplateParameters(childTemplateParameters);
					}
				} else {
					templateComponent = new EditIssueText_HtmlTemplateComponent();
					templateComponent.setTemplateParameters(childTemplateParameters);
				}
				templateComponent.setRefName("eit");
				TemplateComponent currentTemplateComponent_3 = builderContext.getCurrentTemplateComponent();
				if (currentTemplateComponent_3 != null) {
					currentTemplateComponent_3.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);
				}
				// eit must be built before the properties script is written, because that script
				// embeds the widget id of eit's description field.
				TemplateComponent.buildTemplateComponent(templateComponent, builderContext);
				// template call
				Map<String, Object> childTemplateParameters_5 = new StringHashMap<>();childTemplateParameters_5.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
				TemplateComponent templateComponent_5;
				TemplateComponent currentTemplateComponent_6 = builderContext.getCurrentTemplateComponent();
				if (currentTemplateComponent_6 != null) {
					// The link panel is always present and takes only the issue.
					String childTemplateName = "lp";
					templateComponent_5 = builderContext.getOldChildTemplateComponent(childTemplateName);
					if (templateComponent_5 == null) {
						templateComponent_5 = new LinkPanel_HtmlTemplateComponent(currentTemplateComponent_6, childTemplateName, childTemplateParameters_5);
					} else {
						templateComponent_5.setTemplateParameters(childTemplateParameters_5);
					}
				} else {
					templateComponent_5 = new LinkPanel_HtmlTemplateComponent();
					templateComponent_5.setTemplateParameters(childTemplateParameters_5);
				}
				templateComponent_5.setRefName("lp");
				TemplateComponent currentTemplateComponent_7 = builderContext.getCurrentTemplateComponent();
				if (currentTemplateComponent_7 != null) {
					currentTemplateComponent_7.addChildTemplateComponent(templateComponent_5.getTemplateName(), templateComponent_5);
				}
				TemplateComponent.buildTemplateComponent(templateComponent_5, builderContext);
				// The tags panel is added only when hasTags is true for the issue. The same test
				// guards it in doBuildComponentTree.
				if (((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).hasTags((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
					builderContext.appendIndent();
					// template call
					Map<String, Object> childTemplateParameters_9 = new StringHashMap<>();childTemplateParameters_9.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
					TemplateComponent templateComponent_9;
					TemplateComponent currentTemplateComponent_10 = builderContext.getCurrentTemplateComponent();
					if (currentTemplateComponent_10 != null) {
						String childTemplateName = "tp";
						templateComponent_9 = builderContext.getOldChildTemplateComponent(childTemplateName);
						if (templateComponent_9 == null) {
							templateComponent_9 = new TagsPanel_HtmlTemplateComponent(currentTemplateComponent_10, childTemplateName, childTemplateParameters_9);
						} else {
							templateComponent_9.setTemplateParameters(childTemplateParameters_9);
						}
					} else {
						templateComponent_9 = new TagsPanel_HtmlTemplateComponent();
						templateComponent_9.setTemplateParameters(childTemplateParameters_9);
					}
					templateComponent_9.setRefName("tp");
					TemplateComponent currentTemplateComponent_11 = builderContext.getCurrentTemplateComponent();
					if (currentTemplateComponent_11 != null) {
						currentTemplateComponent_11.addChildTemplateComponent(templateComponent_9.getTemplateName(), templateComponent_9);
					}
					TemplateComponent.buildTemplateComponent(templateComponent_9, builderContext);
					builderContext.appendNewLine();
				}
				// template call
				Map<String, Object> childTemplateParameters_13 = new StringHashMap<>();childTemplateParameters_13.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
				// Besides the issue, the attachment panel receives fullList set to true.
				// doBuildComponentTree passes the same flag.
				childTemplateParameters_13.put("fullList", true);
				TemplateComponent templateComponent_13;
				TemplateComponent currentTemplateComponent_14 = builderContext.getCurrentTemplateComponent();
				if (currentTemplateComponent_14 != null) {
					String childTemplateName = "atch";
					templateComponent_13 = builderContext.getOldChildTemplateComponent(childTemplateName);
					if (templateComponent_13 == null) {
						templateComponent_13 = new AttachmentPanel_HtmlTemplateComponent(currentTemplateComponent_14, childTemplateName, childTemplateParameters_13);
					} else {
						templateComponent_13.setTemplateParameters(childTemplateParameters_13);
					}
				} else {
					templateComponent_13 = new AttachmentPanel_HtmlTemplateComponent();
					templateComponent_13.setTemplateParameters(childTemplateParameters_13);
				}
				templateComponent_13.setRefName("atch");
				TemplateComponent currentTemplateComponent_15 = builderContext.getCurrentTemplateComponent();
				if (currentTemplateComponent_15 != null) {
					currentTemplateComponent_15.addChildTemplateComponent(templateComponent_13.getTemplateName(), templateComponent_13);
				}
				TemplateComponent.buildTemplateComponent(templateComponent_13, builderContext);
				// The properties panel and its script are written only when hideProperties is null
				// or false. propertyVisibility is recomputed from the issue by
				// PropertyVisibilityImpl.edit on every render and again in updateProperties.
				if (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("hideProperties") == null || !(((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("hideProperties")))) {
					// template call
					Map<String, Object> childTemplateParameters_17 = new StringHashMap<>();childTemplateParameters_17.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
					childTemplateParameters_17.put("propertyVisibility", PropertyVisibilityImpl.edit(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
					TemplateComponent templateComponent_17;
					TemplateComponent currentTemplateComponent_18 = builderContext.getCurrentTemplateComponent();
					if (currentTemplateComponent_18 != null) {
						String childTemplateName = "props";
						templateComponent_17 = builderContext.getOldChildTemplateComponent(childTemplateName);
						if (templateComponent_17 == null) {
							templateComponent_17 = new IssueProperties_HtmlTemplateComponent(currentTemplateComponent_18, childTemplateName, childTemplateParameters_17);
						} else {
							templateComponent_17.setTemplateParameters(childTemplateParameters_17);
						}
					} else {
						templateComponent_17 = new IssueProperties_HtmlTemplateComponent();
						templateComponent_17.setTemplateParameters(childTemplateParameters_17);
					}
					templateComponent_17.setRefName("props");
					TemplateComponent currentTemplateComponent_19 = builderContext.getCurrentTemplateComponent();
					if (currentTemplateComponent_19 != null) {
						currentTemplateComponent_19.addChildTemplateComponent(templateComponent_17.getTemplateName(), templateComponent_17);
					}
					TemplateComponent.buildTemplateComponent(templateComponent_17, builderContext);
					builderContext.appendIndent();
					builderContext.appendNewLine();
					// The script goes into the __JAVASCRIPT_CONTENT__ content block rather than
					// into the markup. It initialises PropertySelector on the element whose id is
					// getParameterString("issueProperties", issue). updateProperties emits
					// updateRoot for the same id, so the two expressions must stay identical.
					builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
						builderContext.appendIndent();
						builderContext.append("charisma.smartui.PropertySelector.getInstance().init(document.getElementById(\"");
						builderContext.append(ParameterUtil.getParameterString("issueProperties", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
						builderContext.append("\"), function () {");
						builderContext.appendNewLine();
						builderContext.increaseIndent();
						builderContext.appendIndent();
							// First callback: after a 100 ms timeout it finds eit's description
							// widget by its widget id and focuses it.
							builderContext.append("window.setTimeout(function () {");
							builderContext.appendNewLine();
							builderContext.increaseIndent();
							builderContext.appendIndent();
							builderContext.append("cr.findGlobal(\"");
							builderContext.append(BaseHtmlStringUtil.stringLiteral(((TemplateComponent) TemplateComponent.getChildrenTemplateComponents(builderContext.getCurrentTemplateComponent()).get("eit")).getWidget("description").getWidgetId()));
							builderContext.append("\", []).focus();");
							builderContext.appendNewLine();
							builderContext.decreaseIndent();
							builderContext.appendIndent();
							builderContext.append("}, 100);");
							builderContext.appendNewLine();
						builderContext.decreaseIndent();
						builderContext.appendIndent();
						builderContext.append("}, function () {");
						builderContext.appendNewLine();
						builderContext.increaseIndent();
						builderContext.appendIndent();
						builderContext.append("cr.findGlobal(\"");
						// Second callback: finds the submit button widget, passing the issue's
						// string form as its single argument, the same value as the button's p0
						// attribute, and focuses it.
						builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("submitButton").getWidgetId()));
						builderContext.append("\", [\"");
						builderContext.append(BaseHtmlStringUtil.stringLiteral((((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))))));
						builderContext.append("\"]).focus();");
						builderContext.appendNewLine();
						builderContext.decreaseIndent();
						builderContext.appendIndent();
						builderContext.append("}, function (e) {");
						builderContext.appendNewLine();
						builderContext.increaseIndent();
						builderContext.appendIndent();
						// Third callback is a key handler. When the event matches the
						// SubmitIssueEdit shortcut it calls methodCall_submit with no arguments
						// and returns false. For any other key it returns nothing.
						builderContext.append("if (Webr.util.Key.isApplicable(e, SmartUIShortCuts[\"SubmitIssueEdit\"])) {");
						builderContext.appendNewLine();
						builderContext.increaseIndent();
						builderContext.appendIndent();
						builderContext.append("Webr.Event.callMethod(\"");
						builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_submit")));
						builderContext.append("\", {});");
						builderContext.appendNewLine();
						builderContext.appendIndent();
						builderContext.append("return false;");
						builderContext.appendNewLine();
						builderContext.decreaseIndent();
						builderContext.appendIndent();
						builderContext.append("}");
						builderContext.appendNewLine();
						builderContext.appendNewLine();
						builderContext.decreaseIndent();
						builderContext.appendIndent();
						builderContext.append("});");
						builderContext.appendNewLine();
					builderContext.endContentBlock();
				}
				// tag ul
				builderContext.appendIndent();
					// begin tag ul
					builderContext.append("<ul");

					builderContext.append(" class=");
					builderContext.append("\"");
					builderContext.append("buttons");
					builderContext.append("\"");

					// finish begin tag ul
					builderContext.append(">");
					builderContext.appendNewLine();
					builderContext.increaseIndent();
						// tag li
						if (((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).isDraft((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
							builderContext.appendIndent();
								// begin tag li
								builderContext.append("<li");

								// finish begin tag li
								builderContext.append(">");
								builderContext.appendNewLine();
								builderContext.increaseIndent();
									// tag a
									builderContext.appendIndent();
										// begin tag a
										builderContext.append("<a");
										// add required attributes
										 builderContext.append(" cn=\"");
										 builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("clearButton"));
										 builderContext.append("\"");
										 builderContext.append(" p0=");
										 builderContext.append("\"");
										 // p0 holds the issue converted to a string by the
										 // typeConvertManager bean. The Clear, Close and Submit
										 // links each carry it.
										 builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
										 builderContext.append("\"");
										HtmlComponentUtil.addTemplateParamAttributes(builderContext);
										builderContext.append(" id=");
										builderContext.append("\"");
										// For the three buttons, checkId receives the issue as
										// well as the labeled input name. The container and
										// preview ids are checked without it.
										builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("clearButton"), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
										builderContext.append("\"");

										builderContext.append(" class=");
										builderContext.append("\"");
										builderContext.append("cancelButton");
										builderContext.append("\"");

										builderContext.append(" href=");
										builderContext.append("\"");
										builderContext.append("javascript:void(0)");
										builderContext.append("\"");

										// finish begin tag a
										builderContext.append(">");
										builderContext.append("Clear");
										// tag end
										builderContext.append("</a>");
									builderContext.appendNewLine();
								builderContext.decreaseIndent();
								builderContext.appendIndent();
								// tag end
								builderContext.append("</li>");
							builderContext.appendNewLine();
						}
						// tag li
						builderContext.appendIndent();
							// begin tag li
							builderContext.append("<li");

							// finish begin tag li
							builderContext.append(">");
							builderContext.appendNewLine();
							builderContext.increaseIndent();
								// tag a
								builderContext.appendIndent();
									// begin tag a
									builderContext.append("<a");
									// add required attributes
									 builderContext.append(" cn=\"");
									 builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancelButton"));
									 builderContext.append("\"");
									 builderContext.append(" p0=");
									 builderContext.append("\"");
									 builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
									 builderContext.append("\"");
									HtmlComponentUtil.addTemplateParamAttributes(builderContext);
									builderContext.append(" id=");
									builderContext.append("\"");
									builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancelButton"), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
									builderContext.append("\"");

									builderContext.append(" title=");
									builderContext.append("\"");
									// The tooltip is the presentation of the CancelEdit keystroke
									// from the keyContainer bean.
									builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("CancelEdit").getPresentation()));
									builderContext.append("\"");

									builderContext.append(" class=");
									builderContext.append("\"");
									builderContext.append("cancelButton");
									builderContext.append("\"");

									builderContext.append(" href=");
									builderContext.append("\"");
									builderContext.append("javascript:void(0)");
									builderContext.append("\"");

									// finish begin tag a
									builderContext.append(">");
									builderContext.append("Close");
									// tag end
									builderContext.append("</a>");
								builderContext.appendNewLine();
							builderContext.decreaseIndent();
							builderContext.appendIndent();
							// tag end
							builderContext.append("</li>");
						builderContext.appendNewLine();
						// tag li
						builderContext.appendIndent();
							// begin tag li
							builderContext.append("<li");

							// finish begin tag li
							builderContext.append(">");
							builderContext.appendNewLine();
							builderContext.increaseIndent();
								// tag a
								builderContext.appendIndent();
									// begin tag a
									builderContext.append("<a");
									// add required attributes
									 builderContext.append(" cn=\"");
									 builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("submitButton"));
									 builderContext.append("\"");
									 builderContext.append(" p0=");
									 builderContext.append("\"");
									 builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
									 builderContext.append("\"");
									HtmlComponentUtil.addTemplateParamAttributes(builderContext);
									builderContext.append(" id=");
									builderContext.append("\"");
									builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("submitButton"), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
									builderContext.append("\"");

									builderContext.append(" title=");
									builderContext.append("\"");
									// The tooltip shows the SubmitIssueEdit keystroke, the same
									// shortcut that the key-handler script checks.
									builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("SubmitIssueEdit").getPresentation()));
									builderContext.append("\"");

									builderContext.append(" class=");
									builderContext.append("\"");
									builderContext.append("submitButton");
									builderContext.append("\"");

									builderContext.append(" href=");
									builderContext.append("\"");
									builderContext.append("javascript:void(0)");
									builderContext.append("\"");

									// finish begin tag a
									builderContext.append(">");
									builderContext.append("Submit");
									// tag end
									builderContext.append("</a>");
								builderContext.appendNewLine();
							builderContext.decreaseIndent();
							builderContext.appendIndent();
							// tag end
							builderContext.append("</li>");
						builderContext.appendNewLine();
						// "Draft saved" is written only for drafts whose updated value differs
						// from created, compared with millisOfSecond as the field type. Example:
						// created 5000 and updated 5000 gives NE false and no entry; created 5000
						// and updated 7000 gives the entry.
						if (((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).isDraft((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")) && (boolean) DateTimeOperations.compare((Long) PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "created", null), CompareType.NE, (Long) PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "updated", null), DateTimeFieldType.millisOfSecond())) {
							// tag li
							builderContext.appendIndent();
								// begin tag li
								builderContext.append("<li");

								// finish begin tag li
								builderContext.append(">");
								builderContext.appendNewLine();
								builderContext.increaseIndent();
									builderContext.appendIndent();
									builderContext.append("Draft saved ");
									builderContext.appendNewLine();
									// tag strong
									builderContext.appendIndent();
										// begin tag strong
										builderContext.append("<strong");

										builderContext.append(" id=");
										builderContext.append("\"");
										builderContext.append(HtmlStringUtil.html(builderContext.checkId("draftSaved", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
										builderContext.append("\"");

										// finish begin tag strong
										builderContext.append(">");
										// Prints the updated timestamp, converted to the JVM
										// default time zone, with the optimalPrecise formatter
										// from _FormatTables. The result is escaped before it is
										// written.
										builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "updated", null), DateTimeZone.getDefault()), _FormatTables.DATE_FORMATS.getFormatter("optimalPrecise"), null)));
										// tag end
										builderContext.append("</strong>");
									builderContext.appendNewLine();
								builderContext.decreaseIndent();
								builderContext.appendIndent();
								// tag end
								builderContext.append("</li>");
							builderContext.appendNewLine();
						}
						// tag li
						builderContext.appendIndent();
							// begin tag li
							builderContext.append("<li");

							builderContext.append(" class=");
							builderContext.append("\"");
							builderContext.append("preview");
							builderContext.append("\"");

							// finish begin tag li
							builderContext.append(">");
							builderContext.appendNewLine();
							builderContext.increaseIndent();
								// tag input
								builderContext.appendIndent();
									// begin tag input
									builderContext.append("<input");

									builderContext.append(" name=");
									builderContext.append("\"");
									// The checkbox name and id both derive from previewCheckbox's
									// full labeled input name.
									builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("previewCheckbox"))));
									builderContext.append("\"");
									// add required attributes
									 builderContext.append(" cn=\"");
									 builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("previewCheckbox"));
									 builderContext.append("\"");
									HtmlComponentUtil.addTemplateParamAttributes(builderContext);
									builderContext.append(" id=");
									builderContext.append("\"");
									builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("previewCheckbox"))));
									builderContext.append("\"");

									builderContext.append(" class=");
									builderContext.append("\"");
									builderContext.append("jt-input checkBox");
									builderContext.append("\"");

									builderContext.append(" type=");
									builderContext.append("\"");
									builderContext.append("checkbox");
									builderContext.append("\"");
									// Registers the profile's showIssuePreview value as this
									// input's value. The checked attribute is written only when
									// InputUtil.toBoolean of the registered value is true.
									// togglePreview flips the same profile flag.
									if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<Boolean>((Boolean) PrimitiveAssociationSemantics.get(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getUserProfile(CurrentUserResidence.getResident()), "showIssuePreview", Boolean.class, null)), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("previewCheckbox")), false))) {
										builderContext.append(" checked=");
										builderContext.append("\"");
										builderContext.append("checked");
										builderContext.append("\"");
									}

									// tag div
									builderContext.append("/><div");
									// add required attributes
									 builderContext.append(" cn=\"");
									 builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("previewCheckboxLabel"));
									 builderContext.append("\"");
									HtmlComponentUtil.addTemplateParamAttributes(builderContext);
									builderContext.append(" id=");
									builderContext.append("\"");
									builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("previewCheckboxLabel"))));
									builderContext.append("\"");

									builderContext.append(" title=");
									builderContext.append("\"");
									builderContext.append(HtmlStringUtil.html((((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("TogglePreview").getDescription() + " (" + ((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("TogglePreview").getPresentation() + ")")));
									builderContext.append("\"");

									builderContext.append(" class=");
									builderContext.append("\"");
									builderContext.append("labelPreview");
									builderContext.append("\"");

									// finish begin tag div
									builderContext.append(">");
									// begin tag span
									builderContext.append("<span");

									builderContext.append(" class=");
									builderContext.append("\"");
									builderContext.append("accelerator");
									builderContext.append("\"");

									// finish begin tag span
									builderContext.append(">");
									// The accelerator span wraps only the P, so the label reads
									// "Preview" with its first letter marked.
									builderContext.append("P");
									// tag end
									builderContext.append("</span>");
									builderContext.append("review");
									// tag end
									builderContext.append("</div>");
								builderContext.appendNewLine();
							builderContext.decreaseIndent();
							builderContext.appendIndent();
							// tag end
							builderContext.append("</li>");
						builderContext.appendNewLine();
					builderContext.decreaseIndent();
					builderContext.appendIndent();
					// tag end
					builderContext.append("</ul>");
				builderContext.appendNewLine();
			builderContext.decreaseIndent();
			builderContext.appendIndent();
			// tag end
			builderContext.append("</div>");
		builderContext.appendNewLine();
		// The preview child is placed after the form div but inside the container. It is seeded
		// with the stored summary and the description blob; later edits reach it through refresh
		// calls rather than through these parameters.
		Map<String, Object> childTemplateParameters_25 = new StringHashMap<>();childTemplateParameters_25.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
		childTemplateParameters_25.put("description", PrimitiveAssociationSemantics.getBlobAsString((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "description"));
		childTemplateParameters_25.put("summary", (String) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "summary", String.class, null));
		TemplateComponent templateComponent_25;
		TemplateComponent currentTemplateComponent_26 = builderContext.getCurrentTemplateComponent();
		if (currentTemplateComponent_26 != null) {
			String childTemplateName = "ip";
			templateComponent_25 = builderContext.getOldChildTemplateComponent(childTemplateName);
			if (templateComponent_25 == null) {
				templateComponent_25 = new IssuePreview_HtmlTemplateComponent(currentTemplateComponent_26, childTemplateName, childTemplateParameters_25);
			} else {
				templateComponent_25.setTemplateParameters(childTemplateParameters_25);
			}
		} else {
			templateComponent_25 = new IssuePreview_HtmlTemplateComponent();
			templateComponent_25.setTemplateParameters(childTemplateParameters_25);
		}
		templateComponent_25.setRefName("ip");
		TemplateComponent currentTemplateComponent_27 = builderContext.getCurrentTemplateComponent();
		if (currentTemplateComponent_27 != null) {
			currentTemplateComponent_27.addChildTemplateComponent(templateComponent_25.getTemplateName(), templateComponent_25);
		}
		// This decreaseIndent balances the one made after the container's opening tag, so the
		// closing div lines up with its opening tag.
		TemplateComponent.buildTemplateComponent(templateComponent_25, builderContext);
			builderContext.decreaseIndent();
			builderContext.appendIndent();
			// tag end
			builderContext.append("</div>");
		builderContext.appendNewLine();
	}

	/**
	 * Builds the same child tree as renderTemplate without writing markup, using the same names,
	 * parameters and conditions: ii for non-drafts, tp when the issue has tags, props unless
	 * hidden. Handlers look children up by name, so the two methods must stay in step. Unlike
	 * renderTemplate it sets no ref names and, with no current component, passes the parameters to
	 * the constructor.
	 */
	@Override
	protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {

		if (!((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).isDraft((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
			// template call
			Map<String, Object> childTemplateParameters = new StringHashMap<>();childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
			TemplateComponent templateComponent;
			TemplateComponent currentTemplateComponent_1_0 = builderContext.getCurrentTemplateComponent();
			if (currentTemplateComponent_1_0 != null) {
				String childTemplateName = "ii";
				templateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
				if (templateComponent != null) {
					templateComponent.setTemplateParameters(childTemplateParameters);
				} else {
					templateComponent = new IssueId_HtmlTemplateComponent(currentTemplateComponent_1_0, childTemplateName, childTemplateParameters);
				}
				currentTemplateComponent_1_0.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);
			} else {
				templateComponent = new IssueId_HtmlTemplateComponent(childTemplateParameters);
			}
			// Recurses so that the child's own subtree is built as well.
			TemplateComponent.buildComponentTree(templateComponent, builderContext);
		}
		// template call
		Map<String, Object> childTemplateParameters_2_2 = new StringHashMap<>();childTemplateParameters_2_2.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
		TemplateComponent templateComponent_2;
		TemplateComponent currentTemplateComponent_3_2 = builderContext.getCurrentTemplateComponent();
		if (currentTemplateComponent_3_2 != null) {
			String childTemplateName = "eit";
			templateComponent_2 = builderContext.getOldChildTemplateComponent(childTemplateName);
			if (templateComponent_2 != null) {
				templateComponent_2.setTemplateParameters(childTemplateParameters_2_2);
			} else {
				templateComponent_2 = new EditIssueText_HtmlTemplateComponent(currentTemplateComponent_3_2, childTemplateName, childTemplateParameters_2_2);
			}
			currentTemplateComponent_3_2.addChildTemplateComponent(templateComponent_2.getTemplateName(), templateComponent_2);
		} else {
			templateComponent_2 = new EditIssueText_HtmlTemplateComponent(childTemplateParameters_2_2);
		}
		TemplateComponent.buildComponentTree(templateComponent_2, builderContext);
		// template call
		Map<String, Object> childTemplateParameters_6_4 = new StringHashMap<>();childTemplateParameters_6_4.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
		TemplateComponent templateComponent_6;
		TemplateComponent currentTemplateComponent_7_4 = builderContext.getCurrentTemplateComponent();
		if (currentTemplateComponent_7_4 != null) {
			String childTemplateName = "lp";
			templateComponent_6 = builderContext.getOldChildTemplateComponent(childTemplateName);
			if (templateComponent_6 != null) {
				templateComponent_6.setTemplateParameters(childTemplateParameters_6_4);
			} else {
				templateComponent_6 = new LinkPanel_HtmlTemplateComponent(currentTemplateComponent_7_4, childTemplateName, childTemplateParameters_6_4);
			}
			currentTemplateComponent_7_4.addChildTemplateComponent(templateComponent_6.getTemplateName(), templateComponent_6);
		} else {
			templateComponent_6 = new LinkPanel_HtmlTemplateComponent(childTemplateParameters_6_4);
		}
		TemplateComponent.buildComponentTree(templateComponent_6, builderContext);
		if (((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).hasTags((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
			// template call
			Map<String, Object> childTemplateParameters_10_6 = new StringHashMap<>();childTemplateParameters_10_6.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
			TemplateComponent templateComponent_10;
			TemplateComponent currentTemplateComponent_11_6 = builderContext.getCurrentTemplateComponent();
			if (currentTemplateComponent_11_6 != null) {
				String childTemplateName = "tp";
				templateComponent_10 = builderContext.getOldChildTemplateComponent(childTemplateName);
				if (templateComponent_10 != null) {
					templateComponent_10.setTemplateParameters(childTemplateParameters_10_6);
				} else {
					templateComponent_10 = new TagsPanel_HtmlTemplateComponent(currentTemplateComponent_11_6, childTemplateName, childTemplateParameters_10_6);
				}
				currentTemplateComponent_11_6.addChildTemplateComponent(templateComponent_10.getTemplateName(), templateComponent_10);
			} else {
				templateComponent_10 = new TagsPanel_HtmlTemplateComponent(childTemplateParameters_10_6);
			}
			TemplateComponent.buildComponentTree(templateComponent_10, builderContext);
		}
		// template call
		Map<String, Object> childTemplateParameters_14_8 = new StringHashMap<>();childTemplateParameters_14_8.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
		childTemplateParameters_14_8.put("fullList", true);
		TemplateComponent templateComponent_14;
		TemplateComponent currentTemplateComponent_15_8 = builderContext.getCurrentTemplateComponent();
		if (currentTemplateComponent_15_8 != null) {
			String childTemplateName = "atch";
			templateComponent_14 = builderContext.getOldChildTemplateComponent(childTemplateName);
			if (templateComponent_14 != null) {
				templateComponent_14.setTemplateParameters(childTemplateParameters_14_8);
			} else {
				templateComponent_14 = new AttachmentPanel_HtmlTemplateComponent(currentTemplateComponent_15_8, childTemplateName, childTemplateParameters_14_8);
			}
			currentTemplateComponent_15_8.addChildTemplateComponent(templateComponent_14.getTemplateName(), templateComponent_14);
		} else {
			templateComponent_14 = new AttachmentPanel_HtmlTemplateComponent(childTemplateParameters_14_8);
		}
		TemplateComponent.buildComponentTree(templateComponent_14, builderContext);
		// Uses the same null-or-false hideProperties test as the render path, so props exists in
		// the tree exactly when the panel would be rendered.
		if (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("hideProperties") == null || !(((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("hideProperties")))) {
			// template call
			Map<String, Object> childTemplateParameters_18_10 = new StringHashMap<>();childTemplateParameters_18_10.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
			childTemplateParameters_18_10.put("propertyVisibility", PropertyVisibilityImpl.edit(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
			TemplateComponent templateComponent_18;
			TemplateComponent currentTemplateComponent_19_10 = builderContext.getCurrentTemplateComponent();
			if (currentTemplateComponent_19_10 != null) {
				String childTemplateName = "props";
				templateComponent_18 = builderContext.getOldChildTemplateComponent(childTemplateName);
				if (templateComponent_18 != null) {
					templateComponent_18.setTemplateParameters(childTemplateParameters_18_10);
				} else {
					templateComponent_18 = new IssueProperties_HtmlTemplateComponent(currentTemplateComponent_19_10, childTemplateName, childTemplateParameters_18_10);
				}
				currentTemplateComponent_19_10.addChildTemplateComponent(templateComponent_18.getTemplateName(), templateComponent_18);
			} else {
				templateComponent_18 = new IssueProperties_HtmlTemplateComponent(childTemplateParameters_18_10);
			}
			TemplateComponent.buildComponentTree(templateComponent_18, builderContext);
		}
		// template call
		Map<String, Object> childTemplateParameters_26_12 = new StringHashMap<>();childTemplateParameters_26_12.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
		// The preview parameters read the summary and the description blob from the entity, as the
		// render path does.
		childTemplateParameters_26_12.put("description", PrimitiveAssociationSemantics.getBlobAsString((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "description"));
		childTemplateParameters_26_12.put("summary", (String) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "summary", String.class, null));
		TemplateComponent templateComponent_26;
		TemplateComponent currentTemplateComponent_27_12 = builderContext.getCurrentTemplateComponent();
		if (currentTemplateComponent_27_12 != null) {
			String childTemplateName = "ip";
			templateComponent_26 = builderContext.getOldChildTemplateComponent(childTemplateName);
			if (templateComponent_26 != null) {
				templateComponent_26.setTemplateParameters(childTemplateParameters_26_12);
			} else {
				templateComponent_26 = new IssuePreview_HtmlTemplateComponent(currentTemplateComponent_27_12, childTemplateName, childTemplateParameters_26_12);
			}
			currentTemplateComponent_27_12.addChildTemplateComponent(templateComponent_26.getTemplateName(), templateComponent_26);
		} else {
			templateComponent_26 = new IssuePreview_HtmlTemplateComponent(childTemplateParameters_26_12);
		}
		TemplateComponent.buildComponentTree(templateComponent_26, builderContext);
	}

	/**
	 * There are no bindings to populate for this template.
	 */
	@Override
	protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
	}

	/**
	 * Checks rights, applies eit's edits to the issue, reports the draft to the user if the issue
	 * is still one, commits, and finally passes true to onEditFinish. Any failure leaves
	 * onEditFinish uninvoked.
	 */
	public void submit() {
		ITransactionExecutor txExecutor = this.executor;
		boolean useTxExecutor = false;
		// If the thread already holds the executor's session, the work joins it. Otherwise prolog
		// opens a session, start begins the transaction and epilog in finally closes it. All six
		// action methods follow this pattern.
		TransientStoreSession txSession = txExecutor.getThreadSession();
		if (txSession == null || txSession != txExecutor.getSession()) {
			useTxExecutor = true;
			txSession = txExecutor.prolog();
		}
		try {
			if (useTxExecutor) {
				txExecutor.start();
			}
			// An issue that is neither new nor a draft needs UPDATE access. A new issue or a draft
			// needs the CREATE_ISSUE permission in the issue's project. Both cases fail with the
			// same message given to checkAccess.
			UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {
				public Boolean invoke() {
					return !(((TransientEntity) ((Entity) getTemplateParameters().get("issue"))).isNew()) && !(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("issue")), "Issue")).isDraft((Entity) getTemplateParameters().get("issue"))) ? ((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("issue")), "Issue")).isAccessible(OperationImpl.UPDATE, (Entity) getTemplateParameters().get("issue")) : ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.CREATE_ISSUE, AssociationSemantics.getToOne((Entity) getTemplateParameters().get("issue"), "project"), CurrentUserResidence.getResident());
				}
			}, "You have no rights to create issues.");
			((EditIssueText_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("eit")).apply();
			// This test runs after apply, so the draft state seen here is the one apply leaves
			// behind. Only then is reportDraft called for the current user.
			if (((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("issue")), "Issue")).isDraft((Entity) getTemplateParameters().get("issue"))) {
				((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).reportDraft(CurrentUserResidence.getResident());
			}
			// Commits the applied edits and any draft report before onEditFinish runs.
			DnqUtils.getCurrentTransientSession().intermediateCommit();
			((_FunctionTypes._void_P1_E0) getTemplateParameters().get("onEditFinish")).invoke(true);
		} catch (Throwable ex) {
			// When this call opened its own transaction, the executor handles the error and a
			// DoNothingException is thrown instead. Inside a caller's transaction the error is
			// rethrown unchanged if it is a RuntimeException, and wrapped otherwise.
			if (useTxExecutor) {
				txExecutor.handleException(ex);
				throw new DoNothingException();
			} else if (ex instanceof RuntimeException) {
				throw (RuntimeException) ex;
			} else {
				throw new RuntimeException(ex);
			}
		} finally {
			if (useTxExecutor) {
				txExecutor.epilog(txSession);
			}
		}
	}

	/**
	 * Passes false to onEditFinish without reading or changing the issue.
	 */
	public void cancel() {
		ITransactionExecutor txExecutor = this.executor;
		boolean useTxExecutor = false;
		TransientStoreSession txSession = txExecutor.getThreadSession();
		if (txSession == null || txSession != txExecutor.getSession()) {
			useTxExecutor = true;
			txSession = txExecutor.prolog();
		}
		try {
			if (useTxExecutor) {
				txExecutor.start();
			}
			((_FunctionTypes._void_P1_E0) getTemplateParameters().get("onEditFinish")).invoke(false);
		} catch (Throwable ex) {
			if (useTxExecutor) {
				txExecutor.handleException(ex);
				throw new DoNothingException();
			} else if (ex instanceof RuntimeException) {
				throw (RuntimeException) ex;
			} else {
				throw new RuntimeException(ex);
			}
		} finally {
			if (useTxExecutor) {
				txExecutor.epilog(txSession);
			}
		}
	}

	/**
	 * Same body as cancel: onEditFinish receives false, and the issue is left untouched.
	 */
	public void postpone() {
		ITransactionExecutor txExecutor = this.executor;
		boolean useTxExecutor = false;
		TransientStoreSession txSession = txExecutor.getThreadSession();
		if (txSession == null || txSession != txExecutor.getSession()) {
			useTxExecutor = true;
			txSession = txExecutor.prolog();
		}
		try {
			if (useTxExecutor) {
				txExecutor.start();
			}
			((_FunctionTypes._void_P1_E0) getTemplateParameters().get("onEditFinish")).invoke(false);
		} catch (Throwable ex) {
			if (useTxExecutor) {
				txExecutor.handleException(ex);
				throw new DoNothingException();
			} else if (ex instanceof RuntimeException) {
				throw (RuntimeException) ex;
			} else {
				throw new RuntimeException(ex);
			}
		} finally {
			if (useTxExecutor) {
				txExecutor.epilog(txSession);
			}
		}
	}

	/**
	 * Reads showIssuePreview from the current user's profile, negates it and writes it back (true
	 * becomes false), then queues a refresh of the preview child. The preview checkbox reads the
	 * same flag when the template renders.
	 */
	public void togglePreview() {
		ITransactionExecutor txExecutor = this.executor;
		boolean useTxExecutor = false;
		TransientStoreSession txSession = txExecutor.getThreadSession();
		if (txSession == null || txSession != txExecutor.getSession()) {
			useTxExecutor = true;
			txSession = txExecutor.prolog();
		}
		try {
			if (useTxExecutor) {
				txExecutor.start();
			}
			PrimitiveAssociationSemantics.set(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getUserProfile(CurrentUserResidence.getResident()), "showIssuePreview", Boolean.valueOf(!(((Boolean) PrimitiveAssociationSemantics.get(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getUserProfile(CurrentUserResidence.getResident()), "showIssuePreview", Boolean.class, null)).booleanValue())), Boolean.class);
			Widget.addCommandResponseSafe(((IssuePreview_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ip")), HtmlTemplate.refresh(((IssuePreview_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ip"))));
		} catch (Throwable ex) {
			if (useTxExecutor) {
				txExecutor.handleException(ex);
				throw new DoNothingException();
			} else if (ex instanceof RuntimeException) {
				throw (RuntimeException) ex;
			} else {
				throw new RuntimeException(ex);
			}
		} finally {
			if (useTxExecutor) {
				txExecutor.epilog(txSession);
			}
		}
	}

	/**
	 * Re-renders the properties panel after a change that affects it, such as a project change or
	 * a cleared draft. props is only built when hideProperties is null or false; when it is absent
	 * from the children, nothing is queued.
	 */
	public void updateProperties() {
		ITransactionExecutor txExecutor = this.executor;
		boolean useTxExecutor = false;
		TransientStoreSession txSession = txExecutor.getThreadSession();
		if (txSession == null || txSession != txExecutor.getSession()) {
			useTxExecutor = true;
			txSession = txExecutor.prolog();
		}
		try {
			if (useTxExecutor) {
				txExecutor.start();
			}
			if (((IssueProperties_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("props")) != null) {
				((IssueProperties_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("props")).getTemplateParameters().put("propertyVisibility", PropertyVisibilityImpl.edit(((Entity) getTemplateParameters().get("issue"))));
				// propertyVisibility is recomputed just before this refresh, so the panel renders
				// with values derived from the issue's current state.
				Widget.addCommandResponseSafe(((IssueProperties_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("props")), HtmlTemplate.refresh(((IssueProperties_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("props"))));
				// Queues a script evaluation that calls PropertySelector's updateRoot on the same
				// issueProperties element that the render-time script initialised.
				this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
					public void invoke(TBuilderContext builderContext) {

						builderContext.appendIndent();
						builderContext.appendIndent();
						builderContext.append("charisma.smartui.PropertySelector.getInstance().updateRoot(document.getElementById(\"");
						builderContext.append(ParameterUtil.getParameterString("issueProperties", ((Entity) getTemplateParameters().get("issue"))));
						builderContext.append("\"));");
						builderContext.appendNewLine();
						builderContext.appendNewLine();
					}
				}, false, this)));
			}
		} catch (Throwable ex) {
			if (useTxExecutor) {
				txExecutor.handleException(ex);
				throw new DoNothingException();
			} else if (ex instanceof RuntimeException) {
				throw (RuntimeException) ex;
			} else {
				throw new RuntimeException(ex);
			}
		} finally {
			if (useTxExecutor) {
				txExecutor.epilog(txSession);
			}
		}
	}

	/**
	 * Receives the texts currently typed on the client. They are written to the entity only while
	 * the issue is a draft. For every issue they are copied into eit's template variables, and the
	 * preview is refreshed from those variables.
	 */
	public void updateSummaryAndDescription(String summary, String description) {
		ITransactionExecutor txExecutor = this.executor;
		boolean useTxExecutor = false;
		TransientStoreSession txSession = txExecutor.getThreadSession();
		if (txSession == null || txSession != txExecutor.getSession()) {
			useTxExecutor = true;
			txSession = txExecutor.prolog();
		}
		try {
			if (useTxExecutor) {
				txExecutor.start();
			}
			if (((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("issue")), "Issue")).isDraft((Entity) getTemplateParameters().get("issue"))) {
				PrimitiveAssociationSemantics.set(((Entity) getTemplateParameters().get("issue")), "summary", summary, String.class);
				// The description is stored through setBlobWithFixedNewlines, while the summary is
				// set as a plain String property.
				PrimitiveAssociationSemantics.setBlobWithFixedNewlines(((Entity) getTemplateParameters().get("issue")), "description", description);
			}
			((EditIssueText_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("eit")).getTemplateVariables().put("summary", summary);
			((EditIssueText_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("eit")).getTemplateVariables().put("description", description);
			((IssuePreview_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ip")).refresh(((String) ((EditIssueText_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("eit")).getTemplateVariables().get("summary")), ((String) ((EditIssueText_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("eit")).getTemplateVariables().get("description")));
		} catch (Throwable ex) {
			if (useTxExecutor) {
				txExecutor.handleException(ex);
				throw new DoNothingException();
			} else if (ex instanceof RuntimeException) {
				throw (RuntimeException) ex;
			} else {
				throw new RuntimeException(ex);
			}
		} finally {
			if (useTxExecutor) {
				txExecutor.epilog(txSession);
			}
		}
	}

	/**
	 * Returns the component for a template call: when a current component exists, the previous
	 * child of that name is reused, or a new one is created; without one, a detached instance is
	 * made. In every branch the parameters are replaced with the given map rather than passed to a
	 * constructor.
	 */
	public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
		TemplateComponent result;
		TemplateComponent currentTemplateComponent_29 = builderContext.getCurrentTemplateComponent();
		if (currentTemplateComponent_29 != null) {
			result = builderContext.getOldChildTemplateComponent(templateName);
			if (result == null) {
				result = new EditIssue_HtmlTemplateComponent(currentTemplateComponent_29, templateName);
			}
		} else {
			result = new EditIssue_HtmlTemplateComponent();
		}
		result.setTemplateParameters(templateParameters);
		return result;

	}
}
