/*
 * Builds and runs the form for adding a comment to the issue given in the "issue" template
 * parameter. The form has a textarea bound to the current user's draft comment, an attach menu,
 * three child components ("ap" for attachments, "cs" for settings, "acp" for preview), and Add
 * Comment and Cancel buttons. onEnter fills in default parameters and creates the draftComment
 * wrapper, which every later step reads. renderTemplate writes the HTML and inline JavaScript, and
 * that script calls back into the handlers registered in initEventHandlers. doBuildComponentTree
 * builds the same three children without writing output. The handlers update the draft, refresh
 * children or send JavaScript back for the page to evaluate.
 */
package jetbrains.charisma.smartui.comments;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.content.FileAction;
import jetbrains.charisma.smartui.panel.attachment.AttachmentPanel_HtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.imageTool.stateful.AttachActions_HtmlTemplateComponent;
import jetbrains.youtrack.imageTool.tool.ImageAttachmentUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Template component for the add-comment form. Each rendering option arrives through template
 * parameters: "issue", "replyTo", "scrollable", "listView", "allowRegularUiUpdate", "showSettings"
 * and "attachActions".
 */
public class AddComment_HtmlTemplateComponent extends TemplateComponent {

  /**
   * State shared by every handler and by both tree-building methods. It pairs the current user's
   * draft comment with its issue. It is first assigned in onEnter, and the code that dereferences
   * it has no null check, so it relies on onEnter having run first.
   */
  private CommentWrapper draftComment;

