/*
 * Renders one linked issue as a container div that wraps a child issue view registered under the
 * name "vi". It keeps the view state in its template parameters: the issue, the search request,
 * the issue change, and two flags, descriptionExpanded and commentsExpanded. onEnter sets defaults
 * for the flags, doBeforeRender fills in a missing issue change, and renderTemplate writes the div
 * and builds the child with a copy of the same parameters. Client clicks and named method-call
 * events reach action methods that change a flag and then call refreshIssue or redrawIssue. Those
 * queue a refresh of this component and a script that updates the matching client-side list item.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.comments.CommentChange;
import jetbrains.charisma.smartui.comments.CommentsTitle2_HtmlTemplateComponent;
import jetbrains.charisma.smartui.issueDetailLevel2.IssueAttachmentCommentsDate_HtmlTemplateComponent;
import jetbrains.charisma.smartui.issueDetailLevel2.IssueProperties_HtmlTemplateComponent;
import jetbrains.charisma.smartui.issueDetailLevel2.ViewIssue_HtmlTemplateComponent;
import jetbrains.charisma.smartui.persistent.DetailLevelImpl;
import jetbrains.charisma.smartui.persistent.IssueChangeImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Every action method below runs its body through the executor from createExecutor. It opens its
 * own transaction only when the current thread does not already hold that executor's session.
 */
