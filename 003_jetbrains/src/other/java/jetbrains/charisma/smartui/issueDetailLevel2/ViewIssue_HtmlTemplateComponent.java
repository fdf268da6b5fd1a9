/*
 * Renders one issue as an HTML fragment, choosing which child components and markup to emit from
 * the issue, the search request's detail level and property visibility, and two flags,
 * descriptionExpanded and commentsExpanded. onEnter defaults both flags to false, and
 * initTemplateVariables stores the priority name as issuePriority for the render pass to read
 * back. doBuildComponentTree and renderTemplate test the same conditions and register the same
 * named children, each reusing an older child of that name when the builder context hands one
 * back. getIssueDescription computes the highlighted description inside a transaction taken from
 * the executor that createExecutor installs, and is called both while rendering and from an event
 * handler.
 */
package jetbrains.charisma.smartui.issueDetailLevel2;

import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main._FormatTables;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.comments.Comments_HtmlTemplateComponent;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.highlight.IssueFieldsDecorator;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.panel.attachment.AttachmentPanel_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.links.LinkPanel_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.tags.TagsPanel_HtmlTemplateComponent;
import jetbrains.charisma.smartui.persistent.DetailLevelImpl;
import jetbrains.charisma.user.UserInfo_HtmlTemplateComponent;
import jetbrains.charisma.wiki.CharismaWikiProcessor;
import jetbrains.charisma.wiki.CharismaWikiProcessorMarkup;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component for a single issue row; all state lives in the inherited template parameters
 * and template variables, not in fields of its own.
 */
