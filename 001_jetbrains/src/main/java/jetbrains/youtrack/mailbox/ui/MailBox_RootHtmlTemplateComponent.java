/*
 * Renders the admin page for mailbox integration: an outer panel with a localized title, an info
 * note with a help link, a hidden timer widget, and three child template components registered
 * under the names s, ms and mr. The page is only shown to users who hold the application-admin
 * permission. Before each render, a handler sets the wasRecentlyChanged flag on every MailRule
 * entity. On each timer tick, the page looks up the ms and mr children by name and asks both to
 * refresh their states. It therefore depends on renderTemplate or doBuildComponentTree having
 * registered those children first.
 */
package jetbrains.youtrack.mailbox.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.YouTrackInit;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Root template component for the MailBox page. The constructors without a template name default
 * it to MailBox, and those without a controller or parent pass null for them to the base class.
 */
public class MailBox_RootHtmlTemplateComponent extends TemplateComponent {
  public MailBox_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public MailBox_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public MailBox_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public MailBox_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  public MailBox_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "MailBox", templateParameters);
  }
  public MailBox_RootHtmlTemplateComponent() {
    super(null, null, "MailBox");
  }

  /**
   * Installs two handlers: a before-render hook, and a tick handler bound to the event name of the
   * refreshMailBoxStatuses widget. The span emitted in renderTemplate must use that same ref name
   * for ticks to arrive here.
   */
  protected void initEventHandlers() {
    // mark all mail rules as recently changed before rendering
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      @Override
      public void invoke(final TBuilderContext builderContext) {
        // Every MailRule entity is visited, so the work grows with the number of rules. With no
        // rules the loop does nothing, but the session is still flushed.
        for (Entity mr : Sequence.fromIterable(QueryOperations.queryGetAll("MailRule"))) {
          PrimitiveAssociationSemantics.set(mr, "wasRecentlyChanged", true, Boolean.class);
        }
        // Flushes the current transient session so the flag updates made above are written out
        // before the page renders.
        DnqUtils.getCurrentTransientSession().flush();
      }
    };
    // Children are looked up by the names ms and mr used when they were added. If either is
    // absent, get returns null and the call on it throws NullPointerException; a child of another
    // type makes the cast fail.
    addEventHandler(new TemplateEventHandler(getWidget("refreshMailBoxStatuses").getEventName("tick"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        ((Mailboxes_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(MailBox_RootHtmlTemplateComponent.this).get("ms")).refreshStates();
        ((MailRules_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(MailBox_RootHtmlTemplateComponent.this).get("mr")).refreshStates();
      }
    }));
  }

  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // Sets the layout title from a localized message. The application name from centralManager is
    // HTML-escaped before it is passed as a message argument, together with the builder context.
    MapSequence.fromMap(templateParameters).put("title", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("MailBox.Mailbox_Integration_Settings_|_{YouTrack}", new Object[]{builderContext, HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName())}));
  }

  public boolean doHasAccess(final TBuilderContext builderContext) {
    // Grants access only when the current resident user has Permission.ADMIN_APP, checked against
    // that same resident.
    return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident());
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from the id request parameter and falls back to the full labeled input
    // name of mailboxIntegrationPanel. This id is also registered as the refresh target.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("mailboxIntegrationPanel"));

    setRefreshElementId(id);
    // When tryRenderHidden reports that it handled this render, the method returns at once and
    // none of the markup or children below are produced.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // The cn attribute carries the ref path of mailboxIntegrationPanel, which ties the client
    // element to this component.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("mailboxIntegrationPanel"));
    builderContext.append("\"");

    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    // checkId is given the same parameter name and default as the refresh id above, and its result
    // is HTML-escaped before it is written into the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("mailboxIntegrationPanel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel jt-panel__root-r\"");

    builderContext.append(">");
    builderContext.appendNewLine();
    // Indentation rises twice (outer panel, then content div) and is lowered twice at the end, so
    // any markup added between must keep these calls paired.
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("MailBox.Mailbox_Integration_Settings", builderContext, new Object[]{});
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<p class=\"infoNote\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("MailBox.Mailbox_integration_allows_pulling_letters_from_mail_boxes_and_converting_them_into_issues", builderContext, new Object[]{});
    builderContext.append("&nbsp;<a");
    builderContext.append(" href=\"");
    // Builds the help link by appending MailBox+Integration to YouTrackInit.helpBaseUrl,
    // HTML-escaped for the href attribute.
    builderContext.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "MailBox+Integration"));
    builderContext.append("\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("MailBox.Read_more>>", builderContext, new Object[]{});
    builderContext.append("</a></p>");
    builderContext.appendNewLine();

    // hidden timer that periodically refreshes mailbox statuses
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" cn=\"");
    // The ref path must stay refreshMailBoxStatuses, because initEventHandlers binds its tick
    // handler to that widget's event name.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("refreshMailBoxStatuses"));
    builderContext.append("\"");

    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("refreshMailBoxStatuses"))));
    builderContext.append("\"");
    builderContext.append(" interval=\"");
    // The literal 3000 is turned into a string by typeConvertManager and written as the interval
    // attribute.
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(Integer.valueOf(3000))));
    builderContext.append("\"");
    builderContext.append(" class=\"hidden\"");

    builderContext.append("></span>");
    builderContext.appendNewLine();

    // Each child gets a fresh, empty parameter map on every render. When a child is reused, its
    // parameters are replaced with this empty map rather than merged.
    Map<String, Object> settingsParameters = new StringHashMap();
    TemplateComponent settingsParent = builderContext.getCurrentTemplateComponent();
    TemplateComponent settingsComponent;
    if (settingsParent != null) {
      String childTemplateName = "s";
      // An existing child from the previous render is reused when the builder context still has
      // one named s. Otherwise a new Settings component is created under the current component.
      settingsComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (settingsComponent == null) {
        settingsComponent = new Settings_HtmlTemplateComponent(settingsParent, childTemplateName, settingsParameters);
      } else {
        settingsComponent.setTemplateParameters(settingsParameters);
      }
    } else {
      // With no current component, the child is built with null controller, parent and template
      // name, and it is not added to any parent below.
      settingsComponent = new Settings_HtmlTemplateComponent(null, null, null, settingsParameters);
    }
    settingsComponent.setRefName("s");
    TemplateComponent settingsParentForAdd = builderContext.getCurrentTemplateComponent();
    if (settingsParentForAdd != null) {
      // Registers the child under its template name. For a newly created child this is s, which is
      // the key later lookups use.
      settingsParentForAdd.addChildTemplateComponent(settingsComponent.getTemplateName(), settingsComponent);
    }

    // Renders the child in place, so its output lands between the tick span and the first
    // delimiter.
    TemplateComponent.buildTemplateComponent(settingsComponent, builderContext);
    builderContext.appendIndent();
    builderContext.append("<div class=\"block-delimiter\"></div>");
    builderContext.appendNewLine();

    Map<String, Object> mailboxesParameters = new StringHashMap();
    TemplateComponent mailboxesParent = builderContext.getCurrentTemplateComponent();
    TemplateComponent mailboxesComponent;
    if (mailboxesParent != null) {
      String childTemplateName = "ms";
      // Same reuse-or-create rule as for s. The name ms must match the key read by the tick
      // handler.
      mailboxesComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (mailboxesComponent == null) {
        mailboxesComponent = new Mailboxes_HtmlTemplateComponent(mailboxesParent, childTemplateName, mailboxesParameters);
      } else {
        mailboxesComponent.setTemplateParameters(mailboxesParameters);
      }
    } else {
      mailboxesComponent = new Mailboxes_HtmlTemplateComponent(null, null, null, mailboxesParameters);
    }
    mailboxesComponent.setRefName("ms");
    TemplateComponent mailboxesParentForAdd = builderContext.getCurrentTemplateComponent();
    if (mailboxesParentForAdd != null) {
      mailboxesParentForAdd.addChildTemplateComponent(mailboxesComponent.getTemplateName(), mailboxesComponent);
    }

    TemplateComponent.buildTemplateComponent(mailboxesComponent, builderContext);
    builderContext.appendIndent();
    builderContext.append("<div class=\"block-delimiter\"></div>");
    builderContext.appendNewLine();

    Map<String, Object> mailRulesParameters = new StringHashMap();
    TemplateComponent mailRulesParent = builderContext.getCurrentTemplateComponent();
    TemplateComponent mailRulesComponent;
    if (mailRulesParent != null) {
      String childTemplateName = "mr";
      // Same reuse-or-create rule. The name mr must match the key read by the tick handler.
      mailRulesComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (mailRulesComponent == null) {
        mailRulesComponent = new MailRules_HtmlTemplateComponent(mailRulesParent, childTemplateName, mailRulesParameters);
      } else {
        mailRulesComponent.setTemplateParameters(mailRulesParameters);
      }
    } else {
      mailRulesComponent = new MailRules_HtmlTemplateComponent(null, null, null, mailRulesParameters);
    }
    mailRulesComponent.setRefName("mr");
    TemplateComponent mailRulesParentForAdd = builderContext.getCurrentTemplateComponent();
    if (mailRulesParentForAdd != null) {
      mailRulesParentForAdd.addChildTemplateComponent(mailRulesComponent.getTemplateName(), mailRulesComponent);
    }

    TemplateComponent.buildTemplateComponent(mailRulesComponent, builderContext);

    // Closes the content div opened after the title, undoing the second indent increase.
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

    // Closes the outer panel div, undoing the first indent increase.
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();


  }

  /**
   * Builds the same three-child tree as renderTemplate (s, ms, mr, in that order) without emitting
   * markup. When there is a current parent, it reuses or creates each child and adds it to that
   * parent.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    {
      Map<String, Object> settingsParameters = new StringHashMap();
      TemplateComponent settingsParent = builderContext.getCurrentTemplateComponent();
      TemplateComponent settingsComponent;
      if (settingsParent != null) {
        String childTemplateName = "s";
        settingsComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (settingsComponent != null) {
          settingsComponent.setTemplateParameters(settingsParameters);
        } else {
          settingsComponent = new Settings_HtmlTemplateComponent(settingsParent, childTemplateName, settingsParameters);
        }
        settingsParent.addChildTemplateComponent(settingsComponent.getTemplateName(), settingsComponent);
      } else {
        // Without a current parent, this path uses the map-only constructor, so the child gets its
        // default template name rather than null.
        settingsComponent = new Settings_HtmlTemplateComponent(settingsParameters);
      }
      TemplateComponent.buildComponentTree(settingsComponent, builderContext);
    }
    {
      Map<String, Object> mailboxesParameters = new StringHashMap();
      TemplateComponent mailboxesParent = builderContext.getCurrentTemplateComponent();
      TemplateComponent mailboxesComponent;
      if (mailboxesParent != null) {
        String childTemplateName = "ms";
        mailboxesComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (mailboxesComponent != null) {
          mailboxesComponent.setTemplateParameters(mailboxesParameters);
        } else {
          mailboxesComponent = new Mailboxes_HtmlTemplateComponent(mailboxesParent, childTemplateName, mailboxesParameters);
        }
        mailboxesParent.addChildTemplateComponent(mailboxesComponent.getTemplateName(), mailboxesComponent);
      } else {
        mailboxesComponent = new Mailboxes_HtmlTemplateComponent(mailboxesParameters);
      }
      TemplateComponent.buildComponentTree(mailboxesComponent, builderContext);
    }
    {
      Map<String, Object> mailRulesParameters = new StringHashMap();
      TemplateComponent mailRulesParent = builderContext.getCurrentTemplateComponent();
      TemplateComponent mailRulesComponent;
      if (mailRulesParent != null) {
        String childTemplateName = "mr";
        mailRulesComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (mailRulesComponent != null) {
          mailRulesComponent.setTemplateParameters(mailRulesParameters);
        } else {
          mailRulesComponent = new MailRules_HtmlTemplateComponent(mailRulesParent, childTemplateName, mailRulesParameters);
        }
        mailRulesParent.addChildTemplateComponent(mailRulesComponent.getTemplateName(), mailRulesComponent);
      } else {
        mailRulesComponent = new MailRules_HtmlTemplateComponent(mailRulesParameters);
      }
      TemplateComponent.buildComponentTree(mailRulesComponent, builderContext);
    }
  }

  @Override
  protected Map<String, Object> initTemplateParameters() {
    // When the component belongs to an action controller, it starts with a new empty parameter map
    // instead of the base class defaults.
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap();
      return rootMap;
    } else {
      return super.initTemplateParameters();
    }
  }
}
