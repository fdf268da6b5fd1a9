/*
 * Renders an admin page for editing the templates of one notification: an outer panel with an
 * admin breadcrumb, a notification breadcrumb, a two-tab panel whose first tab holds an email
 * template editor and whose second holds a jabber template editor, and a menu listing the
 * notification's available variables. initTemplateParameters turns the action parameters
 * notificationId and project into template parameters. onEnter then looks the notification up in
 * the notification pool and keeps it in the notification field, which renderTemplate and
 * doBuildComponentTree both read. Those two methods create or reuse the same four named children
 * (AdminBreadcrumb, NotificationBreadcrumb, emailTab, jabberTab) with the same parameters:
 * renderTemplate while writing markup, doBuildComponentTree through buildComponentTree. The
 * tab-activation handler refreshes the preview of the child editor that belongs to the newly
 * selected tab, and doHasAccess admits only users who pass the ADMIN_APP permission check.
 */
package jetbrains.youtrack.notifications.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.YouTrackInit;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.smartadmin.admin2.AdminBreadcrumb_HtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.PageNotFoundException;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.notifications.controller.NotificationComponentType;
import jetbrains.youtrack.notifications.main.Notification;
import jetbrains.youtrack.notifications.main.NotificationPool;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class TypedNotificationTemplates_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * Notification resolved by onEnter from the notificationId template parameter. It is null until
   * onEnter runs, and renderTemplate and doBuildComponentTree dereference it through getTitle,
   * getTemplateId and getAvailableVariables, so both rely on onEnter having run first and having
   * found a notification.
   */
  private Notification notification;

  /**
   * Child form: no action controller, attached under the given parent with the given template name
   * and parameters; this is the shape renderTemplate and doBuildComponentTree use for the children
   * they build.
   */
  public TypedNotificationTemplates_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Child form without explicit parameters; parameters are left to the superclass, and with no
   * controller initTemplateParameters falls through to super.initTemplateParameters.
   */
  public TypedNotificationTemplates_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Top-level form tied to an action controller. With a non-null controller,
   * initTemplateParameters reads notificationId and project from the controller's action
   * parameters instead of using the superclass defaults.
   */
  public TypedNotificationTemplates_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  /**
   * Full form taking both a controller and a parent, passed through unchanged to the superclass.
   */
  public TypedNotificationTemplates_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone form with the fixed template name TypedNotificationTemplates and neither controller
   * nor parent.
   */
  public TypedNotificationTemplates_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "TypedNotificationTemplates", templateParameters);
  }

  public TypedNotificationTemplates_RootHtmlTemplateComponent() {
    super(null, null, "TypedNotificationTemplates");
  }

  /**
   * Registers a single handler for the tabactivate event of the notificationTabs widget. The index
   * event parameter picks which child editor to refresh: 0 calls updatePreview on the child
   * registered as emailTab, 1 on the child registered as jabberTab, and any other index does
   * nothing. The lookups depend on renderTemplate or doBuildComponentTree having registered
   * children under exactly those names, and the casts depend on those children being the email and
   * common editor classes created there.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("notificationTabs").getEventName("tabactivate"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Index 0 matches the first tab cell written by renderTemplate (email) and index 1 the
        // second (jabber); reordering the tabs there requires changing these branches to match.
        if (((Integer) ControllerOperations.getEventParameter("index", Integer.class)).intValue() == 0) {
          ((EmailTemplateEditor_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(TypedNotificationTemplates_RootHtmlTemplateComponent.this).get("emailTab")).updatePreview();
        } else if (((Integer) ControllerOperations.getEventParameter("index", Integer.class)).intValue() == 1) {
          ((CommonTemplateEditor_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(TypedNotificationTemplates_RootHtmlTemplateComponent.this).get("jabberTab")).updatePreview();
        }
      }
    }));
  }

  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // The layout title is a localized message that receives the builder context as its only
    // message argument.
    MapSequence.fromMap(templateParameters).put("title", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TypedNotificationTemplates.Custom_notification_templates", new Object[]{builderContext}));
  }

  public boolean doHasAccess(TBuilderContext builderContext) {
    // The current resident user is looked up as a persistent User instance and asked whether it
    // holds ADMIN_APP; the same resident is also passed as the second argument of hasPermission.
    // Any user failing this check is denied the page.
    return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident());
  }

  protected void onEnter() {
    // Must run before rendering, because every later use of the notification field assumes it is
    // set. The id comes from the template parameters filled by initTemplateParameters.
    notification = ((NotificationPool) ServiceLocator.getBean("notificationPool")).findNotification((String) getTemplateParameters().get("notificationId"));
    // When the pool returns null for the id, the request ends here with a PageNotFoundException
    // carrying a localized message, so renderTemplate and doBuildComponentTree never see a null
    // notification.
    if (notification == null) {
      throw new PageNotFoundException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TypedNotificationTemplates.Renederer_is_not_found", new Object[]{}));
    }
  }

  /**
   * Writes the whole page as indented HTML into the builder context. Each element is opened with
   * appendIndent, the tag text and appendNewLine, and nesting is tracked with increaseIndent and
   * decreaseIndent. Children are built in place at the point where their markup belongs: the admin
   * breadcrumb inside the panel title, the notification breadcrumb at the top of the panel
   * content, and each tab editor inside its tab body block. The two tab bodies are captured under
   * one content block name and emitted by the placeholder with that name inside
   * jt-tabpanel-content, after the navigation table.
   */
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The refresh id is derived from the fully labeled input name of typedNotificationPanel; the
    // same argument goes to checkId when the outer div's id attribute is written below.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("typedNotificationPanel")});
    // The refresh element id is recorded before tryRenderHidden, so it is set even when
    // tryRenderHidden returns true and nothing else is written.
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    // The cn attribute carries the ref path of typedNotificationPanel, followed by the template
    // parameter attributes; the notificationTabs div, the helpMenu button and each variableHelp
    // link below are marked the same way.
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("typedNotificationPanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId is given the same input name used for the refresh id, and its result is HTML-escaped
    // before going into the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("typedNotificationPanel")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    // Breadcrumb parameters: nav is the entry list produced by getNav, read through the current
    // component cast to this class.
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("nav", ((TypedNotificationTemplates_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getNav());
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    // When a current component exists, a child of the same name from the previous build is reused
    // with only its parameters replaced, otherwise a new child is created under the current
    // component. With no current component the child is created detached, with null controller,
    // parent and name.
    if (currentTemplateComponent != null) {
      String childTemplateName = "AdminBreadcrumb";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new AdminBreadcrumb_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      childTemplateComponent = new AdminBreadcrumb_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    childTemplateComponent.setRefName("AdminBreadcrumb");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    // The child is registered under its template name only when there is a current component to
    // hold it; a detached child is still built but not registered.
    if (currentTemplateComponent1 != null) {
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // The admin breadcrumb's markup is written at this point, inside the jt-panel-title div.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.appendNewLine();
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    Map<String, Object> childTemplateParameters1 = new StringHashMap();
    // The project entity comes from this component's own template parameters and may be null when
    // no project was supplied; it is passed on under p unchanged, and getNav handles the null case
    // for the admin breadcrumb.
    childTemplateParameters1.put("p", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project"));
    // backLabel is a localized message that, like the title, receives the builder context as its
    // argument.
    childTemplateParameters1.put("backLabel", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TypedNotificationTemplates.Templates", new Object[]{builderContext}));
    // currentLabel reads the notification's title, which requires the notification resolved by
    // onEnter.
    childTemplateParameters1.put("currentLabel", notification.getTitle());
    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if (currentTemplateComponent2 != null) {
      String childTemplateName = "NotificationBreadcrumb";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 == null) {
        childTemplateComponent1 = new NotificationBreadcrumb_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
      } else {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      }
    } else {
      childTemplateComponent1 = new NotificationBreadcrumb_HtmlTemplateComponent(null, null, null, childTemplateParameters1);
    }
    childTemplateComponent1.setRefName("NotificationBreadcrumb");
    TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent3 != null) {
      currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    }
    // The notification breadcrumb is written at the top of jt-panel-content, before the tab panel
    // opens.
    TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("notificationTabs"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("notificationTabs")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    // watchState is set to tab and HTML-escaped like the other attribute values.
    builderContext.append(" watchState=\"");
    builderContext.append(HtmlStringUtil.html("tab"));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-tabpanel-body\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-tabpanel-navigation\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<table cellspacing=\"0\" cellpadding=\"0\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<tbody>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<td align=\"left\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<table cellspacing=\"0\" cellpadding=\"0\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<tbody>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    // Email tab header cell. tabid and title both carry the localized notifications.email text,
    // each produced by rendering a small content block to a string and escaping that string.
    builderContext.append("<td class=\"jt-tabpanel-item\"");
    builderContext.append(" tabid=\"");
    builderContext.append(HtmlStringUtil.html(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("notifications.email", new Object[]{})));
        builderContext.appendNewLine();
      }
    }, false)));
    builderContext.append("\"");
    builderContext.append(" title=");
    builderContext.append("\"");
    builderContext.append(HtmlStringUtil.html(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("notifications.email", new Object[]{})));
        builderContext.appendNewLine();
      }
    }, false)));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<div>");
    // The visible header label is the same localized notifications.email text, escaped.
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("notifications.email", new Object[]{})));
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    // The email tab body goes into a content block named __TAB_PANEL_ITEM_BODY_notificationTabs,
    // the same name used for the jabber body and for the placeholder inside jt-tabpanel-content.
    builderContext.startContentBlock("__TAB_PANEL_ITEM_BODY_notificationTabs");
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-inactive\">");
    Map<String, Object> childTemplateParameters2 = new StringHashMap();
    // The email editor gets the project under p and the notification itself; unlike the jabber
    // editor it is given no template id.
    childTemplateParameters2.put("p", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project"));
    childTemplateParameters2.put("notification", notification);
    TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent2;
    if (currentTemplateComponent4 != null) {
      String childTemplateName = "emailTab";
      childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent2 == null) {
        childTemplateComponent2 = new EmailTemplateEditor_HtmlTemplateComponent(currentTemplateComponent4, childTemplateName, childTemplateParameters2);
      } else {
        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
      }
    } else {
      childTemplateComponent2 = new EmailTemplateEditor_HtmlTemplateComponent(null, null, null, childTemplateParameters2);
    }
    // The ref name is set to emailTab; the child is then registered under its template name, also
    // emailTab, which is the key initEventHandlers looks up for index 0.
    childTemplateComponent2.setRefName("emailTab");
    TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent5 != null) {
      currentTemplateComponent5.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
    }
    // The email editor's markup is built inside the open content block, between the opening and
    // closing tags of its jt-panel-inactive div.
    TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    builderContext.appendIndent();
    // A separator cell follows each tab header, written after that tab's body block has been
    // closed.
    builderContext.append("<td class=\"jt-tabpanel-separator\">&nbsp;</td>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    // Jabber tab header cell, built the same way as the email one but from the localized
    // notifications.jabber text.
    builderContext.append("<td class=\"jt-tabpanel-item\"");
    builderContext.append(" tabid=\"");
    builderContext.append(HtmlStringUtil.html(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("notifications.jabber", new Object[]{})));
        builderContext.appendNewLine();
      }
    }, false)));
    builderContext.append("\"");
    builderContext.append(" title=");
    builderContext.append("\"");
    builderContext.append(HtmlStringUtil.html(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("notifications.jabber", new Object[]{})));
        builderContext.appendNewLine();
      }
    }, false)));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<div>");
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("notifications.jabber", new Object[]{})));
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    // Second use of the same block name, for the jabber tab body; this tab is index 1 in
    // initEventHandlers.
    builderContext.startContentBlock("__TAB_PANEL_ITEM_BODY_notificationTabs");
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-inactive\">");
    Map<String, Object> childTemplateParameters3 = new StringHashMap();
    childTemplateParameters3.put("p", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project"));
    // The jabber editor receives the id of the notification's JABBER_BODY template in addition to
    // the project and the notification.
    childTemplateParameters3.put("id", notification.getTemplateId(NotificationComponentType.JABBER_BODY));
    childTemplateParameters3.put("notification", notification);
    TemplateComponent currentTemplateComponent6 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent3;
    if (currentTemplateComponent6 != null) {
      String childTemplateName = "jabberTab";
      childTemplateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent3 == null) {
        childTemplateComponent3 = new CommonTemplateEditor_HtmlTemplateComponent(currentTemplateComponent6, childTemplateName, childTemplateParameters3);
      } else {
        childTemplateComponent3.setTemplateParameters(childTemplateParameters3);
      }
    } else {
      childTemplateComponent3 = new CommonTemplateEditor_HtmlTemplateComponent(null, null, null, childTemplateParameters3);
    }
    // The child is registered under jabberTab, the key initEventHandlers looks up for index 1.
    childTemplateComponent3.setRefName("jabberTab");
    TemplateComponent currentTemplateComponent7 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent7 != null) {
      currentTemplateComponent7.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
    }
    // The jabber editor's markup is built inside the second content block, within its
    // jt-panel-inactive div.
    TemplateComponent.buildTemplateComponent(childTemplateComponent3, builderContext);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    builderContext.appendIndent();
    builderContext.append("<td class=\"jt-tabpanel-separator\">&nbsp;</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</tbody>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    // Right-aligned cell of the navigation row, holding a toolbar with the variables help menu.
    builderContext.append("<td align=\"right\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-toolbar\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-toolbar-d-right\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-toolbar-item-d\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    // The helpMenu button has data-toggle-onclick set to true; the ul that follows it holds the
    // variable links.
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("helpMenu"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("helpMenu")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-menu-button\"");
    builderContext.append(" data-toggle-onclick=\"true\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("TypedNotificationTemplates.Available_variables", builderContext, new Object[]{});
    builderContext.append("<span class=\"ring-font-icon ring-font-icon_caret-down ring-font-icon_caret-down_indented\"></span>");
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
    // One list item per variable from getAvailableVariables, sorted by the variable string itself;
    // the source is a set, so no variable appears twice, and an empty set yields an empty ul.
    for (String variable : SetSequence.fromSet(notification.getAvailableVariables()).sort(new ISelector<String, Comparable<?>>() {
      public Comparable<?> select(String it) {
        return it;
      }
    }, true)) {
      builderContext.appendIndent();
      builderContext.append("<li>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("variableHelp"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      // p0 carries the variable converted to a string through typeConvertManager and HTML-escaped.
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(variable)));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      // The variable is passed to checkId as a second argument next to the variableHelp input
      // name, so the id depends on the variable as well.
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("variableHelp"), variable})));
      builderContext.append("\"");
      builderContext.append(" href=\"");
      // Every variable link points at the same help page built from helpBaseUrl; only the link
      // text, p0 and id vary from one variable to the next.
      builderContext.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "Custom+Notifications+Language+Reference"));
      builderContext.append("\">");
      builderContext.append(variable);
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
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</div>");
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
    builderContext.append("</tbody>");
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
    builderContext.append("<div class=\"jt-tabpanel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // The tab bodies captured under __TAB_PANEL_ITEM_BODY_notificationTabs are placed here, inside
    // jt-tabpanel-content, after the navigation table has been closed.
    builderContext.addContentPlaceholder("__TAB_PANEL_ITEM_BODY_notificationTabs");
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    // Closes the outer typedNotificationPanel div opened at the start of the method.
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same four children as renderTemplate, with the same names and the same parameters,
   * but through buildComponentTree and without writing any markup. Reuse works the same way: an
   * old child of the same name keeps its instance and gets new parameters, otherwise a new child
   * is created under the current component. Without a current component, each child is created
   * through its single-argument constructor instead of the null-filled four-argument one, and no
   * ref names are set here. Keeping the parameter maps identical to renderTemplate's keeps the two
   * component trees consistent.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap();
    // The cast assumes the current component is this class, giving the same getNav list that
    // renderTemplate passes.
    childTemplateParameters.put("nav", ((TypedNotificationTemplates_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getNav());
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "AdminBreadcrumb";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new AdminBreadcrumb_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new AdminBreadcrumb_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

    Map<String, Object> childTemplateParameters1 = new StringHashMap();
    childTemplateParameters1.put("p", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project"));
    childTemplateParameters1.put("backLabel", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TypedNotificationTemplates.Templates", new Object[]{builderContext}));
    // Like renderTemplate, this reads the notification's title and so needs the notification
    // resolved by onEnter.
    childTemplateParameters1.put("currentLabel", notification.getTitle());
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if (currentTemplateComponent1 != null) {
      String childTemplateName = "NotificationBreadcrumb";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 != null) {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      } else {
        childTemplateComponent1 = new NotificationBreadcrumb_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
      }
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    } else {
      childTemplateComponent1 = new NotificationBreadcrumb_HtmlTemplateComponent(childTemplateParameters1);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);

    Map<String, Object> childTemplateParameters2 = new StringHashMap();
    childTemplateParameters2.put("p", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project"));
    childTemplateParameters2.put("notification", notification);
    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent2;
    if (currentTemplateComponent2 != null) {
      String childTemplateName = "emailTab";
      childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent2 != null) {
        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
      } else {
        childTemplateComponent2 = new EmailTemplateEditor_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters2);
      }
      // Registered under emailTab, the key initEventHandlers uses for tab index 0.
      currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
    } else {
      childTemplateComponent2 = new EmailTemplateEditor_HtmlTemplateComponent(childTemplateParameters2);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent2, builderContext);

    Map<String, Object> childTemplateParameters3 = new StringHashMap();
    childTemplateParameters3.put("p", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project"));
    // The jabber child again receives the JABBER_BODY template id, matching the map built in
    // renderTemplate.
    childTemplateParameters3.put("id", notification.getTemplateId(NotificationComponentType.JABBER_BODY));
    childTemplateParameters3.put("notification", notification);
    TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent3;
    if (currentTemplateComponent3 != null) {
      String childTemplateName = "jabberTab";
      childTemplateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent3 != null) {
        childTemplateComponent3.setTemplateParameters(childTemplateParameters3);
      } else {
        childTemplateComponent3 = new CommonTemplateEditor_HtmlTemplateComponent(currentTemplateComponent3, childTemplateName, childTemplateParameters3);
      }
      // Registered under jabberTab, the key initEventHandlers uses for tab index 1.
      currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
    } else {
      childTemplateComponent3 = new CommonTemplateEditor_HtmlTemplateComponent(childTemplateParameters3);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent3, builderContext);
  }

  /**
   * Builds the admin breadcrumb entries as string arrays holding a label and, when present, a
   * link. The localized Notifications_Templates label is always the final entry and has no link.
   */
  public List<String[]> getNav() {
    String templates = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TypedNotificationTemplates.Notifications_Templates", new Object[]{});
    // Without a project the list has a single entry, {templates}, with no link.
    if (EntityOperations.equals((Entity) getTemplateParameters().get("project"), null)) {
      return ListSequence.fromListAndArray(new ArrayList<String[]>(), new String[][]{{templates}});
    }
    // With a project there are three entries: the localized Projects label linking to the Projects
    // page, the project's name linking to its EditProject page, and the templates label with no
    // link. Consumers therefore see arrays of length 2 followed by one of length 1.
    return ListSequence.fromListAndArray(new ArrayList<String[]>(), new String[][]{{((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditProject.Projects", new Object[]{}), UrlUtil.getHtmlTemplateUri("Projects", "", new QueryParameter[]{})},
      {(String) PrimitiveAssociationSemantics.get((Entity) getTemplateParameters().get("project"), "name", String.class, IssueFolderImpl.getNullName()), UrlUtil.getHtmlTemplateUri("EditProject", "shortName", new QueryParameter[]{new QueryParameter("p", (Entity) getTemplateParameters().get("project"), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))}) + "#project-tab=Notifications"},
      {templates}});
  }

  /**
   * With an action controller, builds the template parameters from the action's raw string
   * parameters: notificationId is converted to a String and project to an Entity through
   * typeConvertManager. These two keys are the ones read by onEnter, getNav and the children's
   * parameter maps. Without a controller, the superclass supplies the parameters.
   */
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap();
      MapSequence.fromMap(rootMap).put("notificationId", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("notificationId"), String.class.getName()));
      MapSequence.fromMap(rootMap).put("project", (Entity) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("project"), Entity.class.getName()));
      return rootMap;
    }
    return super.initTemplateParameters();
  }
}
