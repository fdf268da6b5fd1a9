/*
 * Renders one issue as a div container and handles the browser actions on it. The "edit" template
 * parameter decides whether the container holds an EditIssue child under "ei" or a ViewIssue child
 * under "vi". The two children share the template parameter map, whose keys are issue,
 * issueChange, searchRequest, filterData and the flags descriptionExpanded, commentsExpanded,
 * historyExpanded and edit. onEnter fills in default flags and doBeforeRender fills in issueChange
 * before rendering, and renderTemplate and doBuildComponentTree then choose the child. Event
 * handlers call the action methods. Each action changes the flags and redraws through refreshIssue
 * or redrawIssue, which queue a refresh of this component plus a JavaScript call that syncs the
 * client issue list.
 */
package jetbrains.charisma.smartui.content;

import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.comments.CommentChange;
import jetbrains.charisma.smartui.comments.CommentsTitle2_HtmlTemplateComponent;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.inplaceIssueEdit.EditIssue_HtmlTemplateComponent;
import jetbrains.charisma.smartui.issueDetailLevel2.IssueAttachmentCommentsDate_HtmlTemplateComponent;
import jetbrains.charisma.smartui.issueDetailLevel2.IssueProperties_HtmlTemplateComponent;
import jetbrains.charisma.smartui.issueDetailLevel2.ViewIssue_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.attachment.AttachmentPanel_HtmlTemplateComponent;
import jetbrains.charisma.smartui.persistent.DetailLevelImpl;
import jetbrains.charisma.smartui.persistent.IssueChangeImpl;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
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
 * Template component for a single issue row. Its parent is expected to be an
 * IssueList_HtmlTemplateComponent, because refreshIssue casts getParentTemplateComponent() to that
 * type and would throw ClassCastException for any other parent.
 */