  /**
   * Used as a child of another component. There is no action controller, and the caller chooses
   * the template name, which parents use as the child's lookup key.
   */
  public AddComment_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public AddComment_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Used as a root driven by an action controller, with no parent component.
   */
  public AddComment_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public AddComment_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone form of the constructor. The template name is fixed to "AddComment", and there is
   * no controller or parent.
   */
  public AddComment_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "AddComment", templateParameters);
  }

  /**
   * Same as above, but with no parameters. onEnter adds only the defaults it knows about, so
   * "issue" and "scrollable" must still be put in before rendering.
   */
  public AddComment_HtmlTemplateComponent() {
    super(null, null, "AddComment");
  }

  @Override
  protected void initEventHandlers() {
    // Reattaches the draft before each render. attach and draftGetter take the same step before
    // they use the draft, so every path that reads the draft reaches it through a freshly
    // reattached wrapper.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        draftComment.reattachDraftComment();
      }
    };
    // Runs when the textarea value changes. It copies the posted text into the draft, then hands
    // that text to the preview child "acp" as its "commentText" parameter and queues a refresh of
    // that child, so the preview follows the typing. It expects "acp" to be registered already by
    // an earlier render or tree build.
    addEventHandler(new TemplateEventHandler(this.getWidget("commentTextarea").getEventName("valuechange"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        draftComment.setText(ControllerOperations.<String>getLabeledInputValue(getWidget(ParameterUtil.getParameterString("commentTextarea")).getWidgetId(), String.class));
        // Changing the child's parameter map alone changes nothing on the page; the refresh on the
        // next line re-renders the preview with the new text.
        getChildrenTemplateComponents(AddComment_HtmlTemplateComponent.this).get("acp").getTemplateParameters().put("commentText", draftComment.getText());
        Widget.addCommandResponseSafe(getChildrenTemplateComponents(AddComment_HtmlTemplateComponent.this).get("acp"), HtmlTemplate.refresh(getChildrenTemplateComponents(AddComment_HtmlTemplateComponent.this).get("acp")));
      }
    }));
    // All three "fileItem" links in the attach menu share this event name. Each one carries its
    // FileAction in its "p0" attribute, and parameter 0 converts it back to a FileAction, so one
    // handler serves the screenshot and both clipboard actions.
    addEventHandler(new TemplateEventHandler(this.getWidget("fileItem").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        attach(((FileAction) HtmlComponentUtil.getParameter(0, FileAction.class)));
      }
    }));
    // Server entry point for the "methodCall_save" event. The comment text comes in as the
    // "__param__text" event parameter, not from the textarea widget, and is passed to save as is.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_save")) {
      @Override
      public void handle() {
        save(ControllerOperations.<String>getEventParameter("__param__text", String.class));
      }
    });
    // This event is fired by the page script after an attach action, a clipboard paste or an
    // upload finishes. Its only job is to refresh the attachment panel.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_onUpload")) {
      @Override
      public void handle() {
        onUpload();
      }
    });
    // This event is fired by the AttachFileToComment script when it needs the draft id.
    // draftGetter answers with JavaScript instead of a return value.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_draftGetter")) {
      @Override
      public void handle() {
        draftGetter();
      }
    });
  }

  @Override
  protected void onEnter() {
    // The render code casts "allowRegularUiUpdate" and "listView" to Boolean and uses them
    // directly as conditions. A missing value would unbox null and throw, so both default to
    // false. "scrollable" gets no default and must be supplied by the caller.
    if (getTemplateParameters().get("allowRegularUiUpdate") == null) {
      getTemplateParameters().put("allowRegularUiUpdate", false);
    }
    if (getTemplateParameters().get("listView") == null) {
      getTemplateParameters().put("listView", false);
    }
    // Asks the current user for their draft comment on the "issue" entity and wraps it together
    // with that issue. A new wrapper is created each time the component is entered.
    draftComment = new CommentWrapper(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User"))
        .getCommentDraft((Entity) getTemplateParameters().get("issue"), true,
            CurrentUserResidence.getResident()), (Entity) getTemplateParameters().get("issue"));
    // Comparing the cast value with null does not unbox it, so this is only a presence test. A
    // caller-supplied value wins. Otherwise settings are shown to every user except a guest: a
    // guest gets false and anyone else true.
    if (((Boolean) getTemplateParameters().get("showSettings")) == null) {
      getTemplateParameters().put("showSettings", !(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User"))
          .isGuest(CurrentUserResidence.getResident())));
    }
  }

  @Override
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The element id is the "id" request parameter if one is present, otherwise the full labeled
    // name of "newComment". setRefreshElementId records it so a later refresh of this component
    // replaces this element.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newComment"));
    setRefreshElementId(id);
    // When tryRenderHidden reports that it has handled output, nothing else is written for this
    // pass.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("newComment"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newComment"))));
    builderContext.append("\"");
    // The class list always starts with "add-comment". Example: with allowRegularUiUpdate false,
    // listView true and an issue with no comments, it becomes "add-comment
    // add-comment_list-no-comments". The extra space is harmless in a class attribute.
    builderContext.append(" class=\"add-comment ");
    if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
      builderContext.append("add-comment_ring");
    }
    builderContext.append(" ");
    // hasComments is only evaluated when listView is true, because && short-circuits. The issue is
    // not queried for a detail view.
    if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("listView")) && !(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue"))
        .hasComments(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))
    )) {
      builderContext.append("add-comment_list-no-comments");
    }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // This wrapper div is the anchor for the page scripts. Its "iid" attribute carries the draft
    // comment converted to a string by typeConvertManager, and "issueid" carries the issue's id.
    // The attach, clipboard and AttachFileToComment scripts read these attributes when they run,
    // not when the page renders.
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commentTextareaWrpapper"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commentTextareaWrpapper"))));
    builderContext.append("\"");
    builderContext.append(" class=\"comment-textarea-container\"");
    builderContext.append(" iid=\"");
    // The draft is reached through the current template component rather than through this
    // object's field. This works because the builder's current component is expected to be this
    // instance while it renders.
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((AddComment_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).draftComment.getComment())));
    builderContext.append("\"");
    builderContext.append(" issueid=\"");
    builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(((AddComment_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).draftComment.getIssue(), "Issue")).getId(((AddComment_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).draftComment.getIssue())));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The textarea's name is the posted-direct parameter for "commentTextarea", which ties the
    // browser value back to the "valuechange" handler and the labeled input it reads.
    builderContext.append("<textarea");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commentTextarea"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commentTextarea"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commentTextarea"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input ring-input comment-textarea ");
    // Adds a class when the draft already has attachments, so the page can style the textarea
    // differently while the attachment panel below it is filled.
    if (draftComment.hasAttachments()) {
      builderContext.append("comment-textarea_has-attachments");
    }
    builderContext.append(" username-suggest accept-wikified-image\"");
    builderContext.append(" placeholder=\"");
    builderContext.append(HtmlStringUtil.html(((AddComment_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getPlaceholderTitle()));
    builderContext.append("\"");
    builderContext.append(">");
    // The body is the draft text registered as the input value, together with the posted parameter
    // name for the textarea, and it is HTML-escaped so the markup in a draft cannot break out of
    // the textarea.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(draftComment.getText()), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commentTextarea"), true), false)));
    builderContext.append("</textarea>");
    builderContext.appendNewLine();
    {
      // Attachment panel child "ap". It receives the same draftComment wrapper, so attachments
      // made through it belong to the draft being edited. doBuildComponentTree builds this
      // parameter set the same way, so the two must be changed together.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      childTemplateParameters.put("fullList", true);
      childTemplateParameters.put("commentWrapper", draftComment);
      childTemplateParameters.put("allowRegularUiUpdate", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "ap";
        // Reusing the old child keeps its state across re-renders; only its parameters are
        // replaced. A new panel is created only on the first render under this parent.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new AttachmentPanel_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // With no current component, the panel is built standalone: no controller, no parent and
        // no name. It is also not registered, so "ap" lookups in onUpload would not find it.
        childTemplateComponent = new AttachmentPanel_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("ap");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        // Registering under the template name is what lets
        // getChildrenTemplateComponents(this).get("ap") find this child in onUpload.
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The localized "You_can_use" message has one placeholder. The callback fills it by writing a
    // link, which opens in a new window, to the WikiHelpWrapper template, with the localized
    // "wiki_markup" text as the link label.
    builderContext.append("<span class=\"issueWikiHelp\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("AddComment.You_can_use", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.append("<a target=\"_blank\" href=\"");
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("WikiHelpWrapper", "")));
        builderContext.append("\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("AddComment.wiki_markup", builderContext);
        builderContext.append("</a>");
      }
    }});
    builderContext.append("</span>");
    builderContext.appendNewLine();
    // The script only runs when a "replyTo" entity was passed. It then scrolls the textarea into
    // view and focuses it, so a reply starts with the cursor in the box.
    if (!(EntityOperations.equals(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("replyTo")), null))) {
      builderContext.appendIndent();
      builderContext.appendNewLine();
      builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
      builderContext.appendIndent();
      builderContext.append("$(cr.findGlobal(\"");
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "commentTextarea"))));
      builderContext.append("\", [])).scrollTo().focus();");
      builderContext.appendNewLine();
      builderContext.endContentBlock();
    }
    // The whole attach area depends on canCreateAttachment for the issue: the menu button, its
    // list and the JavaScript block that binds it. If the check fails, none of them is written.
    if (IssueAttachmentImpl.canCreateAttachment(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
      builderContext.appendIndent();
      builderContext.append("<button");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addFileMenu"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addFileMenu"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-menu-button comment-attach-btn\"");
      // "data-toggle-onclick" lets the page's menu script open and close the following list when
      // the button is clicked.
      builderContext.append(" data-toggle-onclick=\"true\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span class=\"comment-attach-ico font-icon icon-paper-clip2\"></span>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Attach")));
      builderContext.append("<span class=\"ring-font-icon ring-font-icon_caret-down yt-icon_caret-down_link\"></span>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<span class=\"jt-menu-btn-arrow\"></span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</button>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<ul class=\"jt-menu\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // The menu has two variants. When canUseApplet is true it lists five items: upload, secure
      // upload, and three "fileItem" links for screenshot, clipboard image and clipboard image
      // without preview. Otherwise it lists three items: upload, secure upload and
      // "attachImageAndEdit".
      if (((ImageAttachmentUtils) ServiceLocator.getBean("imageAttachmentUtils")).canUseApplet()) {
        builderContext.appendIndent();
        builderContext.append("<li>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("uploadFile"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("uploadFile"))));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">");
        builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Attachments.Attach_File")));
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</li>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<li>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("uploadFileSecurely"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("uploadFileSecurely"))));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">");
        builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Attachments.Attach_File_Securely")));
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</li>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<li>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("fileItem"));
        builderContext.append("\"");
        // "p0" carries the FileAction as a string. The "fileItem" click handler converts parameter
        // 0 back to a FileAction, so this attribute decides which action attach receives.
        builderContext.append(" p0=\"");
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(FileAction.TAKE_SCREENSHOT)));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        // The FileAction is passed to checkId as an extra key because three links share the name
        // "fileItem". Without it, the three would get the same element id.
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fileItem"), FileAction.TAKE_SCREENSHOT)));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">");
        builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Attachments.Screenshot")));
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</li>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<li>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("fileItem"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(FileAction.PASTE_IMAGE)));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fileItem"), FileAction.PASTE_IMAGE)));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">");
        builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Attachments.Image_from_Clipboard")));
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</li>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<li>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("fileItem"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(FileAction.PASTE_IMAGE_NO_PREVIEW)));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fileItem"), FileAction.PASTE_IMAGE_NO_PREVIEW)));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">");
        builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Attachments.Image_from_Clipboard_Without_Preview")));
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</li>");
        builderContext.appendNewLine();
      } else {
        // Fallback menu for when canUseApplet is false. The image item here is
        // "attachImageAndEdit", which the script below binds to the client-side PASTE_IMAGE action
        // instead of a server "fileItem" event.
        builderContext.appendIndent();
        builderContext.append("<li>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("uploadFile"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("uploadFile"))));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">");
        builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Attachments.Attach_File")));
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</li>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<li>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("uploadFileSecurely"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("uploadFileSecurely"))));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">");
        builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Attachments.Attach_File_Securely")));
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</li>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<li>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("attachImageAndEdit"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("attachImageAndEdit"))));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">");
        builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Attachments.Attach_Image_and_Edit")));
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</li>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</ul>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.appendNewLine();
      // getOnClickAction builds one click handler per action type. Each handler asks
      // attachActionsController to run that action for the issue and draft read from the wrapper's
      // "issueid" and "iid" attributes, and fires methodCall_onUpload when the action finishes.
      // Because the attributes are read at click time, an "iid" changed by save is picked up by
      // later clicks.
      builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
      builderContext.appendIndent();
      builderContext.append("var getOnClickAction = function (actionType) {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("return function (e) {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("attachActionsController.attach(actionType, function () {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Webr.Event.callMethod(\"");
      builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_onUpload")));
      builderContext.append("\", {});");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}, cr.findGlobal(\"");
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "commentTextareaWrpapper"))));
      builderContext.append("\", []).getAttribute(\"issueid\"), cr.findGlobal(\"");
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "commentTextareaWrpapper"))));
      builderContext.append("\", []).getAttribute(\"iid\"));");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("};");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("};");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("$(cr.findGlobal(\"");
      // The upload, secure upload and attach-image items are bound here to the client-side actions
      // UPLOAD_FILE, UPLOAD_FILE_SECURILY and PASTE_IMAGE. Their server-side counterpart is only
      // the onUpload refresh.
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "uploadFile"))));
      builderContext.append("\", [])).click(getOnClickAction(AttachActionsController.UPLOAD_FILE));");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("$(cr.findGlobal(\"");
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "uploadFileSecurely"))));
      builderContext.append("\", [])).click(getOnClickAction(AttachActionsController.UPLOAD_FILE_SECURILY));");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("$(cr.findGlobal(\"");
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "attachImageAndEdit"))));
      builderContext.append("\", [])).click(getOnClickAction(AttachActionsController.PASTE_IMAGE));");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.appendIndent();
      builderContext.appendNewLine();
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // Runs only if a ClipboardUtils object is defined on the page. It subscribes the textarea to
      // paste handling with three callbacks: an upload-done callback that fires
      // methodCall_onUpload, an issue supplier, and a draft id supplier that reads "iid".
      builderContext.append("if (ClipboardUtils) {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("ClipboardUtils.getInstance().subscribeSelector($(cr.findGlobal(\"");
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "commentTextarea"))));
      builderContext.append("\", [])), function () {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Webr.Event.callMethod(\"");
      builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_onUpload")));
      builderContext.append("\", {});");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}, function () {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // While a modal dialog is visible, the issue supplier returns undefined instead of
      // "issueid", so this comment box does not supply an issue for a paste made while a modal is
      // open.
      builderContext.append("if (Webr.component.panel.Dialog.isModalVisible()) {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("return undefined;");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}");
      builderContext.appendNewLine();
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("return cr.findGlobal(\"");
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "commentTextareaWrpapper"))));
      builderContext.append("\", []).getAttribute(\"issueid\");");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}, function () {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("return cr.findGlobal(\"");
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "commentTextareaWrpapper"))));
      builderContext.append("\", []).getAttribute(\"iid\");");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("});");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}");
      builderContext.appendNewLine();
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.appendIndent();
      builderContext.appendNewLine();
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // AttachFileToComment is looked up by the selector "#" plus the wrapper's element id, and
      // draftGetter later uses the same key to reach the same instance. Its first callback
      // refreshes attachments through onUpload. Its second fires methodCall_draftGetter, whose
      // response calls doAttach on this instance with the draft id.
      builderContext.append("charisma.smartui.AttachFileToComment.getInstance(\"#\" + cr.findGlobal(\"");
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "commentTextareaWrpapper"))));
      builderContext.append("\", []).id, function () {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Webr.Event.callMethod(\"");
      builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_onUpload")));
      builderContext.append("\", {});");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}, function () {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("return Webr.Event.callMethod(\"");
      builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_draftGetter")));
      builderContext.append("\", {});");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("});");
      builderContext.appendNewLine();
      builderContext.endContentBlock();
    }
    {
      // Settings child "cs". It gets the shared draft wrapper and the "showSettings" flag resolved
      // in onEnter, and save refreshes it after reporting the draft.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("wrapper", draftComment);
      childTemplateParameters.put("showSettings", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("showSettings")));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "cs";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new CommentSettings_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new CommentSettings_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("cs");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    builderContext.appendIndent();
    // The footer classes depend on the flags. With allowRegularUiUpdate true, the list is
    // "ring-form__footer form__footer_yt  ". With it false and listView true, the list is "
    // buttons-footer buttons-footer_list". With both false, only "buttons-footer" is added.
    builderContext.append("<div class=\"");
    if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
      builderContext.append("ring-form__footer");
    }
    builderContext.append(" ");
    if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
      builderContext.append("form__footer_yt");
    }
    builderContext.append(" ");
    if (!(((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")))) {
      builderContext.append("buttons-footer");
    }
    builderContext.append(" ");
    if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("listView")) && !(((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")))) {
      builderContext.append("buttons-footer_list");
    }
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The Add Comment button's tooltip is the keyboard shortcut bound to "Submit", as returned by
    // keyContainer.
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addComment"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addComment"))));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("Submit").getPresentation()));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button ");
    if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
      builderContext.append("ring-btn");
    }
    builderContext.append(" ");
    if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
      builderContext.append("ring-btn_blue");
    }
    builderContext.append(" ");
    if (!(((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")))) {
      builderContext.append("submit-btn");
    }
    builderContext.append(" ");
    // "scrollable" is unboxed here without a default, so rendering needs the caller to supply it.
    // When it is false, the submit button gets the "add-comment__btn" class. When it is true, that
    // class goes on the Cancel button below instead.
    if (!(((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("scrollable")))) {
      builderContext.append("add-comment__btn");
    }
    builderContext.append("\"");
    builderContext.append(">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("AddComment.Add_Comment", builderContext);
    builderContext.append("</button>");
    builderContext.appendNewLine();
    // The Cancel button, "closeCommentsLink", is rendered only for a scrollable form. Its tooltip
    // shows the "Dismiss" shortcut. No handler for it is registered in initEventHandlers.
    if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("scrollable"))) {
      builderContext.appendIndent();
      builderContext.append("<button");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeCommentsLink"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeCommentsLink"))));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("Dismiss").getPresentation()));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-button ");
      if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
        builderContext.append("ring-btn");
      }
      builderContext.append(" add-comment__btn\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Cancel")));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</button>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    {
      // Preview child "acp". It starts with the draft's current text, and the "valuechange"
      // handler later replaces its "commentText" parameter and refreshes it as the user types.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("issue", draftComment.getIssue());
      childTemplateParameters.put("commentText", draftComment.getText());
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "acp";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new CommentPreview_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new CommentPreview_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("acp");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    // Closes the outer "add-comment" div opened at the start of the render. The textarea wrapper
    // div was closed earlier, right after the attachment panel.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same three children as renderTemplate, in the same order ("ap", "cs", "acp") and
   * with the same parameter maps, but writes no HTML. An existing child with the same name is
   * reused and given the new parameters. A child is registered whenever a current component
   * exists, so the handlers' lookups by name work even before a render.
   */
  @Override
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      childTemplateParameters.put("fullList", true);
      childTemplateParameters.put("commentWrapper", draftComment);
      childTemplateParameters.put("allowRegularUiUpdate", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "ap";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new AttachmentPanel_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // With no current component, the one-argument constructor creates an unregistered
        // standalone child, the same outcome as the four-argument form used in renderTemplate.
        childTemplateComponent = new AttachmentPanel_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("wrapper", draftComment);
      childTemplateParameters.put("showSettings", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("showSettings")));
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
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new CommentSettings_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("issue", draftComment.getIssue());
      childTemplateParameters.put("commentText", draftComment.getText());
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "acp";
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
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  /**
   * The draft is reattached first, then the work is handed to the AttachActions component passed
   * as the "attachActions" parameter, which must be present. It gets the action, the issue and the
   * draft wrapper, plus a callback that refreshes the attachment panel through onUpload when the
   * attach finishes; the entity the callback receives is ignored.
   */
  public void attach(FileAction action) {
    draftComment.reattachDraftComment();
    ((AttachActions_HtmlTemplateComponent) getTemplateParameters().get("attachActions")).attach(action, ((Entity) getTemplateParameters().get("issue")), draftComment, new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity i) {
        onUpload();
      }
    });
  }

  public void save(String text) {
    // The current user must have CREATE_COMMENT in the issue's project. The check runs before the
    // draft is changed, and the localized no-access message is passed along for the check to use
    // on refusal.
    UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.CREATE_COMMENT, ((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("issue")), "Issue"))
            .getProject(((Entity) getTemplateParameters().get("issue"))), CurrentUserResidence.getResident());
      }
    }, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AddComment_TemplateController.You_have_no_access_rights_to_add_comments_in_this_project"));
    // The draft text is set from the event parameter, not from the textarea widget, and is then
    // reported through the wrapper.
    draftComment.setText(text);
    draftComment.report();
    // Refreshes the settings child so it redraws after the report.
    Widget.addCommandResponseSafe(getChildrenTemplateComponents(this).get("cs"), HtmlTemplate.refresh(getChildrenTemplateComponents(this).get("cs")));
    // Flushes the current transient session so the changes made by report are written before the
    // response script is built from the wrapper.
    DnqUtils.getCurrentTransientSession().flush();
    // "scrollable" is unboxed here too. Only the scrollable form shows the localized "posted" info
    // message; the inline form relies on the script below to reset itself.
    if (((Boolean) getTemplateParameters().get("scrollable"))) {
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessageDefault(this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AddComment_TemplateController.Your_comment_has_been_posted")));
    }
    // The script clears the textarea and writes the wrapper's current comment id into the
    // wrapper's "iid" attribute. The attach scripts read "iid" at click time, so later attachments
    // follow whatever draft the wrapper now holds. Last, it removes the "disabled" attribute from
    // the Add Comment button.
    addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "commentTextarea"))));
        builderContext.append("\", []).value = \"\";");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "commentTextareaWrpapper"))));
        builderContext.append("\", []).setAttribute(\"iid\", \"");
        builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(AddComment_HtmlTemplateComponent.this.draftComment.getComment())));
        builderContext.append("\");");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("$(cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "addComment"))));
        builderContext.append("\", [])).removeAttr(\"disabled\");");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this)));
  }

  /**
   * Reached from the "methodCall_onUpload" event and from the attach callback. It re-renders only
   * the "ap" child, so newly attached files appear without redrawing the whole form.
   */
  private void onUpload() {
    Widget.addCommandResponseSafe(getChildrenTemplateComponents(this).get("ap"), HtmlTemplate.refresh(getChildrenTemplateComponents(this).get("ap")));
  }

  /**
   * Reattaches the draft, then answers the AttachFileToComment script. It finds the instance keyed
   * by the wrapper's id, the same key used when the page was rendered, and calls doAttach on it
   * with the draft comment converted to a string.
   */
  private void draftGetter() {
    draftComment.reattachDraftComment();
    addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("charisma.smartui.AttachFileToComment.getInstance(\"#\" + cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "commentTextareaWrpapper"))));
        builderContext.append("\", []).id).doAttach(\"");
        builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(AddComment_HtmlTemplateComponent.this.draftComment.getComment())));
        builderContext.append("\");");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this)));
  }

  private String getPlaceholderTitle() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AddComment.@mention_people");
  }
}
