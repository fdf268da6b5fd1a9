/*
 * Renders an HTML panel listing the TeamCity changes linked to the issue passed as the "issue"
 * template parameter. onEnter resolves that issue's TeamcityIssue record into the template
 * variable "ti", and renderTemplate either prints a short message when "ti" is null or builds a
 * table with one row per change, sorted by date. Row shading depends on the template variable
 * "odd": initTemplateVariables seeds it with true, and isOdd flips and returns it once per row.
 * isOdd is also registered as an event handler, and getTemplateComponent reuses an existing child
 * component for the same template name before creating a new one.
 */
package jetbrains.charisma.teamcity.ui;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main._FormatTables;
import jetbrains.charisma.teamcity.persistence.TeamcityIssueImpl;
import jetbrains.charisma.teamcity.persistence.TeamcityServerImpl;
import jetbrains.charisma.wiki.CharismaWikiProcessor;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component whose state lives in its template variables ("odd", "ti") rather than in Java
 * fields.
 */
public class IssueRelatedCommits_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Child-component constructors pass a null action controller; the parent supplies the rendering
   * context.
   */
  public IssueRelatedCommits_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueRelatedCommits_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueRelatedCommits_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueRelatedCommits_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone constructors use the fixed template name "IssueRelatedCommits" and have neither a
   * parent nor a controller.
   */
  public IssueRelatedCommits_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueRelatedCommits", templateParameters);
  }

  public IssueRelatedCommits_HtmlTemplateComponent() {
    super(null, null, "IssueRelatedCommits");
  }

  @Override
  protected void initEventHandlers() {
    // Exposes isOdd under the event path "methodCall_isOdd", so an incoming event flips the same
    // parity state that row rendering uses.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_isOdd")) {
      @Override
      public void handle() {
        IssueRelatedCommits_HtmlTemplateComponent.this.isOdd();
      }
    });
  }

  @Override
  protected void createExecutor() {
    // isOdd reads this executor to decide whether it can run in the current thread session or must
    // open its own through prolog and epilog.
    executor = new InheritTransactionExecutor();
  }

  @Override
  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  @Override
  protected void initTemplateVariables(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Seeds the parity flag. isOdd unboxes this value without a null check, so it must be set
    // before any row is rendered.
    getTemplateVariables().put("odd", true);
  }

  @Override
  protected void onEnter() {
    // The render branch at the table start treats a null "ti" as "no related changes", so a
    // missing TeamcityIssue gives a message instead of a table.
    getTemplateVariables().put("ti", TeamcityIssueImpl.find((Entity)getTemplateParameters().get("issue"), false));
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id is taken from the "id" parameter through ParameterUtil together with the
    // panel's full labeled input name, and it is also registered as the refresh target so a
    // partial refresh replaces this outer div.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueRelatedCommitsPanel")});
    setRefreshElementId(id);
    // If the hidden form is rendered instead, the method returns before any markup is written, so
    // no tags are left open.
    if(tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issueRelatedCommitsPanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id written into the markup goes through checkId and is then HTML-escaped, because it can
    // come from a caller-supplied parameter.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueRelatedCommitsPanel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel issueFsiTab\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // EntityOperations.equals is used instead of a plain == so that a null "ti" takes the message
    // branch directly.
    if(EntityOperations.equals((Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("ti"), null)) {
      builderContext.appendIndent();
      builderContext.append("There&#39;re no related changes reported by TeamCity.");
      builderContext.appendNewLine();
    }
    else {
      builderContext.appendIndent();
      builderContext.append("<table class=\"table\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<thead>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<th>Version <span class=\"light\">(");
      // The header shows the size of the issue's change query, for example "Version (3 total)" for
      // three changes. This query is separate from the sorted one below, which fetches the changes
      // again.
      builderContext.append(HtmlStringUtil.html(Integer.valueOf(QueryOperations.getSize(((TeamcityIssueImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("ti"), "TeamcityIssue")).getChanges((Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("ti"))))));
      builderContext.append(" total)</span></th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th>User</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th>Comment</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th>Date</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th>Files</th>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</thead>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<tbody>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Sorts the issue's changes by their "date" property. The selector reads the date as a Long,
      // so the order follows the stored timestamp values. The final false argument is passed to
      // SortOperations unchanged.
      final Iterable<Entity> tc = SortOperations.sort("TeamcityChange",
        "date",
        ((TeamcityIssueImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("ti"), "TeamcityIssue")).getChanges((Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("ti")),
        SortOperations.toComparator(new ISelector<Entity, Comparable>() {
          public Comparable select(Entity it) {
            return (Long)PrimitiveAssociationSemantics.get(it, "date", null);
          }
        }),
        false
      );
      // Each pass writes one tr with five cells: version link, user, comment, date and file count.
      for (Entity change : tc) {
        builderContext.appendIndent();
        builderContext.append("<tr");
        // each call flips the row parity
        if(((IssueRelatedCommits_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).isOdd()) {
          builderContext.append(" class=\"odd\"");
        }
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" href=\"");
        // The link target comes from the change's own server entity, which builds it from the
        // change id. A change whose id is null would fail when the Long is unboxed by longValue.
        builderContext.append(HtmlStringUtil.html(((TeamcityServerImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(change, "server"), "TeamcityServer")).getChangeHref(((Long)PrimitiveAssociationSemantics.get(change, "id", Long.class, null)).longValue(), AssociationSemantics.getToOne(change, "server"))));
        builderContext.append("\">");
        // The version text is HTML-escaped before it is written.
        builderContext.append(HtmlStringUtil.html((String)PrimitiveAssociationSemantics.get(change, "version", String.class, null)));
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.append(HtmlStringUtil.html((String)PrimitiveAssociationSemantics.get(change, "teamcityUserName", String.class, null)));
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td>");
        // The comment blob goes through the wiki processor's processSafe and is appended without
        // HtmlStringUtil.html, because the processor's output is already markup.
        builderContext.append((CharismaWikiProcessor.getInstance().createProcessor(PrimitiveAssociationSemantics.getBlobAsString(change, "comment")).processSafe(builderContext)));
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td>");
        // The stored Long timestamp is printed with the "optimalPrecise" formatter from the shared
        // date format table.
        builderContext.append(HtmlStringUtil.html(DateTimeOperations.print((Long)PrimitiveAssociationSemantics.get(change, "date", null), _FormatTables.DATE_FORMATS.getFormatter("optimalPrecise"), null, null)));
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" href=\"");
        // The file-count cell reuses the same change link as the version cell.
        builderContext.append(HtmlStringUtil.html(((TeamcityServerImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(change, "server"), "TeamcityServer")).getChangeHref(((Long)PrimitiveAssociationSemantics.get(change, "id", Long.class, null)).longValue(), AssociationSemantics.getToOne(change, "server"))));
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html((Integer)PrimitiveAssociationSemantics.get(change, "files", Integer.class, null)));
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
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tbody>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</table>");
      builderContext.appendNewLine();
    }
    // Both branches end here with the indent level they started at, so the two closing divs match
    // the ones opened above.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  @Override
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Flips the "odd" template variable and returns its new value. If the executor's session is
   * already the thread's session, the flip runs directly. Otherwise the method opens a session
   * with prolog, calls start, and always calls epilog with that session in finally. In executor
   * mode a failure is passed to handleException and replaced by DoNothingException. In direct mode
   * runtime exceptions are rethrown and other throwables are wrapped in a RuntimeException.
   */
  public Boolean isOdd() {
    final ITransactionExecutor transactionExecutor = this.executor;
    TransientStoreSession transactionSession = transactionExecutor.getThreadSession();
    boolean useExecutor;
    if(transactionSession != null && transactionSession == transactionExecutor.getSession()) {
      useExecutor = false;
    }
    else {
      transactionSession = transactionExecutor.prolog();
      useExecutor = true;
    }

    try {
      if(useExecutor) {
        transactionExecutor.start();
      }

      // Starting from the seeded true, the first call stores false and the second stores true, so
      // rows 2, 4, 6 get class="odd" and rows 1, 3, 5 do not.
      getTemplateVariables().put("odd", !(Boolean)getTemplateVariables().get("odd"));
      return (Boolean)getTemplateVariables().get("odd");
    }
    catch (Throwable ex) {
      if(useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      }
      else if(ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }

      throw new RuntimeException(ex);
    }
    finally {
      if(useExecutor) {
        transactionExecutor.epilog(transactionSession);
      }
    }
  }

  /**
   * Factory used while rendering. Under a current parent it first asks the builder context for the
   * old child registered under templateName, so that component's template variables survive a
   * re-render. Without a parent it creates a standalone "IssueRelatedCommits" component. In both
   * cases the given parameters replace the component's previous ones.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent parent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if((parent) != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);

      if(templateComponent == null) {
        templateComponent = new IssueRelatedCommits_HtmlTemplateComponent(parent, templateName);
      }
    }
    else {
      templateComponent = new IssueRelatedCommits_HtmlTemplateComponent();
    }

    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }

}
