/*
 * Renders an HTML fragment that describes one issue: a table of reporter, assignee, type,
 * priority, state and created and updated dates, followed by the issue's description converted by
 * the wiki processor. A Resolved row is added only when the issue has a resolved timestamp.
 * initTemplateVariables reads the "issue" template parameter and stores the reporter and assignee
 * entities and their display names as template variables. renderTemplate reads those variables
 * back through the builder context's current component, so they must be filled for that component
 * before rendering starts. The static getTemplateComponent either reuses a child component that
 * the builder context still holds or creates a new one, then attaches the parameters.
 */
package jetbrains.charisma.rss;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistent.UserImpl;
import jetbrains.charisma.wiki.CharismaWikiProcessor;
import jetbrains.charisma.wiki.CharismaWikiProcessorMarkup;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.joda.time.format.DateTimeFormat;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component whose only required template parameter is "issue", an Entity; the "reporter",
 * "reporterName", "assignee" and "assigneeName" entries are template variables it derives from
 * that parameter.
 */
public class IssueRssDescription_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Child component with explicit parameters and no action controller; null is passed for the
   * controller slot.
   */
  public IssueRssDescription_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Child component with no controller and no parameters yet; getTemplateComponent uses this one
   * and sets the parameters afterwards.
   */
  public IssueRssDescription_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Top-level component driven by an action controller; the parent slot is null.
   */
  public IssueRssDescription_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  /**
   * Fully specified form: any of controller or parent may be supplied by the caller.
   */
  public IssueRssDescription_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Root component with no controller or parent, always under the fixed template name
   * "IssueRssDescription" rather than a caller-supplied name.
   */
  public IssueRssDescription_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueRssDescription", templateParameters);
  }

  /**
   * Parameterless root under the fixed name "IssueRssDescription"; getTemplateComponent uses this
   * one when there is no current component, then sets parameters on it.
   */
  public IssueRssDescription_HtmlTemplateComponent() {
    super(null, null, "IssueRssDescription");
  }

  /**
   * Assigns the executor field inherited from TemplateComponent with an
   * InheritTransactionExecutor; nothing else is configured here.
   */
  public void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  /**
   * Each value is read from the builder context's current component, not from this instance
   * directly, and the "issue" parameter is cast to Entity on every access, so a non-Entity
   * parameter fails with ClassCastException here, before any HTML is written. The reporter and
   * assignee links are each looked up again for every use rather than cached in a local.
   */
  protected void initTemplateVariables(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The raw reporter entity is kept because renderTemplate needs it again to ask UserImpl for
    // the avatar URL.
    getTemplateVariables().put("reporter", AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "reporter"));
    // The display name comes from the UserImpl persistent-class instance for "User", applied to
    // the same reporter entity; renderTemplate prints this one string three times, as alt text, as
    // title and as visible text.
    getTemplateVariables().put("reporterName", ((UserImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "reporter"), "User")).getVisibleNameWithLogin(AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "reporter")));
    // Unlike the reporter, the assignee may be absent: renderTemplate compares this variable with
    // null to decide whether to draw an avatar image.
    getTemplateVariables().put("assignee", AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "assignee"));
    // assigneeName is computed even when the assignee link is empty, and renderTemplate prints it
    // in both cases, so whatever getVisibleNameWithLogin returns for an empty link is what appears
    // in the cell.
    getTemplateVariables().put("assigneeName", ((UserImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "assignee"), "User")).getVisibleNameWithLogin(AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "assignee")));
  }

  /**
   * Both branches write the same table apart from the Resolved row, so a change to any shared row
   * must be made twice. Indentation is state held in builderContext: every increaseIndent is
   * paired with a decreaseIndent before the matching closing tag, so that the description written
   * after the table starts at the indent the method started with.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The branch is chosen by the "resolved" property read as a Long with null as default. For
    // example, an issue never resolved yields null, isNotNull is false, and the else branch writes
    // six rows; a resolved issue yields a timestamp and gets seven rows.
    if (DateTimeOperations.isNotNull((Long) PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "resolved", null))) {
      builderContext.appendIndent();
      // The table's rows sit one indent level deeper than this tag; the matching decreaseIndent
      // comes just before the closing table tag.
      builderContext.append("<table>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // Header and data cells share one indent level; only the contents of multi-line cells go a
      // further level deeper.
      builderContext.append("<th>Reporter</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // The avatar URL and both attribute values pass through HtmlStringUtil.html before being
      // placed inside double-quoted attributes, so characters in names or URLs do not break the
      // markup.
      builderContext.append("<img src=\"");
      builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("reporter")), "User")).getAvatarUrl(((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("reporter")))));
      builderContext.append("\" alt=\"");
      builderContext.append(HtmlStringUtil.html(((String) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("reporterName"))));
      builderContext.append("\" title=\"");
      builderContext.append(HtmlStringUtil.html(((String) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("reporterName"))));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The reporter name is also printed as plain text after the image, so the cell shows the
      // name even where images are not displayed.
      builderContext.append(HtmlStringUtil.html(((String) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("reporterName"))));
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
      builderContext.append("<th>Assignee</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // An avatar is drawn only when an assignee entity exists; with no assignee the image lines
      // are skipped but the name text below is still written.
      if (!EntityOperations.equals(((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("assignee")), null)) {
        builderContext.appendIndent();
        builderContext.append("<img src=\"");
        builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("assignee")), "User")).getAvatarUrl(((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("assignee")))));
        builderContext.append("\" alt=\"");
        builderContext.append(HtmlStringUtil.html(((String) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("assigneeName"))));
        builderContext.append("\" title=\"");
        builderContext.append(HtmlStringUtil.html(((String) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("assigneeName"))));
        builderContext.append("\"/>");
        builderContext.appendNewLine();
      }
      // Runs whether or not the image was drawn, keeping the cell's structure identical in both
      // cases.
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(((String) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("assigneeName"))));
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
      builderContext.append("<th>Type</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td>");
      // The type's "name" property is read through the issue's "type" link with null as default;
      // unlike priority, no placeholder text is given here.
      builderContext.append(HtmlStringUtil.html(((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "type"), "name", String.class, null))));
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
      builderContext.append("<th>Priority</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td>");
      // When the priority name is missing, the literal default "<no priority>" is used; it passes
      // through the same html() call as a real name does.
      builderContext.append(HtmlStringUtil.html(((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "priority"), "name", String.class, "<no priority>"))));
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
      builderContext.append("<th>State</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td>");
      // State name, read through the "state" link in the same way as type, with null as default.
      builderContext.append(HtmlStringUtil.html(((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "state"), "name", String.class, null))));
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
      // The "created" timestamp is formatted with Joda's medium date-time style; the two trailing
      // nulls are passed straight to DateTimeOperations.print.
      builderContext.append(HtmlStringUtil.html(DateTimeOperations.print((Long) PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "created", null), DateTimeFormat.mediumDateTime(), null, null)));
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
      // Same formatting as Created, applied to the "updated" timestamp.
      builderContext.append(HtmlStringUtil.html(DateTimeOperations.print((Long) PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "updated", null), DateTimeFormat.mediumDateTime(), null, null)));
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
      // Present only in this branch. The non-null check above guarantees this row always has a
      // timestamp to print.
      builderContext.append("<th>Resolved</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // Unlike the other date cells, the resolved value sits on its own indented line inside the
      // cell, which is why this cell has its own increase and decrease of indent.
      builderContext.append(HtmlStringUtil.html(DateTimeOperations.print((Long) PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "resolved", null), DateTimeFormat.mediumDateTime(), null, null)));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
      // Closes the row level opened after the table tag, returning to the indent in effect when
      // rendering began.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</table>");
      builderContext.appendNewLine();
    } else {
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
      builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("reporter")), "User")).getAvatarUrl(((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("reporter")))));
      builderContext.append("\" alt=\"");
      builderContext.append(HtmlStringUtil.html(((String) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("reporterName"))));
      builderContext.append("\" title=\"");
      builderContext.append(HtmlStringUtil.html(((String) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("reporterName"))));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(((String) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("reporterName"))));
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
      builderContext.append("<th>Assignee</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Same null check on the assignee as in the resolved branch; the name text below is written
      // whether or not an image is drawn.
      if (!EntityOperations.equals(((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("assignee")), null)) {
        builderContext.appendIndent();
        builderContext.append("<img src=\"");
        builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("assignee")), "User")).getAvatarUrl(((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("assignee")))));
        builderContext.append("\" alt=\"");
        builderContext.append(HtmlStringUtil.html(((String) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("assigneeName"))));
        builderContext.append("\" title=\"");
        builderContext.append(HtmlStringUtil.html(((String) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("assigneeName"))));
        builderContext.append("\"/>");
        builderContext.appendNewLine();
      }
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(((String) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("assigneeName"))));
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
      builderContext.append("<th>Type</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td>");
      builderContext.append(HtmlStringUtil.html(((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "type"), "name", String.class, null))));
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
      builderContext.append("<th>Priority</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td>");
      // Same "<no priority>" default as in the resolved branch.
      builderContext.append(HtmlStringUtil.html(((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "priority"), "name", String.class, "<no priority>"))));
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
      builderContext.append("<th>State</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td>");
      builderContext.append(HtmlStringUtil.html(((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "state"), "name", String.class, null))));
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
      builderContext.append(HtmlStringUtil.html(DateTimeOperations.print((Long) PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "created", null), DateTimeFormat.mediumDateTime(), null, null)));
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
      builderContext.append(HtmlStringUtil.html(DateTimeOperations.print((Long) PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "updated", null), DateTimeFormat.mediumDateTime(), null, null)));
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
      // Matches the increaseIndent made after this branch's opening table tag.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</table>");
      builderContext.appendNewLine();
    }
    // Written after whichever table was produced, so every issue gets its description whether or
    // not it is resolved.
    builderContext.appendIndent();
    // The "description" blob is read as a string and given to a wiki processor created by the
    // CharismaWikiProcessor singleton and cast to CharismaWikiProcessorMarkup. Before processSafe
    // runs, the chain sets setJavaStacktraceCustomnoJS to true and links the processor to the
    // issue entity. Unlike every table cell, the returned string is appended without
    // HtmlStringUtil.html, so the processor's own output markup reaches the fragment as is.
    builderContext.append(((CharismaWikiProcessorMarkup) CharismaWikiProcessor.getInstance().createProcessor(PrimitiveAssociationSemantics.getBlobAsString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "description"))).setJavaStacktraceCustomnoJS(true).setIssueLinkissue(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))).processSafe(builderContext));
    builderContext.appendNewLine();
  }

  /**
   * This template declares no bindings, so there is nothing to populate.
   */
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters options) {
  }

  /**
   * Used when another template embeds this one. A current component makes the result its child,
   * reused by template name when the builder context still holds one; with no current component a
   * fresh root is built. In every case the given parameters are set on the returned component.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent templateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      // A child left from an earlier render under the same template name is reused instead of
      // building a new object.
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        // New child linked to the current component as parent, created without parameters; they
        // are set below.
        templateComponent = new IssueRssDescription_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      // In this branch the templateName argument is not used; the root gets the fixed name
      // "IssueRssDescription" from the no-argument constructor.
      templateComponent = new IssueRssDescription_HtmlTemplateComponent();
    }
    // Runs for reused and new components alike, so a reused child gets the caller's current
    // parameters and not those of an earlier render.
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }

}
