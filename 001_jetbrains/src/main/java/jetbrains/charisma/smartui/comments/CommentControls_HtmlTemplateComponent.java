/*
 * Renders the action bar for one issue comment as a div with reply, permalink, edit and delete
 * controls, and handles the reply click sent back from the browser. Before each render, a handler
 * reads the "comment" template parameter and stores in two fields whether the current user may
 * update or delete it; renderTemplate and isAllowed read those fields, so they rely on that
 * handler having run first. onEnter puts false into the "edit" and "printView" flags when they are
 * missing, so the Boolean casts during rendering never unbox null. The reply event takes the
 * clicked comment, calls an optional draft-visibility callback, and queues a script that starts a
 * reply to the comment author's login.
 */
package jetbrains.charisma.smartui.comments;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class CommentControls_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Result of the UPDATE access check on the "comment" parameter, set by the before-render handler
   * and false until that handler runs.
   */
  private boolean canUpdate;
  /**
   * Result of the DELETE access check on the same comment, set next to canUpdate and read by the
   * delete branch and by isAllowed.
   */
  private boolean canDelete;

  /**
   * Each constructor only forwards to TemplateComponent, passing null for whichever of action
   * controller and parent is not supplied.
   */
  public CommentControls_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public CommentControls_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public CommentControls_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public CommentControls_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The two constructors without a template name use the fixed name "CommentControls" and have
   * neither controller nor parent.
   */
  public CommentControls_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CommentControls", templateParameters);
  }

  public CommentControls_HtmlTemplateComponent() {
    super(null, null, "CommentControls");
  }

  @Override
  protected void initEventHandlers() {
    // Both permission checks run once per render and are kept in fields, so the edit and delete
    // branches and isAllowed reuse them instead of checking again.
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        CommentControls_HtmlTemplateComponent.this.canUpdate = ((IssueCommentImpl) DnqUtils.getPersistentClassInstance(((Entity) CommentControls_HtmlTemplateComponent.this.getTemplateParameters().get("comment")), "IssueComment")).isAccessible(Operation.UPDATE, (Entity) CommentControls_HtmlTemplateComponent.this.getTemplateParameters().get("comment"));
        CommentControls_HtmlTemplateComponent.this.canDelete = ((IssueCommentImpl) DnqUtils.getPersistentClassInstance(((Entity) CommentControls_HtmlTemplateComponent.this.getTemplateParameters().get("comment")), "IssueComment")).isAccessible(Operation.DELETE, (Entity) CommentControls_HtmlTemplateComponent.this.getTemplateParameters().get("comment"));
      }
    };
    // The comment to reply to is read from the event parameter "__param__repliedOnComment" and
    // converted to an Entity before reply is called.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_reply")) {
      public void handle() {
        CommentControls_HtmlTemplateComponent.this.reply((Entity) ControllerOperations.getEventParameter("__param__repliedOnComment", Entity.class));
      }
    });
  }

  @Override
  protected void onEnter() {
    // Only keys that are absent are filled in, so a true or false passed by the caller is kept.
    if (getTemplateParameters().get("edit") == null) {
      getTemplateParameters().put("edit", false);
    }
    if (getTemplateParameters().get("printView") == null) {
      getTemplateParameters().put("printView", false);
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id is built from "commentControls" and the comment entity, so each comment's
    // controls get their own id that a refresh can target.
    String id = ParameterUtil.getParameterString("commentControls", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"));
    this.setRefreshElementId(id);
    // When tryRenderHidden handles the component, nothing else is written, not even the wrapper
    // div.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("commentControls", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"))));
    builderContext.append("\" class=\"comment-actions\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // A deleted comment or the print view gets an empty wrapper div and no controls; an unset
    // "deleted" property reads as false.
    if (
      (!(Boolean) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "deleted", Boolean.class, (boolean) false)
        &&
        !(Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("printView")
    )) {

      // Reply appears only when the viewer is not the comment's author and holds CREATE_COMMENT in
      // the project of the "issue" parameter; an author looking at their own comment sees no reply
      // icon.
      if (
        (!EntityOperations.equals(CurrentUserResidence.getResident(), AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "author"))
          &&
          ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.CREATE_COMMENT, ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).getProject((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), CurrentUserResidence.getResident())
      )) {
        builderContext.appendIndent();
        builderContext.append("<span");
        builderContext.append(" cn=\"");
        builderContext.append(((TemplateComponent) builderContext.getCurrentTemplateComponent()).getRefPath("reply"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        // p0 holds the comment turned into a string by the typeConvertManager bean, HTML-escaped
        // so it can sit inside the attribute.
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"))));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", ((TemplateComponent) builderContext.getCurrentTemplateComponent()).getFullLabeledInputName("reply"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"))));
        builderContext.append("\"");
        builderContext.append(" class=\"comment-reply action font-icon icon-reply-comment\"");
        builderContext.append("></span>");
        builderContext.appendNewLine();
      }

      // The permalink depends only on the one-argument accessibility check, not on canUpdate or
      // canDelete.
      if (
        ((Boolean) ((IssueCommentImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "IssueComment")).isAccessible((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")))
      ) {
        builderContext.appendIndent();
        builderContext.append("<a class=\"permalink font-icon icon-permalink\" title=\"Permalink\" href=\"");
        builderContext.append(HtmlStringUtil.html(((IssueCommentImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "IssueComment")).getUrl((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"))));
        builderContext.append("\"></a>");
        builderContext.appendNewLine();
      }

      // Edit and delete are left out while "edit" is true, and also when isAllowed fails.
      if (!(Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("edit") && ((CommentControls_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isAllowed()) {
        // The edit link needs canUpdate from the before-render handler as well as a comment that
        // is not deleted.
        if (
          (canUpdate && !(Boolean) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "deleted", Boolean.class, (boolean) false))
        ) {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(((TemplateComponent) builderContext.getCurrentTemplateComponent()).getRefPath("editCommentLink"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", ((TemplateComponent) builderContext.getCurrentTemplateComponent()).getFullLabeledInputName("editCommentLink"))));
          builderContext.append("\"");
          builderContext.append(" class=\"commentEdit small-edit-ico font-icon icon-pen2\"");
          // javascript:void(0) stops the anchor from navigating when it is clicked.
          builderContext.append(" href=\"javascript:void(0)\"");
          builderContext.append("></a>");
          builderContext.appendNewLine();
        }
        // The delete link follows the same rule as edit, but with canDelete.
        if (
          (canDelete && !(Boolean) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "deleted", Boolean.class, (boolean) false))
        ) {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(((TemplateComponent) builderContext.getCurrentTemplateComponent()).getRefPath("deleteComment"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", ((TemplateComponent) builderContext.getCurrentTemplateComponent()).getFullLabeledInputName("deleteComment"))));
          builderContext.append("\"");
          builderContext.append(" class=\"commentDelete small-delete-ico font-icon icon-delete\"");
          builderContext.append(" href=\"javascript:void(0)\"");
          builderContext.append("></a>");
          builderContext.appendNewLine();
        }
      }

    }
    // This closing runs on every path that opened the div, including the deleted and print-view
    // case.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * True only when the comment is accessible, not deleted, and at least one cached permission
   * holds; with canUpdate false and canDelete true the result is true, so only the delete link is
   * written.
   */
  private boolean isAllowed() {
    return ((Boolean) ((IssueCommentImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("comment"), "IssueComment")).isAccessible((Entity) getTemplateParameters().get("comment")))
      && !(Boolean) PrimitiveAssociationSemantics.get((Entity) getTemplateParameters().get("comment"), "deleted", Boolean.class, (boolean) false)
      && (canDelete || canUpdate);
  }

  private void reply(final Entity repliedOnComment) {
    // The optional callback is looked up under this key exactly as written and, when present,
    // receives the replied comment's permittedGroup.
    if ((_FunctionTypes._void_P1_E0) getTemplateParameters().get("refershCommentDraftVisibility") != null) {
      ((_FunctionTypes._void_P1_E0) getTemplateParameters().get("refershCommentDraftVisibility")).invoke(AssociationSemantics.getToOne(repliedOnComment, "permittedGroup"));
    }
    // The script goes out as a queued eval response rather than as markup, and the author comes
    // from the "comment" template parameter, not from repliedOnComment.
    addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("commonController.getCommentList().reply(\"");
        // The login is escaped as a JavaScript string literal before it is placed in the call;
        // "<no user>" is the default given to the lookup.
        builderContext.append(JsStringUtil.stringLiteral(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) CommentControls_HtmlTemplateComponent.this.getTemplateParameters().get("comment"), "author"), "login", String.class, "<no user>")));
        builderContext.append("\");");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this)));
  }
}
