/*
 * Renders the attach-file actions for users who may create issue attachments, and sends the client
 * script that starts an attach action for one issue. When the template parameter defaultCallback
 * is set, rendering also emits JavaScript that registers a default callback; that callback posts
 * the issue id back through the methodCall_invokeDefaultCallback event to the server-side
 * function. attach() checks permission in the issue's project, stores the issue and callback in
 * fields, and sends an eval response. The client later fires methodCall_invokeCallback, which runs
 * the stored callback with the stored issue. attach() must run before that event, or the callback
 * is skipped because the fields are still null.
 */
package jetbrains.youtrack.imageTool.stateful;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.comments.CommentWrapper;
import jetbrains.charisma.smartui.content.FileAction;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.imageTool.tool.AttachFileActionsTemplate;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.ControllerOperations;
import webr.framework.textBuilder.TBuilderContext;

public class AttachActions_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Set by attach() and run by invokeCallback() with the issue. It is never cleared, so a repeated
   * client event runs it again with the same issue.
   */
  private _FunctionTypes._void_P1_E0<? super Entity> callback;
  /**
   * Issue stored by attach(). invokeCallback() passes it to the callback.
   */
  private Entity issue;

  public AttachActions_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateId, Map<String, Object> parameters) {
    super(null, parentTemplateComponent, templateId, parameters);
  }

  public AttachActions_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateId) {
    super(null, parentTemplateComponent, templateId);
  }

  public AttachActions_HtmlTemplateComponent(TemplateActionController actionController, String templateId, Map<String, Object> parameters) {
    super(actionController, null, templateId, parameters);
  }

  public AttachActions_HtmlTemplateComponent(TemplateActionController actionController, TemplateComponent parentTemplateComponent, String templateId, Map<String, Object> parameters) {
    super(actionController, parentTemplateComponent, templateId, parameters);
  }

  public AttachActions_HtmlTemplateComponent(Map<String, Object> parameters) {
    super(null, null, "AttachActions", parameters);
  }

  public AttachActions_HtmlTemplateComponent() {
    super(null, null, "AttachActions");
  }

  /**
   * The event names registered here must match the names passed to getEventPath() in
   * renderTemplate() and attach(); otherwise the client's Webr.Event.callMethod calls reach no
   * handler.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_invokeCallback")) {
      public void handle() {
        AttachActions_HtmlTemplateComponent.this.invokeCallback();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_invokeDefaultCallback")) {
      public void handle() {
        // The parameter name __param__i matches the key of the object literal that the
        // default-callback JavaScript sends.
        AttachActions_HtmlTemplateComponent.this.invokeDefaultCallback((Entity) ControllerOperations.getEventParameter("__param__i", Entity.class));
      }
    });
  }

  /**
   * Sets appletOnly to false when the caller gave no value, so renderTemplate() always passes a
   * Boolean to the builder instead of null.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("appletOnly") == null) {
      getTemplateParameters().put("appletOnly", false);
    }
  }

  protected void renderTemplate(Map<String, Object> __data__, TBuilderContext __builder__) {
    // Checks permission globally, without a project, while attach() checks against the issue's
    // project. Without permission nothing is rendered, including the default-callback script.
    if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.CREATE_ATTACHMENT_ISSUE, CurrentUserResidence.getResident())) {
      __builder__.appendIndent();
      // Attachments made through these actions are offered with the all-users group as the only
      // permitted group and are tied to the current window id.
      __builder__.append(AttachFileActionsTemplate.build(AttachFileActionsTemplate.AttachFileActionsBuilder.create().appletOnly((Boolean) (__builder__.getCurrentTemplateComponent().getTemplateParameters().get("appletOnly"))).permittedGroups(QueryOperations.singleton((Entity) ServiceLocator.getBean("allUsersGroup"))).windowId(BaseApplication.getCurrentWindowId())).exludeDependencies(AttachFileActionsTemplate.class).renderToString());
      __builder__.appendNewLine();
      // The script block is emitted only when a defaultCallback parameter exists;
      // invokeDefaultCallback() relies on it being present.
      if ((_FunctionTypes._void_P1_E0) (__builder__.getCurrentTemplateComponent().getTemplateParameters().get("defaultCallback")) != null) {
        __builder__.appendIndent();
        __builder__.appendNewLine();
        __builder__.startContentBlock("__JAVASCRIPT_CONTENT__");
        {
          __builder__.appendIndent();
          __builder__.append("attachActionsController.addDefaultCallback(function (issueId) {");
          __builder__.appendNewLine();
          __builder__.increaseIndent();
          {
            __builder__.appendIndent();
            // A caller that passes no issue id falls back to the issue focused on the page.
            __builder__.append("if (!issueId) {");
            __builder__.appendNewLine();
            __builder__.increaseIndent();
            {
              __builder__.appendIndent();
              __builder__.append("issueId = commonController.getFocusedIssueId();");
              __builder__.appendNewLine();
            }
            __builder__.decreaseIndent();
            __builder__.appendIndent();
            __builder__.append("}");
            __builder__.appendNewLine();
            __builder__.appendNewLine();
            {
              __builder__.appendIndent();
              __builder__.append("Webr.Event.callMethod(\"");
              // JsStringUtil.stringLiteral escapes the event path so that it fits inside the
              // surrounding double quotes.
              __builder__.append(JsStringUtil.stringLiteral(__builder__.getCurrentTemplateComponent().getEventPath("methodCall_invokeDefaultCallback")));
              __builder__.append("\", {__param__i: issueId});");
              __builder__.appendNewLine();
            }
          }
          __builder__.decreaseIndent();
          __builder__.appendIndent();
          __builder__.append("});");
          __builder__.appendNewLine();
        }
        __builder__.endContentBlock();
      }
    }
  }

  public void attach(final FileAction type, final Entity issue, final CommentWrapper comment, _FunctionTypes._void_P1_E0<? super Entity> callback) {
    // Returns with no response when the user lacks the permission in the issue's project. In that
    // case issue and callback keep their earlier values.
    if (!((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.CREATE_ATTACHMENT_ISSUE, AssociationSemantics.getToOne(issue, "project"), CurrentUserResidence.getResident())) {
      return;
    }
    // The fields are stored before the response is queued, so the client's later
    // methodCall_invokeCallback event can find them.
    this.issue = issue;
    this.callback = callback;
    final String actionType = type.name();
    final String issueId = issue.getId().toString();
    // With no comment an empty string is sent; for example, attaching to an issue alone yields the
    // call attach("TYPE", fn, "<issueId>", "").
    final String commentId = (comment != null ? comment.getComment().getId().toString() : "");
    // ContentBuilder is given this component, so getEventPath() inside the builder resolves
    // against this instance. The resulting string is evaluated on the client as a command
    // response.
    addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext __builder__) {
        __builder__.appendIndent();
        {
          __builder__.appendIndent();
          // Emits attachActionsController.attach(actionType, callback, issueId, commentId). The
          // callback posts methodCall_invokeCallback with no parameters, because the issue is
          // already held on the server.
          __builder__.append("attachActionsController.attach(\"");
          __builder__.append(JsStringUtil.stringLiteral(actionType));
          __builder__.append("\", function () {");
          __builder__.appendNewLine();
          __builder__.increaseIndent();
          {
            __builder__.appendIndent();
            __builder__.append("Webr.Event.callMethod(\"");
            __builder__.append(JsStringUtil.stringLiteral(__builder__.getCurrentTemplateComponent().getEventPath("methodCall_invokeCallback")));
            __builder__.append("\", {});");
            __builder__.appendNewLine();
          }
          __builder__.decreaseIndent();
          __builder__.appendIndent();
          __builder__.append("}, \"");
          __builder__.append(JsStringUtil.stringLiteral(issueId));
          __builder__.append("\", \"");
          __builder__.append(JsStringUtil.stringLiteral(commentId));
          __builder__.append("\");");
          __builder__.appendNewLine();
        }
        __builder__.appendNewLine();
      }
    }, false, this)));
  }

  private void invokeCallback() {
    // Runs only when both attach() state values are set.
    if (callback != null && !EntityOperations.equals(issue, null)) {
      callback.invoke(issue);
    }
  }

  /**
   * Receives the entity decoded from __param__i and passes it to the defaultCallback template
   * parameter.
   */
  private void invokeDefaultCallback(Entity i) {
    ((_FunctionTypes._void_P1_E0) (getTemplateParameters().get("defaultCallback"))).invoke(i);
  }
}
