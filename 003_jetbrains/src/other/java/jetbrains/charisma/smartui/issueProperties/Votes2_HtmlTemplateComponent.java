/*
 * Renders a voting widget for the issue entity passed as the "issue" template parameter. The
 * widget is an outer div holding the vote count, a "+" control when the issue's persistent class
 * reports canVote, and a "–" control when it reports canUnvote. Clicks on those controls, and a
 * "methodCall_doVote" event carrying a boolean, all lead to doVote. doVote calls voteUnvote inside
 * a transaction and queues either a refresh of this component or an error message. createExecutor
 * installs the executor that doVote uses to join or open a session, and getTemplateComponent
 * reuses an existing child component of the same name.
 */
package jetbrains.charisma.smartui.issueProperties;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class Votes2_HtmlTemplateComponent extends TemplateComponent {
  public Votes2_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Votes2_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Votes2_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Votes2_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public Votes2_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Votes2", templateParameters);
  }

  public Votes2_HtmlTemplateComponent() {
    super(null, null, "Votes2");
  }

  /**
   * Registers three routes into doVote. A click on "unvoteForIssue" passes false and a click on
   * "voteForIssue" passes true. The third handler takes the value from the "__param__vote" event
   * parameter. Because that value is unboxed with booleanValue, a null result from
   * getEventParameter would throw a NullPointerException before doVote runs.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("unvoteForIssue").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Votes2_HtmlTemplateComponent.this.doVote(false);
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("voteForIssue").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Votes2_HtmlTemplateComponent.this.doVote(true);
      }
    }));
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_doVote")) {
      public void handle() {
        Votes2_HtmlTemplateComponent.this.doVote(ControllerOperations.getEventParameter("__param__vote", java.lang.Boolean.class).booleanValue());
      }
    });
  }

  /**
   * Sets the executor field that doVote reads to decide whether it can reuse the thread's session
   * or must open one through prolog and close it through epilog.
   */
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Computes the element id from the "vote" label and the issue before any output, and records
    // it with setRefreshElementId. The checkId call for the outer div's id attribute uses the same
    // label and issue.
    String id = ParameterUtil.<String>getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("vote"), (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")});
    this.setRefreshElementId(id);
    // When tryRenderHidden returns true, the method returns here and no markup for the widget is
    // appended.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return ;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("vote"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    // The p0 attribute holds the issue converted to text by the "typeConvertManager" bean,
    // HTML-escaped so the value cannot break out of the quoted attribute.
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager)(ServiceLocator.<TypeConvertManager>getBean("typeConvertManager"))).toString((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.<String>checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("vote"), (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
    builderContext.append("\"");
    builderContext.append(" class=\"votes\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    // Indents the nested controls. The matching decreaseIndent comes before the closing div, so
    // the closing tag lines up with the opening one.
    builderContext.increaseIndent();
    // The persistent-class instance is looked up for the issue and asked canVote with the issue
    // itself as argument. The "+" control, titled "Vote for the issue", is emitted only when
    // canVote returns true.
    if (((IssueImpl)DnqUtils.<Entity>getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).canVote((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("voteForIssue"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager)(ServiceLocator.<TypeConvertManager>getBean("typeConvertManager"))).toString((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.<String>checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("voteForIssue"), (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html("Vote for the issue"));
      builderContext.append("\"");
      builderContext.append(" class=\"disabled vote\"");
      builderContext.append(">+</div>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" title=\"");
    builderContext.append(HtmlStringUtil.html("Total votes"));
    builderContext.append("\"");
    // Builds the class list of the count div. "active" is added when either canVote or canUnvote
    // holds, and "you" when canUnvote holds. For example, canVote false and canUnvote true yields
    // "button active you". When neither holds, the result is "button " followed by a single space.
    builderContext.append(" class=\"button ");
    if (((IssueImpl)DnqUtils.<Entity>getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).canVote((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")) || ((IssueImpl)DnqUtils.<Entity>getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).canUnvote((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
      builderContext.append("active");
    }
    builderContext.append(" ");
    if (((IssueImpl)DnqUtils.<Entity>getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).canUnvote((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
      builderContext.append("you");
    }
    builderContext.append("\"");
    builderContext.append(">");
    // The count is the issue's "votes" primitive property read as an Integer, then HTML-escaped.
    builderContext.append(HtmlStringUtil.html(((Integer)PrimitiveAssociationSemantics.get((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "votes", Integer.class, null))));
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // The "–" control, titled "Take your vote back", is emitted only when canUnvote holds. It is
    // built the same way as the "+" control, with its own label for the ref path and the id.
    if (((IssueImpl)DnqUtils.<Entity>getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).canUnvote((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("unvoteForIssue"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager)(ServiceLocator.<TypeConvertManager>getBean("typeConvertManager"))).toString((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.<String>checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("unvoteForIssue"), (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html("Take your vote back"));
      builderContext.append("\"");
      builderContext.append(" class=\"disabled unvote\"");
      builderContext.append(">&ndash;</div>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // Appends an empty string and a newline, so the widget's markup ends with a blank line.
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
  }

  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * The vote argument is passed to voteUnvote unchanged: true when called from the vote click and
   * false from the unvote click.
   */
  public void doVote(boolean vote) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    // When the thread already has a session and it is the same one the executor holds, the work
    // runs in that session and the executor's prolog, start and epilog are skipped. Otherwise
    // prolog supplies the session, and epilog later receives that session in the finally block.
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
      // voteUnvote returns null on success and an error text otherwise, and that result picks the
      // branch below.
      String error = ((IssueImpl)DnqUtils.<Entity>getPersistentClassInstance((Entity)this.getTemplateParameters().get("issue"), "Issue")).voteUnvote(vote, (Entity)this.getTemplateParameters().get("issue"));
      if (error == null) {
        // On success the change is committed with intermediateCommit before the refresh response
        // for this component is queued.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
      } else {
        // On failure only the error message is queued. intermediateCommit is not called on this
        // path.
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, error, 3333));
      }
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw ((RuntimeException)ex);
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      // epilog runs only when prolog ran, so a session supplied by the caller is never closed
      // here.
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * With a current component in the builder, reuses that component's old child registered under
   * templateName, or else creates a new child under it. With no current component, creates a root
   * component named "Votes2". In every case the given parameters are set, replacing any held by a
   * reused component.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new Votes2_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new Votes2_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
