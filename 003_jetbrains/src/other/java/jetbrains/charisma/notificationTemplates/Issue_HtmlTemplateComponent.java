/*
 * Renders one issue as an HTML fragment made of two tables, reading the "issue" and "subject"
 * entities from the current component's template parameters. The first table holds the issue id
 * and summary as links, then LinkPanel, TagsPanel and AttachmentsPanel children, the description,
 * and a reporter cell. The second table holds favourite, vote and watch markers, a ColoredProperty
 * child for priority, Property children for type, state, assignee, subsystem, versions and comment
 * count, and the update time. renderTemplate writes markup and builds each child inline at its
 * place. doBuildComponentTree creates the same children with the same parameters in the same order
 * without writing markup. getColor and getBkColor map the priority's numeric value to colour
 * strings for the ColoredProperty child, running their lookups through the executor that
 * createExecutor installs.
 */
package jetbrains.charisma.notificationTemplates;

import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main._FormatTables;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.wiki.CharismaWikiProcessor;
import jetbrains.charisma.wiki.CharismaWikiProcessorMarkup;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.exodus.query.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Template component whose parameters must carry an "issue" entity and a "subject" entity. The
 * rendering and tree-building code reads them through builderContext.getCurrentTemplateComponent()
 * rather than through this, so they come from whichever component the builder reports as current.
 */