public class ViewIssue_HtmlTemplateComponent extends TemplateComponent {
	/**
	 * Child-component form: no action controller, and a parent plus the name under which that
	 * parent keeps this component.
	 */
	public ViewIssue_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
		super(null, parentTemplateComponent, templateName, templateParameters);
	}
	public ViewIssue_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
		super(null, parentTemplateComponent, templateName);
	}
	/**
	 * Root form driven by an action controller, with no parent component.
	 */
	public ViewIssue_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
		super(templateActionController, null, templateName, templateParameters);
	}
	public ViewIssue_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
		super(templateActionController, parentTemplateComponent, templateName, templateParameters);
	}
	/**
	 * These two forms use the fixed template name "ViewIssue" and pass null for both the
	 * controller and the parent.
	 */
	public ViewIssue_HtmlTemplateComponent(Map<String, Object> templateParameters) {
		super(null, null, "ViewIssue", templateParameters);
	}
	public ViewIssue_HtmlTemplateComponent() {
		super(null, null, "ViewIssue");
	}

	@Override
	protected void initEventHandlers() {
    	// Registers a handler under this component's event path for
    	// "methodCall_getIssueDescription"; it calls getIssueDescription and drops the returned
    	// string, so only the call's transaction handling and side effects take place.
    	addEventHandler(new TemplateEventHandler(getEventPath("methodCall_getIssueDescription")) {
	    	public void handle() {
	    		getIssueDescription();
	    		return;
	    	}
    	});

	}

	@Override
	protected void createExecutor() {
		// getIssueDescription casts this executor to ITransactionExecutor and asks it for
		// sessions, so whatever is set here has to support that interface.
		this.executor = new InheritTransactionExecutor();
	}

	/**
	 * No work is needed before rendering; the flags are defaulted in onEnter and the priority name
	 * in initTemplateVariables.
	 */
	@Override
	protected void doBeforeRender(TBuilderContext builderContext) {}

	@Override
	protected void initTemplateVariables(Map<String, Object> rootMap, TBuilderContext builderContext) {
		// Follows the issue's to-one "priority" link and reads its "name", falling back to "<no
		// priority>" when there is none, and stores the result as the issuePriority variable;
		// renderTemplate reads it back several times for the priority cell.
		getTemplateVariables().put("issuePriority", (String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "priority"), "name", String.class, "<no priority>"));
	}

	@Override
	protected void onEnter() {
    	// Later code unboxes these flags through (Boolean) casts in conditions, so a missing value
    	// would fail there; defaulting them to false makes a plain render take the collapsed
    	// branches. Values already supplied by the caller are left as they are.
    	if (getTemplateParameters().get("descriptionExpanded") == null) {
    		getTemplateParameters().put("descriptionExpanded", (boolean)false);
    	}
    	if (getTemplateParameters().get("commentsExpanded") == null) {
    		getTemplateParameters().put("commentsExpanded", (boolean)false);
    	}

	}

	@Override
	protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    	// Opens the outer panel and table; every increaseIndent here is paired with a
    	// decreaseIndent before the matching closing tag, so adding or removing a tag means
    	// keeping that balance or the indentation of later output shifts.
    	builderContext.appendIndent();
    	builderContext.append("<div");
    	builderContext.append(" class=\"jt-panel issues\"");
    	builderContext.append(">");
    	builderContext.appendNewLine();
    	builderContext.increaseIndent();
    	builderContext.appendIndent();
    	builderContext.append("<table cellpadding=\"0\" cellspacing=\"0\" class=\"jt-tbl\">");
    	builderContext.appendNewLine();
    	builderContext.increaseIndent();
    	builderContext.appendIndent();
    	builderContext.append("<tr>");
    	builderContext.appendNewLine();
    	builderContext.increaseIndent();
    	builderContext.appendIndent();
    	builderContext.append("<td class=\"jt-tbl-center center\">");
    	builderContext.appendNewLine();
    	builderContext.increaseIndent();
    	builderContext.appendIndent();
    	builderContext.append("<table cellpadding=\"0\" cellspacing=\"0\">");
    	builderContext.appendNewLine();
    	builderContext.increaseIndent();
    	builderContext.appendIndent();
    	builderContext.append("<tr>");
    	builderContext.appendNewLine();
    	builderContext.increaseIndent();
    	builderContext.appendIndent();
    	builderContext.append("<td class=\"issue-checkbox\">");
    	builderContext.appendNewLine();
    	builderContext.increaseIndent();
    	// The checkbox cell is always written, but the checkbox child is built only when the
    	// current user, looked up through CurrentUserResidence, has access to commands; otherwise
    	// the cell stays empty.
    	if ((((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User"))).hasAccessToCommands(CurrentUserResidence.getResident())) {
    		builderContext.appendIndent();
    		{
    			// A fresh parameter map is built on every render, so the child always sees the
    			// issue as it is now, not a value left over from an earlier pass.
    			Map<String, Object> icParams = new StringHashMap<>();
    			icParams.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    			TemplateComponent icParent = builderContext.getCurrentTemplateComponent();
    			TemplateComponent icComponent;
    			if (icParent != null) {
    				String childTemplateName = "ic";
    				// Asks the builder context for an older child kept under "ic"; when one exists
    				// it is reused and only its parameters are replaced, so state held by that
    				// child carries over between renders.
    				icComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
    				if (icComponent == null) {
    					icComponent = new IssueCheckbox_HtmlTemplateComponent(icParent, childTemplateName, icParams);
    				} else {
    					icComponent.setTemplateParameters(icParams);
    				}
    			} else {
    				// With no current component there is no parent to attach to, so a standalone
    				// checkbox is created and given the parameters afterwards.
    				icComponent = new IssueCheckbox_HtmlTemplateComponent();
    				icComponent.setTemplateParameters(icParams);
    			}
    			// The ref name lets markup and events address this child as "ic" relative to this
    			// component.
    			icComponent.setRefName("ic");
    			TemplateComponent icCurrent = builderContext.getCurrentTemplateComponent();
    			if (icCurrent != null) {
    				// Registers the child under its template name with the current component, so
    				// it can be found again on the next pass through getOldChildTemplateComponent.
    				icCurrent.addChildTemplateComponent(icComponent.getTemplateName(), icComponent);
    			}
    			// Renders the child into the same builder context, so its HTML lands inside the
    			// cell opened above.
    			TemplateComponent.buildTemplateComponent(icComponent, builderContext);
    		}
    		builderContext.appendNewLine();
    	}
    	builderContext.decreaseIndent();
    	builderContext.appendIndent();
    	builderContext.append("</td>");
    	builderContext.appendNewLine();
    	// The one-line priority cell appears only at the SUMMARY detail level and only when the
    	// search request's property visibility shows the priority field; at other levels priority
    	// is left to the properties child further down.
    	if ((EntityOperations.equals(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"), "detailLevel"), DetailLevelImpl.SUMMARY) && PredefinedField.PRIORITY.isVisible(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"), "propertyVisibility")))) {
    		builderContext.appendIndent();
    		builderContext.append("<td title=\"");
    		// The same priority name fills the tooltip and, escaped, a CSS class on both the cell
    		// and the inner div; for a priority named "Major" the class becomes "oneLinePrority
    		// attributes Major".
    		builderContext.append(HtmlStringUtil.html(((String)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("issuePriority"))));
    		builderContext.append("\" class=\"oneLinePrority attributes ");
    		builderContext.append(HtmlStringUtil.html(((String)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("issuePriority"))));
    		builderContext.append("\">");
    		builderContext.appendNewLine();
    		builderContext.increaseIndent();
    		builderContext.appendIndent();
    		builderContext.append("<div class=\"attribute ");
    		builderContext.append(HtmlStringUtil.html(((String)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("issuePriority"))));
    		builderContext.append("\">");
    		builderContext.appendNewLine();
    		builderContext.increaseIndent();
    		builderContext.appendIndent();
    		builderContext.append("<span class=\"attribute-name\">");
    		// Shows just the first character of the priority name, so "Major" renders as "M"; with
    		// no priority the fallback "<no priority>" gives "<", which is escaped before output.
    		// An empty name would make charAt(0) throw.
    		builderContext.append(HtmlStringUtil.html(Character.valueOf(((String)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("issuePriority")).charAt(0))));
    		builderContext.append("</span>");
    		builderContext.appendNewLine();
    		builderContext.decreaseIndent();
    		builderContext.appendIndent();
    		builderContext.append("</div>");
    		builderContext.appendNewLine();
    		builderContext.decreaseIndent();
    		builderContext.appendIndent();
    		builderContext.append("</td>");
    		builderContext.appendNewLine();
    	}
    	// The id cell is always rendered; the id child receives the issue, the whole search
    	// request and the filter data.
    	builderContext.appendIndent();
    	builderContext.append("<td>");
    	{
    		Map<String, Object> iiParams = new StringHashMap<>();
    		iiParams.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    		iiParams.put("searchRequest", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"));
    		iiParams.put("filterData", (FilterData)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
    		TemplateComponent iiParent = builderContext.getCurrentTemplateComponent();
    		TemplateComponent iiComponent;
    		if (iiParent != null) {
    			String childTemplateName = "ii";
    			iiComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
    			if (iiComponent == null) {
    				iiComponent = new IssueId_HtmlTemplateComponent(iiParent, childTemplateName, iiParams);
    			} else {
    				iiComponent.setTemplateParameters(iiParams);
    			}
    		} else {
    			iiComponent = new IssueId_HtmlTemplateComponent();
    			iiComponent.setTemplateParameters(iiParams);
    		}
    		iiComponent.setRefName("ii");
    		TemplateComponent iiCurrent = builderContext.getCurrentTemplateComponent();
    		if (iiCurrent != null) {
    			iiCurrent.addChildTemplateComponent(iiComponent.getTemplateName(), iiComponent);
    		}
    		TemplateComponent.buildTemplateComponent(iiComponent, builderContext);
    	}
    	builderContext.append("</td>");
    	builderContext.appendNewLine();
    	builderContext.appendIndent();
    	builderContext.append("<td class=\"issue-descr\">");
    	builderContext.appendNewLine();
    	builderContext.increaseIndent();
    	builderContext.appendIndent();
    	builderContext.append("<table class=\"issue-details\">");
    	builderContext.appendNewLine();
    	builderContext.increaseIndent();
    	builderContext.appendIndent();
    	builderContext.append("<tr>");
    	builderContext.appendNewLine();
    	builderContext.increaseIndent();
    	builderContext.appendIndent();
    	builderContext.append("<td>");
    	builderContext.appendNewLine();
    	builderContext.increaseIndent();
    	builderContext.appendIndent();
    	builderContext.append("<div");
    	builderContext.append(" class=\"issue-info\"");
    	builderContext.append(">");
    	builderContext.appendNewLine();
    	builderContext.increaseIndent();
    	builderContext.appendIndent();
    	// A non-breaking space inside a "shader" span is written ahead of the tags and summary
    	// children.
    	builderContext.append("<span class=\"shader\">&nbsp;</span>");
    	builderContext.appendNewLine();
    	{
    		// The tags child takes the issue under the key "i" rather than "issue", along with the
    		// expanded flag and the search request's property visibility.
    		Map<String, Object> tagsParams = new StringHashMap<>();
    		tagsParams.put("i", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    		tagsParams.put("descriptionExpanded", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded"));
    		tagsParams.put("propertyVisibility", AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"), "propertyVisibility"));
    		TemplateComponent tagsParent = builderContext.getCurrentTemplateComponent();
    		TemplateComponent tagsComponent;
    		if (tagsParent != null) {
    			String childTemplateName = "tags";
    			tagsComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
    			if (tagsComponent == null) {
    				tagsComponent = new IssueTagsInTitle_HtmlTemplateComponent(tagsParent, childTemplateName, tagsParams);
    			} else {
    				tagsComponent.setTemplateParameters(tagsParams);
    			}
    		} else {
    			tagsComponent = new IssueTagsInTitle_HtmlTemplateComponent();
    			tagsComponent.setTemplateParameters(tagsParams);
    		}
    		tagsComponent.setRefName("tags");
    		TemplateComponent tagsCurrent = builderContext.getCurrentTemplateComponent();
    		if (tagsCurrent != null) {
    			tagsCurrent.addChildTemplateComponent(tagsComponent.getTemplateName(), tagsComponent);
    		}
    		TemplateComponent.buildTemplateComponent(tagsComponent, builderContext);
    	}
    	{
    		// The summary child is always rendered and gets the filter data next to the issue.
    		Map<String, Object> isParams = new StringHashMap<>();
    		isParams.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    		isParams.put("filterData", (FilterData)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
    		TemplateComponent isParent = builderContext.getCurrentTemplateComponent();
    		TemplateComponent isComponent;
    		if (isParent != null) {
    			String childTemplateName = "is";
    			isComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
    			if (isComponent == null) {
    				isComponent = new IssueSummary_HtmlTemplateComponent(isParent, childTemplateName, isParams);
    			} else {
    				isComponent.setTemplateParameters(isParams);
    			}
    		} else {
    			isComponent = new IssueSummary_HtmlTemplateComponent();
    			isComponent.setTemplateParameters(isParams);
    		}
    		isComponent.setRefName("is");
    		TemplateComponent isCurrent = builderContext.getCurrentTemplateComponent();
    		if (isCurrent != null) {
    			isCurrent.addChildTemplateComponent(isComponent.getTemplateName(), isComponent);
    		}
    		TemplateComponent.buildTemplateComponent(isComponent, builderContext);
    	}
    	// Collapsed issues show at most a short description; expanded ones show the link, tag and
    	// attachment panels followed by the full description.
    	if (!(((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded")))) {
    		// In the collapsed state a description block appears only when the search request's
    		// detail level is DESCRIPTION; at SUMMARY or any other level nothing is written here.
    		if ((EntityOperations.equals(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"), "detailLevel"), DetailLevelImpl.DESCRIPTION) && !(((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded"))))) {
    			builderContext.appendIndent();
    			builderContext.append("<div class=\"description\">");
    			// Calls getIssueDescription on the current component cast to this class, so the
    			// text comes from IssueFieldsDecorator under the executor's transaction and is
    			// appended without further escaping here.
    			builderContext.append(((ViewIssue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getIssueDescription());
    			builderContext.append("</div>");
    			builderContext.appendNewLine();
    		}
    	} else {
    		{
    			// The link panel, tags panel and attachment panel below are built only in the
    			// expanded state, matching the same branch in doBuildComponentTree.
    			Map<String, Object> lpParams = new StringHashMap<>();
    			lpParams.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    			TemplateComponent lpParent = builderContext.getCurrentTemplateComponent();
    			TemplateComponent lpComponent;
    			if (lpParent != null) {
    				String childTemplateName = "lp";
    				lpComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
    				if (lpComponent == null) {
    					lpComponent = new LinkPanel_HtmlTemplateComponent(lpParent, childTemplateName, lpParams);
    				} else {
    					lpComponent.setTemplateParameters(lpParams);
    				}
    			} else {
    				lpComponent = new LinkPanel_HtmlTemplateComponent();
    				lpComponent.setTemplateParameters(lpParams);
    			}
    			lpComponent.setRefName("lp");
    			TemplateComponent lpCurrent = builderContext.getCurrentTemplateComponent();
    			if (lpCurrent != null) {
    				lpCurrent.addChildTemplateComponent(lpComponent.getTemplateName(), lpComponent);
    			}
    			TemplateComponent.buildTemplateComponent(lpComponent, builderContext);
    		}
    		{
    			Map<String, Object> tpParams = new StringHashMap<>();
    			tpParams.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    			TemplateComponent tpParent = builderContext.getCurrentTemplateComponent();
    			TemplateComponent tpComponent;
    			if (tpParent != null) {
    				String childTemplateName = "tp";
    				tpComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
    				if (tpComponent == null) {
    					tpComponent = new TagsPanel_HtmlTemplateComponent(tpParent, childTemplateName, tpParams);
    				} else {
    					tpComponent.setTemplateParameters(tpParams);
    				}
    			} else {
    				tpComponent = new TagsPanel_HtmlTemplateComponent();
    				tpComponent.setTemplateParameters(tpParams);
    			}
    			tpComponent.setRefName("tp");
    			TemplateComponent tpCurrent = builderContext.getCurrentTemplateComponent();
    			if (tpCurrent != null) {
    				tpCurrent.addChildTemplateComponent(tpComponent.getTemplateName(), tpComponent);
    			}
    			TemplateComponent.buildTemplateComponent(tpComponent, builderContext);
    		}
    		{
    			Map<String, Object> atchsParams = new StringHashMap<>();
    			atchsParams.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    			// fullList is fixed to false for the attachment panel in this view.
    			atchsParams.put("fullList", false);
    			TemplateComponent atchsParent = builderContext.getCurrentTemplateComponent();
    			TemplateComponent atchsComponent;
    			if (atchsParent != null) {
    				String childTemplateName = "atchs";
    				atchsComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
    				if (atchsComponent == null) {
    					atchsComponent = new AttachmentPanel_HtmlTemplateComponent(atchsParent, childTemplateName, atchsParams);
    				} else {
    					atchsComponent.setTemplateParameters(atchsParams);
    				}
    			} else {
    				atchsComponent = new AttachmentPanel_HtmlTemplateComponent();
    				atchsComponent.setTemplateParameters(atchsParams);
    			}
    			atchsComponent.setRefName("atchs");
    			TemplateComponent atchsCurrent = builderContext.getCurrentTemplateComponent();
    			if (atchsCurrent != null) {
    				atchsCurrent.addChildTemplateComponent(atchsComponent.getTemplateName(), atchsComponent);
    			}
    			TemplateComponent.buildTemplateComponent(atchsComponent, builderContext);
    		}
    		// The issue's persistent class decides whether its description is wiki markup; that
    		// choice selects between wiki processing and plain escaped text.
    		if ((((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue"))).isWikiDescription(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
    			builderContext.appendIndent();
    			// Wiki descriptions are read from the "description" blob, handed to a processor
    			// that also gets the issue for issue links, and the output of processSafe is
    			// appended as it comes, without HtmlStringUtil.html.
    			builderContext.append(((CharismaWikiProcessorMarkup)CharismaWikiProcessor.getInstance().createProcessor(PrimitiveAssociationSemantics.getBlobAsString(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "description"))).setIssueLinkissue(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))).processSafe(builderContext));
    			builderContext.appendNewLine();
    		} else {
    			builderContext.appendIndent();
    			// Non-wiki descriptions read from the same blob are escaped with
    			// HtmlStringUtil.html, so any markup in the text shows up literally.
    			builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.getBlobAsString(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "description")));
    			builderContext.appendNewLine();
    		}
    	}
    	// Closes the issue-info div and the nested description table; the closes match the opens
    	// from the issue-descr cell in reverse order.
    	builderContext.decreaseIndent();
    	builderContext.appendIndent();
    	builderContext.append("</div>");
    	builderContext.appendNewLine();
    	builderContext.decreaseIndent();
    	builderContext.appendIndent();
    	builderContext.append("</td>");
    	builderContext.appendNewLine();
    	builderContext.decreaseIndent();
    	builderContext.appendIndent();
    	builderContext.append("</tr>");
    	builderContext.appendNewLine();
    	builderContext.decreaseIndent();
    	builderContext.appendIndent();
    	builderContext.append("</table>");
    	builderContext.appendNewLine();
    	builderContext.decreaseIndent();
    	builderContext.appendIndent();
    	builderContext.append("</td>");
    	builderContext.appendNewLine();
    	builderContext.decreaseIndent();
    	builderContext.appendIndent();
    	builderContext.append("</tr>");
    	builderContext.appendNewLine();
    	builderContext.decreaseIndent();
    	builderContext.appendIndent();
    	builderContext.append("</table>");
    	builderContext.appendNewLine();
    	builderContext.appendIndent();
    	builderContext.append("");
    	builderContext.appendNewLine();
    	builderContext.decreaseIndent();
    	builderContext.appendIndent();
    	builderContext.append("</td>");
    	builderContext.appendNewLine();
    	builderContext.appendIndent();
    	// The east cell holds the reporter and update information, or the attachment-and-date
    	// child, next to the collapse toggle.
    	builderContext.append("<td class=\"jt-tbl-east east\">");
    	builderContext.appendNewLine();
    	builderContext.increaseIndent();
    	builderContext.appendIndent();
    	builderContext.append("<table cellpadding=\"0\" cellspacing=\"0\">");
    	builderContext.appendNewLine();
    	builderContext.increaseIndent();
    	builderContext.appendIndent();
    	builderContext.append("<tr>");
    	builderContext.appendNewLine();
    	builderContext.increaseIndent();
    	builderContext.appendIndent();
    	builderContext.append("<td class=\"nameOrDate\">");
    	builderContext.appendNewLine();
    	builderContext.increaseIndent();
    	builderContext.appendIndent();
    	builderContext.append("<table>");
    	builderContext.appendNewLine();
    	builderContext.increaseIndent();
    	builderContext.appendIndent();
    	builderContext.append("<tr>");
    	builderContext.appendNewLine();
    	builderContext.increaseIndent();
    	builderContext.appendIndent();
    	builderContext.append("<td>");
    	builderContext.appendNewLine();
    	builderContext.increaseIndent();
    	// At SUMMARY detail with the description collapsed, a compact attachment-and-date child
    	// replaces the reporter and update blocks; any other combination goes to the else branch.
    	if (EntityOperations.equals(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"), "detailLevel"), DetailLevelImpl.SUMMARY) && !(((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded")))) {
    		builderContext.appendIndent();
    		{
    			Map<String, Object> iadParams = new StringHashMap<>();
    			iadParams.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    			// The flag is passed as a literal false because this branch is entered only when
    			// descriptionExpanded is false.
    			iadParams.put("descriptionExpanded", (boolean)false);
    			TemplateComponent iadParent = builderContext.getCurrentTemplateComponent();
    			TemplateComponent iadComponent;
    			if (iadParent != null) {
    				String childTemplateName = "iad";
    				iadComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
    				if (iadComponent == null) {
    					iadComponent = new IssueAttachmentAndDate_HtmlTemplateComponent(iadParent, childTemplateName, iadParams);
    				} else {
    					iadComponent.setTemplateParameters(iadParams);
    				}
    			} else {
    				iadComponent = new IssueAttachmentAndDate_HtmlTemplateComponent();
    				iadComponent.setTemplateParameters(iadParams);
    			}
    			iadComponent.setRefName("iad");
    			TemplateComponent iadCurrent = builderContext.getCurrentTemplateComponent();
    			if (iadCurrent != null) {
    				iadCurrent.addChildTemplateComponent(iadComponent.getTemplateName(), iadComponent);
    			}
    			TemplateComponent.buildTemplateComponent(iadComponent, builderContext);
    		}
    		builderContext.appendNewLine();
    	} else {
    		// The reporter block appears only when the BY field is visible in the search request's
    		// property visibility; the update block after it is written regardless.
    		if (PredefinedField.BY.isVisible(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"), "propertyVisibility"))) {
    			builderContext.appendIndent();
    			builderContext.append("<div class=\"reporter\" title=\"Reported by ");
    			// The tooltip reads the reporter's fullName with a null default, so a missing name
    			// is passed to HtmlStringUtil.html as null.
    			builderContext.append(HtmlStringUtil.html((String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "reporter"), "fullName", String.class, null)));
    			// The online state comes from the reporter's persistent User class, and the
    			// surrounding spaces are part of the literal, so the tooltip reads like "Reported
    			// by A (online)  on ...".
    			builderContext.append(HtmlStringUtil.html((((UserImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "reporter"), "User"))).isOnline(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "reporter")) ? " (online) " : " (offline) "));
    			builderContext.append(" on ");
    			// The creation timestamp is read as a Long and printed with the "humanDateTime"
    			// formatter from the shared format tables.
    			builderContext.append(HtmlStringUtil.html(DateTimeOperations.print((Long)PrimitiveAssociationSemantics.get(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "created", null), _FormatTables.DATE_FORMATS.getFormatter("humanDateTime"), null, null)));
    			builderContext.append("\">");
    			builderContext.appendNewLine();
    			builderContext.increaseIndent();
    			builderContext.appendIndent();
    			builderContext.append("by: ");
    			builderContext.appendNewLine();
    			{
    				// The user info child gets both the issue and its reporter, and uses the fixed
    				// child name "UserInfo".
    				Map<String, Object> userInfoParams = new StringHashMap<>();
    				userInfoParams.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    				userInfoParams.put("user", AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "reporter"));
    				TemplateComponent userInfoParent = builderContext.getCurrentTemplateComponent();
    				TemplateComponent userInfoComponent;
    				if (userInfoParent != null) {
    					String childTemplateName = "UserInfo";
    					userInfoComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
    					if (userInfoComponent == null) {
    						userInfoComponent = new UserInfo_HtmlTemplateComponent(userInfoParent, childTemplateName, userInfoParams);
    					} else {
    						userInfoComponent.setTemplateParameters(userInfoParams);
    					}
    				} else {
    					userInfoComponent = new UserInfo_HtmlTemplateComponent();
    					userInfoComponent.setTemplateParameters(userInfoParams);
    				}
    				userInfoComponent.setRefName("UserInfo");
    				TemplateComponent userInfoCurrent = builderContext.getCurrentTemplateComponent();
    				if (userInfoCurrent != null) {
    					userInfoCurrent.addChildTemplateComponent(userInfoComponent.getTemplateName(), userInfoComponent);
    				}
    				TemplateComponent.buildTemplateComponent(userInfoComponent, builderContext);
    			}
    			builderContext.decreaseIndent();
    			builderContext.appendIndent();
    			builderContext.append("</div>");
    			builderContext.appendNewLine();
    		}
    		builderContext.appendIndent();
    		// The tooltip always uses the "humanDateTime" format for the update time, while the
    		// visible text below changes format with the expanded flag.
    		builderContext.append("<div title=\"Recently updated by ");
    		builderContext.append(HtmlStringUtil.html((String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "updatedBy"), "fullName", String.class, null)));
    		builderContext.append(" at ");
    		builderContext.append(HtmlStringUtil.html(DateTimeOperations.print((Long)PrimitiveAssociationSemantics.get(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "updated", null), _FormatTables.DATE_FORMATS.getFormatter("humanDateTime"), null, null)));
    		builderContext.append("\">");
    		builderContext.appendNewLine();
    		builderContext.increaseIndent();
    		// Expanded issues show the full "humanDateTime" form followed by a space; collapsed
    		// ones use the shorter "gmailLike" formatter for the same "updated" value.
    		if (((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded"))) {
    			builderContext.appendIndent();
    			builderContext.append(HtmlStringUtil.html(DateTimeOperations.print((Long)PrimitiveAssociationSemantics.get(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "updated", null), _FormatTables.DATE_FORMATS.getFormatter("humanDateTime"), null, null)));
    			builderContext.append(" ");
    			builderContext.appendNewLine();
    		} else {
    			builderContext.appendIndent();
    			builderContext.append(HtmlStringUtil.html(DateTimeOperations.print((Long)PrimitiveAssociationSemantics.get(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "updated", null), _FormatTables.DATE_FORMATS.getFormatter("gmailLike"), null, null)));
    			builderContext.appendNewLine();
    		}
    		builderContext.decreaseIndent();
    		builderContext.appendIndent();
    		builderContext.append("</div>");
    		builderContext.appendNewLine();
    	}
    	builderContext.decreaseIndent();
    	builderContext.appendIndent();
    	builderContext.append("</td>");
    	builderContext.appendNewLine();
    	builderContext.appendIndent();
    	// The toggle anchor carries the data that the page needs to raise a "collapse" action for
    	// this issue.
    	builderContext.append("<td class=\"collapse-toggler\">");
    	builderContext.appendNewLine();
    	builderContext.increaseIndent();
    	builderContext.appendIndent();
    	builderContext.append("<a");
    	builderContext.append(" cn=\"");
    	// cn holds this component's ref path for "collapse", which ties the anchor back to this
    	// component in the tree.
    	builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("collapse"));
    	builderContext.append("\"");
    	builderContext.append(" p0=\"");
    	// p0 holds the issue converted to a string by the "typeConvertManager" bean from the
    	// service locator, escaped for the attribute.
    	builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
    	builderContext.append("\"");
    	// Adds the component's template parameter attributes right after p0 and before the id.
    	HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    	builderContext.append(" id=\"");
    	// The id is produced by the builder context's checkId from this component's labeled input
    	// name for "collapse" and the issue, then escaped.
    	builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("collapse"), ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
    	builderContext.append("\"");
    	builderContext.append(" title=\"");
    	// The tooltip shows the action a click would take: "Collapse" when the description is
    	// expanded, "Expand" when it is not.
    	builderContext.append(HtmlStringUtil.html((((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded"))).booleanValue() ? "Collapse" : "Expand"));
    	builderContext.append("\"");
    	builderContext.append(" class=\"toggleDescrAnchor\"");
    	builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
    	builderContext.appendNewLine();
    	builderContext.decreaseIndent();
    	builderContext.appendIndent();
    	builderContext.append("</td>");
    	builderContext.appendNewLine();
    	builderContext.decreaseIndent();
    	builderContext.appendIndent();
    	builderContext.append("</tr>");
    	builderContext.appendNewLine();
    	builderContext.decreaseIndent();
    	builderContext.appendIndent();
    	builderContext.append("</table>");
    	builderContext.appendNewLine();
    	builderContext.decreaseIndent();
    	builderContext.appendIndent();
    	builderContext.append("</td>");
    	builderContext.appendNewLine();
    	builderContext.decreaseIndent();
    	builderContext.appendIndent();
    	builderContext.append("</tr>");
    	builderContext.appendNewLine();
    	builderContext.decreaseIndent();
    	builderContext.appendIndent();
    	builderContext.append("</table>");
    	builderContext.appendNewLine();
    	builderContext.decreaseIndent();
    	builderContext.appendIndent();
    	builderContext.append("</td>");
    	builderContext.appendNewLine();
    	builderContext.decreaseIndent();
    	builderContext.appendIndent();
    	builderContext.append("</tr>");
    	builderContext.appendNewLine();
    	builderContext.decreaseIndent();
    	builderContext.appendIndent();
    	builderContext.append("</table>");
    	builderContext.appendNewLine();
    	builderContext.decreaseIndent();
    	builderContext.appendIndent();
    	builderContext.append("</div>");
    	builderContext.appendNewLine();
    	// The properties child is shown at every detail level except SUMMARY, and at SUMMARY only
    	// once expanded: DESCRIPTION collapsed gives true, SUMMARY collapsed gives false, SUMMARY
    	// expanded gives true.
    	if (!(EntityOperations.equals(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"), "detailLevel"), DetailLevelImpl.SUMMARY)) || ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded"))) {
    		builderContext.appendIndent();
    		{
    			Map<String, Object> ipParams = new StringHashMap<>();
    			ipParams.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    			// issueChange is passed through from this component's own parameters and may be
    			// null if the caller never set it.
    			ipParams.put("issueChange", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueChange"));
    			ipParams.put("propertyVisibility", AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"), "propertyVisibility"));
    			// Both flags are handed to the properties child, so it sees the same expanded
    			// state this component used to choose its branches.
    			ipParams.put("commentsExpanded", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("commentsExpanded"));
    			ipParams.put("descriptionExpanded", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded"));
    			TemplateComponent ipParent = builderContext.getCurrentTemplateComponent();
    			TemplateComponent ipComponent;
    			if (ipParent != null) {
    				String childTemplateName = "ip";
    				ipComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
    				if (ipComponent == null) {
    					ipComponent = new IssueProperties_HtmlTemplateComponent(ipParent, childTemplateName, ipParams);
    				} else {
    					ipComponent.setTemplateParameters(ipParams);
    				}
    			} else {
    				ipComponent = new IssueProperties_HtmlTemplateComponent();
    				ipComponent.setTemplateParameters(ipParams);
    			}
    			ipComponent.setRefName("ip");
    			TemplateComponent ipCurrent = builderContext.getCurrentTemplateComponent();
    			if (ipCurrent != null) {
    				ipCurrent.addChildTemplateComponent(ipComponent.getTemplateName(), ipComponent);
    			}
    			TemplateComponent.buildTemplateComponent(ipComponent, builderContext);
    		}
    		builderContext.appendNewLine();
    	}
    	// The comments child is added below the panel only when commentsExpanded is true; the
    	// default set in onEnter keeps it hidden.
    	if (((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("commentsExpanded"))) {
    		builderContext.appendIndent();
    		{
    			Map<String, Object> csParams = new StringHashMap<>();
    			csParams.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    			// Comments always render as scrollable here, and the onCommentsChange callback is
    			// passed through as given, possibly null.
    			csParams.put("scrollable", (boolean)true);
    			csParams.put("onCommentsChange", (_FunctionTypes._void_P1_E0)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("onCommentsChange"));
    			TemplateComponent csParent = builderContext.getCurrentTemplateComponent();
    			TemplateComponent csComponent;
    			if (csParent != null) {
    				String childTemplateName = "cs";
    				csComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
    				if (csComponent == null) {
    					csComponent = new Comments_HtmlTemplateComponent(csParent, childTemplateName, csParams);
    				} else {
    					csComponent.setTemplateParameters(csParams);
    				}
    			} else {
    				csComponent = new Comments_HtmlTemplateComponent();
    				csComponent.setTemplateParameters(csParams);
    			}
    			csComponent.setRefName("cs");
    			TemplateComponent csCurrent = builderContext.getCurrentTemplateComponent();
    			if (csCurrent != null) {
    				csCurrent.addChildTemplateComponent(csComponent.getTemplateName(), csComponent);
    			}
    			TemplateComponent.buildTemplateComponent(csComponent, builderContext);
    		}
    		builderContext.appendNewLine();
    	}

	}

	/**
	 * Builds the child tree without writing HTML; each condition below matches the one guarding
	 * the same child in renderTemplate, so both passes produce the same set of named children for
	 * the same parameters.
	 */
	@Override
	protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
		if ((((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User"))).hasAccessToCommands(CurrentUserResidence.getResident())) {
			{
				Map<String, Object> icParams = new StringHashMap<>();
				icParams.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
				TemplateComponent icParent = builderContext.getCurrentTemplateComponent();
				TemplateComponent icComponent;
				if (icParent != null) {
					String childTemplateName = "ic";
					icComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
					// Same reuse rule as in renderTemplate with the test inverted: an older child
					// keeps its identity and gets new parameters, otherwise a new one is created
					// under the parent.
					if (icComponent != null) {
						icComponent.setTemplateParameters(icParams);
					} else {
						icComponent = new IssueCheckbox_HtmlTemplateComponent(icParent, childTemplateName, icParams);
					}
					// The child is registered with the parent on every pass, whether it was reused
					// or newly made.
					icParent.addChildTemplateComponent(icComponent.getTemplateName(), icComponent);
				} else {
					// Without a parent the child is created straight from the parameter map and is
					// not attached anywhere.
					icComponent = new IssueCheckbox_HtmlTemplateComponent(icParams);
				}
				// Recurses so the child can build its own children before the next sibling is
				// handled.
				TemplateComponent.buildComponentTree(icComponent, builderContext);
			}
		}
		{
			// The id child is always part of the tree, with the same three parameters the render
			// pass gives it.
			Map<String, Object> iiParams = new StringHashMap<>();
			iiParams.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
			iiParams.put("searchRequest", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"));
			iiParams.put("filterData", (FilterData)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
			TemplateComponent iiParent = builderContext.getCurrentTemplateComponent();
			TemplateComponent iiComponent;
			if (iiParent != null) {
				String childTemplateName = "ii";
				iiComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
				if (iiComponent != null) {
					iiComponent.setTemplateParameters(iiParams);
				} else {
					iiComponent = new IssueId_HtmlTemplateComponent(iiParent, childTemplateName, iiParams);
				}
				iiParent.addChildTemplateComponent(iiComponent.getTemplateName(), iiComponent);
			} else {
				iiComponent = new IssueId_HtmlTemplateComponent(iiParams);
			}
			TemplateComponent.buildComponentTree(iiComponent, builderContext);
		}
		{
			// The tags child again gets the issue under "i", matching the render pass, so a reused
			// child sees the same keys in both passes.
			Map<String, Object> tagsParams = new StringHashMap<>();
			tagsParams.put("i", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
			tagsParams.put("descriptionExpanded", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded"));
			tagsParams.put("propertyVisibility", AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"), "propertyVisibility"));
			TemplateComponent tagsParent = builderContext.getCurrentTemplateComponent();
			TemplateComponent tagsComponent;
			if (tagsParent != null) {
				String childTemplateName = "tags";
				tagsComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
				if (tagsComponent != null) {
					tagsComponent.setTemplateParameters(tagsParams);
				} else {
					tagsComponent = new IssueTagsInTitle_HtmlTemplateComponent(tagsParent, childTemplateName, tagsParams);
				}
				tagsParent.addChildTemplateComponent(tagsComponent.getTemplateName(), tagsComponent);
			} else {
				tagsComponent = new IssueTagsInTitle_HtmlTemplateComponent(tagsParams);
			}
			TemplateComponent.buildComponentTree(tagsComponent, builderContext);
		}
		{
			Map<String, Object> isParams = new StringHashMap<>();
			isParams.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
			isParams.put("filterData", (FilterData)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
			TemplateComponent isParent = builderContext.getCurrentTemplateComponent();
			TemplateComponent isComponent;
			if (isParent != null) {
				String childTemplateName = "is";
				isComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
				if (isComponent != null) {
					isComponent.setTemplateParameters(isParams);
				} else {
					isComponent = new IssueSummary_HtmlTemplateComponent(isParent, childTemplateName, isParams);
				}
				isParent.addChildTemplateComponent(isComponent.getTemplateName(), isComponent);
			} else {
				isComponent = new IssueSummary_HtmlTemplateComponent(isParams);
			}
			TemplateComponent.buildComponentTree(isComponent, builderContext);
		}
		// The link, tags and attachment panels join the tree only while the description is
		// expanded, as in renderTemplate.
		if (((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded"))) {
			{
				Map<String, Object> lpParams = new StringHashMap<>();
				lpParams.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
				TemplateComponent lpParent = builderContext.getCurrentTemplateComponent();
				TemplateComponent lpComponent;
				if (lpParent != null) {
					String childTemplateName = "lp";
					lpComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
					if (lpComponent != null) {
						lpComponent.setTemplateParameters(lpParams);
					} else {
						lpComponent = new LinkPanel_HtmlTemplateComponent(lpParent, childTemplateName, lpParams);
					}
					lpParent.addChildTemplateComponent(lpComponent.getTemplateName(), lpComponent);
				} else {
					lpComponent = new LinkPanel_HtmlTemplateComponent(lpParams);
				}
				TemplateComponent.buildComponentTree(lpComponent, builderContext);
			}
			{
				Map<String, Object> tpParams = new StringHashMap<>();
				tpParams.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
				TemplateComponent tpParent = builderContext.getCurrentTemplateComponent();
				TemplateComponent tpComponent;
				if (tpParent != null) {
					String childTemplateName = "tp";
					tpComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
					if (tpComponent != null) {
						tpComponent.setTemplateParameters(tpParams);
					} else {
						tpComponent = new TagsPanel_HtmlTemplateComponent(tpParent, childTemplateName, tpParams);
					}
					tpParent.addChildTemplateComponent(tpComponent.getTemplateName(), tpComponent);
				} else {
					tpComponent = new TagsPanel_HtmlTemplateComponent(tpParams);
				}
				TemplateComponent.buildComponentTree(tpComponent, builderContext);
			}
			{
				Map<String, Object> atchsParams = new StringHashMap<>();
				atchsParams.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
				atchsParams.put("fullList", false);
				TemplateComponent atchsParent = builderContext.getCurrentTemplateComponent();
				TemplateComponent atchsComponent;
				if (atchsParent != null) {
					String childTemplateName = "atchs";
					atchsComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
					if (atchsComponent != null) {
						atchsComponent.setTemplateParameters(atchsParams);
					} else {
						atchsComponent = new AttachmentPanel_HtmlTemplateComponent(atchsParent, childTemplateName, atchsParams);
					}
					atchsParent.addChildTemplateComponent(atchsComponent.getTemplateName(), atchsComponent);
				} else {
					atchsComponent = new AttachmentPanel_HtmlTemplateComponent(atchsParams);
				}
				TemplateComponent.buildComponentTree(atchsComponent, builderContext);
			}
		}
		// Either the attachment-and-date child or, when BY is visible, the user info child is
		// built, never both, mirroring the if/else nesting in the east cell of renderTemplate.
		if (EntityOperations.equals(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"), "detailLevel"), DetailLevelImpl.SUMMARY) && !(((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded")))) {
			{
				Map<String, Object> iadParams = new StringHashMap<>();
				iadParams.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
				iadParams.put("descriptionExpanded", (boolean)false);
				TemplateComponent iadParent = builderContext.getCurrentTemplateComponent();
				TemplateComponent iadComponent;
				if (iadParent != null) {
					String childTemplateName = "iad";
					iadComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
					if (iadComponent != null) {
						iadComponent.setTemplateParameters(iadParams);
					} else {
						iadComponent = new IssueAttachmentAndDate_HtmlTemplateComponent(iadParent, childTemplateName, iadParams);
					}
					iadParent.addChildTemplateComponent(iadComponent.getTemplateName(), iadComponent);
				} else {
					iadComponent = new IssueAttachmentAndDate_HtmlTemplateComponent(iadParams);
				}
				TemplateComponent.buildComponentTree(iadComponent, builderContext);
			}
		} else if (PredefinedField.BY.isVisible(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"), "propertyVisibility"))) {
			{
				Map<String, Object> userInfoParams = new StringHashMap<>();
				userInfoParams.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
				userInfoParams.put("user", AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "reporter"));
				TemplateComponent userInfoParent = builderContext.getCurrentTemplateComponent();
				TemplateComponent userInfoComponent;
				if (userInfoParent != null) {
					String childTemplateName = "UserInfo";
					userInfoComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
					if (userInfoComponent != null) {
						userInfoComponent.setTemplateParameters(userInfoParams);
					} else {
						userInfoComponent = new UserInfo_HtmlTemplateComponent(userInfoParent, childTemplateName, userInfoParams);
					}
					userInfoParent.addChildTemplateComponent(userInfoComponent.getTemplateName(), userInfoComponent);
				} else {
					userInfoComponent = new UserInfo_HtmlTemplateComponent(userInfoParams);
				}
				TemplateComponent.buildComponentTree(userInfoComponent, builderContext);
			}
		}
		// Same rule as the render pass: properties are built unless the level is SUMMARY with the
		// description collapsed.
		if (!(EntityOperations.equals(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"), "detailLevel"), DetailLevelImpl.SUMMARY)) || ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded"))) {
			{
				Map<String, Object> ipParams = new StringHashMap<>();
				ipParams.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
				ipParams.put("issueChange", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueChange"));
				ipParams.put("propertyVisibility", AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"), "propertyVisibility"));
				ipParams.put("commentsExpanded", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("commentsExpanded"));
				ipParams.put("descriptionExpanded", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded"));
				TemplateComponent ipParent = builderContext.getCurrentTemplateComponent();
				TemplateComponent ipComponent;
				if (ipParent != null) {
					String childTemplateName = "ip";
					ipComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
					if (ipComponent != null) {
						ipComponent.setTemplateParameters(ipParams);
					} else {
						ipComponent = new IssueProperties_HtmlTemplateComponent(ipParent, childTemplateName, ipParams);
					}
					ipParent.addChildTemplateComponent(ipComponent.getTemplateName(), ipComponent);
				} else {
					ipComponent = new IssueProperties_HtmlTemplateComponent(ipParams);
				}
				TemplateComponent.buildComponentTree(ipComponent, builderContext);
			}
		}
		// The comments child is built only while commentsExpanded is true, with scrollable fixed
		// to true and the caller's callback.
		if (((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("commentsExpanded"))) {
			{
				Map<String, Object> csParams = new StringHashMap<>();
				csParams.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
				csParams.put("scrollable", (boolean)true);
				csParams.put("onCommentsChange", (_FunctionTypes._void_P1_E0)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("onCommentsChange"));
				TemplateComponent csParent = builderContext.getCurrentTemplateComponent();
				TemplateComponent csComponent;
				if (csParent != null) {
					String childTemplateName = "cs";
					csComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
					if (csComponent != null) {
						csComponent.setTemplateParameters(csParams);
					} else {
						csComponent = new Comments_HtmlTemplateComponent(csParent, childTemplateName, csParams);
					}
					csParent.addChildTemplateComponent(csComponent.getTemplateName(), csComponent);
				} else {
					csComponent = new Comments_HtmlTemplateComponent(csParams);
				}
				TemplateComponent.buildComponentTree(csComponent, builderContext);
			}
		}

	}

	/**
	 * Nothing is bound back from a request here; this component has no inputs of its own to
	 * populate.
	 */
	@Override
	protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {}

	/**
	 * Returns the decorated description of the issue parameter, running inside either the thread's
	 * current session or a transaction opened here; called from renderTemplate and from the event
	 * handler.
	 */
	public String getIssueDescription() {
        // The executor field is set by createExecutor and has to implement ITransactionExecutor
        // for this cast to succeed.
        ITransactionExecutor exec = (ITransactionExecutor)this.executor;
        TransientStoreSession transaction = exec.getThreadSession();
        boolean useExec;
        // reuse the thread's session if it is already the executor's one, otherwise open a new transaction
        if (transaction != null && transaction == exec.getSession()) {
            useExec = false;
        } else {
            // prolog opens the transaction and its result is kept so that epilog in the finally
            // block closes that same one.
            transaction = exec.prolog();
            useExec = true;
        }
        try {
            if (useExec) {
                // start is called only for a transaction opened in this call; a reused session is
                // already running.
                exec.start();
            }

            // The description is built from the issue together with the filter data, so the same
            // issue may come out differently for different filters.
            String description = IssueFieldsDecorator.getDescription((Entity)getTemplateParameters().get("issue"), (FilterData)getTemplateParameters().get("filterData"));

            return description;

        } catch (Throwable ex) {
            // With an own transaction, the executor handles the failure and a DoNothingException
            // is thrown so that callers get no description value.
            if (useExec) {
                exec.handleException(ex);
                throw new DoNothingException();
            } else {
                // Inside a reused session the failure is passed to the caller: runtime exceptions
                // unchanged, anything else, including Errors, wrapped in a RuntimeException.
                if (ex instanceof RuntimeException) {
                    throw (RuntimeException) ex;
                } else {
                    throw new RuntimeException(ex);
                }
            }
        } finally {
            // Only a transaction opened by this call is ended here; a session that was reused
            // belongs to its outer owner and is left open.
            if (useExec) {
                exec.epilog(transaction);
            }
        }
    }

	/**
	 * Returns a ViewIssue component for the given name, reusing an older child of the current
	 * component when there is one and otherwise creating a new one attached to that component or,
	 * with no current component, a top-level one.
	 */
	public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
		TemplateComponent templateComponent;
		TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
		if (currentTemplateComponent != null) {
			templateComponent = builderContext.getOldChildTemplateComponent(templateName);
			if (templateComponent == null) {
				templateComponent = new ViewIssue_HtmlTemplateComponent(currentTemplateComponent, templateName);
			}
		} else {
			templateComponent = new ViewIssue_HtmlTemplateComponent();
		}
		// Parameters are set in every case, so a reused component drops its previous map in favour
		// of the caller's; a null map is passed on unchanged.
		templateComponent.setTemplateParameters(templateParameters);
		return templateComponent;
	}
}
