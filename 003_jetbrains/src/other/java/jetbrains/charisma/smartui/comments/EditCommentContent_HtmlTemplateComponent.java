/*
 * Renders an inline editor for an issue comment and handles its actions: a panel with a textarea
 * bound to a CommentWrapper, a settings child "cs", Save and Cancel links, and a preview child
 * "cp". onEnter builds the wrapper from the "comment" parameter and its issue and stores it as
 * template variable "wrapper", which renderTemplate and doBuildComponentTree then pass to both
 * children. Typing in the textarea and clicking the settings checkbox re-render the preview. Save
 * calls intermediateCommit on the current transient session and Cancel does not; both then call
 * toggleEdit on the parent, which must be a CommentText_HtmlTemplateComponent.
 */
package jetbrains.charisma.smartui.comments;

import com.jetbrains.teamsys.core.util.StringHashMap;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;

import java.util.Map;

import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.LongTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class EditCommentContent_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Constructors only forward to TemplateComponent; a null controller or parent means the
   * component is attached through the other argument instead.
   */
  public EditCommentContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public EditCommentContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public EditCommentContent_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public EditCommentContent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The two constructors without a template name use the fixed name "EditCommentContent", the same
   * name getTemplateComponent does not assume, since it takes the name from its caller.
   */
  public EditCommentContent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EditCommentContent", templateParameters);
  }

  public EditCommentContent_HtmlTemplateComponent() {
    super(null, null, "EditCommentContent");
  }

  /**
   * Widget names used here ("submitButton", "cancelButton", "textEditArea") are the same strings
   * renderTemplate passes to getRefPath and getFullLabeledInputName, so a rename has to be made in
   * both places.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("submitButton").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        submit();
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("cancelButton").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        cancel();
      }
    }));
    // Each change of the textarea's value looks up the child registered under ref name "cp" and
    // queues a refresh of it, so the preview follows the text being typed; the child is fetched
    // twice, once as the response target and once as the refresh argument.
    addEventHandler(new TemplateEventHandler(getWidget("textEditArea").getEventName("valuechange"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe(((CommentPreview_HtmlTemplateComponent) getChildrenTemplateComponents(EditCommentContent_HtmlTemplateComponent.this).get("cp")), HtmlTemplate.refresh(((CommentPreview_HtmlTemplateComponent) getChildrenTemplateComponents(EditCommentContent_HtmlTemplateComponent.this).get("cp"))));
      }
    }));
    // The preview checkbox is a widget of the settings child, reached through
    // FakeTemplateComponent.getChild with ref name "cs", and clicking it refreshes the "cp"
    // preview the same way a text change does.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "cs").getWidget("previewCommentCheckbox").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe(((CommentPreview_HtmlTemplateComponent) getChildrenTemplateComponents(EditCommentContent_HtmlTemplateComponent.this).get("cp")), HtmlTemplate.refresh(((CommentPreview_HtmlTemplateComponent) getChildrenTemplateComponents(EditCommentContent_HtmlTemplateComponent.this).get("cp"))));
      }
    }));
    // Named event paths let submit and cancel be triggered by method-call events as well as by the
    // two button clicks; the private submit is reachable only through these handlers.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_submit")) {
      public void handle() {
        submit();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_cancel")) {
      public void handle() {
        cancel();
      }
    });
  }

  /**
   * submit and cancel read this executor through the inherited field, so every action of this
   * component runs under a LongTransactionExecutor.
   */
  protected void createExecutor() {
    executor = new LongTransactionExecutor();
  }

  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  /**
   * Requires template parameter "comment" to be an Entity whose persistent class is IssueComment;
   * getIssue resolves the issue it belongs to. The wrapper is created here on entry and is the
   * object every later read and write of the text goes through.
   */
  protected void onEnter() {
    getTemplateVariables().put("wrapper", new CommentWrapper(((Entity) getTemplateParameters().get("comment")), ((IssueCommentImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("comment"), "IssueComment")).getIssue(((Entity) getTemplateParameters().get("comment")))));
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The panel's id comes from the labeled input name of "commentTextEditor" and is also set as
    // the refresh element id, so a refresh of this component targets the outer div emitted below.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commentTextEditor")});
    setRefreshElementId(id);
    // When tryRenderHidden reports it has handled the output, nothing of the panel, its children
    // or its script is emitted.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    // The cn attribute carries the ref path and the id is HTML-escaped after checkId; the same
    // pair of attributes is written for the textarea and both buttons.
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commentTextEditor"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commentTextEditor"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel addComment\"");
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
    builderContext.append("<td colspan=\"2\" class=\"jt-tbl-north\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The textarea's name and id both derive from "textEditArea", and the same name string is
    // passed to registerInputValue below, which ties the posted value to this field.
    builderContext.append("<textarea");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("textEditArea"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("textEditArea"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("textEditArea"))));
    builderContext.append("\"");
    builderContext.append(" cols=\"");
    builderContext.append(HtmlStringUtil.html(30));
    builderContext.append("\"");
    builderContext.append(" rows=\"");
    builderContext.append(HtmlStringUtil.html(10));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input commentArea\"");
    builderContext.append(">");
    // The textarea shows the wrapper's current text, HTML-escaped. registerInputValue binds it to
    // the field name with a populator, so when the form value comes back the populator writes it
    // into the wrapper: for example, if the user types "Fixed", populate calls setText("Fixed") on
    // the same wrapper that submit later commits.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue((BoundValue) BoundValue.create(((CommentWrapper) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("wrapper")).getText(), new ValuePopulator() {
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        // The raw BoundValue is assigned to a typed variable so getParameterValue can return the
        // posted parameter as a String.
        BoundValue<String> typedValue = boundValue;
        (((CommentWrapper) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("wrapper"))).setText(typedValue.getParameterValue(String.class));
      }
    }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("textEditArea")), false)));
    builderContext.append("</textarea>");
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
    builderContext.append("<td class=\"jt-tbl-center commentSettingsR\">");
    {
      // The settings child receives the same wrapper instance plus showSettings set to true, so
      // settings it edits act on the comment being edited here.
      Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
      childTemplateParameters.put("wrapper", (CommentWrapper) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("wrapper"));
      childTemplateParameters.put("showSettings", true);
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        // With a current component, a child named "cs" left over from the previous render is
        // reused and only its parameters are replaced, keeping its state across re-renders;
        // otherwise a new child is created under this parent. Without a current component, a
        // parentless child is built and given the parameters afterwards.
        if (currentTemplateComponent != null) {
          String childTemplateName = "cs";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new CommentSettings_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new CommentSettings_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        // Ref name "cs" is what FakeTemplateComponent.getChild uses in initEventHandlers to find
        // the preview checkbox.
        childTemplateComponent.setRefName("cs");
        {
          TemplateComponent currentTemplateComponent_ = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent_ != null) {
            // Registering the child under its template name lets the next render find it again
            // through getOldChildTemplateComponent.
            currentTemplateComponent_.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
        }
        {
          final TBuilderContext builderContext_ = builderContext;
          // The child is built into the same builder context, so its markup lands inside this
          // table cell.
          buildTemplateComponent(childTemplateComponent, builderContext_);
        }
      }
    }
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Save and Cancel are links with href javascript:void(0); they act only through the click
    // handlers wired in initEventHandlers.
    builderContext.append("<td class=\"jt-tbl-east commentButtonsR\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<ul class=\"buttons\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<li>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("submitButton"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("submitButton"))));
    builderContext.append("\"");
    builderContext.append(" class=\"submitButton\"");
    builderContext.append(" href=\"javascript:void(0)\">Save</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancelButton"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancelButton"))));
    builderContext.append("\"");
    builderContext.append(" class=\"cancelButton\"");
    builderContext.append(" href=\"javascript:void(0)\">Cancel</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ul>");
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
    builderContext.append("<td colspan=\"2\" class=\"jt-tbl-south south\">");
    {
      // The preview child gets only the wrapper, so it shows the same text the textarea edits; its
      // ref name "cp" is the key the refresh handlers look up.
      Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
      childTemplateParameters.put("wrapper", (CommentWrapper) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("wrapper"));
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "cp";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new CommentPreview_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new CommentPreview_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        childTemplateComponent.setRefName("cp");
        {
          TemplateComponent currentTemplateComponent_ = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent_ != null) {
            currentTemplateComponent_.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
        }
        {
          final TBuilderContext builderContext_ = builderContext;
          buildTemplateComponent(childTemplateComponent, builderContext_);
        }
      }
    }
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
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // Script emitted into the JavaScript content block focuses the textarea when the panel
    // appears; the widget id is escaped as a string literal before being placed in the script.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("textEditArea").getWidgetId()));
    builderContext.append("\", []).focus();");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
  }

  /**
   * Builds the same two children, "cs" and "cp", with the same parameters as renderTemplate but
   * without writing any HTML, so the component tree and its event targets exist even when markup
   * is not produced; changes to children in one method have to be mirrored in the other.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    {
      Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
      childTemplateParameters.put("wrapper", (CommentWrapper) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("wrapper"));
      childTemplateParameters.put("showSettings", true);
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "cs";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new CommentSettings_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          // The child is added to this component whether it was reused or newly created, mirroring
          // the registration done during rendering.
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new CommentSettings_HtmlTemplateComponent(childTemplateParameters);
        }
        {
          final TBuilderContext builderContext_ = builderContext;
          TemplateComponent.buildComponentTree(childTemplateComponent, builderContext_);
        }
      }
    }
    {
      Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
      childTemplateParameters.put("wrapper", (CommentWrapper) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("wrapper"));
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "cp";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new CommentPreview_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new CommentPreview_HtmlTemplateComponent(childTemplateParameters);
        }
        {
          final TBuilderContext builderContext_ = builderContext;
          TemplateComponent.buildComponentTree(childTemplateComponent, builderContext_);
        }
      }
    }
  }

  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * The text typed by the user has already reached the wrapper through the bound value's
   * populator, so this method only has to commit and leave edit mode.
   */
  private void submit() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    // If this thread is already inside the executor's session, that session is reused and this
    // method neither starts nor ends a transaction; otherwise prolog opens one and this method
    // owns start, error handling and epilog.
    if ((tran != null) && (tran == exec.getSession())) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // intermediateCommit flushes the wrapper's changes through the current transient session
      // while leaving it open, and only after it succeeds is the parent switched out of edit mode.
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      ((CommentText_HtmlTemplateComponent) getParentTemplateComponent()).toggleEdit();
    } catch (Throwable ex) {
      // When this method owns the transaction, the executor handles the failure and a
      // DoNothingException is thrown; otherwise the error is rethrown as is, or wrapped if it is
      // checked.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw ((RuntimeException) ex);
      }
      throw new RuntimeException(ex);
    } finally {
      // epilog runs only when prolog ran, and receives the session prolog returned.
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Uses the same transaction handling as submit but commits nothing, so leaving edit mode here
   * does not persist text held in the wrapper.
   */
  public void cancel() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if ((tran != null) && (tran == exec.getSession())) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      ((CommentText_HtmlTemplateComponent) getParentTemplateComponent()).toggleEdit();
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw ((RuntimeException) ex);
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Reuses the previous render's child with the given name under the current component, or creates
   * a new one; in every case the parameters are set afterwards, replacing any a reused component
   * already had.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new EditCommentContent_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new EditCommentContent_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