public class Issue_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Child constructor: passes null as the action controller and forwards the parent, name and
   * parameters to TemplateComponent.
   */
  public Issue_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Same as the constructor above but without parameters; getTemplateComponent supplies them
   * afterwards through setTemplateParameters.
   */
  public Issue_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Registers two event handlers, under the event paths "methodCall_getColor" and
   * "methodCall_getBkColor", so that getColor and getBkColor can be triggered by event.
   */
  @Override
  protected void initEventHandlers() {
    // The handler calls the method only for its effect; the returned colour string is discarded.
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_getColor")) {
      public void handle() {
        Issue_HtmlTemplateComponent.this.getColor();
      }
    });
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_getBkColor")) {
      public void handle() {
        Issue_HtmlTemplateComponent.this.getBkColor();
      }
    });
  }

  /**
   * getColor and getBkColor both read this.executor, and this method is the only place in the
   * class that assigns it.
   */
  @Override
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  /**
   * Nothing is prepared before rendering; every value is read from the template parameters while
   * renderTemplate runs.
   */
  @Override
  protected void doBeforeRender(final TBuilderContext builderContext) {
  }

  /**
   * Writes the markup in a fixed order; each increaseIndent is matched by a later decreaseIndent
   * so closing tags sit at the indent of their opening tags. Every child block follows one
   * pattern: build a parameter map; reuse the builder's old child of that name with the new
   * parameters, or construct a new child; set its ref name; register it with the current
   * component; then build it into the same context so its output lands at that point in the
   * markup.
   */
  @Override
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The first table splits the row into an id cell at 9%, a main content cell at 75% and a
    // reporter cell at 15% of the width.
    builderContext.appendIndent();
    builderContext.append("<table border=\"0\" style=\"border-collapse: collapse;border-spacing: 0;margin: 0 0 0.2em;padding: 0;width: 100%\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tbody>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tr style=\"vertical-align: top\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td style=\"width: 9%;vertical-align: top\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The id link sits inside an h2 styled inline, so it stays on the row's first line next to the
    // summary cell.
    builderContext.append("<h2 style=\"color: #0066CC;display: inline;font-size: 135%;font-weight: normal;line-height: 1.1em;margin: 0 0 0.2em\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" style=\"color: #084B96;text-decoration: underline\"");
    builderContext.append(" href=\"");
    // The link target comes from IssueImpl.getUrl called with the subject and issue entities, and
    // is HTML-escaped before it goes into the href attribute.
    builderContext.append(HtmlStringUtil.html(((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).getUrl((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("subject"), (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
    builderContext.append("\">");
    // The link text is the issue id from IssueImpl.getId, escaped with HtmlStringUtil.html.
    builderContext.append(HtmlStringUtil.html(((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).getId((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</h2>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // A nested table inside the main cell holds a summary row, then one row each for links, tags,
    // attachments and the description.
    builderContext.append("<td style=\"width: 75%;vertical-align: top\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<table>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tbody>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The summary cell repeats the h2 styling used for the id, so both links share one look.
    builderContext.append("<td style=\"color: #0066CC;display: inline;font-size: 135%;font-weight: normal;line-height: 1.1em;margin: 0 0 0.2em\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" style=\"color: #084B96;text-decoration: underline\"");
    builderContext.append(" href=\"");
    // The summary link points to the same URL as the id link above, computed again from getUrl.
    builderContext.append(HtmlStringUtil.html(((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).getUrl((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("subject"), (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
    builderContext.append("\">");
    // StringUtils.substring keeps at most the first 200 characters. For example, a 250-character
    // summary shows characters 0 to 199, while a shorter summary comes through whole. commons-lang
    // returns null for a null input. The result is escaped before it is appended.
    builderContext.append(HtmlStringUtil.html(StringUtils.substring((String)PrimitiveAssociationSemantics.get((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "summary", String.class, null), 0, 200)));
    builderContext.append("</a>");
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
    // The row is opened without a newline, so the LinkPanel output follows directly inside this
    // cell.
    builderContext.append("<tr><td>");
    // LinkPanel receives the issue under "issue" and the subject under the key "dest".
    Map<String, Object> childParameters = new StringHashMap<>();
    childParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    childParameters.put("dest", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("subject"));
    TemplateComponent currentTemplateComponent;
    TemplateComponent childTemplateComponent;
    // When a current component exists, a child left from an earlier build under the name
    // "LinkPanel" is reused with fresh parameters; otherwise a new one is created with the current
    // component as parent.
    if ((currentTemplateComponent = builderContext.getCurrentTemplateComponent()) != null) {
      String childTemplateName = "LinkPanel";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childParameters);
      } else {
        childTemplateComponent = new LinkPanel_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childParameters);
      }
    } else {
      // Without a current component, a standalone LinkPanel is created with the no-argument
      // constructor, and its parameters are set afterwards.
      childTemplateComponent = new LinkPanel_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childParameters);
    }
    // The ref name equals the template name used for the lookup above.
    childTemplateComponent.setRefName("LinkPanel");
    // Registration is skipped when no current component exists, so a standalone child is built
    // without being added to any parent.
    if ((currentTemplateComponent = builderContext.getCurrentTemplateComponent()) != null) {
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // Renders the child into the same builder context, so its markup appears between the
    // surrounding "<tr><td>" and "</td></tr>".
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.append("</td></tr>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<tr><td>");
    // TagsPanel gets only the list of explicit tags, computed by IssueImpl.getExplicitTags for the
    // subject and issue; the issue entity itself is not passed.
    Map<String, Object> childParameters1 = new StringHashMap<>();
    childParameters1.put("explicitTags", ((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).getExplicitTags((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("subject"), (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    TemplateComponent currentTemplateComponent1;
    TemplateComponent childTemplateComponent1;
    if ((currentTemplateComponent1 = builderContext.getCurrentTemplateComponent()) != null) {
      String childTemplateName1 = "TagsPanel";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName1);
      if (childTemplateComponent1 != null) {
        childTemplateComponent1.setTemplateParameters(childParameters1);
      } else {
        childTemplateComponent1 = new TagsPanel_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName1, childParameters1);
      }
    } else {
      childTemplateComponent1 = new TagsPanel_HtmlTemplateComponent();
      childTemplateComponent1.setTemplateParameters(childParameters1);
    }
    childTemplateComponent1.setRefName("TagsPanel");
    if ((currentTemplateComponent1 = builderContext.getCurrentTemplateComponent()) != null) {
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    }
    // Built in place, like LinkPanel, so the tag markup ends up inside this row's cell.
    TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
    builderContext.append("</td></tr>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<tr><td>");
    // AttachmentsPanel gets the issue and subject under their own keys, unlike LinkPanel, which
    // receives the subject as "dest".
    Map<String, Object> childParameters2 = new StringHashMap<>();
    childParameters2.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    childParameters2.put("subject", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("subject"));
    TemplateComponent currentTemplateComponent2;
    TemplateComponent childTemplateComponent2;
    if ((currentTemplateComponent2 = builderContext.getCurrentTemplateComponent()) != null) {
      String childTemplateName2 = "AttachmentsPanel";
      childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName2);
      if (childTemplateComponent2 != null) {
        childTemplateComponent2.setTemplateParameters(childParameters2);
      } else {
        childTemplateComponent2 = new AttachmentsPanel_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName2, childParameters2);
      }
    } else {
      childTemplateComponent2 = new AttachmentsPanel_HtmlTemplateComponent();
      childTemplateComponent2.setTemplateParameters(childParameters2);
    }
    childTemplateComponent2.setRefName("AttachmentsPanel");
    if ((currentTemplateComponent2 = builderContext.getCurrentTemplateComponent()) != null) {
      currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
    }
    // The attachments output fills the third row of the nested table, before the description row.
    TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);
    builderContext.append("</td></tr>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<tr><td>");
    // isWikiDescription decides how the "description" blob is shown: as wiki-processed markup or
    // as escaped plain text.
    if (((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isWikiDescription((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
      builderContext.appendIndent();
      // The description blob is handed to a processor from CharismaWikiProcessor, configured for
      // Java stack traces without script, global issue links and the current issue. The string
      // that processSafe returns is appended as returned, without an html() call around it.
      builderContext.append(((CharismaWikiProcessorMarkup)CharismaWikiProcessor.getInstance().createProcessor(PrimitiveAssociationSemantics.getBlobAsString((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "description"))).setJavaStacktraceCustomnoJS(true).setIssueLinkuseGlobalLinks(true).setIssueLinkissue((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")).processSafe(builderContext));
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      // A plain description is escaped with HtmlStringUtil.html, so its text shows literally,
      // markup characters included.
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.getBlobAsString((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "description")));
      builderContext.appendNewLine();
    }
    builderContext.append("</td></tr>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tbody>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // In the reporter cell, the tooltip reads "Reported by <full name> on <created date>" and the
    // visible text is "by: " plus the reporter's visible name; each value is escaped.
    builderContext.append("<td style=\"width: 15%;font-size: 80%;padding-left: 1em;padding-top: 0.3em;text-align: right;white-space: nowrap;vertical-align: top\" title=\"Reported by ");
    // The tooltip name is the fullName field of the entity reached through the "reporter" to-one
    // link, with null as the default.
    builderContext.append(HtmlStringUtil.html((String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "reporter"), "fullName", String.class, null)));
    builderContext.append(" on ");
    // The "created" timestamp is read as a Long and printed with the "humanDateTime" formatter
    // from _FormatTables.
    builderContext.append(HtmlStringUtil.html(DateTimeOperations.print((Long)PrimitiveAssociationSemantics.get((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "created", null), _FormatTables.DATE_FORMATS.getFormatter("humanDateTime"), null, null)));
    builderContext.append("\">by: ");
    // The visible text uses UserImpl.getVisibleName of the same reporter entity, not the fullName
    // used in the tooltip.
    builderContext.append(HtmlStringUtil.html(((UserImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "reporter"), "User")).getVisibleName(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "reporter"))));
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tbody>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The second table has one row of status cells: the favourite marker, the vote count, the
    // watch icon, the property children, and the last update time.
    builderContext.append("<table border=\"0\" style=\"border-collapse: collapse;border-spacing: 0;margin: 0 0 0.2em;padding: 0;width: 100%\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tbody>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td style=\"width: 3%;line-height: 17px;margin-right: 0.55em;color: #FFFFFF\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The favourite icon depends on whether IssueImpl.hasTag finds the "Favorites" tag on the
    // issue. Both branches write an image of the same size and differ only in the source and
    // title.
    if (((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).hasTag("Favorites", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
      builderContext.appendIndent();
      builderContext.append("<img src=\"");
      // Icon URIs come from classpath resources through UrlUtil.getClasspathResourceUri and are
      // escaped for the src attribute.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("smartui/img/iconFav_on.gif", true)));
      builderContext.append("\" alt=\"*\" title=\"Favorite\" style=\"max-width: 17px\"/>");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append("<img src=\"");
      builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("smartui/img/iconFav.gif", true)));
      builderContext.append("\" alt=\"*\" title=\"Non-favorite\" style=\"max-width: 17px\"/>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The vote count sits in a div whose inline style uses the vote icon from the classpath as its
    // background image.
    builderContext.append("<div");
    builderContext.append(" style=\"background: url(\"");
    builderContext.append(UrlUtil.getClasspathResourceUri("smartui/img/iconVoteBg.gif", true));
    builderContext.append("\") no-repeat scroll center 0;line-height: 17px;padding-right: 0.3em;color: #084B96;border-left: 1px solid #E8EAEC;font-weight: bold;font-size: 70%;letter-spacing: -0.2em;text-align: center\"");
    builderContext.append(">");
    // "votes" is read as an Integer with null as the default and passed through
    // HtmlStringUtil.html.
    builderContext.append(HtmlStringUtil.html((Integer)PrimitiveAssociationSemantics.get((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "votes", Integer.class, null)));
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The watch icon is written unconditionally, whatever the issue's data.
    builderContext.append("<td style=\"line-height: 17px;border-left: #E8EAEC;color: #FFFFFF\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<img src=\"");
    builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("smartui/img/iconWatch.gif", true)));
    builderContext.append("\" title=\"Watch\" alt=\"watch\" style=\"max-width: 17px\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    // Priority is shown through ColoredProperty. Its text is the name of the priority entity, or
    // "<no priority>" when the lookup falls back to its default.
    Map<String, Object> childParameters3 = new StringHashMap<>();
    childParameters3.put("text", (String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "priority"), "name", String.class, "<no priority>"));
    // The colours come from getColor and getBkColor on the current component cast to this class,
    // so that component must be an Issue_HtmlTemplateComponent or the cast throws
    // ClassCastException. For example, a priority value of 1 gives "#64992c" text on "#ebf4dd".
    childParameters3.put("color", ((Issue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getColor());
    childParameters3.put("backgroundColor", ((Issue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getBkColor());
    TemplateComponent currentTemplateComponent3;
    TemplateComponent childTemplateComponent3;
    // ColoredProperty follows the same reuse-or-create pattern as the panels, looked up under
    // "ColoredProperty".
    if ((currentTemplateComponent3 = builderContext.getCurrentTemplateComponent()) != null) {
      String childTemplateName3 = "ColoredProperty";
      childTemplateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateName3);
      if (childTemplateComponent3 != null) {
        childTemplateComponent3.setTemplateParameters(childParameters3);
      } else {
        childTemplateComponent3 = new ColoredProperty_HtmlTemplateComponent(currentTemplateComponent3, childTemplateName3, childParameters3);
      }
    } else {
      childTemplateComponent3 = new ColoredProperty_HtmlTemplateComponent();
      childTemplateComponent3.setTemplateParameters(childParameters3);
    }
    childTemplateComponent3.setRefName("ColoredProperty");
    if ((currentTemplateComponent3 = builderContext.getCurrentTemplateComponent()) != null) {
      currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent3, builderContext);
    // The type name, with null as the default, is passed as "text" to a Property child.
    Map<String, Object> childParameters4 = new StringHashMap<>();
    childParameters4.put("text", (String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "type"), "name", String.class, null));
    TemplateComponent currentTemplateComponent4;
    TemplateComponent childTemplateComponent4;
    // Every Property child in this method is looked up, reused and registered under the same
    // template name, "Property".
    if ((currentTemplateComponent4 = builderContext.getCurrentTemplateComponent()) != null) {
      String childTemplateName4 = "Property";
      childTemplateComponent4 = builderContext.getOldChildTemplateComponent(childTemplateName4);
      if (childTemplateComponent4 != null) {
        childTemplateComponent4.setTemplateParameters(childParameters4);
      } else {
        childTemplateComponent4 = new Property_HtmlTemplateComponent(currentTemplateComponent4, childTemplateName4, childParameters4);
      }
    } else {
      childTemplateComponent4 = new Property_HtmlTemplateComponent();
      childTemplateComponent4.setTemplateParameters(childParameters4);
    }
    childTemplateComponent4.setRefName("Property");
    if ((currentTemplateComponent4 = builderContext.getCurrentTemplateComponent()) != null) {
      currentTemplateComponent4.addChildTemplateComponent(childTemplateComponent4.getTemplateName(), childTemplateComponent4);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent4, builderContext);
    // The state name, with null as the default, goes to another Property child.
    Map<String, Object> childParameters5 = new StringHashMap<>();
    childParameters5.put("text", (String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "state"), "name", String.class, null));
    TemplateComponent currentTemplateComponent5;
    TemplateComponent childTemplateComponent5;
    if ((currentTemplateComponent5 = builderContext.getCurrentTemplateComponent()) != null) {
      String childTemplateName5 = "Property";
      childTemplateComponent5 = builderContext.getOldChildTemplateComponent(childTemplateName5);
      if (childTemplateComponent5 != null) {
        childTemplateComponent5.setTemplateParameters(childParameters5);
      } else {
        childTemplateComponent5 = new Property_HtmlTemplateComponent(currentTemplateComponent5, childTemplateName5, childParameters5);
      }
    } else {
      childTemplateComponent5 = new Property_HtmlTemplateComponent();
      childTemplateComponent5.setTemplateParameters(childParameters5);
    }
    childTemplateComponent5.setRefName("Property");
    if ((currentTemplateComponent5 = builderContext.getCurrentTemplateComponent()) != null) {
      currentTemplateComponent5.addChildTemplateComponent(childTemplateComponent5.getTemplateName(), childTemplateComponent5);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent5, builderContext);
    Map<String, Object> childParameters6 = new StringHashMap<>();
    // An issue with no assignee shows "Unassigned"; otherwise the text is the assignee's visible
    // name from UserImpl.getVisibleName.
    childParameters6.put("text", EntityOperations.equals(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "assignee"), null) ? "Unassigned" : ((UserImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "assignee"), "User")).getVisibleName(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "assignee")));
    TemplateComponent currentTemplateComponent6;
    TemplateComponent childTemplateComponent6;
    if ((currentTemplateComponent6 = builderContext.getCurrentTemplateComponent()) != null) {
      String childTemplateName6 = "Property";
      childTemplateComponent6 = builderContext.getOldChildTemplateComponent(childTemplateName6);
      if (childTemplateComponent6 != null) {
        childTemplateComponent6.setTemplateParameters(childParameters6);
      } else {
        childTemplateComponent6 = new Property_HtmlTemplateComponent(currentTemplateComponent6, childTemplateName6, childParameters6);
      }
    } else {
      childTemplateComponent6 = new Property_HtmlTemplateComponent();
      childTemplateComponent6.setTemplateParameters(childParameters6);
    }
    childTemplateComponent6.setRefName("Property");
    if ((currentTemplateComponent6 = builderContext.getCurrentTemplateComponent()) != null) {
      currentTemplateComponent6.addChildTemplateComponent(childTemplateComponent6.getTemplateName(), childTemplateComponent6);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent6, builderContext);
    Map<String, Object> childParameters7 = new StringHashMap<>();
    // The subsystem name, or "<no subsystem>" as the default.
    childParameters7.put("text", (String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "subsystem"), "name", String.class, "<no subsystem>"));
    TemplateComponent currentTemplateComponent7;
    TemplateComponent childTemplateComponent7;
    if ((currentTemplateComponent7 = builderContext.getCurrentTemplateComponent()) != null) {
      String childTemplateName7 = "Property";
      childTemplateComponent7 = builderContext.getOldChildTemplateComponent(childTemplateName7);
      if (childTemplateComponent7 != null) {
        childTemplateComponent7.setTemplateParameters(childParameters7);
      } else {
        childTemplateComponent7 = new Property_HtmlTemplateComponent(currentTemplateComponent7, childTemplateName7, childParameters7);
      }
    } else {
      childTemplateComponent7 = new Property_HtmlTemplateComponent();
      childTemplateComponent7.setTemplateParameters(childParameters7);
    }
    childTemplateComponent7.setRefName("Property");
    if ((currentTemplateComponent7 = builderContext.getCurrentTemplateComponent()) != null) {
      currentTemplateComponent7.addChildTemplateComponent(childTemplateComponent7.getTemplateName(), childTemplateComponent7);
    }
    // Each Property child is built straight after the previous one, so their outputs follow each
    // other in the row in this order.
    TemplateComponent.buildTemplateComponent(childTemplateComponent7, builderContext);
    Map<String, Object> childParameters8 = new StringHashMap<>();
    // Affected versions are passed as a single string from IssueImpl.getAffectedVersionsAsString.
    childParameters8.put("text", ((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).getAffectedVersionsAsString((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    TemplateComponent currentTemplateComponent8;
    TemplateComponent childTemplateComponent8;
    if ((currentTemplateComponent8 = builderContext.getCurrentTemplateComponent()) != null) {
      String childTemplateName8 = "Property";
      childTemplateComponent8 = builderContext.getOldChildTemplateComponent(childTemplateName8);
      if (childTemplateComponent8 != null) {
        childTemplateComponent8.setTemplateParameters(childParameters8);
      } else {
        childTemplateComponent8 = new Property_HtmlTemplateComponent(currentTemplateComponent8, childTemplateName8, childParameters8);
      }
    } else {
      childTemplateComponent8 = new Property_HtmlTemplateComponent();
      childTemplateComponent8.setTemplateParameters(childParameters8);
    }
    childTemplateComponent8.setRefName("Property");
    if ((currentTemplateComponent8 = builderContext.getCurrentTemplateComponent()) != null) {
      currentTemplateComponent8.addChildTemplateComponent(childTemplateComponent8.getTemplateName(), childTemplateComponent8);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent8, builderContext);
    Map<String, Object> childParameters9 = new StringHashMap<>();
    // Fixed versions are passed as a single string from IssueImpl.getFixedVersionsAsString.
    childParameters9.put("text", ((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).getFixedVersionsAsString((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    TemplateComponent currentTemplateComponent9;
    TemplateComponent childTemplateComponent9;
    if ((currentTemplateComponent9 = builderContext.getCurrentTemplateComponent()) != null) {
      String childTemplateName9 = "Property";
      childTemplateComponent9 = builderContext.getOldChildTemplateComponent(childTemplateName9);
      if (childTemplateComponent9 != null) {
        childTemplateComponent9.setTemplateParameters(childParameters9);
      } else {
        childTemplateComponent9 = new Property_HtmlTemplateComponent(currentTemplateComponent9, childTemplateName9, childParameters9);
      }
    } else {
      childTemplateComponent9 = new Property_HtmlTemplateComponent();
      childTemplateComponent9.setTemplateParameters(childParameters9);
    }
    childTemplateComponent9.setRefName("Property");
    if ((currentTemplateComponent9 = builderContext.getCurrentTemplateComponent()) != null) {
      currentTemplateComponent9.addChildTemplateComponent(childTemplateComponent9.getTemplateName(), childTemplateComponent9);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent9, builderContext);
    // The comment count is emitted only when the "comments" association, typed as IssueComment, is
    // non-empty, so an issue without comments gets no Property child for it.
    if (!(QueryOperations.isEmpty(new StaticTypedIterableDecorator("IssueComment", AssociationSemantics.getToMany((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "comments"))))) {
      builderContext.appendIndent();
      Map<String, Object> childParameters10 = new StringHashMap<>();
      // The text is "Comments: " plus the association size; for example, three comments give
      // "Comments: 3".
      childParameters10.put("text", "Comments: " + AssociationSemantics.getToManySize((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "comments"));
      TemplateComponent currentTemplateComponent10;
      TemplateComponent childTemplateComponent10;
      if ((currentTemplateComponent10 = builderContext.getCurrentTemplateComponent()) != null) {
        String childTemplateName10 = "Property";
        childTemplateComponent10 = builderContext.getOldChildTemplateComponent(childTemplateName10);
        if (childTemplateComponent10 != null) {
          childTemplateComponent10.setTemplateParameters(childParameters10);
        } else {
          childTemplateComponent10 = new Property_HtmlTemplateComponent(currentTemplateComponent10, childTemplateName10, childParameters10);
        }
      } else {
        childTemplateComponent10 = new Property_HtmlTemplateComponent();
        childTemplateComponent10.setTemplateParameters(childParameters10);
      }
      childTemplateComponent10.setRefName("Property");
      if ((currentTemplateComponent10 = builderContext.getCurrentTemplateComponent()) != null) {
        currentTemplateComponent10.addChildTemplateComponent(childTemplateComponent10.getTemplateName(), childTemplateComponent10);
      }
      // The trailing newline is written only inside this branch, so an issue without comments adds
      // no empty line here.
      TemplateComponent.buildTemplateComponent(childTemplateComponent10, builderContext);
      builderContext.appendNewLine();
    }
    // The last cell holds the "updated" timestamp, printed with the "humanDateTime" formatter and
    // escaped.
    builderContext.appendIndent();
    builderContext.append("<td style=\"width: 15%;white-space: nowrap;border-left: 1px solid #E8EAEC;font-size: 80%;padding-top: 2px;text-align: right\">");
    builderContext.append(HtmlStringUtil.html(DateTimeOperations.print((Long)PrimitiveAssociationSemantics.get((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "updated", null), _FormatTables.DATE_FORMATS.getFormatter("humanDateTime"), null, null)));
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tbody>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    // Closes the second table; the indent decreases here undo the three increases made when it was
    // opened.
    builderContext.append("</table>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the child tree without writing markup: the same ten children as renderTemplate, eleven
   * when comments exist, with the same parameters, each passed to
   * TemplateComponent.buildComponentTree.
   */
  @Override
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // Several of these variables are shared across blocks, but each block assigns its pair before
    // reading it, so no value carries from one block to the next.
    TemplateComponent currentTemplateComponent;
    TemplateComponent childTemplateComponent;
    TemplateComponent currentTemplateComponent2;
    TemplateComponent childTemplateComponent2;
    TemplateComponent currentTemplateComponent3;
    TemplateComponent childTemplateComponent3;
    TemplateComponent currentTemplateComponent4;
    TemplateComponent childTemplateComponent4;
    TemplateComponent currentTemplateComponent5;
    TemplateComponent childTemplateComponent5;
    TemplateComponent currentTemplateComponent6;
    TemplateComponent childTemplateComponent6;
    TemplateComponent currentTemplateComponent7;
    TemplateComponent childTemplateComponent7;
    TemplateComponent currentTemplateComponent8;
    TemplateComponent childTemplateComponent8;
    TemplateComponent currentTemplateComponent11;
    TemplateComponent childTemplateComponent11;
      // The LinkPanel parameters match renderTemplate: the issue, and the subject under "dest".
      Map<String, Object> childParameters = new StringHashMap<>();
      childParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childParameters.put("dest", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("subject"));
      // Unlike renderTemplate, registration with the parent happens inside this branch. The
      // standalone case uses the Map constructor instead of setting parameters afterwards.
      if ((currentTemplateComponent11 = builderContext.getCurrentTemplateComponent()) != null) {
        String childTemplateName18 = "LinkPanel";
        childTemplateComponent11 = builderContext.getOldChildTemplateComponent(childTemplateName18);
        if (childTemplateComponent11 != null) {
          childTemplateComponent11.setTemplateParameters(childParameters);
        } else {
          childTemplateComponent11 = new LinkPanel_HtmlTemplateComponent(currentTemplateComponent11, childTemplateName18, childParameters);
        }
        currentTemplateComponent11.addChildTemplateComponent(childTemplateComponent11.getTemplateName(), childTemplateComponent11);
      } else {
        childTemplateComponent11 = new LinkPanel_HtmlTemplateComponent(childParameters);
      }
      // buildComponentTree descends into the child's own tree instead of rendering it.
      TemplateComponent.buildComponentTree(childTemplateComponent11, builderContext);
      Map<String, Object> childParameters1 = new StringHashMap<>();
      // getExplicitTags is computed here as well, so it runs both during tree building and during
      // rendering.
      childParameters1.put("explicitTags", ((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).getExplicitTags((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("subject"), (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      if ((currentTemplateComponent = builderContext.getCurrentTemplateComponent()) != null) {
        String childTemplateName17 = "TagsPanel";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName17);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childParameters1);
        } else {
          childTemplateComponent = new TagsPanel_HtmlTemplateComponent(currentTemplateComponent, childTemplateName17, childParameters1);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new TagsPanel_HtmlTemplateComponent(childParameters1);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      Map<String, Object> childParameters2 = new StringHashMap<>();
      childParameters2.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childParameters2.put("subject", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("subject"));
      if ((currentTemplateComponent11 = builderContext.getCurrentTemplateComponent()) != null) {
        String childTemplateName18 = "AttachmentsPanel";
        childTemplateComponent11 = builderContext.getOldChildTemplateComponent(childTemplateName18);
        if (childTemplateComponent11 != null) {
          childTemplateComponent11.setTemplateParameters(childParameters2);
        } else {
          childTemplateComponent11 = new AttachmentsPanel_HtmlTemplateComponent(currentTemplateComponent11, childTemplateName18, childParameters2);
        }
        currentTemplateComponent11.addChildTemplateComponent(childTemplateComponent11.getTemplateName(), childTemplateComponent11);
      } else {
        childTemplateComponent11 = new AttachmentsPanel_HtmlTemplateComponent(childParameters2);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent11, builderContext);
      Map<String, Object> childParameters3 = new StringHashMap<>();
      // The priority name default "<no priority>" matches renderTemplate, so the child gets
      // identical text in both passes.
      childParameters3.put("text", (String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "priority"), "name", String.class, "<no priority>"));
      // getColor and getBkColor are also called during tree building, each with its own
      // transaction check.
      childParameters3.put("color", ((Issue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getColor());
      childParameters3.put("backgroundColor", ((Issue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getBkColor());
      if ((currentTemplateComponent11 = builderContext.getCurrentTemplateComponent()) != null) {
        String childTemplateName18 = "ColoredProperty";
        childTemplateComponent11 = builderContext.getOldChildTemplateComponent(childTemplateName18);
        if (childTemplateComponent11 != null) {
          childTemplateComponent11.setTemplateParameters(childParameters3);
        } else {
          childTemplateComponent11 = new ColoredProperty_HtmlTemplateComponent(currentTemplateComponent11, childTemplateName18, childParameters3);
        }
        currentTemplateComponent11.addChildTemplateComponent(childTemplateComponent11.getTemplateName(), childTemplateComponent11);
      } else {
        childTemplateComponent11 = new ColoredProperty_HtmlTemplateComponent(childParameters3);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent11, builderContext);
      Map<String, Object> childParameters4 = new StringHashMap<>();
      childParameters4.put("text", (String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "type"), "name", String.class, null));
      if ((currentTemplateComponent2 = builderContext.getCurrentTemplateComponent()) != null) {
        String childTemplateName19 = "Property";
        childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName19);
        if (childTemplateComponent2 != null) {
          childTemplateComponent2.setTemplateParameters(childParameters4);
        } else {
          childTemplateComponent2 = new Property_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName19, childParameters4);
        }
        currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
      } else {
        childTemplateComponent2 = new Property_HtmlTemplateComponent(childParameters4);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent2, builderContext);
      Map<String, Object> childParameters5 = new StringHashMap<>();
      childParameters5.put("text", (String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "state"), "name", String.class, null));
      if ((currentTemplateComponent3 = builderContext.getCurrentTemplateComponent()) != null) {
        String childTemplateName20 = "Property";
        childTemplateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateName20);
        if (childTemplateComponent3 != null) {
          childTemplateComponent3.setTemplateParameters(childParameters5);
        } else {
          childTemplateComponent3 = new Property_HtmlTemplateComponent(currentTemplateComponent3, childTemplateName20, childParameters5);
        }
        currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
      } else {
        childTemplateComponent3 = new Property_HtmlTemplateComponent(childParameters5);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent3, builderContext);
      Map<String, Object> childParameters6 = new StringHashMap<>();
      childParameters6.put("text", EntityOperations.equals(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "assignee"), null) ? "Unassigned" : ((UserImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "assignee"), "User")).getVisibleName(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "assignee")));
      if ((currentTemplateComponent4 = builderContext.getCurrentTemplateComponent()) != null) {
        String childTemplateName21 = "Property";
        childTemplateComponent4 = builderContext.getOldChildTemplateComponent(childTemplateName21);
        if (childTemplateComponent4 != null) {
          childTemplateComponent4.setTemplateParameters(childParameters6);
        } else {
          childTemplateComponent4 = new Property_HtmlTemplateComponent(currentTemplateComponent4, childTemplateName21, childParameters6);
        }
        currentTemplateComponent4.addChildTemplateComponent(childTemplateComponent4.getTemplateName(), childTemplateComponent4);
      } else {
        childTemplateComponent4 = new Property_HtmlTemplateComponent(childParameters6);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent4, builderContext);
      Map<String, Object> childParameters7 = new StringHashMap<>();
      childParameters7.put("text", (String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "subsystem"), "name", String.class, "<no subsystem>"));
      if ((currentTemplateComponent5 = builderContext.getCurrentTemplateComponent()) != null) {
        String childTemplateName22 = "Property";
        childTemplateComponent5 = builderContext.getOldChildTemplateComponent(childTemplateName22);
        if (childTemplateComponent5 != null) {
          childTemplateComponent5.setTemplateParameters(childParameters7);
        } else {
          childTemplateComponent5 = new Property_HtmlTemplateComponent(currentTemplateComponent5, childTemplateName22, childParameters7);
        }
        currentTemplateComponent5.addChildTemplateComponent(childTemplateComponent5.getTemplateName(), childTemplateComponent5);
      } else {
        childTemplateComponent5 = new Property_HtmlTemplateComponent(childParameters7);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent5, builderContext);
      Map<String, Object> childParameters8 = new StringHashMap<>();
      childParameters8.put("text", ((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).getAffectedVersionsAsString((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      if ((currentTemplateComponent6 = builderContext.getCurrentTemplateComponent()) != null) {
        String childTemplateName23 = "Property";
        childTemplateComponent6 = builderContext.getOldChildTemplateComponent(childTemplateName23);
        if (childTemplateComponent6 != null) {
          childTemplateComponent6.setTemplateParameters(childParameters8);
        } else {
          childTemplateComponent6 = new Property_HtmlTemplateComponent(currentTemplateComponent6, childTemplateName23, childParameters8);
        }
        currentTemplateComponent6.addChildTemplateComponent(childTemplateComponent6.getTemplateName(), childTemplateComponent6);
      } else {
        childTemplateComponent6 = new Property_HtmlTemplateComponent(childParameters8);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent6, builderContext);
      Map<String, Object> childParameters9 = new StringHashMap<>();
      childParameters9.put("text", ((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).getFixedVersionsAsString((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      if ((currentTemplateComponent7 = builderContext.getCurrentTemplateComponent()) != null) {
        String childTemplateName24 = "Property";
        childTemplateComponent7 = builderContext.getOldChildTemplateComponent(childTemplateName24);
        if (childTemplateComponent7 != null) {
          childTemplateComponent7.setTemplateParameters(childParameters9);
        } else {
          childTemplateComponent7 = new Property_HtmlTemplateComponent(currentTemplateComponent7, childTemplateName24, childParameters9);
        }
        currentTemplateComponent7.addChildTemplateComponent(childTemplateComponent7.getTemplateName(), childTemplateComponent7);
      } else {
        childTemplateComponent7 = new Property_HtmlTemplateComponent(childParameters9);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent7, builderContext);
      // The same non-empty test as in renderTemplate keeps the comment-count child present in both
      // passes or absent from both.
      if (!(QueryOperations.isEmpty(new StaticTypedIterableDecorator("IssueComment", AssociationSemantics.getToMany((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "comments"))))) {
        Map<String, Object> childParameters10 = new StringHashMap<>();
        childParameters10.put("text", "Comments: " + AssociationSemantics.getToManySize((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "comments"));
        if ((currentTemplateComponent8 = builderContext.getCurrentTemplateComponent()) != null) {
          String childTemplateName25 = "Property";
          childTemplateComponent8 = builderContext.getOldChildTemplateComponent(childTemplateName25);
          if (childTemplateComponent8 != null) {
            childTemplateComponent8.setTemplateParameters(childParameters10);
          } else {
            childTemplateComponent8 = new Property_HtmlTemplateComponent(currentTemplateComponent8, childTemplateName25, childParameters10);
          }
          currentTemplateComponent8.addChildTemplateComponent(childTemplateComponent8.getTemplateName(), childTemplateComponent8);
        } else {
          childTemplateComponent8 = new Property_HtmlTemplateComponent(childParameters10);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent8, builderContext);
      }
  }

  /**
   * There are no bindings to populate; the method is empty.
   */
  @Override
  protected void doPopulateBindings(final Map<String, Object> rootMap, final PopulateParameters populateParameters) {
  }

  /**
   * Returns the text colour for the issue's priority: values 0 and 1 give "#64992c", values 2 to 4
   * give "#cc0000", and anything else gives "#000000".
   */
  public String getColor() {
    // If the thread already holds the executor's own session, the lookup runs inside it. Otherwise
    // prolog opens a session, start begins the work, and epilog in finally ends it with the
    // session that prolog returned.
    final ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      // tran now holds what prolog returned, and epilog receives it in the finally block.
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // The "priority" field of the linked priority entity is read with -1 as the default; -1
      // matches no case and falls to the default branch.
      switch ((Integer)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity)this.getTemplateParameters().get("issue"), "priority"), "priority", Integer.class, -1)) {
        case 0: 
        case 1: 
          return "#64992c";
        case 2: 
        case 3: 
        case 4: 
          return "#cc0000";
        default: 
          return "#000000";
      }
    } catch (Throwable exception) {
      if (useExec) {
        exec.handleException(exception);
        throw new DoNothingException();
      }
      if (exception instanceof RuntimeException) {
        throw (RuntimeException)exception;
      }
      throw new RuntimeException(exception);
    } finally {
      // epilog runs only for a transaction opened here, so an inherited session is not ended by
      // this method.
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Background counterpart of getColor, with the same transaction handling: 0 and 1 give
   * "#ebf4dd", 2 to 4 give "#ffe3e3", and anything else gives "#F9F9FA". For example, an issue
   * whose priority lookup yields the default -1 gets "#F9F9FA" behind "#000000" text.
   */
  public String getBkColor() {
    final ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // Switches on the same field, with the same -1 default, as getColor, so the text and
      // background colours always come from the same branch numbers.
      switch ((Integer)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity)this.getTemplateParameters().get("issue"), "priority"), "priority", Integer.class, -1)) {
        case 0: 
        case 1: 
          return "#ebf4dd";
        case 2: 
        case 3: 
        case 4: 
          return "#ffe3e3";
        default: 
          return "#F9F9FA";
      }
    } catch (Throwable exception) {
      if (useExec) {
        exec.handleException(exception);
        throw new DoNothingException();
      }
      if (exception instanceof RuntimeException) {
        throw (RuntimeException)exception;
      }
      throw new RuntimeException(exception);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Factory for an Issue component. It reuses the builder's previous child named templateName when
   * one exists, creates a new one under the current component when none does, and creates a
   * standalone one named "Issue" when there is no current component.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent templateComponent;
    TemplateComponent currentTemplateComponent;
    if ((currentTemplateComponent = builderContext.getCurrentTemplateComponent()) != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      // A reused child keeps its identity; only its parameters are replaced below.
      if (templateComponent == null ) {
        templateComponent = new Issue_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new Issue_HtmlTemplateComponent();
    }
    // Parameters are set on all three paths, including the reused one, so parameters from the
    // previous build are overwritten.
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }

  /**
   * Root constructor: takes an action controller and passes no parent.
   */
  public Issue_HtmlTemplateComponent(final TemplateActionController templateActionController, final String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  /**
   * Full constructor that forwards the controller, parent, name and parameters unchanged.
   */
  public Issue_HtmlTemplateComponent(final TemplateActionController templateActionController, final TemplateComponent parentTemplateComponent, final String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone constructor with the template name fixed to "Issue", used by
   * doBuildComponentTree-style callers that have no current component.
   */
  public Issue_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Issue", templateParameters);
  }

  /**
   * Standalone constructor without parameters; getTemplateComponent sets them right after
   * construction.
   */
  public Issue_HtmlTemplateComponent() {
    super(null, null, "Issue");
  }

}