public class Issue_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Overload for a nested child: there is no action controller, and the parent supplies the
   * template name and parameters.
   */
  public Issue_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public Issue_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  /**
   * Overload for a top-level component that is driven by an action controller and has no parent.
   */
  public Issue_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public Issue_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * Standalone forms use the fixed template name "Issue"; the no-argument form leaves the
   * parameters to be set later, as getTemplateComponent does.
   */
  public Issue_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Issue", templateParameters);
  }
  public Issue_HtmlTemplateComponent() {
    super(null, null, "Issue");
  }

  /**
   * Wires browser events to the action methods below. The first three handlers build their event
   * names from a path of child template names, starting at "vi". These are the same names under
   * which renderTemplate and doBuildComponentTree register the view child, so changing a child
   * name there also changes which event reaches these handlers.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(
      FakeTemplateComponent.getChild(this, "vi").getWidget("collapse").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {

        // Unboxing the cast would throw NullPointerException if descriptionExpanded were missing;
        // onEnter gives it a default of false, so the toggle works on first use.
        if ((Boolean) getTemplateParameters().get("descriptionExpanded")) {
          collapseDescription();
        } else {
          expandDescription();
        }

      }
    }));
    // The comments toggle widget sits four levels down (vi, then ip, then iacd, then ct).
    // getCommentsChangeHandler walks the same path to refresh the comments title.
    addEventHandler(new TemplateEventHandler(
      FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "vi"), "ip"), "iacd"), "ct").getWidget("toggleCommentsDiv").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        toggleComments();
      }
    }));
    // After the state widget submits, this re-reads isResolved and adds or removes the "resolved"
    // CSS class on the container in the browser, so the styling follows the new state without
    // re-rendering the whole issue.
    addEventHandler(new TemplateEventHandler(
      FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "vi"), "ip"), "st").getWidget("issueState").getEventName("Submit"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        if (((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("issue"), "Issue")).isResolved((Entity) getTemplateParameters().get("issue"))) {
          // ContentBuilder turns the builder callback into a script string. For a container id X
          // the script is $(document.getElementById("X")).addClass("resolved"); and the else
          // branch emits the same script with removeClass.
          addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("$(document.getElementById(\"");
              // The id comes from the same ParameterUtil call that renderTemplate uses for the div
              // id, so the script finds the element this component rendered.
              builderContext.append(ParameterUtil.getParameterString("issueContainer", new Object[]{(Entity) getTemplateParameters().get("issue")}));
              builderContext.append("\")).addClass(\"resolved\");");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }, false, Issue_HtmlTemplateComponent.this)));
        } else {
          addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("$(document.getElementById(\"");
              builderContext.append(ParameterUtil.getParameterString("issueContainer", new Object[]{(Entity) getTemplateParameters().get("issue")}));
              builderContext.append("\")).removeClass(\"resolved\");");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }, false, Issue_HtmlTemplateComponent.this)));
        }
      }
    }));
    // Each "methodCall_" handler lets the client invoke the method with the same name. The return
    // values of the non-void methods are not sent back from these handlers.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_toggleEditMode")) {
      @Override
      public void handle() {
        toggleEditMode();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_getCommentsChangeHandler")) {
      @Override
      public void handle() {
        getCommentsChangeHandler();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_expandDescription")) {
      @Override
      public void handle() {
        expandDescription();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_collapseDescription")) {
      @Override
      public void handle() {
        collapseDescription();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_toggleComments")) {
      @Override
      public void handle() {
        toggleComments();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_refreshIssue")) {
      @Override
      public void handle() {
        // Both flags are read from the event parameters as Boolean. refreshIssue takes primitive
        // booleans, so a null value here would fail when it is unboxed.
        refreshIssue(ControllerOperations.<Boolean>getEventParameter("__param__outlineLastAttachment", Boolean.class), ControllerOperations.<Boolean>getEventParameter("__param__focus", Boolean.class));
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_redrawIssue")) {
      @Override
      public void handle() {
        // redrawIssue keeps focus boxed, but it later passes focus to Boolean.toString, which
        // unboxes it, so a missing __param__focus fails at that point instead.
        redrawIssue(ControllerOperations.<Boolean>getEventParameter("__param__focus", Boolean.class));
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_closeIssue")) {
      @Override
      public void handle() {
        closeIssue();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_refreshProperties")) {
      @Override
      public void handle() {
        refreshProperties();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_isPropertiesVisible")) {
      @Override
      public void handle() {
        isPropertiesVisible();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_onEditFinish")) {
      @Override
      public void handle() {
        onEditFinish();
      }
    });
  }
  /**
   * All action methods below use this executor. It decides whether an action runs inside the
   * thread's existing session or opens its own.
   */
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }
  /**
   * Looks up the current user's IssueChange for this issue, but only when the caller did not pass
   * one in. The view branch of renderTemplate then forwards it to the child.
   */
  protected void doBeforeRender(TBuilderContext builderContext) {
    if (EntityOperations.equals(((Entity) getTemplateParameters().get("issueChange")), null)) {
      getTemplateParameters().put("issueChange", IssueChangeImpl.getIssueChange(CurrentUserResidence.getResident(), ((Entity) getTemplateParameters().get("issue"))));
    }
  }
  /**
   * Defaults every flag to false so that the (Boolean) unboxing casts in rendering and in the
   * toggles never see null. A caller-supplied true is kept, for example edit=true opens the issue
   * directly in edit mode.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("descriptionExpanded") == null) {
      getTemplateParameters().put("descriptionExpanded", false);
    }
    if (getTemplateParameters().get("commentsExpanded") == null) {
      getTemplateParameters().put("commentsExpanded", false);
    }
    if (getTemplateParameters().get("historyExpanded") == null) {
      getTemplateParameters().put("historyExpanded", false);
    }
    if (getTemplateParameters().get("edit") == null) {
      getTemplateParameters().put("edit", false);
    }
    // After the defaults above these keys are always non-null, so these checks change nothing on a
    // normal entry.
    if ((Boolean) getTemplateParameters().get("descriptionExpanded") == null) {
      getTemplateParameters().put("descriptionExpanded", false);
    }
    if ((Boolean) getTemplateParameters().get("commentsExpanded") == null) {
      getTemplateParameters().put("commentsExpanded", false);
    }
    if ((Boolean) getTemplateParameters().get("historyExpanded") == null) {
      getTemplateParameters().put("historyExpanded", false);
    }
    // When the search request's detail level is SUMMARY, the comments are forced closed, even if
    // the caller passed commentsExpanded=true. This check runs after the defaults, so it overrides
    // them.
    if (EntityOperations.equals(AssociationSemantics.getToOne((Entity) getTemplateParameters().get("searchRequest"), "detailLevel"), DetailLevelImpl.SUMMARY)) {
      getTemplateParameters().put("commentsExpanded", false);
    }
    if ((Boolean) getTemplateParameters().get("edit") == null) {
      getTemplateParameters().put("edit", false);
    }
  }
  /**
   * Writes the outer div and then exactly one child, either the edit child or the view child.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    String id = ParameterUtil.getParameterString("issueContainer", new Object[]{(Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")});
    // Registers the container id as this component's refresh element id. It is the same id the
    // client scripts in this class look up by getElementById or "#".
    setRefreshElementId(id);
    // When tryRenderHidden reports true, the method returns early and writes neither the container
    // nor any child.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("issueContainer", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
    // The class list is assembled from three optional words, each separated by a fixed space. For
    // example, with descriptionExpanded=true, edit=false and a resolved issue the result is
    // class="issueContainer expand  resolved", with two spaces where "edit" was left out.
    builderContext.append("\" class=\"issueContainer ");
    if ((Boolean) ((Issue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("descriptionExpanded")) {
      builderContext.append("expand");
    }
    builderContext.append(" ");
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("edit")) {
      builderContext.append("edit");
    }
    builderContext.append(" ");
    if (((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isResolved((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
      builderContext.append("resolved");
    }
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Edit mode renders only the "ei" child. It receives the issue and the onEditFinish callback,
    // which leaves edit mode when the editor finishes.
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("edit")) {

      builderContext.appendIndent();
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters.put("onEditFinish", ((Issue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onEditFinish());
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent component;
      if (parentTemplateComponent != null) {
        String templateName = "ei";
        // If the previous render left a child under this name, that instance is reused and only
        // its parameters are replaced, so the child object survives across refreshes. Otherwise a
        // new child is created under this parent.
        component = builderContext.getOldChildTemplateComponent(templateName);
        if (component == null) {
          component = new EditIssue_HtmlTemplateComponent(parentTemplateComponent, templateName, childTemplateParameters);
        } else {
          component.setTemplateParameters(childTemplateParameters);
        }
      } else {
        component = new EditIssue_HtmlTemplateComponent();
        component.setTemplateParameters(childTemplateParameters);
      }
      component.setRefName("ei");
      TemplateComponent _parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (_parentTemplateComponent != null) {
        _parentTemplateComponent.addChildTemplateComponent(component.getTemplateName(), component);
      }
      // The child is registered with its parent before it is built, so later lookups through
      // getChildrenTemplateComponents(this).get("ei") find it.
      TemplateComponent.buildTemplateComponent(component, builderContext);
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters.put("issueChange", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueChange"));
      childTemplateParameters.put("searchRequest", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"));
      childTemplateParameters.put("filterData", (FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
      childTemplateParameters.put("descriptionExpanded", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded"));
      childTemplateParameters.put("commentsExpanded", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("commentsExpanded"));
      childTemplateParameters.put("onCommentsChange", ((Issue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getCommentsChangeHandler());
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent component;
      if (parentTemplateComponent != null) {
        String templateName = "vi";
        component = builderContext.getOldChildTemplateComponent(templateName);
        if (component == null) {
          component = new ViewIssue_HtmlTemplateComponent(parentTemplateComponent, templateName, childTemplateParameters);
        } else {
          component.setTemplateParameters(childTemplateParameters);
        }
      } else {
        component = new ViewIssue_HtmlTemplateComponent();
        component.setTemplateParameters(childTemplateParameters);
      }
      component.setRefName("vi");
      TemplateComponent _parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (_parentTemplateComponent != null) {
        _parentTemplateComponent.addChildTemplateComponent(component.getTemplateName(), component);
      }
      TemplateComponent.buildTemplateComponent(component, builderContext);
      builderContext.appendNewLine();
    }

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
  /**
   * Builds the same child choice as renderTemplate but emits no markup. Reuse works the same way
   * (old child under "ei" or "vi", parameters replaced), so the component tree matches the
   * rendered HTML and the event paths in initEventHandlers resolve against it.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("edit")) {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters.put("onEditFinish", ((Issue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onEditFinish());
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent component;
      if (parentTemplateComponent != null) {
        String templateName = "ei";
        component = builderContext.getOldChildTemplateComponent(templateName);
        if (component != null) {
          component.setTemplateParameters(childTemplateParameters);
        } else {
          component = new EditIssue_HtmlTemplateComponent(parentTemplateComponent, templateName, childTemplateParameters);
        }
        parentTemplateComponent.addChildTemplateComponent(component.getTemplateName(), component);
      } else {
        // Without a parent, the child is built with the parameter-taking constructor instead of
        // setting the parameters after construction as renderTemplate does.
        component = new EditIssue_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(component, builderContext);
    } else {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters.put("issueChange", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueChange"));
      childTemplateParameters.put("searchRequest", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"));
      childTemplateParameters.put("filterData", (FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
      childTemplateParameters.put("descriptionExpanded", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded"));
      childTemplateParameters.put("commentsExpanded", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("commentsExpanded"));
      childTemplateParameters.put("onCommentsChange", ((Issue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getCommentsChangeHandler());
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent component;
      if (parentTemplateComponent != null) {
        String templateName = "vi";
        component = builderContext.getOldChildTemplateComponent(templateName);
        if (component != null) {
          component.setTemplateParameters(childTemplateParameters);
        } else {
          component = new ViewIssue_HtmlTemplateComponent(parentTemplateComponent, templateName, childTemplateParameters);
        }
        parentTemplateComponent.addChildTemplateComponent(component.getTemplateName(), component);
      } else {
        component = new ViewIssue_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(component, builderContext);
    }
  }
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Enters or leaves edit mode for users who may update this issue. The access predicate asks the
   * issue's IssueImpl whether the UPDATE operation is allowed. The edit flag is flipped only after
   * checkAccess returns, and the issue is then redrawn with focus.
   */
  public void toggleEditMode() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    // This transaction preamble appears in every action method. If the thread's session is already
    // this executor's session, the call is nested inside another action (such as refreshIssue
    // called from here) and reuses that session. Otherwise prolog opens one, start begins it and
    // epilog in finally closes it.
    if (tran == null || !(tran == exec.getSession())) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {
        public Boolean invoke() {
          return ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("issue"), "Issue")).isAccessible(OperationImpl.UPDATE.get(), (Entity) getTemplateParameters().get("issue"));
        }
      }, "You have no access rights to edit this issue.");
      getTemplateParameters().put("edit", !(Boolean) getTemplateParameters().get("edit"));
      refreshIssue(false, true);
    } catch (Throwable t) {
      if (useExec) {
        exec.handleException(t);
        throw new DoNothingException();
      } else if (t instanceof RuntimeException) {
        throw (RuntimeException)t;
      } else {
        throw new RuntimeException(t);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }
  /**
   * Returns the callback that the view child calls when a comment changes. The transaction
   * preamble covers only the creation of the callback, not its later runs.
   */
  public _FunctionTypes._void_P1_E0<? super CommentChange> getCommentsChangeHandler() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || !(tran == exec.getSession())) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      return new _FunctionTypes._void_P1_E0<CommentChange>() {
        public void invoke(CommentChange change) {
          // For SUBMITED and DELETED, the callback queues a refresh of the comments title, which
          // it reaches by the path vi, ip, iacd, ct. For CANCELED it calls toggleComments, which
          // flips commentsExpanded and redraws the issue.
          switch (change) {
            case SUBMITED:
              // Each step of this lookup casts the child found under a name to its component type.
              // A different child type or name at any level would make the cast or the next lookup
              // fail.
              Widget.addCommandResponseSafe(((CommentsTitle2_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((IssueAttachmentCommentsDate_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((IssueProperties_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((ViewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_HtmlTemplateComponent.this).get("vi"))).get("ip"))).get("iacd"))).get("ct")), HtmlTemplate.refresh(((CommentsTitle2_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((IssueAttachmentCommentsDate_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((IssueProperties_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((ViewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_HtmlTemplateComponent.this).get("vi"))).get("ip"))).get("iacd"))).get("ct"))));
              break;
            case CANCELED:
              toggleComments();
              break;
            case DELETED:
              Widget.addCommandResponseSafe(((CommentsTitle2_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((IssueAttachmentCommentsDate_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((IssueProperties_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((ViewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_HtmlTemplateComponent.this).get("vi"))).get("ip"))).get("iacd"))).get("ct")), HtmlTemplate.refresh(((CommentsTitle2_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((IssueAttachmentCommentsDate_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((IssueProperties_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((ViewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_HtmlTemplateComponent.this).get("vi"))).get("ip"))).get("iacd"))).get("ct"))));
              break;
          }
        }
      };
    } catch (Throwable t) {
      if (useExec) {
        exec.handleException(t);
        throw new DoNothingException();
      } else if (t instanceof RuntimeException) {
        throw (RuntimeException)t;
      } else {
        throw new RuntimeException(t);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }
  /**
   * Opens the description. Before doing so, it records through IssueChangeImpl.touch that the
   * current user has viewed this issue.
   */
  private void expandDescription() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || !(tran == exec.getSession())) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // Any enclosing transient session is suspended so that the touch runs in its own session
      // named "expandDescription_0". That session is committed before the outer session resumes,
      // so a later failure in the redraw does not undo the touch.
      TransientStoreSession superSession = DnqUtils.getCurrentTransientSession();
      if (superSession != null) {
        TransientStoreUtil.suspend(superSession);
      }
      try {
        TransientStoreSession ts = DnqUtils.beginTransientSession("expandDescription_0", true);
        try {
          IssueChangeImpl.touch(CurrentUserResidence.getResident(), ((Entity) getTemplateParameters().get("issue")));
        } catch (Throwable t) {
          TransientStoreUtil.abort((Throwable)t, ts);
          throw new RuntimeException("Actual throws is inside about.");
        } finally {
          TransientStoreUtil.commit(ts);
        }
      } finally {
        if (superSession != null) {
          DnqUtils.resumeTransientSession(superSession);
        }
      }
      // The flag is set only after the touch block has finished, and refreshIssue then redraws the
      // issue with focus.
      getTemplateParameters().put("descriptionExpanded", true);
      refreshIssue(false, true);
    } catch (Throwable t) {
      if (useExec) {
        exec.handleException(t);
        throw new DoNothingException();
      } else if (t instanceof RuntimeException) {
        throw (RuntimeException)t;
      } else {
        throw new RuntimeException(t);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }
  /**
   * Closes the description. Unlike expandDescription, it records nothing about the issue and only
   * clears the flag and redraws with focus.
   */
  private void collapseDescription() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || !(tran == exec.getSession())) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      getTemplateParameters().put("descriptionExpanded", false);
      refreshIssue(false, true);
    } catch (Throwable t) {
      if (useExec) {
        exec.handleException(t);
        throw new DoNothingException();
      } else if (t instanceof RuntimeException) {
        throw (RuntimeException)t;
      } else {
        throw new RuntimeException(t);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }
  /**
   * Flips commentsExpanded and redraws. It passes focus=false, which ends up as the fourth
   * argument of the client's selectItem call.
   */
  public void toggleComments() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || !(tran == exec.getSession())) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      getTemplateParameters().put("commentsExpanded", !(Boolean) getTemplateParameters().get("commentsExpanded"));
      refreshIssue(false, false);
    } catch (Throwable t) {
      if (useExec) {
        exec.handleException(t);
        throw new DoNothingException();
      } else if (t instanceof RuntimeException) {
        throw (RuntimeException)t;
      } else {
        throw new RuntimeException(t);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }
  /**
   * Redraws this issue and then tells the parent list that the issue was refreshed. When
   * outlineLastAttachment is true, it first sets the attachment panel's template variable
   * "outlineLast" to true.
   */
  public void refreshIssue(boolean outlineLastAttachment, boolean focus) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || !(tran == exec.getSession())) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      if (outlineLastAttachment) {
        // The panel is chosen by the current mode. In edit mode it is "atch" under "ei"; otherwise
        // it is "atchs" under "vi", and only when the description is expanded. A collapsed view
        // sets no variable.
        if ((Boolean) getTemplateParameters().get("edit")) {
          ((AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((EditIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ei"))).get("atch")).getTemplateVariables().put("outlineLast", true);
        } else if ((Boolean) getTemplateParameters().get("descriptionExpanded")) {
          ((AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((ViewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("vi"))).get("atchs")).getTemplateVariables().put("outlineLast", true);
        }
      }
      // The redraw comes before issueRefreshed, so the parent is notified after this component's
      // refresh has been queued.
      redrawIssue(focus);
      ((IssueList_HtmlTemplateComponent) getParentTemplateComponent()).issueRefreshed(((Entity) getTemplateParameters().get("issue")));
    } catch (Throwable t) {
      if (useExec) {
        exec.handleException(t);
        throw new DoNothingException();
      } else if (t instanceof RuntimeException) {
        throw (RuntimeException)t;
      } else {
        throw new RuntimeException(t);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }
  /**
   * Queues a full refresh of this component and then a script that updates this issue's entry in
   * the client list.
   */
  public void redrawIssue(Boolean focus) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || !(tran == exec.getSession())) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // The view child is missing in some cases, for example when the issue was last built in edit
      // mode, so the child's descriptionExpanded is updated only when the child exists.
      if ((ViewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("vi") != null) {
        ((ViewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("vi")).getTemplateParameters().put("descriptionExpanded", (Boolean) getTemplateParameters().get("descriptionExpanded"));
      }
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
      // For container id X, descriptionExpanded=true, commentsExpanded=false, edit=false and
      // focus=true, the script is var item =
      // charisma.smartui.App.APP.issuesList.addOrUpdateItem("#" + "X").selectItem(true, false,
      // false, true); and the flag order must match the client function's parameters.
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("var item = charisma.smartui.App.APP.issuesList.addOrUpdateItem(\"#\" + \"");
          builderContext.append(ParameterUtil.getParameterString("issueContainer", new Object[]{(Entity) getTemplateParameters().get("issue")}));
          builderContext.append("\").selectItem(");
          builderContext.append(Boolean.toString(((Boolean) getTemplateParameters().get("descriptionExpanded"))));
          builderContext.append(", ");
          builderContext.append(Boolean.toString(((Boolean) getTemplateParameters().get("commentsExpanded"))));
          builderContext.append(", ");
          builderContext.append(Boolean.toString(((Boolean) getTemplateParameters().get("edit"))));
          builderContext.append(", ");
          builderContext.append(Boolean.toString(focus));
          builderContext.append(");");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, Issue_HtmlTemplateComponent.this)));
    } catch (Throwable t) {
      if (useExec) {
        exec.handleException(t);
        throw new DoNothingException();
      } else if (t instanceof RuntimeException) {
        throw (RuntimeException)t;
      } else {
        throw new RuntimeException(t);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }
  /**
   * Resets all four flags, including leaving edit mode, and redraws without focus. It calls
   * redrawIssue directly, so unlike refreshIssue it neither notifies the parent list nor outlines
   * an attachment.
   */
  public void closeIssue() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || !(tran == exec.getSession())) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      getTemplateParameters().put("descriptionExpanded", false);
      getTemplateParameters().put("commentsExpanded", false);
      getTemplateParameters().put("historyExpanded", false);
      getTemplateParameters().put("edit", false);
      redrawIssue(false);
    } catch (Throwable t) {
      if (useExec) {
        exec.handleException(t);
        throw new DoNothingException();
      } else if (t instanceof RuntimeException) {
        throw (RuntimeException)t;
      } else {
        throw new RuntimeException(t);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }
  /**
   * Re-renders only the properties child, found under "ip" inside "vi", instead of the whole
   * issue. At SUMMARY detail level nothing is queued.
   */
  public void refreshProperties() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || !(tran == exec.getSession())) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      if (!(EntityOperations.equals(((SearchRequestImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("searchRequest")), "SearchRequest")).getDetailLevel(((Entity) getTemplateParameters().get("searchRequest"))), DetailLevelImpl.SUMMARY))) {
        Widget.addCommandResponseSafe(((IssueProperties_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((ViewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("vi"))).get("ip")), HtmlTemplate.refresh(((IssueProperties_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((ViewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("vi"))).get("ip"))));
      }
    } catch (Throwable t) {
      if (useExec) {
        exec.handleException(t);
        throw new DoNothingException();
      } else if (t instanceof RuntimeException) {
        throw (RuntimeException)t;
      } else {
        throw new RuntimeException(t);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }
  /**
   * Returns false exactly when the search request's detail level is SUMMARY, and true at any other
   * level. This is the same condition under which refreshProperties skips its refresh.
   */
  public boolean isPropertiesVisible() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || !(tran == exec.getSession())) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      if (EntityOperations.equals(((SearchRequestImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("searchRequest")), "SearchRequest")).getDetailLevel(((Entity) getTemplateParameters().get("searchRequest"))), DetailLevelImpl.SUMMARY)) {
        return false;
      }
      return true;
    } catch (Throwable t) {
      if (useExec) {
        exec.handleException(t);
        throw new DoNothingException();
      } else if (t instanceof RuntimeException) {
        throw (RuntimeException)t;
      } else {
        throw new RuntimeException(t);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }
  /**
   * Returns the callback that renderTemplate hands to the edit child. The callback ignores its
   * submit argument, so both submitting and cancelling toggle edit mode off, given that it was on.
   * Because it goes through toggleEditMode, the UPDATE access check runs again.
   */
  public _FunctionTypes._void_P1_E0<? super Boolean> onEditFinish() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || !(tran == exec.getSession())) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      final Issue_HtmlTemplateComponent t = this;
      return new _FunctionTypes._void_P1_E0<Boolean>() {
        public void invoke(Boolean submit) {
          t.toggleEditMode();
        }
      };
    } catch (Throwable t) {
      if (useExec) {
        exec.handleException(t);
        throw new DoNothingException();
      } else if (t instanceof RuntimeException) {
        throw (RuntimeException)t;
      } else {
        throw new RuntimeException(t);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Static factory used when a parent template embeds this component. Under a current parent, it
   * reuses the previous child with the same template name if one exists and otherwise creates a
   * new child. In every case the given parameters replace the old ones before the component is
   * returned.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent component;
    TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (parentTemplateComponent != null) {
      component = builderContext.getOldChildTemplateComponent(templateName);
      if (component == null) {
        component = new Issue_HtmlTemplateComponent(parentTemplateComponent, templateName);
      }
    } else {
      component = new Issue_HtmlTemplateComponent();
    }
    component.setTemplateParameters(templateParameters);
    return component;
  }
}
