/*
 * Renders an issue's RSS description as HTML: a table with the reporter's avatar and name, the
 * created and updated times, the resolved time when one is set and a row per accessible custom
 * field, followed by the issue description run through the wiki processor. All data comes from the
 * Entity stored under the "issue" template parameter. A before-render handler resolves the
 * reporter and the reporter's display name into fields, which renderTemplate then reads, so
 * rendering depends on that handler having run first. Timestamps are shown in the current resident
 * user's time zone.
 */
package jetbrains.charisma.rss;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.wiki.CharismaWikiProcessor;
import jetbrains.charisma.wiki.CharismaWikiProcessorMarkup;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.joda.time.DateTimeFieldType;
import org.joda.time.format.DateTimeFormat;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class IssueRssDescription_HtmlTemplateComponent extends TemplateComponent {

	private String assigneeName;
	/**
	 * Holds the reporter's visible name with login; it is escaped at each of its three uses: the
	 * alt attribute, the title attribute and the cell text.
	 */
	private String reporterName;
	private Entity assignee;
	/**
	 * The issue's reporter entity, kept so the avatar URL can be looked up during rendering.
	 */
	private Entity reporter;

	/**
	 * Each constructor forwards to TemplateComponent; those taking a parent pass a null action
	 * controller, and those taking a controller pass a null parent unless both are given.
	 */
	public IssueRssDescription_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
		super(null, parentTemplateComponent, templateName, templateParameters);
	}

	public IssueRssDescription_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName) {
		super(null, parentTemplateComponent, templateName);
	}

	public IssueRssDescription_HtmlTemplateComponent(final TemplateActionController templateActionController, final String templateName, final Map<String, Object> templateParameters) {
		super(templateActionController, null, templateName, templateParameters);
	}

	public IssueRssDescription_HtmlTemplateComponent(final TemplateActionController templateActionController, final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
		super(templateActionController, parentTemplateComponent, templateName, templateParameters);
	}

	/**
	 * Without a template name the component is named "IssueRssDescription", the same name the RSS
	 * item template uses when it looks up or creates this component as a child.
	 */
	public IssueRssDescription_HtmlTemplateComponent(final Map<String, Object> templateParameters) {
		super(null, null, "IssueRssDescription", templateParameters);
	}

	public IssueRssDescription_HtmlTemplateComponent() {
		super(null, null, "IssueRssDescription");
	}

	/**
	 * Installs the hook that fills reporter and reporterName; these are the only assignments to
	 * them, so rendering reads whatever this hook last stored.
	 */
	protected void initEventHandlers() {
		beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {

			public void invoke(final TBuilderContext builderContext) {
				// The reporter association is read through the User persistent class, which turns
				// the entity into its visible name with login; the association is looked up again
				// on the next line to keep the entity itself.
				reporterName = ((UserImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne((Entity) getTemplateParameters().get("issue"), "reporter"), "User")).getVisibleNameWithLogin(AssociationSemantics.<Entity>getToOne((Entity) getTemplateParameters().get("issue"), "reporter"));
				reporter = AssociationSemantics.<Entity>getToOne((Entity) getTemplateParameters().get("issue"), "reporter");
			}
		};
	}

	/**
	 * Each increaseIndent is paired with a decreaseIndent so the table, row and cell lines nest
	 * evenly; every dynamic value goes through HtmlStringUtil.html except the wiki output at the
	 * end.
	 */
	protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
		builderContext.appendIndent();
		builderContext.append("<table>");
		builderContext.appendNewLine();
		builderContext.increaseIndent();
		builderContext.appendIndent();
		builderContext.append("<tr>");
		builderContext.appendNewLine();
		builderContext.increaseIndent();
		builderContext.appendIndent();
		builderContext.append("<th>Reporter</th>");
		builderContext.appendNewLine();
		builderContext.appendIndent();
		builderContext.append("<td>");
		builderContext.appendNewLine();
		builderContext.increaseIndent();
		builderContext.appendIndent();
		builderContext.append("<img src=\"");
		// The avatar URL is escaped because it lands inside a double-quoted attribute.
		builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(reporter, "User")).getAvatarUrl(reporter)));
		builderContext.append("\"");
		builderContext.append(" width=\"");
		// The image size is fixed at 56 by 59 pixels and written through the same escaping helper
		// as the other values.
		builderContext.append(HtmlStringUtil.html(56));
		builderContext.append("\"");
		builderContext.append(" height=\"");
		builderContext.append(HtmlStringUtil.html(59));
		builderContext.append("\"");
		builderContext.append(" alt=\"");
		builderContext.append(HtmlStringUtil.html(reporterName));
		builderContext.append("\"");
		builderContext.append(" title=\"");
		builderContext.append(HtmlStringUtil.html(reporterName));
		builderContext.append("\"");
		builderContext.append("/>");
		builderContext.appendNewLine();
		builderContext.appendIndent();
		builderContext.append(HtmlStringUtil.html(reporterName));
		builderContext.appendNewLine();
		builderContext.decreaseIndent();
		builderContext.appendIndent();
		builderContext.append("</td>");
		builderContext.appendNewLine();
		builderContext.decreaseIndent();
		builderContext.appendIndent();
		builderContext.append("</tr>");
		builderContext.appendNewLine();
		builderContext.appendIndent();
		builderContext.append("<tr>");
		builderContext.appendNewLine();
		builderContext.increaseIndent();
		builderContext.appendIndent();
		builderContext.append("<th>Created</th>");
		builderContext.appendNewLine();
		builderContext.appendIndent();
		builderContext.append("<td>");
		// The created time is read as a Long, converted into the current resident user's time zone
		// and printed in Joda's medium date-time style, so viewers in different zones see
		// different text for the same issue.
		builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "created", null), ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateTimeFormat.mediumDateTime(), null)));
		builderContext.append("</td>");
		builderContext.appendNewLine();
		builderContext.decreaseIndent();
		builderContext.appendIndent();
		builderContext.append("</tr>");
		builderContext.appendNewLine();
		builderContext.appendIndent();
		builderContext.append("<tr>");
		builderContext.appendNewLine();
		builderContext.increaseIndent();
		builderContext.appendIndent();
		builderContext.append("<th>Updated</th>");
		builderContext.appendNewLine();
		builderContext.appendIndent();
		builderContext.append("<td>");
		builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "updated", null), ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateTimeFormat.mediumDateTime(), null)));
		builderContext.append("</td>");
		builderContext.appendNewLine();
		builderContext.decreaseIndent();
		builderContext.appendIndent();
		builderContext.append("</tr>");
		builderContext.appendNewLine();
		// The Resolved row is written only when the resolved timestamp is not equal to null,
		// compared at millisecond precision; an unresolved issue therefore shows just Created and
		// Updated.
		if (DateTimeOperations.compare((Long) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "resolved", null), CompareType.NE, null, DateTimeFieldType.millisOfSecond())) {
			builderContext.appendIndent();
			builderContext.append("<tr>");
			builderContext.appendNewLine();
			builderContext.increaseIndent();
			builderContext.appendIndent();
			builderContext.append("<th>Resolved</th>");
			builderContext.appendNewLine();
			builderContext.appendIndent();
			builderContext.append("<td>");
			builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "resolved", null), ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateTimeFormat.mediumDateTime(), null)));
			builderContext.append("</td>");
			builderContext.appendNewLine();
			builderContext.decreaseIndent();
			builderContext.appendIndent();
			builderContext.append("</tr>");
			builderContext.appendNewLine();
		}
		// One row per custom field returned by the issue's accessible-custom-fields lookup, in the
		// order that call yields; with none, the table ends after the date rows.
		for (Entity fields : ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).getAccessibleCustomFields((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
			builderContext.appendIndent();
			builderContext.append("<tr>");
			builderContext.appendNewLine();
			builderContext.increaseIndent();
			builderContext.appendIndent();
			builderContext.append("<th>");
			// The header text is the name of the field's prototype, not of the project field
			// itself.
			builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(fields, "prototype"), "name", String.class, null)));
			builderContext.append("</th>");
			builderContext.appendNewLine();
			builderContext.appendIndent();
			builderContext.append("<td>");
			// The cell shows the project field's full value presentation for this issue, escaped
			// like the other cells.
			builderContext.append(HtmlStringUtil.html(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(fields, "ProjectCustomField")).getFullValuePresentation((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), fields)));
			builderContext.append("</td>");
			builderContext.appendNewLine();
			builderContext.decreaseIndent();
			builderContext.appendIndent();
			builderContext.append("</tr>");
			builderContext.appendNewLine();
		}
		// Closes the indent opened after the table start tag.
		builderContext.decreaseIndent();
		builderContext.appendIndent();
		builderContext.append("</table>");
		builderContext.appendNewLine();
		builderContext.appendIndent();
		// The description blob is converted by a wiki markup processor with its no-JS option
		// enabled and issue links tied to this issue; its result is HTML, so it is appended
		// without HtmlStringUtil.html, unlike every other value here.
		builderContext.append(((CharismaWikiProcessorMarkup) CharismaWikiProcessor.getInstance().createProcessor(PrimitiveAssociationSemantics.getBlobAsString((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "description"))).setCharismaWikiProcessor_noJS(true).setIssueLinkissue((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")).processSafe(builderContext));
		builderContext.appendNewLine();
	}
}
