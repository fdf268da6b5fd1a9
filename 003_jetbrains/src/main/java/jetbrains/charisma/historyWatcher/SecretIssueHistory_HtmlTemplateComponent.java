/*
 * Renders a diagnostic HTML fragment for one issue entity, which is passed in as the template
 * parameter "issue", and lets the user give that issue a fresh number in its project.
 * initTemplateVariables reattaches the issue to the current session and stores it as the template
 * variable "current". renderTemplate reads "current" throughout, so it must run after
 * initTemplateVariables. renderTemplate writes a div with a reset link, a list of facts about the
 * issue, and a table that compares each history snapshot with the version after it. The reset link
 * is served by resetNumberInProject through the event handler registered in initEventHandlers.
 * That method runs inside the per-request executor created by createExecutor. getTemplateComponent
 * reuses or builds an instance of this component and hands it its parameters.
 */
package jetbrains.charisma.historyWatcher;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityIterator;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistence.user.UserProfileImpl;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.ObjectUtils;
import org.joda.time.format.DateTimeFormat;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * A template component whose markup is produced by renderTemplate and whose single server action
 * is resetNumberInProject; the issue entity always comes from the template parameter map under the
 * key "issue".
 */
public class SecretIssueHistory_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Each constructor forwards to TemplateComponent and passes null for whichever of the action
   * controller and parent component it is not given.
   */
  public SecretIssueHistory_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public SecretIssueHistory_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public SecretIssueHistory_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public SecretIssueHistory_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * With no template name supplied, this constructor and the no-argument one both use
   * "SecretIssueHistory".
   */
  public SecretIssueHistory_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SecretIssueHistory", templateParameters);
  }
  public SecretIssueHistory_HtmlTemplateComponent() {
    super(null, null, "SecretIssueHistory");
  }

  /**
   * Binds the event path built from "methodCall_resetNumberInProject" to resetNumberInProject, so
   * a request carrying that path runs the reset action on this component instance.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_resetNumberInProject")) {
      public void handle() {
        SecretIssueHistory_HtmlTemplateComponent.this.resetNumberInProject();
      }
    });
  }

  /**
   * resetNumberInProject reads this executor field to open, start and close its transaction
   * whenever the thread is not already inside the executor's own session.
   */
  protected void createExecutor() {
    executor = new PerRequestTransactionExecutor();
  }

  /**
   * Left empty, so nothing is prepared before rendering beyond what initTemplateVariables puts in
   * place.
   */
  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  /**
   * Takes the "issue" parameter from the component being built, reattaches it to the current
   * transient session and casts it to "Issue". renderTemplate tests the result against null and
   * prints "reattached entity is null" when it is absent, so a null here does not stop rendering.
   */
  protected void initTemplateVariables(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    getTemplateVariables().put("current", DnqUtils.cast(TransientStoreUtil.reattach(((TransientEntity)(Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))), "Issue"));
  }

  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    {
      // The element id is derived from the key "secretIssueHistory" and the issue entity, and it
      // is registered as the refresh element. When tryRenderHidden reports the fragment as hidden,
      // none of the markup below is written.
      String id = ParameterUtil.getParameterString("secretIssueHistory", new Object[]{(Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")});
      setRefreshElementId(id);
      boolean hidden = tryRenderHidden(rootMap, builderContext, id);
      if (!(hidden)) {
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" id=\"");
        // checkId builds the id from the same key and issue that produced the refresh id above,
        // and the result is HTML-escaped before it goes into the attribute.
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("secretIssueHistory", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
        builderContext.append("\"");
        builderContext.append(" class=\"historyIssue\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
          builderContext.appendIndent();
          builderContext.append("<a");
          // The cn attribute carries this component's reference path for "resetNumberInProject",
          // which ties the link to the reset action, and href="javascript:void(0)" keeps a click
          // from navigating away.
          builderContext.append(" cn=\"" + builderContext.getCurrentTemplateComponent().getRefPath("resetNumberInProject") + "\"");

          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          // The link id comes from the full labeled input name for "resetNumberInProject" and is
          // passed through checkId like the div id.
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("resetNumberInProject"))));
          builderContext.append("\"");
          builderContext.append(" href=\"javascript:void(0)\"");
          builderContext.append(">");
          builderContext.append("Reset number in project");
          builderContext.append("</a>");
          builderContext.appendNewLine();

          builderContext.appendIndent();
          builderContext.append("<ul>");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          // Every list item below depends on the reattached entity, so when "current" is null the
          // list gets only the single fallback item in the else branch.
          if (!(EntityOperations.equals((Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("current"), null))) {

            {
              builderContext.appendIndent();
              builderContext.append("<li>");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              {
                builderContext.appendIndent();
                builderContext.append("current number ");
                // The displayed number is produced by IssueImpl.getId for the reattached issue and
                // is escaped as text.
                builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("current")), "Issue")).getId(((Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("current")))));
                builderContext.appendNewLine();
              }
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("</li>");
              builderContext.appendNewLine();

              builderContext.appendIndent();
              builderContext.append("<li>");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              {
                builderContext.appendIndent();
                builderContext.append("up-to-date db version ");
                // Shows the up-to-date database version reported by the reattached entity itself,
                // which can be set beside the history versions in the table below.
                builderContext.append(HtmlStringUtil.html(((Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("current")).getUpToDateVersion()));
                builderContext.appendNewLine();
              }
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("</li>");
              builderContext.appendNewLine();

              builderContext.appendIndent();
              builderContext.append("<li>");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              {
                builderContext.appendIndent();
                builderContext.append("created ");
                // Reads the "created" property as a Long, passing null as the default, and prints
                // it with Joda's full date-time format; "updated" below follows the same steps.
                builderContext.append(HtmlStringUtil.html(DateTimeOperations.print((Long) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("current"), "created", null), DateTimeFormat.fullDateTime(), null)));
                builderContext.appendNewLine();
              }
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("</li>");
              builderContext.appendNewLine();

              builderContext.appendIndent();
              builderContext.append("<li>");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              {
                builderContext.appendIndent();
                builderContext.append("updated ");
                builderContext.append(HtmlStringUtil.html(DateTimeOperations.print((Long) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("current"), "updated", null), DateTimeFormat.fullDateTime(), null)));
                builderContext.appendNewLine();
              }
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("</li>");
              builderContext.appendNewLine();

              // The draft owner item appears only when the reattached issue has a draftOwner link.
              // The name inside it is read through the "issue" parameter instead of "current", and
              // it is shown as visible name with login.
              if (!(EntityOperations.equals(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("current"), "draftOwner"), null))) {

                {
                  builderContext.appendIndent();
                  builderContext.append("<li>");
                  builderContext.appendNewLine();
                  builderContext.increaseIndent();
                  {
                    builderContext.appendIndent();
                    builderContext.append("draft owner ");
                    builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "draftOwner"), "User")).getVisibleNameWithLogin(AssociationSemantics.getToOne(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "draftOwner"))));
                    builderContext.appendNewLine();
                  }
                  builderContext.decreaseIndent();
                  builderContext.appendIndent();
                  builderContext.append("</li>");
                  builderContext.appendNewLine();
                }
              }

              builderContext.appendIndent();
              builderContext.append("<li>");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              {
                builderContext.appendIndent();
                builderContext.append("project ");
                // Follows the "project" link of the reattached issue and prints that project's
                // shortName, with null as the default value.
                builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("current"), "project"), "shortName", String.class, null)));
                builderContext.appendNewLine();
              }
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("</li>");
              builderContext.appendNewLine();

              // Queries every Project entity whose "issues" link contains this issue and writes
              // one "incoming project" item per match. When no project matches, no items are
              // written, and the "project" item above still shows the direct link.
              for (Entity project : new TreeKeepingEntityIterable(null, "Project", new QueryTree.LinkEqual("issues", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("current"))))) {

                {
                  builderContext.appendIndent();
                  builderContext.append("<li>");
                  builderContext.appendNewLine();
                  builderContext.increaseIndent();
                  {
                    builderContext.appendIndent();
                    builderContext.append("incoming project ");
                    builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(project, "shortName", String.class, null)));
                    builderContext.appendNewLine();
                  }
                  builderContext.decreaseIndent();
                  builderContext.appendIndent();
                  builderContext.append("</li>");
                  builderContext.appendNewLine();
                }
              }
            }
          } else {

            {
              builderContext.appendIndent();
              // Reached only when the reattached value is null. The list still opens and closes
              // around this single item, so the surrounding markup stays well formed.
              builderContext.append("<li>reattached entity is null</li>");
              builderContext.appendNewLine();
            }
          }
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</ul>");
        builderContext.appendNewLine();

        // The conditions run left to right and short-circuit. The null test has to come first,
        // because the cast to TransientEntity and isNew would fail on a null value. A new entity
        // or an empty history skips the table and prints "Issue has no history" instead.
        if (!(EntityOperations.equals(((Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("current")), null)) && !(((TransientEntity)((Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("current"))).isNew()) && !(QueryOperations.isEmpty(EntityOperations.getHistory(((Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("current")))))) {

          {
            builderContext.appendIndent();
            // The table attributes are literal strings, and border is written as an empty value.
            builderContext.append("<table");
            builderContext.append(" cellpadding=\"10\"");
            builderContext.append(" cellspacing=\"10\"");
            builderContext.append(" border=\"\"");
            builderContext.append(">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            {
              builderContext.appendIndent();
              builderContext.append("<tbody>");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              {
                builderContext.appendIndent();
                builderContext.append("<tr>");
                builderContext.appendNewLine();
                builderContext.increaseIndent();
                {
                  builderContext.appendIndent();
                  // Writes an indented empty line before the header cells; it adds only whitespace
                  // to the output.
                  builderContext.append("");
                  builderContext.appendNewLine();

                  builderContext.appendIndent();
                  builderContext.append("<td>");
                  builderContext.append("Who");
                  builderContext.append("</td>");
                  builderContext.appendNewLine();

                  builderContext.appendIndent();
                  builderContext.append("<td>");
                  builderContext.append("Previous");
                  builderContext.append("</td>");
                  builderContext.appendNewLine();

                  builderContext.appendIndent();
                  builderContext.append("<td>");
                  builderContext.append("Current");
                  builderContext.append("</td>");
                  builderContext.appendNewLine();

                  builderContext.appendIndent();
                  builderContext.append("<td>");
                  builderContext.append("Changes");
                  builderContext.append("</td>");
                  builderContext.appendNewLine();
                }
                builderContext.decreaseIndent();
                builderContext.appendIndent();
                builderContext.append("</tr>");
                builderContext.appendNewLine();

                // Walks the issue's history in the reverse of the order getHistory yields. Each
                // entry "change" is treated as the previous state, and getNextVersion(change) as
                // the state that followed it. Every row fills four cells: who made the next
                // version with its time and version number, the snapshot's values, the next
                // version's values, and a per-field comparison.
                for (Entity change : QueryOperations.reverse(EntityOperations.getHistory(((Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("current"))))) {

                  {
                    builderContext.appendIndent();
                    builderContext.append("<tr>");
                    builderContext.appendNewLine();
                    builderContext.increaseIndent();
                    {
                      builderContext.appendIndent();
                      builderContext.append("<td>");
                      builderContext.appendNewLine();
                      builderContext.increaseIndent();
                      {

                        // Checks READ access on the current user's profile. Both branches write
                        // the same link markup, so the outcome of this check does not change the
                        // output.
                        if (((UserProfileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(CurrentUserResidence.getResident(), "profile"), "UserProfile")).isAccessible(OperationImpl.READ.get(), AssociationSemantics.getToOne(CurrentUserResidence.getResident(), "profile"))) {

                          {
                            builderContext.appendIndent();
                            builderContext.append("<a");
                            // The link targets the "User" template keyed by the login of whoever
                            // updated the next version, and "<no user>" is used when no login is
                            // found. The query parameter is converted through the
                            // "typeConvertManager" bean, and the whole URI is escaped for the
                            // attribute.
                            builderContext.append(" href=\"" + HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("User", "userLogin", new QueryParameter("userLogin", (String)PrimitiveAssociationSemantics.get(((IssueImpl) DnqUtils.getPersistentClassInstance(EntityOperations.getNextVersion(change), "Issue")).getHistoryUpdatedBy(EntityOperations.getNextVersion(change)), "login", String.class, "<no user>"), ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))))) + "\"");
                            builderContext.append(">");
                            builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(((IssueImpl) DnqUtils.getPersistentClassInstance(EntityOperations.getNextVersion(change), "Issue")).getHistoryUpdatedBy(EntityOperations.getNextVersion(change)), "User")).getVisibleName(((IssueImpl) DnqUtils.getPersistentClassInstance(EntityOperations.getNextVersion(change), "Issue")).getHistoryUpdatedBy(EntityOperations.getNextVersion(change)))));
                            builderContext.append("</a>");
                            builderContext.appendNewLine();
                          }
                        } else {

                          {
                            builderContext.appendIndent();
                            builderContext.append("<a");
                            // Identical to the link in the other branch: the login from
                            // getHistoryUpdatedBy on the next version, with the "<no user>"
                            // fallback, and the visible name as link text.
                            builderContext.append(" href=\"" + HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("User", "userLogin", new QueryParameter("userLogin", (String)PrimitiveAssociationSemantics.get(((IssueImpl) DnqUtils.getPersistentClassInstance(EntityOperations.getNextVersion(change), "Issue")).getHistoryUpdatedBy(EntityOperations.getNextVersion(change)), "login", String.class, "<no user>"), ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))))) + "\"");
                            builderContext.append(">");
                            builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(((IssueImpl) DnqUtils.getPersistentClassInstance(EntityOperations.getNextVersion(change), "Issue")).getHistoryUpdatedBy(EntityOperations.getNextVersion(change)), "User")).getVisibleName(((IssueImpl) DnqUtils.getPersistentClassInstance(EntityOperations.getNextVersion(change), "Issue")).getHistoryUpdatedBy(EntityOperations.getNextVersion(change)))));
                            builderContext.append("</a>");
                            builderContext.appendNewLine();
                          }
                        }

                        builderContext.appendIndent();
                        builderContext.append("<br/>");
                        builderContext.appendNewLine();

                        builderContext.appendIndent();
                        // Prints when the next version was updated, formatted as a full date-time.
                        builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(((IssueImpl) DnqUtils.getPersistentClassInstance(EntityOperations.getNextVersion(change), "Issue")).getHistoryUpdated(EntityOperations.getNextVersion(change)), DateTimeFormat.fullDateTime(), null, null)));
                        builderContext.appendNewLine();

                        builderContext.appendIndent();
                        builderContext.append("<br/>");
                        builderContext.appendNewLine();

                        builderContext.appendIndent();
                        builderContext.append("Version: ");
                        // Shows the version number of the next version, not of the snapshot, so
                        // the who, when and version lines all describe the same state.
                        builderContext.append(HtmlStringUtil.html(Integer.valueOf(EntityOperations.getVersion(EntityOperations.getNextVersion(change)))));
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
                      {
                        // The Previous column lists every property of the snapshot as name:value,
                        // each part escaped separately.
                        for (String changeName : change.getPropertyNames()) {

                          builderContext.appendIndent();
                          builderContext.append(HtmlStringUtil.html(changeName));
                          builderContext.append(":");
                          builderContext.append(HtmlStringUtil.html(change.getProperty(changeName)));
                          builderContext.append("<br/>");
                          builderContext.appendNewLine();
                        }

                        // For each link name on the snapshot, the name is looked up as an
                        // association end in the "Issue" metadata. Multi-valued ends list every
                        // linked entity's toString on its own line, and single ends print getLink.
                        // Names with no metadata print an explanatory message instead of a value.
                        for (String linkChangeName : change.getLinkNames()) {

                          builderContext.appendIndent();
                          builderContext.append(HtmlStringUtil.html(linkChangeName));
                          builderContext.append(":");

                          // Each check fetches the "transientEntityStore" bean and the Issue
                          // metadata anew; a null association end selects the message branch.
                          if (((TransientEntityStore)ServiceLocator.getBean("transientEntityStore")).getModelMetaData().getEntityMetaData("Issue").getAssociationEndMetaData(linkChangeName) != null) {

                            {
                              builderContext.appendIndent();

                              if (((TransientEntityStore)ServiceLocator.getBean("transientEntityStore")).getModelMetaData().getEntityMetaData("Issue").getAssociationEndMetaData(linkChangeName).getCardinality().isMultiple()) {

                                {
                                  builderContext.appendIndent();

                                  // Lists the snapshot's own linked entities for this name. An
                                  // empty link set writes no entries, only the trailing newlines.
                                  for (EntityIterator entityIterator = change.getLinks(linkChangeName).iterator(); entityIterator.hasNext(); ) {
                                    Entity linkedEntity = (Entity)entityIterator.next();

                                    builderContext.appendIndent();
                                    builderContext.append(HtmlStringUtil.html(linkedEntity.toString()));
                                    builderContext.append("<br/>");
                                    builderContext.appendNewLine();
                                  }
                                  builderContext.appendNewLine();
                                }
                              } else {

                                {
                                  builderContext.appendIndent();
                                  builderContext.append(HtmlStringUtil.html(change.getLink(linkChangeName)));
                                  builderContext.appendNewLine();
                                }
                              }
                              builderContext.appendNewLine();
                            }
                          } else {

                            {
                              builderContext.appendIndent();
                              // The apostrophe is already written as an HTML entity, because this
                              // literal text is appended without going through
                              // HtmlStringUtil.html.
                              builderContext.append("Can&#39;t get entity metadata for link: ");
                              builderContext.append(HtmlStringUtil.html(linkChangeName));
                              builderContext.appendNewLine();
                            }
                          }

                          builderContext.append("<br/>");
                          builderContext.appendNewLine();
                        }

                        // Blob names are printed followed by a colon, but their contents are never
                        // read or shown.
                        for (String changeBlob : change.getBlobNames()) {

                          builderContext.appendIndent();
                          builderContext.append(HtmlStringUtil.html(changeBlob));
                          builderContext.append(":");
                          builderContext.appendNewLine();
                        }

                        builderContext.appendIndent();
                        builderContext.append("");
                        builderContext.appendNewLine();
                        builderContext.appendIndent();
                        builderContext.append("");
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
                      {
                        // The Current column takes property names from the next version, so
                        // properties that appear only in the later state are listed here even when
                        // the snapshot lacks them.
                        for (String changeName : EntityOperations.getNextVersion(change).getPropertyNames()) {

                          builderContext.appendIndent();
                          builderContext.append(HtmlStringUtil.html(changeName));
                          builderContext.append(":");
                          builderContext.append(HtmlStringUtil.html(EntityOperations.getNextVersion(change).getProperty(changeName)));
                          builderContext.append("<br/>");
                          builderContext.appendNewLine();
                        }

                        // Link names are still taken from the snapshot while the values come from
                        // the next version, so a link present only on the next version is not
                        // listed in this column.
                        for (String linkChangeName : change.getLinkNames()) {

                          builderContext.appendIndent();
                          builderContext.append(HtmlStringUtil.html(linkChangeName));
                          builderContext.append(":");

                          if (((TransientEntityStore)ServiceLocator.getBean("transientEntityStore")).getModelMetaData().getEntityMetaData("Issue").getAssociationEndMetaData(linkChangeName) != null) {

                            {
                              builderContext.appendIndent();

                              if (((TransientEntityStore)ServiceLocator.getBean("transientEntityStore")).getModelMetaData().getEntityMetaData("Issue").getAssociationEndMetaData(linkChangeName).getCardinality().isMultiple()) {

                                {
                                  builderContext.appendIndent();

                                  // Lists the next version's entities for this link name, one
                                  // toString per line, just as the Previous column does for the
                                  // snapshot.
                                  for (EntityIterator entityIterator = EntityOperations.getNextVersion(change).getLinks(linkChangeName).iterator(); entityIterator.hasNext(); ) {
                                    Entity linkedEntity = (Entity)entityIterator.next();

                                    builderContext.appendIndent();
                                    builderContext.append(HtmlStringUtil.html(linkedEntity.toString()));
                                    builderContext.append("<br/>");
                                    builderContext.appendNewLine();
                                  }
                                  builderContext.appendNewLine();
                                }
                              } else {

                                {
                                  builderContext.appendIndent();
                                  builderContext.append(HtmlStringUtil.html(EntityOperations.getNextVersion(change).getLink(linkChangeName)));
                                  builderContext.appendNewLine();
                                }
                              }
                              builderContext.appendNewLine();
                            }
                          } else {

                            {
                              builderContext.appendIndent();
                              builderContext.append("Can&#39;t get entity metadata for link: ");
                              builderContext.append(HtmlStringUtil.html(linkChangeName));
                              builderContext.appendNewLine();
                            }
                          }

                          builderContext.append("<br/>");
                          builderContext.appendNewLine();
                        }

                        // Blob names for this column come from the next version, and as before
                        // only the names are printed.
                        for (String changeBlob : EntityOperations.getNextVersion(change).getBlobNames()) {

                          builderContext.appendIndent();
                          builderContext.append(HtmlStringUtil.html(changeBlob));
                          builderContext.append(":");
                          builderContext.appendNewLine();
                        }

                        builderContext.appendIndent();
                        builderContext.append("");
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
                      {
                        // The Changes column compares only the snapshot's property names.
                        // ObjectUtils.equals treats two nulls as equal, so null versus null gives
                        // "identical", while a value "a" versus "b" gives "different".
                        for (String changeName : change.getPropertyNames()) {

                          builderContext.appendIndent();
                          builderContext.append(HtmlStringUtil.html(changeName));
                          builderContext.append(":");
                          builderContext.append(HtmlStringUtil.html((ObjectUtils.equals(change.getProperty(changeName), EntityOperations.getNextVersion(change).getProperty(changeName))) ? "identical" : "different"));
                          builderContext.append("<br/>");
                          builderContext.appendNewLine();
                        }

                        for (String linkChangeName : change.getLinkNames()) {

                          builderContext.appendIndent();
                          builderContext.append(HtmlStringUtil.html(linkChangeName));
                          builderContext.append(":");

                          // Link comparison follows the same metadata lookup as the other two
                          // columns. A name with no association end metadata prints "unknown"
                          // instead of the error text used in those columns.
                          if (((TransientEntityStore)ServiceLocator.getBean("transientEntityStore")).getModelMetaData().getEntityMetaData("Issue").getAssociationEndMetaData(linkChangeName) != null) {

                            {
                              builderContext.appendIndent();

                              // Multi-valued links are not compared and always print "unknown".
                              // Single links compare the two getLink results with
                              // ObjectUtils.equals.
                              if (((TransientEntityStore)ServiceLocator.getBean("transientEntityStore")).getModelMetaData().getEntityMetaData("Issue").getAssociationEndMetaData(linkChangeName).getCardinality().isMultiple()) {

                                {
                                  builderContext.appendIndent();
                                  builderContext.append("unknown");
                                  builderContext.appendNewLine();
                                }
                              } else {

                                {
                                  builderContext.appendIndent();
                                  builderContext.append(HtmlStringUtil.html((ObjectUtils.equals(change.getLink(linkChangeName), EntityOperations.getNextVersion(change).getLink(linkChangeName))) ? "identical" : "different"));
                                  builderContext.appendNewLine();
                                }
                              }
                              builderContext.appendNewLine();
                            }
                          } else {

                            {
                              builderContext.appendIndent();
                              builderContext.append("unknown");
                              builderContext.appendNewLine();
                            }
                          }

                          builderContext.append("<br/>");
                          builderContext.appendNewLine();
                        }

                        builderContext.appendIndent();
                        builderContext.append("");
                        builderContext.appendNewLine();
                        builderContext.appendIndent();
                        builderContext.append("");
                        builderContext.appendNewLine();
                      }
                      builderContext.decreaseIndent();
                      builderContext.appendIndent();
                      builderContext.append("</td>");
                      builderContext.appendNewLine();
                    }
                    builderContext.decreaseIndent();
                    builderContext.appendIndent();
                    builderContext.append("</tr>");
                    builderContext.appendNewLine();
                  }
                }
              }
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("</tbody>");
              builderContext.appendNewLine();
            }
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</table>");
            builderContext.appendNewLine();
          }
        } else {

          {
            builderContext.appendIndent();
            builderContext.append("Issue has no history");
            builderContext.appendNewLine();
          }
        }

        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
    }

  }

  /**
   * Empty, so this component binds no request values back into its parameters.
   */
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Gives the issue a new numberInProject from its project, commits it, and queues an info message
   * with the stored number. The template parameter is used directly here, not the reattached copy,
   * so the entity must be usable in the session active for this call.
   */
  public void resetNumberInProject() {
    {
      ITransactionExecutor transactionExecutor = executor;
      TransientStoreSession transactionSession = transactionExecutor.getThreadSession();
      // The executor is skipped only when the thread already holds a session and that session is
      // the executor's own. Example: no thread session (null) gives true; the same session as the
      // executor gives false; a different session gives true.
      boolean useExecutor = !(transactionSession != null && transactionSession == transactionExecutor.getSession());
      if (useExecutor) {
        // prolog supplies the session that epilog receives in the finally block, so both calls are
        // always paired within one invocation.
        transactionSession = transactionExecutor.prolog();
      }
      try {
        if (useExecutor) {
          transactionExecutor.start();
        }

        {
          // The number comes from nextIssueNumber on the issue's project and is stored as a Long.
          // For example, a returned 42 is stored as 42L and the message below then reads "New
          // issue id:42".
          PrimitiveAssociationSemantics.set(((Entity)getTemplateParameters().get("issue")), "numberInProject", Long.valueOf(((ProjectImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(((Entity)getTemplateParameters().get("issue")), "project"), "Project")).nextIssueNumber(AssociationSemantics.getToOne(((Entity)getTemplateParameters().get("issue")), "project"))), Long.class);
        }

        {
          // The intermediate commit happens before the message is built. If the commit throws,
          // control jumps to the catch block and no "New issue id" message is queued.
          DnqUtils.getCurrentTransientSession().intermediateCommit();
        }

        {
          // Reads numberInProject back from the entity after the commit, with null as the default,
          // and appends it to the literal "New issue id:" as an info-message command response.
          Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessage(this, "New issue id:" + (Long)PrimitiveAssociationSemantics.get(((Entity)getTemplateParameters().get("issue")), "numberInProject", Long.class, null)));
        }
      } catch (Throwable ex) {
        // Every Throwable is caught. When this method opened the transaction, the executor handles
        // the error and DoNothingException is thrown in its place. Otherwise, runtime exceptions
        // are rethrown unchanged and checked ones are wrapped in RuntimeException.
        if (useExecutor) {
          transactionExecutor.handleException(ex);
          throw new DoNothingException();
        } else {
          if (ex instanceof RuntimeException) {
            throw (RuntimeException) ex;
          }
          throw new RuntimeException(ex);
        }
      } finally {
        // Runs on success and on failure, but only when this method opened the session, so an
        // outer session owned by a caller is never closed here.
        if (useExecutor) {
          transactionExecutor.epilog(transactionSession);
        }
      }
    }
  }

  /**
   * When a component is already being built, an earlier child with the same templateName is
   * reused, and a new child is made only if none exists. Without a current component, a standalone
   * instance named "SecretIssueHistory" is returned.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        // The two-argument constructor sets no parameters; they are supplied by the
        // setTemplateParameters call below.
        templateComponent = new SecretIssueHistory_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new SecretIssueHistory_HtmlTemplateComponent();
    }
    // Parameters are set on every path, so a reused child has its old parameters replaced by the
    // ones given in this call.
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }

}
