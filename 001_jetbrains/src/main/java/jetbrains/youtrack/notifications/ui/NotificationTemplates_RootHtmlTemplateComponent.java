/*
 * Renders the admin panel for notification templates, which holds a title, localized explanatory
 * text, a help link and a nested container component registered under the child name "a". The
 * reset-all click handler sends the browser JavaScript that asks for confirmation. On confirmation
 * the script calls the "methodCall_resetToDefaultAll" event, which the third handler routes to
 * resetToDefaultAll. The switch click on the nested child flips the issue notification scheme in
 * the pool and refreshes the nested content. Only users with ADMIN_APP permission pass the access
 * check. renderTemplate and doBuildComponentTree both reuse the builder context's old child when
 * it exists.
 */
package jetbrains.youtrack.notifications.ui;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.YouTrackInit;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.notifications.controller.UserDefinedTemplateManager;
import jetbrains.youtrack.notifications.main.NotificationPool;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The constructors differ only in which of action controller and parent are supplied, and the
 * forms with neither fix the template name to "NotificationTemplates".
 */
public class NotificationTemplates_RootHtmlTemplateComponent extends TemplateComponent {
  private boolean odd;

  public NotificationTemplates_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public NotificationTemplates_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public NotificationTemplates_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public NotificationTemplates_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public NotificationTemplates_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "NotificationTemplates", templateParameters);
  }

  public NotificationTemplates_RootHtmlTemplateComponent() {
    super(null, null, "NotificationTemplates");
  }

  protected void initEventHandlers() {
    // Clicking doesn't change server state. The response is JavaScript that the browser evaluates,
    // and the confirmation text is escaped with JsStringUtil.stringLiteral so quotes in a
    // translation stay inside the generated JS string.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "a").getWidget("resetAll").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        NotificationTemplates_RootHtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("if (window.confirm(\"");
            builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("NotificationTemplates.All_changes_in_notification_templates_and_template_components_will_be_lost_Do_you_want_to_continue", new Object[0])));
            builderContext.append("\")) {");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("Webr.Event.callMethod(\"");
            // This event path is the one the third handler below listens on, so confirming in the
            // browser leads to resetToDefaultAll on the server.
            builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_resetToDefaultAll")));
            builderContext.append("\", {}, {preventDoubleSubmit: true});");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("}");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, NotificationTemplates_RootHtmlTemplateComponent.this)));
      }
    }));
    // The switch widget sits on child "t" of child "a". After the scheme is flipped in the pool,
    // that same nested content component is looked up again and refreshed so the page shows the
    // result of the switch.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "a"), "t").getWidget("switch").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((NotificationPool) ServiceLocator.getBean("notificationPool")).switchIssueNotificationScheme();
        // The casts require that "a" is already registered as a
        // NotificationsTemplatesContainer_HtmlTemplateComponent whose child "t" is a
        // NotificationsTemplatesContent_HtmlTemplateComponent. The lookup is repeated so that the
        // refresh response targets the same component it refreshes.
        Widget.addCommandResponseSafe((NotificationsTemplatesContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((NotificationsTemplatesContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(NotificationTemplates_RootHtmlTemplateComponent.this).get("a")).get("t"), HtmlTemplate.refresh((NotificationsTemplatesContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((NotificationsTemplatesContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(NotificationTemplates_RootHtmlTemplateComponent.this).get("a")).get("t")));
      }
    }));
    // This handler has no widget; it is keyed directly by the event path that the confirm script
    // above calls.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_resetToDefaultAll")) {
      public void handle() {
        NotificationTemplates_RootHtmlTemplateComponent.this.resetToDefaultAll();
      }
    });
  }

  protected void initTemplateProperties() {
    this.odd = true;
  }

  /**
   * Supplies the page title to the surrounding layout under the "title" key, passing the builder
   * context as the message argument.
   */
  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    MapSequence.fromMap(templateParameters).put("title", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("NotificationTemplates.Custom_notification_templates", new Object[]{builderContext}));
  }

  /**
   * Looks up the current resident as a persistent User and checks ADMIN_APP in its own context.
   * When this is false, the controller's action returns no component.
   */
  public boolean doHasAccess(TBuilderContext builderContext) {
    return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident());
  }

  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The panel id falls back to the full labeled input name when no "id" parameter is given. It
    // is set as the refresh element id so a later refresh targets this outer div.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("customNotificationPanel")});
    setRefreshElementId(id);
    // When tryRenderHidden reports that it has handled the render, the whole body below is
    // skipped.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("customNotificationPanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId receives the same key and fallback as the lookup above, and the result is
    // HTML-escaped before it goes into the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("customNotificationPanel")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel jt-panel__root-r\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("NotificationTemplates.Notification_Templates", builderContext, new Object[0]);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"infoNote notification__info\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("NotificationTemplates.Notification_templates_allow_customizing_both_email_and_jabber_notifications_sent_by_YouTrack", builderContext, new Object[0]);
    builderContext.appendIndent();
    builderContext.append("<br/>");
    builderContext.appendNewLine();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("NotificationTemplates.The_Issue_Change_templates_depend_on_the_currently_enabled_notification_scheme", builderContext, new Object[0]);
    builderContext.appendIndent();
    builderContext.append("<ul");
    builderContext.append(" style=\"padding-left: 30px;list-style-type: disc\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<li>");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("NotificationTemplates.Digest_scheme_recommended_with_a_single_message_for_a_set_of_simultaneous_issue_changes", builderContext, new Object[0]);
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<li>");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("NotificationTemplates.Granular_scheme_previously_used_as_the_default_with_a_separate_message_for_each_issue_change", builderContext, new Object[0]);
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" href=\"");
    // The help link is the configured help base URL plus a page name, HTML-escaped as an attribute
    // value.
    builderContext.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "Managing+Notification+Templates"));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("NotificationTemplates.Read_more>>", builderContext, new Object[0]);
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // The child always gets a fresh, empty parameter map. If the context holds the child from the
    // previous build, that object is kept and only its parameters are replaced, otherwise a new
    // container is created with this component as parent.
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "a";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new NotificationsTemplatesContainer_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // Without a current component, the child is built with no controller, parent or name.
      childTemplateComponent = new NotificationsTemplatesContainer_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    // The ref name and template name are both "a", which matches the key the event handlers above
    // use to find this child.
    childTemplateComponent.setRefName("a");
    TemplateComponent currentComponent = builderContext.getCurrentTemplateComponent();
    if (currentComponent != null) {
      currentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // The child's markup is emitted here, inside the panel-content div.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    // Each increaseIndent above has a matching decrease, and these last two close panel-content
    // and the outer panel.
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
   * Builds the component tree without emitting markup. It follows the same lookup as
   * renderTemplate, reusing the old child "a" or creating a container, and registers it under its
   * template name when there is a current component.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "a";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new NotificationsTemplatesContainer_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new NotificationsTemplatesContainer_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }

  /**
   * Asks the template manager to reset every Freemarker id in the locked issue-change notification
   * group and reports the returned names to the user as an info message.
   */
  private void resetToDefaultAll() {
    Iterable<String> reseted = ((UserDefinedTemplateManager) ServiceLocator.getBean("userTemplateManager")).resetAllTemplatesToDefault(((NotificationPool) ServiceLocator.getBean("notificationPool")).getLockedIssueChangeNotificationGroup().getAllFreemarkerIds());
    if (Sequence.fromIterable(reseted).isNotEmpty()) {
      int size = Sequence.fromIterable(reseted).count();
      // Example: returned names A and B are joined with the localized comma, count is 2, and the
      // plural message is used. A single name uses the singular message, and an empty result shows
      // the all-default message instead.
      String resetTemplates = IterableUtils.join(Sequence.fromIterable(reseted), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("NotificationTemplates.comma", new Object[0]));
      String msg;
      if (size > 1) {
        msg = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("NotificationTemplates.Templates_{0}_have_been_reset_to_default_values", new Object[]{resetTemplates});
      } else {
        msg = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("NotificationTemplates.Template_{0}_has_been_reset_to_default_values", new Object[]{resetTemplates});
      }
      // addCommandResponseSafe attaches the info message to the current command response rather
      // than re-rendering the page.
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessage(this, msg));
    } else {
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessage(this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("NotificationTemplates.All_templates_are_default", new Object[0])));
    }
  }

  /**
   * When an action controller created this component, it starts from a new empty map instead of
   * the superclass's parameters.
   */
  @Override
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = this.templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap<Object>();
      return rootMap;
    }
    return super.initTemplateParameters();
  }
}