public class LinkedIssue_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Each constructor passes the action controller, the parent and the template name through to
   * TemplateComponent; the forms without a name use "LinkedIssue".
   */
  public LinkedIssue_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> paramMap) {
    super(null, parentTemplateComponent, templateName, paramMap);
  }

  public LinkedIssue_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public LinkedIssue_HtmlTemplateComponent(TemplateActionController actionController, String templateName, Map<String, Object> paramMap) {
    super(actionController, null, templateName, paramMap);
  }

  public LinkedIssue_HtmlTemplateComponent(TemplateActionController actionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> paramMap) {
    super(actionController, parentTemplateComponent, templateName, paramMap);
  }

  public LinkedIssue_HtmlTemplateComponent(Map<String, Object> paramMap) {
    super(null, null, "LinkedIssue", paramMap);
  }

  public LinkedIssue_HtmlTemplateComponent() {
    super(null, null, "LinkedIssue");
  }

  /**
   * Builds the "vi" child. An old child of that name is reused and given fresh parameters, and
   * otherwise a new one is created. With no current component, a parentless child is made and is
   * not registered anywhere. The build then recurses into the child.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> paramMap317566 = new StringHashMap<>();
    paramMap317566.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    // The casts to this class assume the current component is a LinkedIssue; the other lines read
    // the same map through the base type.
    paramMap317566.put("descriptionExpanded", ((Boolean) ((LinkedIssue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("descriptionExpanded")));
    paramMap317566.put("searchRequest", ((Entity) ((LinkedIssue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("searchRequest")));
    paramMap317566.put("issueChange", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueChange")));
    paramMap317566.put("commentsExpanded", ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("commentsExpanded")));
    TemplateComponent parent317566 = builderContext.getCurrentTemplateComponent();
    TemplateComponent component317566 = null;
    if (parent317566 != null) {
      String templateName = "vi";
      // Reusing the old child keeps its state across rebuilds and only replaces its parameters.
      component317566 = builderContext.getOldChildTemplateComponent(templateName);
      if (component317566 != null) {
        component317566.setTemplateParameters(paramMap317566);
      } else {
        component317566 = new ViewIssue_HtmlTemplateComponent(parent317566, templateName, paramMap317566);
      }
      parent317566.addChildTemplateComponent(component317566.getTemplateName(), component317566);
    } else {
      component317566 = new ViewIssue_HtmlTemplateComponent(paramMap317566);
    }

    TemplateComponent.buildComponentTree(component317566, builderContext);
  }

  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters params) {
  }

  /**
   * The first two handlers listen for clicks on widgets inside the child tree, found by the name
   * path vi, then vi/ip/iacd/ct. The rest bind events named "methodCall_<method>" to the method of
   * the same name.
   */
  protected void initEventHandlers() {
    TemplateEventHandler event317599 = new TemplateEventHandler(FakeTemplateComponent.getChild(this, "vi").getWidget("collapse").getEventName("click"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {

        // The click on "collapse" toggles the description. onEnter always leaves a non-null flag,
        // so unboxing it here does not fail.
        if ((Boolean)getTemplateParameters().get("descriptionExpanded")) {
          collapseDescription();
        } else {
          expandDescription();
        }
      }

    });
    addEventHandler(event317599);

    // The "toggleCommentsDiv" widget sits four levels down, in the comments title component
    // reached through vi, ip, iacd and ct.
    TemplateEventHandler event318624 = new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "vi"), "ip"), "iacd"), "ct").getWidget("toggleCommentsDiv").getEventName("click"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        toggleComments();;
      }

    });
    addEventHandler(event318624);

    TemplateEventHandler event319653 = new TemplateEventHandler(getEventPath("methodCall_getCommentsChangeHandler")) {
      @Override
      public void handle() {
        // The handler callback built here is discarded; only the call itself happens.
        getCommentsChangeHandler();
      }
    };
    addEventHandler(event319653);

    TemplateEventHandler event319890 = new TemplateEventHandler(getEventPath("methodCall_toggleComments")) {
      @Override
      public void handle() {
        toggleComments();
      }
    };
    addEventHandler(event319890);

    TemplateEventHandler event320119 = new TemplateEventHandler(getEventPath("methodCall_expandDescription")) {
      @Override
      public void handle() {
        expandDescription();
      }
    };
    addEventHandler(event320119);

    TemplateEventHandler event320349 = new TemplateEventHandler(getEventPath("methodCall_collapseDescription")) {
      @Override
      public void handle() {
        collapseDescription();
      }
    };
    addEventHandler(event320349);

    TemplateEventHandler event320579 = new TemplateEventHandler(getEventPath("methodCall_refreshIssue")) {
      @Override
      public void handle() {
        // Both event parameters are unboxed into refreshIssue's primitive booleans, so a null
        // value would fail here.
        refreshIssue(ControllerOperations.<Boolean>getEventParameter("__param__outlineLastAttachment", Boolean.class), ControllerOperations.<Boolean>getEventParameter("__param__focus", Boolean.class));
      }
    };
    addEventHandler(event320579);

    TemplateEventHandler event320811 = new TemplateEventHandler(getEventPath("methodCall_redrawIssue")) {
      @Override
      public void handle() {
        redrawIssue(ControllerOperations.<Boolean>getEventParameter("__param__focus", Boolean.class));
      }
    };
    addEventHandler(event320811);

    TemplateEventHandler event321085 = new TemplateEventHandler(getEventPath("methodCall_closeIssue")) {
      @Override
      public void handle() {
        closeIssue();
      }
    };
    addEventHandler(event321085);
  }

  /**
   * Every action method takes this executor, so it has to exist before any event is handled.
   */
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  /**
   * Fills issueChange only when the caller gave none. The value comes from the current user's
   * resident and the issue, so renderTemplate can pass a value on to the child.
   */
  protected void doBeforeRender(TBuilderContext builderContext) {
    if (EntityOperations.equals(((Entity)getTemplateParameters().get("issueChange")), null)) {
      getTemplateParameters().put("issueChange", IssueChangeImpl.getIssueChange(CurrentUserResidence.getResident(), ((Entity)getTemplateParameters().get("issue"))));
    }
  }

  /**
   * Defaults missing flags to false, because toggleComments, the collapse handler and
   * renderTemplate unbox them. The second pair of checks tests the same keys again and changes
   * nothing once the first pair has run.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("descriptionExpanded") == null) {
      getTemplateParameters().put("descriptionExpanded", false);
    }

    if (getTemplateParameters().get("commentsExpanded") == null) {
      getTemplateParameters().put("commentsExpanded", false);
    }
    if (((Boolean)getTemplateParameters().get("descriptionExpanded")) == null) {
      getTemplateParameters().put("descriptionExpanded", false);
    }

    if (((Boolean)getTemplateParameters().get("commentsExpanded")) == null) {
      getTemplateParameters().put("commentsExpanded", false);
    }

    // At the SUMMARY detail level comments are always shown collapsed. For example, if a caller
    // passes commentsExpanded=true and the search request's detailLevel is SUMMARY, the flag ends
    // up false.
    if (EntityOperations.equals(AssociationSemantics.getToOne(((Entity)getTemplateParameters().get("searchRequest")), "detailLevel"), DetailLevelImpl.SUMMARY)) {
      getTemplateParameters().put("commentsExpanded", false);
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from "issueContainer" and the issue. redrawIssue builds the same string
    // for its client-side selector, so the two must stay in step.
    String id = ParameterUtil.getParameterString("issueContainer", new Object[]{((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))});
    // Registered as the refresh target, so a later refresh of this component replaces this
    // element.
    setRefreshElementId(id);

    // When tryRenderHidden handles the render, nothing else is written and the child is not built.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("issueContainer", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
    builderContext.append("\" class=\"issueContainer ");
    // The class list is built piece by piece. An expanded, resolved issue gives "issueContainer
    // expand resolved", and an issue that is neither gives "issueContainer" followed by two
    // spaces.
    if (((Boolean)((LinkedIssue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("descriptionExpanded"))) {
      builderContext.append("expand");
    }
    builderContext.append(" ");
    // Resolution is asked of the persistent "Issue" class instance for this entity, passing the
    // entity in again.
    if (((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).isResolved(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
      builderContext.append("resolved");
    }
    builderContext.append("\">");

    // The child gets the same five parameters as in doBuildComponentTree, so both build paths hand
    // it identical state.
    Map<String, Object> paramMap319902 = new StringHashMap<>();
    paramMap319902.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    paramMap319902.put("descriptionExpanded", ((Boolean) ((LinkedIssue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("descriptionExpanded")));
    paramMap319902.put("searchRequest", ((Entity) ((LinkedIssue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("searchRequest")));
    paramMap319902.put("issueChange", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueChange")));
    paramMap319902.put("commentsExpanded", ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("commentsExpanded")));
    TemplateComponent parent319902 = builderContext.getCurrentTemplateComponent();
    TemplateComponent component319902 = null;
    if (parent319902 != null) {
      String templateName = "vi";
      component319902 = builderContext.getOldChildTemplateComponent(templateName);
      if (component319902 == null) {
        component319902 = new ViewIssue_HtmlTemplateComponent(parent319902, templateName, paramMap319902);
      } else {
        component319902.setTemplateParameters(paramMap319902);
      }
    } else {
      // Without a current component, the child is created with its default name and gets its
      // parameters afterwards.
      component319902 = new ViewIssue_HtmlTemplateComponent();
      component319902.setTemplateParameters(paramMap319902);
    }
    // "vi" is the key that redrawIssue, getCommentsChangeHandler and the event handler paths use
    // to reach this child.
    component319902.setRefName("vi");
    TemplateComponent parent = builderContext.getCurrentTemplateComponent();
    if (parent != null) {
      parent.addChildTemplateComponent(component319902.getTemplateName(), component319902);
    }
    TemplateComponent.buildTemplateComponent(component319902, builderContext);

    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Uses the wrapping shared by every action method here. If the thread's session is the
   * executor's session, the body runs inline and failures are rethrown, with checked ones wrapped
   * as RuntimeException. Otherwise it runs prolog, start, the body and then epilog in finally, and
   * on failure it passes the exception to handleException and throws DoNothingException.
   */
  public _FunctionTypes._void_P1_E0<? super CommentChange> getCommentsChangeHandler() {
    ITransactionExecutor exec = executor;;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = true;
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
      // The transaction covers only the creation of this callback. invoke runs whenever its holder
      // later calls it, outside this wrapping.
      return (_FunctionTypes._void_P1_E0<? super CommentChange>)new _FunctionTypes._void_P1_E0<CommentChange>() {

        public void invoke(CommentChange changeType) {
          switch (changeType) {
            case SUBMITED:
            case DELETED:
              // A submitted or deleted comment refreshes only the comments title component at
              // vi/ip/iacd/ct, not the whole issue. Any change type without a case here does
              // nothing.
              Widget.addCommandResponseSafe((CommentsTitle2_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueAttachmentCommentsDate_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueProperties_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((ViewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(LinkedIssue_HtmlTemplateComponent.this).get("vi")).get("ip")).get("iacd")).get("ct"), HtmlTemplate.refresh((CommentsTitle2_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueAttachmentCommentsDate_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueProperties_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((ViewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(LinkedIssue_HtmlTemplateComponent.this).get("vi")).get("ip")).get("iacd")).get("ct")));
              break;
            case CANCELED:
              // A cancelled comment toggles the comments flag, which also redraws the issue.
              toggleComments();
              break;
          }
        }

      }
      ;
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Flips commentsExpanded and redraws with focus. For example, false becomes true, and
   * refreshIssue(false, true) then emits selectItem(..., true, false, true) with the current
   * description flag first.
   */
  public void toggleComments() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = true;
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
      getTemplateParameters().put("commentsExpanded", !((Boolean)getTemplateParameters().get("commentsExpanded")));
      // refreshIssue applies the same session check, so when this method's session is the thread's
      // session it runs inside it and does not open another.
      refreshIssue(false, true);
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Unlike collapseDescription, expanding also touches the current user's issue change for this
   * issue before setting the flag.
   */
  private void expandDescription() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = true;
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
      // The touch happens first, so a failure here leaves the flag unchanged and no refresh is
      // queued.
      IssueChangeImpl.touch(CurrentUserResidence.getResident(), ((Entity)getTemplateParameters().get("issue")));

      getTemplateParameters().put("descriptionExpanded", true);
      refreshIssue(false, true);

    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Only clears the flag and redraws; the issue change is not touched.
   */
  private void collapseDescription() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = true;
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
      getTemplateParameters().put("descriptionExpanded", false);
      refreshIssue(false, true);

    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Redraws this issue and then tells the parent which issue was refreshed. The parent must be an
   * IssueLinksContent component or the cast fails.
   */
  public void refreshIssue(boolean outlineLastAttachment, final boolean focus) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = true;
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

      redrawIssue(focus);
      ((IssueLinksContent_HtmlTemplateComponent)getParentTemplateComponent()).issueRefreshed(((Entity)getTemplateParameters().get("issue")));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Queues the client update for this issue. The focus argument is unboxed by Boolean.toString
   * below, so it must not be null.
   */
  public void redrawIssue(final Boolean focus) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = true;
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
      // The child may not exist yet, so only an existing "vi" gets the current
      // descriptionExpanded; commentsExpanded is not copied here.
      if (((ViewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("vi")) != null) {
        ((ViewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("vi")).getTemplateParameters().put("descriptionExpanded", ((Boolean)getTemplateParameters().get("descriptionExpanded")));
      };
      // The refresh command is queued before the script built below.
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));

      final LinkedIssue_HtmlTemplateComponent thisTemplate = LinkedIssue_HtmlTemplateComponent.this;
      // Builds a one-statement script that finds or adds the list item by "#" plus the container
      // id and selects it. For example, with description expanded, comments collapsed and focus
      // true it ends in selectItem(true, false, false, true).
      String page = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        @Override
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("var item = charisma.smartui.App.APP.issuesList.addOrUpdateItem(\"#\" + \"");
          builderContext.append(ParameterUtil.getParameterString("issueContainer", new Object[]{((Entity)thisTemplate.getTemplateParameters().get("issue"))}));
          builderContext.append("\").selectItem(");
          builderContext.append(Boolean.toString(((Boolean)thisTemplate.getTemplateParameters().get("descriptionExpanded"))));
          builderContext.append(", ");
          builderContext.append(Boolean.toString(((Boolean)thisTemplate.getTemplateParameters().get("commentsExpanded"))));
          builderContext.append(", false, ");
          builderContext.append(Boolean.toString(focus));
          builderContext.append(");");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this);

      // The script is wrapped as an eval response and queued as a command, just after the refresh.
      final String content = ResponseFactory.getJsResponseFactory().getEvalResponse(page);
      addCommandResponse(content);
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Resets both flags and redraws without focus. Unlike refreshIssue, it does not notify the
   * parent component.
   */
  public void closeIssue() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = true;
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
      getTemplateParameters().put("descriptionExpanded", false);
      getTemplateParameters().put("commentsExpanded", false);
      redrawIssue(false);
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Factory used by parent templates. With a current component it reuses that component's old
   * child of the given name or creates one under it; with none it creates a standalone
   * "LinkedIssue". The given parameters replace any old ones in every case.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String name, Map<String, Object> paramsMap) {
    TemplateComponent parent = builderContext.getCurrentTemplateComponent();
    TemplateComponent component = null;
    if (parent != null) {
      component = builderContext.getOldChildTemplateComponent(name);
      if (component == null) {
        component = new LinkedIssue_HtmlTemplateComponent(parent, name);
      }
    } else {
      component = new LinkedIssue_HtmlTemplateComponent();
    }
    component.setTemplateParameters(paramsMap);
    return component;
  }

}
