/*
 * Renders and drives an "Add Comment" form for one issue, given as the template parameter "issue".
 * On entry it loads the current user's draft comment for that issue into a CommentWrapper held as
 * the template variable "draftWrapper". The textarea binding, the settings child "cs" and the
 * preview child "acp" all share that one wrapper instance. renderTemplate writes the HTML and
 * builds both children, and doBuildComponentTree builds the same children without writing markup.
 * Event handlers refresh the preview or report a cancel to the optional "onCommentsChange"
 * callback, and save and refreshCommentPreview run their work through the component's transaction
 * executor.
 */
package jetbrains.charisma.smartui.comments;

import com.jetbrains.teamsys.core.util.StringHashMap;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.DraftCommentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.PermissionImpl;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class AddComment_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Each constructor only picks which of action controller, parent component and template name
   * reach the superclass; a missing one is passed as null.
   */
  public AddComment_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public AddComment_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public AddComment_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public AddComment_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Used when there is no parent or controller; the template name is fixed to "AddComment", as it
   * is in the no-argument constructor.
   */
  public AddComment_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "AddComment", templateParameters);
  }

  public AddComment_HtmlTemplateComponent() {
    super(null, null, "AddComment");
  }

  /**
   * Registers five handlers: three bound to widget events (preview checkbox, textarea value
   * change, cancel link) and two bound to named method-call events that the client can fire.
   */
  protected void initEventHandlers() {
    
    // The checkbox belongs to the child "cs", so its event name is reached through
    // FakeTemplateComponent.getChild rather than this component's own widgets. A click queues a
    // refresh of the child "acp" directly, without the executor wrapping that
    // refreshCommentPreview adds.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "cs").getWidget("previewCommentCheckbox").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe((CommentPreview_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(AddComment_HtmlTemplateComponent.this).get("acp"), HtmlTemplate.refresh((CommentPreview_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(AddComment_HtmlTemplateComponent.this).get("acp")));
      }
    }));
    
    // A textarea value change goes through refreshCommentPreview, so the preview refresh runs
    // inside a session from this component's executor.
    addEventHandler(new TemplateEventHandler(getWidget("commentTextarea").getEventName("valuechange"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        refreshCommentPreview();
      }
    }));
    
    addEventHandler(new TemplateEventHandler(getWidget("closeCommentsLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The callback parameter is optional; when it is absent, clicking Cancel does nothing on
        // the server side.
        if (((_FunctionTypes._void_P1_E0<? super CommentChange>)getTemplateParameters().get("onCommentsChange")) != null) {
          ((_FunctionTypes._void_P1_E0<? super CommentChange>)getTemplateParameters().get("onCommentsChange")).invoke(CommentChange.CANCELED);
        }
      }
    }));
    
    // The text to save arrives as the event parameter "__param__text" and is passed straight to
    // save, which writes it into the draft wrapper itself.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_save")) {
      public void handle() {
        AddComment_HtmlTemplateComponent.this.save(ControllerOperations.getEventParameter("__param__text", String.class));
      }
    });
    
    // Lets the client request a preview refresh by name, through the same path the textarea change
    // handler uses.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_refreshCommentPreview")) {
      public void handle() {
        AddComment_HtmlTemplateComponent.this.refreshCommentPreview();
      }
    });
  }

  /**
   * save and refreshCommentPreview read this executor to decide whether to join the thread's
   * current session or open and close their own.
   */
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  protected void doBeforeRender(final TBuilderContext builderContext) {
  }

  /**
   * Runs when the component is entered, before rendering, and sets up the state that the render
   * and action methods read.
   */
  protected void onEnter() {
    // The parameter is later cast to Boolean and unboxed in renderTemplate and save, so a missing
    // value would throw a NullPointerException; defaulting it to false avoids that and hides the
    // Cancel link.
    if (getTemplateParameters().get("scrollable") == null) {
      getTemplateParameters().put("scrollable", false);
    }
    // Reset to false on every entry, so a re-entered component starts with this flag off.
    getTemplateVariables().put("previewComment", false);
    // Wrap the current user's draft comment for this issue, if any
    getTemplateVariables().put("draftWrapper", new CommentWrapper(
      QueryOperations.getFirst(
        new TreeKeepingEntityIterable(
          new StaticTypedIterableDecorator("DraftComment", AssociationSemantics.getToMany(CurrentUserResidence.getResident(), "draftComments")),
          "DraftComment",
          new QueryTree.LinkEqual("issue", (Entity)getTemplateParameters().get("issue"))
        )
      ), (Entity)getTemplateParameters().get("issue"))
    );
  }

  /**
   * Writes the outer div, the wiki help note, the label and textarea, optional focus script, then
   * a panel table holding the "cs" child, the buttons and the "acp" child, in that order.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The element id is the "id" parameter when given, else the labeled input name "newComment";
    // registering it as the refresh element lets a refresh replace this whole div.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newComment"));
    setRefreshElementId(id);
    // When tryRenderHidden reports true, the method returns before writing any markup, and neither
    // child component is built on that path.
    if (tryRenderHidden(rootMap, builderContext, id)) return;
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("newComment"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newComment"))));
    builderContext.append("\"");
    builderContext.append(" class=\"addComment\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<span class=\"issueWikiHelp\">You can use <a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("wikiHelp"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("wikiHelp"))));
    builderContext.append("\"");
    builderContext.append(" target=\"_blank\" href=\"");
    // The link opens the WikiHelpWrapper template with an empty parameter string in a new browser
    // tab.
    builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("WikiHelpWrapper", "")));
    builderContext.append("\">wiki markup</a> in description</span>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commentTextareaLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commentTextareaLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // The label's for attribute uses the same id derivation as the textarea's id below ("id"
    // parameter, else the labeled name "commentTextarea"), so the two match.
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commentTextarea")));
    builderContext.append("\">Add Comment</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<textarea");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commentTextarea"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commentTextarea"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commentTextarea"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input commentArea\"");
    builderContext.append(">");
    // The textarea content is a registered bound value that starts as the wrapper's current text.
    // When bindings are populated, the ValuePopulator reads the posted parameter as a String and
    // writes it back into the same wrapper through setText, and the initial value is HTML-escaped
    // before output.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((CommentWrapper)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("draftWrapper")).getText(), new ValuePopulator() {
      public void populate(BoundValue bv, ITemplateComponentProvider provider) {
        BoundValue<String> value = (BoundValue<String>)bv;
        ((CommentWrapper)provider.getCurrentTemplateComponent().getTemplateVariables().get("draftWrapper")).setText(value.getParameterValue(String.class));
      }
    }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commentTextarea")), false)));
    builderContext.append("</textarea>");
    builderContext.appendNewLine();
    // Only when a "replyTo" entity is given does this emit script into the
    // "__JAVASCRIPT_CONTENT__" block that looks up the textarea widget by id, scrolls it into view
    // and focuses it.
    if (!(EntityOperations.equals((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("replyTo"), (Entity)null))) {
      builderContext.appendIndent();
      builderContext.appendIndent();
      builderContext.appendNewLine();
      builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
      builderContext.appendIndent();
      builderContext.append("var commentTextarea = $(cr.findGlobal(\"");
      // The widget id is passed through stringLiteral so it is written as a JavaScript string
      // literal inside the findGlobal call.
      builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("commentTextarea").getWidgetId()));
      builderContext.append("\", []));");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("commentTextarea.scrollTo();");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("commentTextarea.focus();");
      builderContext.appendNewLine();
      builderContext.endContentBlock();
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-panel previewPanel\"");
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
    builderContext.append("<td class=\"jt-tbl-center commentSettingsR\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The settings child gets the shared wrapper and "showSettings", which is true only when the
    // current user is not a guest.
    Map<String, Object> childTemplateParameters = new StringHashMap<>();
    childTemplateParameters.put("wrapper", (CommentWrapper)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("draftWrapper"));
    childTemplateParameters.put("showSettings", !(((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident())));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      // Reusing the child already registered under "cs" from the previous build keeps its state
      // across re-renders; only its parameters are replaced. A fresh child is created with this
      // component as parent when none exists.
      childTemplateComponent = builderContext.getOldChildTemplateComponent("cs");
      if (childTemplateComponent == null) {
        childTemplateComponent = new CommentSettings_HtmlTemplateComponent(currentTemplateComponent, "cs", childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // With no current component, the child is built standalone and its parameters are set
      // afterwards.
      childTemplateComponent = new CommentSettings_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    // The ref name and the registration under its template name let the event handlers in
    // initEventHandlers find this child again as "cs".
    childTemplateComponent.setRefName("cs");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // Renders the child in place inside the current table cell, using the same builder context.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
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
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addCommentLink"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addCommentLink"))));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    // The tooltip shows the keystroke bound to "Submit" in the "keyContainer" bean. The link
    // carries no handler in this class; saving is reached through the "methodCall_save" event.
    builderContext.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("Submit").getPresentation()));
    builderContext.append("\"");
    builderContext.append(" class=\"submitButton\"");
    builderContext.append(" href=\"javascript:void(0)\">Add Comment</a>");
    builderContext.appendNewLine();
    // The Cancel link is written only when "scrollable" is true; onEnter guarantees the parameter
    // is non-null before this unboxing. Its click reaches the "closeCommentsLink" handler in
    // initEventHandlers.
    if (((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("scrollable"))) {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeCommentsLink"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeCommentsLink"))));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      // Tooltip text comes from the keystroke registered as "Dismiss", mirroring the Submit
      // tooltip above.
      builderContext.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("Dismiss").getPresentation()));
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">Cancel</a>");
      builderContext.appendNewLine();
    }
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
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The preview child receives only the wrapper: the same instance passed to "cs" and bound to
    // the textarea.
    Map<String, Object> childTemplateParameters1 = new StringHashMap<>();
    childTemplateParameters1.put("wrapper", (CommentWrapper)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("draftWrapper"));
    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if (currentTemplateComponent2 != null) {
      // Same reuse-or-create rule as for "cs", keyed by "acp", which is the key that
      // refreshCommentPreview and the checkbox handler look up.
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent("acp");
      if (childTemplateComponent1 == null) {
        childTemplateComponent1 = new CommentPreview_HtmlTemplateComponent(currentTemplateComponent2, "acp", childTemplateParameters1);
      } else {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      }
    } else {
      childTemplateComponent1 = new CommentPreview_HtmlTemplateComponent();
      childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
    }
    childTemplateComponent1.setRefName("acp");
    TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent3 != null) {
      currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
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
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the component tree without producing HTML, creating or reusing "cs" and "acp" with the
   * same parameters as renderTemplate. Both methods must stay in step, or the tree and the
   * rendered page would disagree about the children.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap<>();
    childTemplateParameters.put("wrapper", (CommentWrapper)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("draftWrapper"));
    childTemplateParameters.put("showSettings", !(((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident())));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      childTemplateComponent = builderContext.getOldChildTemplateComponent("cs");
      // An existing child keeps its identity and only gets the new parameters, so state carried
      // between requests survives.
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new CommentSettings_HtmlTemplateComponent(currentTemplateComponent, "cs", childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // Standalone construction passes the parameters to the constructor instead of setting them
      // afterwards, as renderTemplate does.
      childTemplateComponent = new CommentSettings_HtmlTemplateComponent(childTemplateParameters);
    }
    // Recurses so the child's own children are built before the next sibling.
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    Map<String, Object> childTemplateParameters1 = new StringHashMap<>();
    childTemplateParameters1.put("wrapper", (CommentWrapper)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("draftWrapper"));
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if (currentTemplateComponent1 != null) {
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent("acp");
      if (childTemplateComponent1 != null) {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      } else {
        childTemplateComponent1 = new CommentPreview_HtmlTemplateComponent(currentTemplateComponent1, "acp", childTemplateParameters1);
      }
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    } else {
      childTemplateComponent1 = new CommentPreview_HtmlTemplateComponent(childTemplateParameters1);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
  }

  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Saves the typed text as a comment on the issue for the current user, then resets the draft
   * state and notifies the caller.
   */
  public void save(final String text) {

    ITransactionExecutor exec = executor;

    // Reuse the thread's session if it belongs to this executor, otherwise open a new one
    TransientStoreSession tran = exec.getThreadSession();
    // useExec is true when this call owns the session: it must start the executor, handle any
    // failure itself and run epilog in the finally block.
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

      // Requires the current user to have CREATE_COMMENT permission in the issue's project, with
      // the given message for the denied case, before any draft or wrapper state is touched.
      UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {
        public Boolean invoke() {
          return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.CREATE_COMMENT, ((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)getTemplateParameters().get("issue"), "Issue")).getProject((Entity)getTemplateParameters().get("issue")), CurrentUserResidence.getResident());
        }
      }, "You have no access rights to add comments in this project.");
      ((CommentWrapper) getTemplateVariables().get("draftWrapper")).setText(text);

      ((DraftCommentImpl) DnqUtils.getPersistentClassInstance(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getCommentDraft((Entity)getTemplateParameters().get("issue"), CurrentUserResidence.getResident()), "DraftComment")).report(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getCommentDraft((Entity)getTemplateParameters().get("issue"), CurrentUserResidence.getResident()));
      ((CommentWrapper) getTemplateVariables().get("draftWrapper")).setComment(null);
      ((CommentWrapper) getTemplateVariables().get("draftWrapper")).setPreviewEnabled(false);

      // By this point the wrapper holds the text, the user's draft for the issue has been passed
      // to report, and the wrapper's comment and preview flag are cleared. The intermediate commit
      // persists that work while keeping the session open for the notification steps below.
      DnqUtils.getCurrentTransientSession().intermediateCommit();

      // The success message is shown only in scrollable mode, with 3000 passed to showInfoMessage
      // as its duration argument.
      if (((Boolean)getTemplateParameters().get("scrollable"))) {
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessage(this, "Your comment has been posted", 3000));
      }

      // The callback runs only after the commit, so a listener sees the comment already stored.
      if (((_FunctionTypes._void_P1_E0<? super CommentChange>)getTemplateParameters().get("onCommentsChange")) != null) {
        ((_FunctionTypes._void_P1_E0<? super CommentChange>)getTemplateParameters().get("onCommentsChange")).invoke(CommentChange.SUBMITED);
      }

    } catch (Throwable ex) {
      // When this call owns the session, the executor handles the failure and DoNothingException
      // ends the action. When it joined an outer session, the error is rethrown: runtime
      // exceptions as they are, others wrapped in RuntimeException, so the outer owner deals with
      // them.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      // Only the owner closes its session; a joined session is left for the caller that opened it.
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Queues a client-side refresh of the "acp" preview child as a command response, using the same
   * join-or-own session pattern as save.
   */
  public void refreshCommentPreview() {

    ITransactionExecutor exec = executor;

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

      // The preview child is found by the key "acp" among this component's children, the key under
      // which renderTemplate and doBuildComponentTree register it.
      Widget.addCommandResponseSafe((CommentPreview_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("acp"), HtmlTemplate.refresh((CommentPreview_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("acp")));

    } catch (Throwable ex) {
      // Failure handling matches save: an owned session handles the exception and ends with
      // DoNothingException, while a joined one rethrows it for the outer owner.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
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
   * Returns the existing child of the given name when called under a current component, otherwise
   * a new instance. The passed parameters replace the component's parameters in every case. Unlike
   * the child setup in renderTemplate, it neither sets a ref name nor registers the component with
   * a parent.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new AddComment_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new AddComment_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
