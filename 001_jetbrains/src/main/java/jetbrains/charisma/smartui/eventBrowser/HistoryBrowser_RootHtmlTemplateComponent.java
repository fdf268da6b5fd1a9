/*
 * Renders an admin-only page with the details and event history of one issue, and lets the user
 * give the issue a new number within its project. Just before rendering, the issue is looked up
 * from the "issueId" parameter. Parameters come either from an action's string values, converted
 * in initTemplateParameters, or from the caller's map, and onEnter sets missing debug and repair
 * flags to false. renderTemplate writes a table of issue facts, a reset link tied to the handler
 * registered in initEventHandlers, and one child event list chosen by the debug flag;
 * doBuildComponentTree creates that same child without writing markup.
 */
package jetbrains.charisma.smartui.eventBrowser;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Locale;
import java.util.Map;

import jetbrains.charisma.event.EventMethods;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.ILeftCombinator;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.joda.time.DateTimeZone;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class HistoryBrowser_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * Issue shown on the page, set by the before-render handler. Both renderTemplate and
   * doBuildComponentTree test it against null, and when it is null only a text message is written
   * and no child component is created.
   */
  private Entity issue;
  /**
   * Stripe flag shared by all table rows; each row flips it and gets class "odd" when the new
   * value is true.
   */
  private boolean odd;
  public HistoryBrowser_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, final String templateName, final Map<String,Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public HistoryBrowser_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, final String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  /**
   * Passing a controller makes initTemplateParameters build the parameters from that controller's
   * action parameters instead of deferring to the superclass.
   */
  public HistoryBrowser_RootHtmlTemplateComponent(TemplateActionController templateActionController, final String templateName, final Map<String,Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public HistoryBrowser_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, final String templateName, final Map<String,Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * With no template name given, the fixed name "HistoryBrowser" is used, with no controller and
   * no parent.
   */
  public HistoryBrowser_RootHtmlTemplateComponent(final Map<String,Object> templateParameters) {
    super(null, null, "HistoryBrowser", templateParameters);
  }
  public HistoryBrowser_RootHtmlTemplateComponent() {
    super(null, null, "HistoryBrowser");
  }
  @Override
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(final TBuilderContext pContext) {

        // The issue is resolved again each time this handler runs, so the field follows the
        // current "issueId" parameter; renderTemplate and doBuildComponentTree both read it
        // afterwards.
        HistoryBrowser_RootHtmlTemplateComponent.this.issue = IssueImpl.fromId((String) getTemplateParameters().get("issueId"));

      }
    };
    // The reset link written by renderTemplate carries the ref path of "resetNumberInProject";
    // this handler runs resetNumberInProject when its event path is triggered.
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_resetNumberInProject")) {
      public void handle() {
        HistoryBrowser_RootHtmlTemplateComponent.this.resetNumberInProject();
      }
    });
  }
  @Override
  protected void initTemplateProperties() {

    // Starting at false means the first row that flips the flag becomes true and gets the "odd"
    // class.
    this.odd = false;

  }
  public void fillLayoutParameters(final Map<String,Object> templateParameters, final TBuilderContext builderContext) {

    // The page title is "History Browser | " followed by the application name from the
    // centralManager bean.
    MapSequence.fromMap(templateParameters).put("title", "History Browser | " + ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName());

  }
  public boolean doHasAccess(final TBuilderContext builderContext) {
    // Access is granted only when the current resident user has the ADMIN_APP permission; the same
    // user is passed as both the subject of the check and its argument.
    return ((UserImpl) DnqUtils.<Object>getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident());
  }
  @Override
  protected void onEnter() {
    // These defaults matter because render and tree building cast the flags to Boolean and unbox
    // them, so a null value would throw a NullPointerException.
    if (getTemplateParameters().get("debug") == null) {
      getTemplateParameters().put("debug", false);
    }
    if (getTemplateParameters().get("repair") == null) {
      getTemplateParameters().put("repair", false);
    }
  }
  protected void renderTemplate(final Map<String,Object> rootMap, final TBuilderContext builderContext) {

    // The element id is taken from the "id" parameter, with the labeled input name of "hBrowser"
    // also supplied to the lookup, and is registered as the element to refresh.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("hBrowser"));
    setRefreshElementId(id);

    // When the hidden rendering path handles the component, nothing else is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");

    // The cn attribute carries the ref path of the hBrowser element.
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("hBrowser"));
    builderContext.append("\"");

    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    // The id is passed through checkId and HTML-escaped before it is written into the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("hBrowser"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Only an existing issue gets the table, the reset link and a child list; otherwise the else
    // branch writes a message that echoes the requested id.
    if (!(EntityOperations.equals(this.issue, null))) {
      builderContext.appendIndent();
      builderContext.append("<table class=\"table\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<col width=\"20%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"80%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<tr");
      // The flag is assigned and tested in one step. Starting from false, the issue row flips it
      // to true (odd), the created row to false and the last-update row to true, and later rows
      // keep alternating.
      if ((this.odd = !(this.odd))) {
        builderContext.append(" class=\"odd\"");
      }
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td>issue</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td>");
      // The issue id is obtained from the Issue persistent class and HTML-escaped.
      builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.<Object>getPersistentClassInstance(this.issue, "Issue")).getId(this.issue)));
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<tr");
      if ((this.odd = !(this.odd))) {
        builderContext.append(" class=\"odd\"");
      }
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td>created</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td>");
      // The stored "created" long is converted to a UTC date-time, formatted with the
      // humanDateTime formatter in English, and suffixed with " (UTC)".
      builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get(this.issue, "created", null), DateTimeZone.UTC), DateFormats.INSTANCE.getFormatter("humanDateTime"), Locale.ENGLISH) + " (UTC)"));
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<tr");
      if ((this.odd = !(this.odd))) {
        builderContext.append(" class=\"odd\"");
      }
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td>last update</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td>");
      // The last-update time is the "timestamp" of the last persistent event of the issue,
      // formatted the same way as the creation time.
      builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get(QueryOperations.getLast(EventMethods.getPersistentEvents(this.issue)), "timestamp", null), DateTimeZone.UTC), DateFormats.INSTANCE.getFormatter("humanDateTime"), Locale.ENGLISH) + " (UTC)"));
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
      // The draft-owner row appears only when a draft owner is set, which shifts the stripes of
      // the rows after it. With a draft owner the project row flips the flag from false to true;
      // without one it flips it from true to false.
      if (!(EntityOperations.equals(((IssueImpl) DnqUtils.<Object>getPersistentClassInstance(this.issue, "Issue")).getDraftOwner(this.issue), null))) {
        builderContext.appendIndent();
        builderContext.append("<tr");
        if ((this.odd = !(this.odd))) {
          builderContext.append(" class=\"odd\"");
        }
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<td>draft owner</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td>");
        // Shows the draft owner's visible name together with the login, HTML-escaped.
        builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.<Object>getPersistentClassInstance(((IssueImpl) DnqUtils.<Object>getPersistentClassInstance(this.issue, "Issue")).getDraftOwner(this.issue), "User")).getVisibleNameWithLogin(((IssueImpl) DnqUtils.<Object>getPersistentClassInstance(this.issue, "Issue")).getDraftOwner(this.issue))));
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</tr>");
        builderContext.appendNewLine();
      }
      builderContext.appendIndent();
      builderContext.append("<tr");
      if ((this.odd = !(this.odd))) {
        builderContext.append(" class=\"odd\"");
      }
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td>project</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td>");
      // The project name is read through the "project" link, falling back to IssueFolderImpl's
      // null name when no value is found.
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(this.issue, "project"), "name", String.class, IssueFolderImpl.getNullName())));
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<tr");
      if ((this.odd = !(this.odd))) {
        builderContext.append(" class=\"odd\"");
      }
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td>incoming projects</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // short names of all projects linking this issue, space-separated
      builderContext.append(HtmlStringUtil.html(Sequence.fromIterable(QueryOperations.query(null, "Project", new LinkEqual("issues", this.issue))).foldLeft("", new ILeftCombinator<Entity, String>() {
        // Each project's short name plus one space is appended to the accumulator, so projects "A"
        // and "B" give "A B " with a trailing space, and no projects gives "".
        public String combine(String s, Entity it) {
          return s = s + PrimitiveAssociationSemantics.get(it, "shortName", String.class, null) + " ";
        }
      })));
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("");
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
      // The link uses href "javascript:void(0)", so clicking it does not navigate; its cn ref path
      // ties it to the resetNumberInProject event.
      builderContext.append("<a");

      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("resetNumberInProject"));
      builderContext.append("\"");

      HtmlComponentUtil.addTemplateParamAttributes(builderContext);

      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("resetNumberInProject"))));
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\"");
      builderContext.append(">Reset number in project</a>");
      builderContext.appendNewLine();
      // The debug flag selects the child: the debug list of persistent events, which also receives
      // the repair flag, or the list of in-memory events.
      if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("debug")) {
        final Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        // The debug child receives the persistent events and the page's repair flag unchanged.
        childTemplateParameters.put("events", EventMethods.getPersistentEvents(this.issue));
        childTemplateParameters.put("repair", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("repair"));
        final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          final String childTemplateName = "DebugEventList";
          // A child left over from an earlier build under the same name is reused and only its
          // parameters are replaced, so its existing state carries over instead of a new instance
          // being created.
          childTemplateComponent = (TemplateComponent) builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new DebugEventList_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          // Without a current component, the child is built standalone with no controller, parent
          // or name.
          childTemplateComponent = new DebugEventList_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("DebugEventList");
        final TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          // Registering the child under its template name lets the next build find it again
          // through getOldChildTemplateComponent.
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        // Writes the child's markup into the same builder, inside the enclosing div.
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      } else {
        final Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        // The in-memory events are copied into a list and reversed, so [e1, e2, e3] as yielded by
        // getInMemoryEvents is passed as [e3, e2, e1].
        childTemplateParameters.put("events", ListSequence.fromList(Sequence.fromIterable(EventMethods.getInMemoryEvents(this.issue)).toListSequence()).reversedList());
        final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          final String childTemplateName = "sel";
          childTemplateComponent = (TemplateComponent) builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new EventsInMemoryList_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new EventsInMemoryList_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        // "sel" is both the lookup name for reuse and the ref name of the in-memory list.
        childTemplateComponent.setRefName("sel");
        final TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);

      }
    } else {
      // The requested id is echoed HTML-escaped after the message text.
      builderContext.appendIndent();
      builderContext.append("There is no issue ");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueId")));
      builderContext.appendNewLine();
    }
    // Closes the outer div on both branches, balancing the indent increase made after its opening
    // tag.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
  /**
   * Builds the same child component that renderTemplate would, reusing or creating it under the
   * same name and parameters, but through buildComponentTree, so no markup is written; nothing is
   * built when there is no issue.
   */
  protected void doBuildComponentTree(final Map<String,Object> rootMap, final TBuilderContext builderContext) {
    if (!(EntityOperations.equals(this.issue, null))) {
      if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("debug")) {
        final Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        childTemplateParameters.put("events", EventMethods.getPersistentEvents(this.issue));
        childTemplateParameters.put("repair", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("repair"));
        final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          final String childTemplateName = "DebugEventList";
          childTemplateComponent = (TemplateComponent) builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new DebugEventList_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          // Here the child is registered only in the branch where a current component exists,
          // which matches what renderTemplate does through its separate null check.
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          // With no current component, the child is created from its parameter map alone.
          childTemplateComponent = new DebugEventList_HtmlTemplateComponent(childTemplateParameters);
        }

        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

      } else {
        final Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        // Uses the same reversed in-memory event list as renderTemplate, so a rendered tree and a
        // built tree receive equal parameters.
        childTemplateParameters.put("events", ListSequence.fromList(Sequence.fromIterable(EventMethods.getInMemoryEvents(this.issue)).toListSequence()).reversedList());
        final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          final String childTemplateName = "sel";
          childTemplateComponent = (TemplateComponent) builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new EventsInMemoryList_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new EventsInMemoryList_HtmlTemplateComponent(childTemplateParameters);
        }

        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

      }
    }
  }
  /**
   * Gives the issue the next number its project hands out, writes it to "numberInProject", flushes
   * the session, then sends an info message that reads the stored value back, for example "New
   * issue id:42".
   */
  private void resetNumberInProject() {

    // The project is read twice through the "project" link: once to get its ProjectImpl instance
    // and once as the argument to nextIssueNumber.
    PrimitiveAssociationSemantics.set(this.issue, "numberInProject", Long.valueOf(((ProjectImpl) DnqUtils.<Object>getPersistentClassInstance(AssociationSemantics.getToOne(this.issue, "project"), "Project")).nextIssueNumber(AssociationSemantics.getToOne(this.issue, "project"))), Long.class);
    // The current transient session is flushed here, so the new number is written before the
    // confirmation message is sent.
    DnqUtils.getCurrentTransientSession().flush();
    // The message is added as a command response through addCommandResponseSafe, and it reports
    // the value as stored on the issue after the flush.
    Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessage(this, "New issue id:" + PrimitiveAssociationSemantics.get(this.issue, "numberInProject", Long.class, null)));

  }
  @Override
  protected Map<String, Object> initTemplateParameters() {
    // Only a component built from an action controller takes its parameters from the action; every
    // other construction path defers to the superclass.
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap<Object>();
      // Each action value arrives as a string and is converted by the typeConvertManager bean:
      // "issueId" to String, and "debug" and "repair" to boolean. Any value that ends up null is
      // later replaced by onEnter.
      MapSequence.fromMap(rootMap).put("issueId", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("issueId"), String.class.getName()));

      MapSequence.fromMap(rootMap).put("debug", (Boolean) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("debug"), boolean.class.getName()));

      MapSequence.fromMap(rootMap).put("repair", (Boolean) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("repair"), boolean.class.getName()));

      return rootMap;
    }
    return super.initTemplateParameters();
  }
}
