/*
 * Renders the attachment panel of an issue or of a comment as HTML, together with the child
 * components each listed attachment needs. The before-render handler picks the attachment source,
 * filters it by the viewer's permissions and stores counts and flags in fields. renderTemplate and
 * doBuildComponentTree then read those fields, so the handler must run before either of them.
 * renderTemplate emits the markup: an attach button, a title, one Attachment child per listed
 * entry, a view-all link, a notice about hidden attachments, and update and image-tool dialogs.
 * attachCallback and outline share the outlineLast flag, which highlights a newly added last
 * attachment once.
 */
package jetbrains.charisma.smartui.panel.attachment;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.PerGroupFeatureFlag;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.comments.CommentWrapper;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.files.PersistentFileImpl;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.imageTool.stateful.ImageToolDialog_HtmlTemplateComponent;
import jetbrains.youtrack.imageTool.tool.ImageAttachmentUtils;

import webr.framework.controller.BaseApplication;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class AttachmentPanel_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Number of most recent attachments listed when the full list is not requested. onEnter sets it
   * to 3, and getAttachmentList and showViewAllLink compare allowed against it.
   */
  private int shown;
  /**
   * Attachments in the source that the viewer may not see: the unfiltered count minus allowed.
   * Drives the hidden-attachment notice and hidePanel.
   */
  private int securedAttachmentsSize;
  /**
   * The source attachments after IssueAttachmentImpl.applyPermissions; getAttachmentList sorts and
   * trims it.
   */
  private Iterable<Entity> allowedAttachments;
  /**
   * The attachments actually listed: allowedAttachments sorted by "created", cut to the last shown
   * entries for a non-full issue panel.
   */
  private Iterable<Entity> attachments;
  /**
   * Size of allowedAttachments, the count shown in the title counter and in the view-all link.
   */
  private int allowed;
  /**
   * One-shot flag. attachCallback sets it, and outline clears it once it reaches the last listed
   * attachment.
   */
  private boolean outlineLast;
  /**
   * True only when more than one permitted attachment exists and more than one of them is an
   * image.
   */
  private boolean showImagesLink;
  /**
   * True when the unfiltered source has any attachment, even ones the viewer may not see. It gates
   * the update and image-tool dialogs.
   */
  private boolean hasAttachments;

  private boolean showExtra;
  /**
   * Whether the current user holds CREATE_ATTACHMENT_ISSUE in the issue's project. Computed before
   * each render.
   */
  private boolean canAttach;

  /**
   * Installs the before-render computation and the server-side handler that the clipboard script
   * in renderTemplate calls.
   */
  protected void initEventHandlers() {
    // Runs before rendering and fills every derived field. Sources are tried in order: an explicit
    // "commentAttachments" iterable, then the comment wrapper's unsorted attachments, then the
    // issue's own attachments.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        Iterable<Entity> issueAttachments;
        if ((Iterable<Entity>) getTemplateParameters().get("commentAttachments") != null) {
          issueAttachments = (Iterable<Entity>) getTemplateParameters().get("commentAttachments");
        } else if ((CommentWrapper) getTemplateParameters().get("commentWrapper") != null) {
          issueAttachments = ((CommentWrapper) getTemplateParameters().get("commentWrapper")).getAttachmentsUnsorted();
        } else {
          issueAttachments = ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("issue"), "Issue")).getAttachments((Entity) getTemplateParameters().get("issue"));
        }
        // Counted before permission filtering, so hasAttachments and securedAttachmentsSize
        // include attachments the viewer cannot see.
        int attachmentsSize = QueryOperations.getSize(issueAttachments);
        hasAttachments = attachmentsSize > 0;
        allowedAttachments = IssueAttachmentImpl.applyPermissions(issueAttachments);
        allowed = QueryOperations.getSize(allowedAttachments);
        // The allowed > 1 test short-circuits, so the image-count query runs only when at least
        // two attachments are visible. Example: 3 visible attachments with 2 images gives true;
        // with 1 image it gives false.
        showImagesLink = allowed > 1 && QueryOperations.getSize(Sequence.<Entity>fromIterable(allowedAttachments).where(new IWhereFilter<Entity>() {
          public boolean accept(Entity it) {
            return ((PersistentFileImpl) DnqUtils.getPersistentClassInstance(it, "PersistentFile")).isImage(it);
          }
        })) > 1;
        // Example: 5 source attachments with 3 permitted gives 2 secured attachments.
        securedAttachmentsSize = attachmentsSize - allowed;
        // getAttachmentList reads allowedAttachments and allowed, so it must come after the two
        // assignments above.
        attachments = getAttachmentList();
        // Always reads the "issue" parameter, even for comment panels, so the permission is
        // checked against the issue's project.
        canAttach = ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.CREATE_ATTACHMENT_ISSUE, ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("issue"), "Issue")).getProject((Entity) getTemplateParameters().get("issue")), CurrentUserResidence.getResident());
      }
    };
    // Binds the "methodCall_attachCallback" event path. The clipboard subscription script emitted
    // by renderTemplate posts to this same path through Webr.Event.callMethod.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_attachCallback")) {
      public void handle() {
        attachCallback();
      }
    });
  }

  /**
   * Fluent setter that returns this, so it can be chained after a constructor.
   */
  public AttachmentPanel_HtmlTemplateComponent append$OutlineLast(boolean outlineLast) {
    this.outlineLast = outlineLast;
    return this;
  }

  /**
   * Constructors pass null for whichever of action controller and parent is not given. The two
   * without a name use the template name "AttachmentPanel".
   */
  public AttachmentPanel_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public AttachmentPanel_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public AttachmentPanel_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public AttachmentPanel_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public AttachmentPanel_HtmlTemplateComponent(Map<String, Object> templateParameters) {
  super(null, null, "AttachmentPanel", templateParameters);
  
}

  public AttachmentPanel_HtmlTemplateComponent() {
    super(null, null, "AttachmentPanel");
}

  /**
   * Fills in false for each optional boolean parameter left unset. Later code casts these values
   * to Boolean and unboxes them in conditions, and a null value would throw NullPointerException
   * there. It also resets outlineLast and sets the visible-tail size to 3.
   */
  protected void onEnter() {
    {
      if (getTemplateParameters().get("fullList") == null) {
        getTemplateParameters().put("fullList", false);
      }
      if (getTemplateParameters().get("noAction") == null) {
        getTemplateParameters().put("noAction", false);
      }
      if (getTemplateParameters().get("showAttachButton") == null) {
        getTemplateParameters().put("showAttachButton", false);
      }
      if (getTemplateParameters().get("printView") == null) {
        getTemplateParameters().put("printView", false);
      }
      if (getTemplateParameters().get("noImageTool") == null) {
        getTemplateParameters().put("noImageTool", false);
      }
      if (getTemplateParameters().get("allowRegularUiUpdate") == null) {
        getTemplateParameters().put("allowRegularUiUpdate", false);
      }
      this.outlineLast = false;
      this.shown = 3;
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id combines the panel's labeled input name with the issue. Registering it as the
    // refresh id lets HtmlTemplate.refresh replace this element. When tryRenderHidden handles the
    // render, nothing below is emitted.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("attachmentsPanel"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")});
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("attachmentsPanel"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    // The p0 attribute carries the issue converted to a string by the typeConvertManager bean,
    // HTML-escaped.
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("attachmentsPanel"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")})));
    builderContext.append("\"");
    // The class attribute is assembled from space-separated tokens that are appended
    // conditionally, so skipped tokens leave only extra spaces.
    builderContext.append(" class=\"attach-wrapper ");
    if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("printView"))) {
      builderContext.append("print__attach-wrapper");
    }
    builderContext.append(" ");
    if (((CommentWrapper) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("commentWrapper")) != null) {
      builderContext.append("add-comment__attachments");
    }
    builderContext.append(" ");
    // "has-attachments" requires at least one visible attachment and no print view.
    builderContext.append(allowed > 0 && !(((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("printView"))) ? "has-attachments" : "");
    builderContext.append(" ");
    builderContext.append(((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("cssClass")) != null ? (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("cssClass") : "");
    builderContext.append(" ");
    // hidePanel decides visibility. The markup is still emitted, only with the "hidden" class.
    if (((AttachmentPanel_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).hidePanel()) {
      builderContext.append("hidden");
    }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // The attach area appears only when showAttachButton is set, the view is not for printing, and
    // the user may attach. The inner button block is added only when no attachment is visible. The
    // clipboard script is emitted in either case.
    if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("showAttachButton")) && !(((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("printView"))) && canAttach) {
      if (allowed == 0) {
        builderContext.appendIndent();
        builderContext.append("<div class=\"sb-issue-edit-add-attach\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();

        builderContext.appendIndent();
        builderContext.append("<div class=\"ring-btn-group ");
        // Exactly one of btn-group_r or btn-group_l is emitted, chosen by whether the unfiltered
        // source had attachments.
        builderContext.append(!(hasAttachments) ? "btn-group_r" : "");
        builderContext.append(" ");
        builderContext.append(hasAttachments ? "btn-group_l" : "");
        builderContext.append(" ");
        builderContext.append(((AttachmentPanel_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).showTitle() && ((AttachmentPanel_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).showImagesLink ? "sb-issue-edit-add-attach-few" : "");
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();

        builderContext.appendIndent();
        builderContext.append("<span class=\"ring-btn yt-attach yt-attach_file ");
        // Marks the file button as the group's last one when ImageAttachmentUtils reports that the
        // applet cannot be used.
        builderContext.append(!(((ImageAttachmentUtils) ServiceLocator.getBean("imageAttachmentUtils")).canUseApplet()) ? "ring-btn-group__last" : "");
        builderContext.append(" sb-issue-edit-attach-btn-l\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();

        builderContext.appendIndent();
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("AttachmentPanel.Attach_file", builderContext, new Object[0]);
        builderContext.append("&hellip;");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();

        builderContext.appendIndent();
        builderContext.append("</span>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();

        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
                
        builderContext.appendIndent();
        builderContext.append("<div class=\"sb-add-filesize-limit\">");
        // The attach-button description (a file size limit, going by the class name) comes from
        // ImageAttachmentUtils and is HTML-escaped.
        builderContext.append(HtmlStringUtil.html(((ImageAttachmentUtils) ServiceLocator.getBean("imageAttachmentUtils")).getAttachButtonDescription()));
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();

        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
      builderContext.appendIndent();
      // Subscribes a callback with the clipboard helper of the current window. When it fires, the
      // callback invokes attachCallback on the server, which refreshes this panel.
      builderContext.append("<script type=\"text/javascript\">");
      builderContext.appendIndent();
      builderContext.append("ClipboardUtils.getInstance(\"");
      // JsStringUtil.stringLiteral escapes the window id for use inside the JavaScript string.
      builderContext.append(JsStringUtil.stringLiteral(BaseApplication.getCurrentWindowId()));
      builderContext.append("\").subscribe(function () {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      builderContext.appendIndent();
      builderContext.append("Webr.Event.callMethod(\"");
      // Uses the same event path that initEventHandlers registered, so the call reaches
      // attachCallback.
      builderContext.append(JsStringUtil.stringLiteral(((TemplateComponent) builderContext.getCurrentTemplateComponent()).getEventPath("methodCall_attachCallback")));
      builderContext.append("\", {});");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();

      builderContext.appendIndent();
      builderContext.append("});");
      builderContext.appendNewLine();
      builderContext.append("</script>");
      builderContext.appendNewLine();
    }
    // Shown only for issue-level panels in full-list or print mode that have at least one visible
    // attachment (see showTitle).
    if (((AttachmentPanel_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).showTitle()) {
      builderContext.append("<div class=\"attach-title\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      // The print view shows a paper-clip icon and the bare count. The normal view shows localized
      // text with a counter badge.
      if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("printView"))) {
        builderContext.appendIndent();
        builderContext.append("<span class=\"issue-attachment-ico print__issue-attachment-ico font-icon icon-paper-clip2 icon-paper-clip2\"></span>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append(HtmlStringUtil.html(((AttachmentPanel_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).allowed));
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append("<span class=\"attach-title__text\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("AttachmentPanel.{0}_Attachments", builderContext, new Object[0]);
        builderContext.append("</span>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<span class=\"ring-tabs__btn__counter\">");
        builderContext.append(HtmlStringUtil.html(((AttachmentPanel_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).allowed));
        builderContext.append("</span>");
        builderContext.appendNewLine();
      }

      // Links to the IssueImageAttachments page for this issue in a new tab. Set in the
      // before-render handler when more than one visible image exists.
      if (((AttachmentPanel_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).showImagesLink) {
        builderContext.appendIndent();
        builderContext.append("&mdash;");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<a href=\"");
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("IssueImageAttachments", "", new QueryParameter[]{new QueryParameter("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))})));
        builderContext.append("\" target=\"_blank\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("AttachmentPanel.Show_all_images", builderContext, new Object[0]);
        builderContext.append("</a>");
        builderContext.appendNewLine();
      }

      // Adds the "+" attach button to the title bar whenever the user may attach.
      if (canAttach) {
        builderContext.appendIndent();
        builderContext.append("<button class=\"yt-attach yt-attach_file attach-wrapper__action attach-wrapper__action_btn\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        
        builderContext.appendIndent();
        builderContext.append("<span class=\"ring-font-icon ring-font-icon_add attach-wrapper__action_icon\"></span>");
        builderContext.appendNewLine();

        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</button>");
        builderContext.appendNewLine();
      }

      builderContext.decreaseIndent();
      builderContext.appendIndent();

      builderContext.append("</div>");
    }
    // The attachment list, the view-all link, the hidden notice and the dialogs are all skipped in
    // print view.
    if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("printView"))) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"");
      // The "attachment-list" class is added only when something is listed, otherwise the div has
      // an empty class.
      builderContext.append(!(QueryOperations.isEmpty(attachments)) ? "attachment-list" : "");
      builderContext.append("\">");
      builderContext.appendNewLine();
      
      builderContext.increaseIndent();
      // toListSequence materializes the query before iterating. Each attachment gets an Attachment
      // child whose name comes from "a" and the attachment, so the same attachment maps to the
      // same child across renders.
      for (Entity attachment : Sequence.fromIterable(attachments).toListSequence()) {
        builderContext.appendIndent();
        {
          Map<String, Object> childTemplateParameters = new StringHashMap();
          {
            childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
            childTemplateParameters.put("a", attachment);
            childTemplateParameters.put("noActions", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("noAction"));
            // outline() clears outlineLast when it reaches the last attachment. Whichever of
            // renderTemplate or doBuildComponentTree iterates first therefore consumes the flag.
            childTemplateParameters.put("outline", ((AttachmentPanel_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).outline(attachment));
            childTemplateParameters.put("allowPreview", true);
            childTemplateParameters.put("draftComment", (CommentWrapper) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("commentWrapper"));
            // Each child receives its own callback, which opens the image-tool or update dialog
            // for its attachment (see refreshAfterAttachmentUpdate).
            childTemplateParameters.put("refreshAfterAttachmentUpdate", ((AttachmentPanel_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).refreshAfterAttachmentUpdate());
            childTemplateParameters.put("attachmentDeleted", (_FunctionTypes._void_P0_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachmentDeleted"));
          }
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            String childTemplateName = ParameterUtil.getParameterString("a", new Object[]{attachment});
            // An existing child from the previous render is reused with fresh parameters.
            // Otherwise a new one is created under this component.
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
              childTemplateComponent = new Attachment_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            // Without a current component the child is built standalone, with no parent,
            // controller or name.
            childTemplateComponent = new Attachment_HtmlTemplateComponent(null, null, null, childTemplateParameters);
          }
          {
            childTemplateComponent.setRefName("a");
            childTemplateComponent.setCallParam(attachment);
          }
          TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent1 != null) {
            // Registers the child under its name so later lookups by that name, such as the dialog
            // lookups in refreshAfterAttachmentUpdate, can find it.
            currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          // Renders the child's markup into the same builder at the current indent.
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        }
        builderContext.appendNewLine();
      }
      // Shown for non-full issue panels with more visible attachments than the list shows.
      // Example: allowed 5 and shown 3 lists 3 entries and a "View all 5" link.
      if (((AttachmentPanel_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).showViewAllLink()) {
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" class=\"attach attach-msg\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();

        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" href=\"");
        // The link targets the Issue page, keyed by the issue's id.
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter[]{new QueryParameter("issueId", ((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getId(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))})));
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();

        builderContext.appendIndent();
        builderContext.append("<strong");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();

        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("AttachmentPanel.View_all_{count}", builderContext, new Object[]{((AttachmentPanel_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).allowed});

        builderContext.appendIndent();
        builderContext.append("");
        builderContext.appendNewLine();

        builderContext.appendIndent();
        builderContext.append("&rsaquo;");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();

        builderContext.appendIndent();
        builderContext.append("</strong>");
        builderContext.appendNewLine();

        builderContext.appendIndent();
        builderContext.append("");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();

        builderContext.appendIndent();
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();

        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
      // See showHiddenAttachmentInfo. The alert class is added when the viewer can see none of the
      // attachments.
      if (((AttachmentPanel_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).showHiddenAttachmentInfo()) {
        builderContext.appendIndent();
        builderContext.append("<div class=\"attach-perm-info ");
        builderContext.append(((AttachmentPanel_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).allowed == 0 ? "attach-perm-alert" : "");
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();

        {
          // The message is chosen by customMsg. A null or empty value gives the generic text,
          // "added" and "deleted" give their variants, and any other value emits no text inside
          // the div. Each variant receives securedAttachmentsSize as its count.
          if (isNullOrEmpty((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("customMsg"))) {
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("AttachmentPanel.You_don_t_have_permissions_to_view_{count}_more_attachments_to_this_issue", builderContext, new Object[]{securedAttachmentsSize});
          }
          if ("added".equals((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("customMsg"))) {
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("AttachmentPanel.You_don_t_have_permissions_to_view_{count}_more_added_attachments_to_this_issue", builderContext, new Object[]{securedAttachmentsSize});
          }
          if ("deleted".equals((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("customMsg"))) {
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("AttachmentPanel.You_don_t_have_permissions_to_view_{count}_more_deleted_attachments_to_this_issue", builderContext, new Object[]{securedAttachmentsSize});
          }
        }

        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      // Dialogs are built when the unfiltered source had any attachment, even if none is visible.
      if (((AttachmentPanel_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).hasAttachments) {
        {
          Map<String, Object> childTemplateParameters = new StringHashMap();
          {
            childTemplateParameters.put("commentWrapper", (CommentWrapper) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("commentWrapper"));
          }
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            // The child name comes from "ua" and the issue. refreshAfterAttachmentUpdate looks the
            // dialog up with the same name, so the two must stay in step.
            String childTemplateName = ParameterUtil.getParameterString("ua", new Object[]{(Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")});
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
              childTemplateComponent = new UpdateAttachmentDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            childTemplateComponent = new UpdateAttachmentDialog_HtmlTemplateComponent(null, null, null, childTemplateParameters);
          }
          {
            childTemplateComponent.setRefName("ua");
            childTemplateComponent.setCallParam((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
          }
          TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent1 != null) {
            currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          {
            // Wraps the dialog component with an AbstractWrapper whose shouldRenderUnWrapped
            // always returns false.
            new AbstractWrapper(childTemplateComponent) {
              @Override
              public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
                return false;
              }
            };
          }
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        }

        // The canvas image tool is added only when its per-group feature flag is enabled and the
        // noImageTool parameter is false. It receives no parameters.
        if (((PerGroupFeatureFlag) ServiceLocator.getBean("canvasImageToolFeatureFlag")).isEnabled() && !((Boolean) ((AttachmentPanel_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("noImageTool"))) {
          {
            Map<String, Object> childTemplateParameters = new StringHashMap();
            TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent1;
            if (currentTemplateComponent2 != null) {
              // Keyed by "imageTool" and the issue, the same key refreshAfterAttachmentUpdate uses
              // to decide whether the image tool exists.
              String childTemplateName = ParameterUtil.getParameterString("imageTool", new Object[]{(Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")});
              childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent1 == null) {
                childTemplateComponent1 = new ImageToolDialog_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters);
              } else {
                childTemplateComponent1.setTemplateParameters(childTemplateParameters);
              }
            } else {
              childTemplateComponent1 = new ImageToolDialog_HtmlTemplateComponent(null, null, null, childTemplateParameters);
            }
            {
              childTemplateComponent1.setRefName("imageTool");
              childTemplateComponent1.setCallParam((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
            }
            TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent3 != null) {
              currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
            }
            {
              new AbstractWrapper(childTemplateComponent1) {
                @Override
                public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
                  return false;
                }
              };
            }
            TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
          }
        }
      }
    }

    builderContext.decreaseIndent();
    builderContext.appendIndent();

    builderContext.append("</div>");

    builderContext.appendNewLine();
  }

   /**
    * Builds the same child components as renderTemplate, with the same names and parameters and
    * under the same conditions, but through buildComponentTree and without emitting markup. It
    * reads attachments and hasAttachments, so the before-render handler must already have run.
    * Unlike renderTemplate, it does not set refName or callParam on the children.
    */
   protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
     
     if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("printView"))) {
       {
        for (Entity attachment : Sequence.fromIterable(attachments).toListSequence()) {
          {
            Map<String, Object> childTemplateParameters = new StringHashMap();
            {
              childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
              childTemplateParameters.put("a", attachment);
              childTemplateParameters.put("noActions", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("noAction"));
              childTemplateParameters.put("outline", ((AttachmentPanel_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).outline(attachment));
              childTemplateParameters.put("allowPreview", true);
              childTemplateParameters.put("draftComment", (CommentWrapper)  builderContext.getCurrentTemplateComponent().getTemplateParameters().get("commentWrapper"));
              childTemplateParameters.put("refreshAfterAttachmentUpdate", ((AttachmentPanel_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).refreshAfterAttachmentUpdate());
              childTemplateParameters.put("attachmentDeleted", (_FunctionTypes._void_P0_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachmentDeleted"));
            }
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent;
            if (currentTemplateComponent != null) {
              String childTemplateName = ParameterUtil.getParameterString("a", new Object[]{attachment});
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent != null) {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              } else {
                childTemplateComponent = new Attachment_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);  
              }
              // The child is registered whether it was reused or newly created.
              currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            } else {
              // Without a parent, the child uses the single-map constructor and gets its default
              // template name.
              childTemplateComponent = new Attachment_HtmlTemplateComponent(childTemplateParameters);  
            }
            TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
          }
          
          
        }
      }

      // Same condition as in renderTemplate: the dialogs exist whenever the unfiltered source had
      // attachments.
      if (((AttachmentPanel_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).hasAttachments) {
        {
          Map<String, Object> childTemplateParameters = new StringHashMap();
          {
            childTemplateParameters.put("commentWrapper", (CommentWrapper) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("commentWrapper"));
          }
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            String childTemplateName = ParameterUtil.getParameterString("ua", new Object[]{(Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")});
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent != null) {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            } else {
              childTemplateComponent = new UpdateAttachmentDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            }
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          } else {
            childTemplateComponent = new UpdateAttachmentDialog_HtmlTemplateComponent(childTemplateParameters);
          }
          TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }
        // Mirrors the feature-flag and noImageTool gate used by renderTemplate.
        if (((PerGroupFeatureFlag) ServiceLocator.getBean("canvasImageToolFeatureFlag")).isEnabled() && !((Boolean) ((AttachmentPanel_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("noImageTool"))) {
          {
            Map<String, Object> childTemplateParameters = new StringHashMap();
            TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent1;
            if (currentTemplateComponent1 != null) {
              String childTemplateName = ParameterUtil.getParameterString("imageTool", new Object[]{(Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")});
              childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent1 != null) {
                childTemplateComponent1.setTemplateParameters(childTemplateParameters);
              } else {
                childTemplateComponent1 = new ImageToolDialog_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters);
              }
              currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
            } else {
              childTemplateComponent1 = new ImageToolDialog_HtmlTemplateComponent(childTemplateParameters);
            }
            TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
          }
        }
      }
    }

  }

  /**
   * Sorts the permitted attachments by the "created" property. Only the issue-level panel without
   * fullList is trimmed: it skips the first allowed - shown entries. Example: allowed 7 and shown
   * 3 skips 4 and keeps the last 3. With allowed 2 nothing is skipped.
   */
  private Iterable<Entity> getAttachmentList() {
    Iterable<Entity> list = QueryOperations.query(allowedAttachments, "IssueAttachment", new SortByProperty(null, "created", true));
    // Comment panels, fed by explicit attachments or a comment wrapper, always list every
    // permitted attachment.
    if ((Iterable<Entity>) getTemplateParameters().get("commentAttachments") == null && (CommentWrapper) getTemplateParameters().get("commentWrapper") == null) {
      if (((Boolean) getTemplateParameters().get("fullList"))) {
        return list;
      }
      // only the last "shown" attachments unless the full list is requested
      return allowed > shown ? QueryOperations.skip(list, allowed - shown) : list;
    }
    return list;
  }

  /**
   * Called from the clipboard script. Setting the flag before the refresh lets the re-render
   * highlight the newest attachment.
   */
  public void attachCallback() {
    // show outline on last attachment only
    this.outlineLast = true;
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
  }

  /**
   * Returns true only when outlineLast is set, the attachment is the last listed one, and it was
   * created at most 5000 ms ago. The flag is cleared on that match even when the attachment is
   * older. Example: created 3 s ago gives true, created 8 s ago gives false. A missing "created"
   * value defaults to 0, which is always too old.
   */
  public boolean outline(Entity attachment) {
    if (outlineLast) {
      boolean outline = EntityOperations.equals(attachment, QueryOperations.getLast(attachments));
      if (outline) {
        outlineLast = false;
        if (System.currentTimeMillis() - (Long) PrimitiveAssociationSemantics.get(attachment, "created", 0L) > 5000L) {
          return false;
        }
      }
      return outline;
    } else {
      return false;
    }
  }

  /**
   * A comment panel hides when its wrapper reports no attachments. An issue panel hides only when
   * the user cannot attach and the issue has neither visible nor hidden attachments.
   */
  private boolean hidePanel(){
    if ((CommentWrapper) getTemplateParameters().get("commentWrapper") != null) {
      return !((CommentWrapper) getTemplateParameters().get("commentWrapper")).hasAttachments();
    } else {
      return !(canAttach) && allowed <= 0 && securedAttachmentsSize <= 0;
    }
  }

  /**
   * Returns the callback handed to each Attachment child. When invoked, it opens the image-tool
   * dialog for an editable image if that child exists, otherwise the update dialog. Both dialogs
   * get the inner callback.
   */
  private _FunctionTypes._void_P1_E0<? super Entity> refreshAfterAttachmentUpdate() {
    return new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity attachment) {
        _FunctionTypes._void_P1_E0<? super Entity> callback = new _FunctionTypes._void_P1_E0<Entity>() {
          public void invoke(Entity updated) {
            // When an "attachmentUpdated" hook is supplied and returns true, the caller has
            // already updated the view and no refresh is queued. Otherwise the whole panel is
            // refreshed.
            boolean panelIsAlreadyUpdated = false;
            if ((_FunctionTypes._return_P1_E0) getTemplateParameters().get("attachmentUpdated") != null) {
              panelIsAlreadyUpdated = (Boolean) ((_FunctionTypes._return_P1_E0) getTemplateParameters().get("attachmentUpdated")).invoke(updated);
            }
            if (!panelIsAlreadyUpdated) {
              Widget.addCommandResponseSafe(AttachmentPanel_HtmlTemplateComponent.this, HtmlTemplate.refresh(AttachmentPanel_HtmlTemplateComponent.this));
            }
          }
        };
        // Looks the child up by the same "imageTool" name used when it was built. It is absent
        // when the feature flag is off, noImageTool is set, or the source had no attachments.
        if ((ImageToolDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(AttachmentPanel_HtmlTemplateComponent.this).get(ParameterUtil.getParameterString("imageTool", new Object[]{(Entity) getTemplateParameters().get("issue")})) != null && ((ImageAttachmentUtils) ServiceLocator.getBean("imageAttachmentUtils")).isEditableImage(attachment)) {
          ((ImageToolDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(AttachmentPanel_HtmlTemplateComponent.this).get(ParameterUtil.getParameterString("imageTool", new Object[]{(Entity) getTemplateParameters().get("issue")}))).showDlg(attachment, callback);
        } else {
          ((UpdateAttachmentDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(AttachmentPanel_HtmlTemplateComponent.this).get(ParameterUtil.getParameterString("ua", new Object[]{(Entity) getTemplateParameters().get("issue")}))).showDlg(((Entity) getTemplateParameters().get("issue")), attachment, callback);
        }
      }
    };
  }

  /**
   * True only for an issue-level panel without fullList whose visible count exceeds shown.
   */
  private boolean showViewAllLink() {
    return (Iterable<Entity>) getTemplateParameters().get("commentAttachments") == null && (CommentWrapper) getTemplateParameters().get("commentWrapper") == null && !((Boolean) getTemplateParameters().get("fullList")) && allowed > shown;
  }

  /**
   * Requires every condition together: an issue-level panel, unfiltered attachments present,
   * full-list or print mode, and at least one visible attachment.
   */
  private boolean showTitle() {
    return (Iterable<Entity>) getTemplateParameters().get("commentAttachments") == null && (CommentWrapper) getTemplateParameters().get("commentWrapper") == null && hasAttachments && (((Boolean) getTemplateParameters().get("fullList")) || ((Boolean) getTemplateParameters().get("printView"))) && allowed > 0;
  }

  /**
   * An explicit comment attachment list with visible entries never shows the notice. Otherwise the
   * notice needs no comment wrapper and at least one hidden attachment. Example:
   * commentAttachments with allowed 0 and 2 secured gives true.
   */
  private boolean showHiddenAttachmentInfo() {
    if ((Iterable<Entity>) getTemplateParameters().get("commentAttachments") != null && allowed > 0) return false;
    else return (CommentWrapper) getTemplateParameters().get("commentWrapper") == null && securedAttachmentsSize > 0;
  }

  /**
   * Null-safe static read: a null instance yields false.
   */
  public static boolean get$OutlineLast(AttachmentPanel_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.outlineLast;
    }
    return false;
  }

  /**
   * Null-safe static write that returns the stored value, or false when the instance is null.
   */
  public static boolean set$OutlineLast(AttachmentPanel_HtmlTemplateComponent instance, boolean value) {
    if (instance != null) {
      instance.outlineLast = value;
      return value;
    }
    return false;
  }

  /**
   * Used to treat both a missing and an empty customMsg as the generic hidden-attachment message.
   */
  public static boolean isNullOrEmpty(String value) {
    return value == null || value.length() == 0;
  }
}
