/*
 * Renders one HTML table row for a typed notification and handles resetting a project's customized
 * template for it. Rendering reads "p", a project entity that may be null; "customized", a string
 * set; and "notification", a Notification whose title, description and id fill the row.
 * NotificationComponentType.is, applied to the set and the notification, decides whether the
 * notification counts as customized. The reset link's click returns a confirm script. Only after
 * the user confirms does the browser call the resetToDefault event path, which resets the
 * project's content for that notification and refreshes the parent component.
 */
package jetbrains.youtrack.notifications.ui;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;
import java.util.Set;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.notifications.controller.NotificationComponentType;
import jetbrains.youtrack.notifications.main.Notification;
import jetbrains.youtrack.notifications.persistence.ProjectNotificationTemplateImpl;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class NotificationRow_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Each constructor forwards to TemplateComponent, passing null for the controller, the parent,
   * or both when it does not take them; forms without a name use "NotificationRow".
   */
  public NotificationRow_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public NotificationRow_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public NotificationRow_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public NotificationRow_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  public NotificationRow_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "NotificationRow", templateParameters);
  }
  public NotificationRow_HtmlTemplateComponent() {
    super(null, null, "NotificationRow");
  }



  /**
   * The click handler on the "reset" widget only sends JavaScript back. The reset runs later, in a
   * separate request to the method-call path, and only if the user confirmed.
   */
  protected void initEventHandlers() {

    this.addEventHandler(new TemplateEventHandler(getWidget("reset").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The localized prompt is escaped by JsStringUtil.stringLiteral before it is embedded,
        // which keeps quotes in a translation from ending the JavaScript string early.
        final String message = ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("NotificationUI.The_template_will_be_reset_to_default_and_all_your_changes_will_be_lost_Do_you_want_to_continue", new Object[]{});
        NotificationRow_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("if (window.confirm(\"");
            builderContext.append(JsStringUtil.stringLiteral(message));
            builderContext.append("\")) {");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("Webr.Event.callMethod(\"");
            // The event path must equal the one the second handler listens on; renaming one side
            // means the confirmed call no longer reaches resetToDefault.
            builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_resetToDefault")));
            builderContext.append("\", {});");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("}");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }

        }, false, NotificationRow_HtmlTemplateComponent.this)));
      }
    }));

    // Calls resetToDefault directly; nothing here repeats the browser-side confirmation.
    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_resetToDefault")) {
      public void handle() {
        NotificationRow_HtmlTemplateComponent.this.resetToDefault();
      }
    });
  }

  /**
   * Emits a name cell, a description cell and, only for a project row, an action cell; global
   * rows, where p is null, end after two cells.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<tr");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // With p null the title always links to the editor page. With p set it links only when
    // NotificationComponentType.is reports the notification as customized, and otherwise shows the
    // escaped title as plain text. The customized check is skipped entirely when p is null.
    if (!(EntityOperations.equals(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")), null)) && !(NotificationComponentType.is(((Set<String>)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("customized")), ((Notification)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("notification"))))) {
      builderContext.append(HtmlStringUtil.html(((Notification)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("notification")).getTitle()));
    } else {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" href=\"");
      // The notification id and the project are converted to query parameters for the
      // TypedNotificationTemplates page, and the URL is HTML-escaped because it fills an attribute
      // value.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("TypedNotificationTemplates", "", new QueryParameter[]{new QueryParameter("notificationId", ((Notification)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("notification")).getId(), ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))), new QueryParameter("project", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")), ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")))})));
      builderContext.append("\">");
      builderContext.append(HtmlStringUtil.html(((Notification)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("notification")).getTitle()));
      builderContext.append("</a>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td");
    builderContext.append(">");
    // The description text comes from the Notification itself and is HTML-escaped before output.
    builderContext.append(HtmlStringUtil.html(((Notification)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("notification")).getDescription()));
    builderContext.append("</td>");
    builderContext.appendNewLine();
    if (!(EntityOperations.equals(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")), null))) {
      // This is the same customized test as the name cell: a customized notification gets a reset
      // link, any other gets an override link, and never both.
      if (NotificationComponentType.is(((Set<String>)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("customized")), ((Notification)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("notification")))) {
        builderContext.appendIndent();
        builderContext.append("<td");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        // The cn attribute holds the ref path of the "reset" widget, so clicks on this anchor
        // reach the handler from initEventHandlers; javascript:void(0) keeps the browser on the
        // page.
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("reset"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("reset")})));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">");
        builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("NotificationUI.Reset_to_global", new Object[]{})));
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append("<td");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" href=\"");
        // Uses the same URL as the name link, shown with the localized override label.
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("TypedNotificationTemplates", "", new QueryParameter[]{new QueryParameter("notificationId", ((Notification)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("notification")).getId(), ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))), new QueryParameter("project", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")), ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")))})));
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("NotificationUI.Override_global", new Object[]{})));
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
      }
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
  }



  /**
   * Resets the project's stored content for this notification, then queues a refresh of the parent
   * component so the surrounding list is redrawn. The reset link that leads here is rendered only
   * when p is set.
   */
  public void resetToDefault() {
    ProjectNotificationTemplateImpl.resetContentForProject(((Entity)this.getTemplateParameters().get("p")), ((Notification)this.getTemplateParameters().get("notification")));
    Widget.addCommandResponseSafe(this.getParentTemplateComponent(), HtmlTemplate.refresh(this.getParentTemplateComponent()));
  }

}
