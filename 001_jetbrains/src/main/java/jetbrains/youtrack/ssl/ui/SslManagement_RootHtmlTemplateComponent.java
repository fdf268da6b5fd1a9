/*
 * Builds the administrator page for SSL keys and certificates and handles its client-side button
 * clicks. renderTemplate writes the HTML panel: a note component, then a two-tab strip (keys and
 * certificates), then an edit dialog. Each tab holds an add link, a dialog component and a list
 * component fed with the first stored KeyStorage or TrustStorage entity. doBuildComponentTree
 * creates the same named child components without writing markup. Event handlers and the callback
 * factories look those children up by name ("keysDialog", "certDialog", "keys", "certs",
 * "editStorageEntryDialog"), so those names must match in every place they appear.
 */
package jetbrains.youtrack.ssl.ui;

import java.util.Map;
import java.util.Set;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Root template component for the SSL page. The render code, the tree-building code and the
 * callbacks share one set of child components, registered on this instance under fixed template
 * names.
 */
public class SslManagement_RootHtmlTemplateComponent extends jetbrains.mps.webr.runtime.templateComponent.TemplateComponent {
  /**
   * The constructors differ only in which of action controller, parent component and template name
   * they receive; the missing ones are passed to the superclass as null.
   */
  public SslManagement_RootHtmlTemplateComponent(jetbrains.mps.webr.runtime.templateComponent.TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public SslManagement_RootHtmlTemplateComponent(jetbrains.mps.webr.runtime.templateComponent.TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public SslManagement_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public SslManagement_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * With no parent or controller given, these two constructors use "SslManagement" as the template
   * name.
   */
  public SslManagement_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SslManagement", templateParameters);
  }
  public SslManagement_RootHtmlTemplateComponent() {
    super(null, null, "SslManagement");
  }
  /**
   * Registers two click handlers, keyed by the client event names of the "addKey" and "addCert"
   * widgets. The children they reach exist only after the component tree has been built or
   * rendered, because they are fetched from this component's children map when the click arrives.
   */
  protected void initEventHandlers() {
    addEventHandler(new jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler(getWidget("addKey").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((ImportKeystoreDialog_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(SslManagement_RootHtmlTemplateComponent.this).get("keysDialog")).show(new _FunctionTypes._void_P1_E0<Set<Entity>>() {
          // Runs after the import dialog finishes and receives the entities it created.
          public void invoke(Set<Entity> newEntries) {
            // The keys list is told which entries are new only when something was imported; for
            // example, a set of two entries marks both, while an empty set marks nothing.
            if (!(QueryOperations.isEmpty(newEntries))) {
              ((StorageContent_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(SslManagement_RootHtmlTemplateComponent.this).get("keys")).setNewEntryAliases(newEntries);
            }
            // The keys list is refreshed in either case, so the client redraws only that list and
            // not the whole page.
            Widget.addCommandResponseSafe((StorageContent_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(SslManagement_RootHtmlTemplateComponent.this).get("keys"), HtmlTemplate.refresh((StorageContent_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(SslManagement_RootHtmlTemplateComponent.this).get("keys")));
          }
        });
      }
    }));
    // Opens the certificate dialog. Its completion callback takes no arguments, so no entries are
    // marked as new for certificates.
    addEventHandler(new jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler(getWidget("addCert").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((AddCertDialog_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(SslManagement_RootHtmlTemplateComponent.this).get("certDialog")).show(new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            // Only the "certs" list is refreshed; the keys tab stays as it was.
            Widget.addCommandResponseSafe((StorageContent_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(SslManagement_RootHtmlTemplateComponent.this).get("certs"), HtmlTemplate.refresh((StorageContent_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(SslManagement_RootHtmlTemplateComponent.this).get("certs")));
          }
        });
      }
    }));
  }
  /**
   * Page title is the fixed text followed by the application name from the "centralManager" bean,
   * e.g. "SSL Keys Management | " plus that name.
   */
  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    MapSequence.fromMap(templateParameters).put("title", "SSL Keys Management | " + ((CentralManager)ServiceLocator.getBean("centralManager")).getApplicationName());
  }
  /**
   * Access is granted only when the current user, loaded as a persistent User, holds ADMIN_APP,
   * checked against that same user as the second argument.
   */
  public boolean doHasAccess(TBuilderContext builderContext) {
    return ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident());
  }
  /**
   * Emits the page markup into the builder context and, along the way, creates or reuses each
   * child component and builds it in place. Indent increases and decreases are paired so that
   * nested tags line up; changing one without its partner shifts every later line.
   */
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext $context) {
    // An "id" request parameter overrides the element id; without one, the full labeled input name
    // of "sslManagementPanel" is used.
    String id = ParameterUtil.getParameterString("id", $context.getCurrentTemplateComponent().getFullLabeledInputName("sslManagementPanel"));
    // The refresh element id must be set before tryRenderHidden, which may end rendering early.
    setRefreshElementId(id);
    // When tryRenderHidden reports that it has handled the output, nothing else is written.
    if (tryRenderHidden(rootMap, $context, id)) {
      return;
    }
    $context.appendIndent();
    $context.append("<div");
    $context.append(" cn=\"");
    // The cn attribute carries this element's reference path, which ties client events back to the
    // named widget.
    $context.append($context.getCurrentTemplateComponent().getRefPath("sslManagementPanel"));
    $context.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes($context);
    $context.append(" id=\"");
    // The id goes through checkId and is HTML-escaped before being written into the attribute.
    $context.append(HtmlStringUtil.html($context.checkId("id", $context.getCurrentTemplateComponent().getFullLabeledInputName("sslManagementPanel"))));
    $context.append("\"");
    $context.append(" class=\"jt-panel jt-panel__root-r\"");
    $context.append(">");
    $context.appendNewLine();
    $context.increaseIndent();
    $context.appendIndent();
    $context.append("<div class=\"jt-panel-title\">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SslManagement.SSL_Keys_and_Certificates", $context);
    $context.append("</div>");
    $context.appendNewLine();
    $context.appendIndent();
    $context.append("<div class=\"jt-panel-content\">");
    $context.appendNewLine();
    $context.increaseIndent();

    // Same pattern for every child: take the child of the same name from the previous render if
    // there is one and give it the new parameters, otherwise construct it under the current
    // component. This keeps a child's state across refreshes.
    final Map<String, Object> SslManagementNote_templateParameters = new StringHashMap();
    TemplateComponent SslManagementNote_component;
    jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent = $context.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      String SslManagementNote_templateName = "SslManagementNote";
      SslManagementNote_component = $context.getOldChildTemplateComponent(SslManagementNote_templateName);
      if (SslManagementNote_component == null) {
        SslManagementNote_component = new SslManagementNote_HtmlTemplateComponent(currentTemplateComponent, SslManagementNote_templateName, SslManagementNote_templateParameters);
      } else {
        SslManagementNote_component.setTemplateParameters(SslManagementNote_templateParameters);
      }
    } else {
      // Without a current component, the child is built standalone, with null controller, parent
      // and name.
      SslManagementNote_component = new SslManagementNote_HtmlTemplateComponent(null, null, null, SslManagementNote_templateParameters);
    }
    // The reference name is set on both the reused and the new component, before registration and
    // building.
    SslManagementNote_component.setRefName("SslManagementNote");
    jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent1 = $context.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      // Registering under the template name is what makes the child reachable through
      // getChildrenTemplateComponents later.
      currentTemplateComponent1.addChildTemplateComponent(SslManagementNote_component.getTemplateName(), SslManagementNote_component);
    }
    // The note is built right here, so its markup sits between the panel header and the delimiter.
    TemplateComponent.buildTemplateComponent(SslManagementNote_component, $context);

    $context.appendIndent();
    $context.append("<div class=\"block-delimiter\"></div>");
    $context.appendNewLine();
    $context.appendIndent();
    $context.append("<div");
    $context.append(" cn=\"");
    $context.append($context.getCurrentTemplateComponent().getRefPath("sslTabs"));
    $context.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes($context);
    $context.append(" id=\"");
    $context.append(HtmlStringUtil.html($context.checkId("id", $context.getCurrentTemplateComponent().getFullLabeledInputName("sslTabs"))));
    $context.append("\"");
    $context.append(" class=\"jt-panel\"");
    // watchState names the client state key "ssl-tab" for this tab panel.
    $context.append(" watchState=\"");
    $context.append(HtmlStringUtil.html("ssl-tab"));
    $context.append("\">");
    $context.appendNewLine();
    $context.increaseIndent();
    $context.appendIndent();
    $context.append("<div class=\"jt-tabpanel-body\">");
    $context.appendNewLine();
    $context.increaseIndent();
    $context.appendIndent();
    $context.append("<div class=\"jt-tabpanel-navigation\">");
    $context.appendNewLine();
    $context.increaseIndent();
    $context.appendIndent();
    $context.append("<table cellspacing=\"0\" cellpadding=\"0\">");
    $context.appendNewLine();
    $context.increaseIndent();
    $context.appendIndent();
    $context.append("<tbody>");
    $context.appendNewLine();
    $context.increaseIndent();
    $context.appendIndent();
    $context.append("<tr>");
    $context.appendNewLine();
    $context.increaseIndent();
    $context.appendIndent();
    $context.append("<td align=\"left\">");
    $context.appendNewLine();
    $context.increaseIndent();
    $context.appendIndent();
    $context.append("<table cellspacing=\"0\" cellpadding=\"0\">");
    $context.appendNewLine();
    $context.increaseIndent();
    $context.appendIndent();
    $context.append("<tbody>");
    $context.appendNewLine();
    $context.increaseIndent();
    $context.appendIndent();
    $context.append("<tr>");
    $context.appendNewLine();
    $context.increaseIndent();
    $context.appendIndent();
    // The first tab header. tabid "keysTab" identifies it, and its title attribute and label both
    // use the localized keys-tab message, escaped.
    $context.append("<td class=\"jt-tabpanel-item\" tabid=\"");
    $context.append(HtmlStringUtil.html("keysTab"));
    $context.append("\" title=\"");
    $context.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("ssl.keys_tab_title")));
    $context.append("\">");
    $context.appendNewLine();
    $context.increaseIndent();
    $context.appendIndent();
    $context.append("<div class=\"jt-panel-title\">");
    $context.appendNewLine();
    $context.increaseIndent();
    $context.appendIndent();
    $context.append("<div>");
    $context.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("ssl.keys_tab_title")));
    $context.append("</div>");
    $context.appendNewLine();
    $context.decreaseIndent();
    $context.appendIndent();
    $context.append("</div>");
    $context.appendNewLine();
    $context.decreaseIndent();
    $context.appendIndent();
    $context.append("</td>");
    $context.appendNewLine();

    // Markup up to the matching endContentBlock is filed under this block name instead of being
    // written inside the navigation table. The addContentPlaceholder call with the same name, in
    // the content div further down, places it.
    $context.startContentBlock("__TAB_PANEL_ITEM_BODY_sslTabs");
    $context.appendIndent();
    // Each tab body is wrapped in an inactive panel div.
    $context.append("<div class=\"jt-panel-inactive\">");
    $context.appendNewLine();
    $context.increaseIndent();

    $context.appendIndent();
    $context.append("<a");
    $context.append(" cn=\"");
    // The "addKey" reference path and id here are what the click handler registered for "addKey"
    // listens to.
    $context.append($context.getCurrentTemplateComponent().getRefPath("addKey"));
    $context.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes($context);
    $context.append(" id=\"");
    $context.append(HtmlStringUtil.html($context.checkId("id", $context.getCurrentTemplateComponent().getFullLabeledInputName("addKey"))));
    $context.append("\"");
    // A javascript:void(0) href keeps the link from navigating, so the click reaches only the
    // widget event.
    $context.append(" href=\"javascript:void(0)\">");
    $context.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("ssl.import_key_store")));
    $context.append("</a>");
    $context.appendNewLine();

    // The dialog gets an empty parameter map; it is configured when shown, through the callback
    // passed in the "addKey" handler.
    final Map<String, Object> ImportKeystoreDialog_templateParameters = new StringHashMap();
    TemplateComponent ImportKeystoreDialog_component;
    jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent2 = $context.getCurrentTemplateComponent();
    if (currentTemplateComponent2 != null) {
      // This name is the key the "addKey" click handler uses to find the dialog.
      String ImportKeystoreDialog_templateName = "keysDialog";
      ImportKeystoreDialog_component = $context.getOldChildTemplateComponent(ImportKeystoreDialog_templateName);
      if (ImportKeystoreDialog_component == null) {
        ImportKeystoreDialog_component = new ImportKeystoreDialog_HtmlTemplateComponent(currentTemplateComponent2, ImportKeystoreDialog_templateName, ImportKeystoreDialog_templateParameters);
      } else {
        ImportKeystoreDialog_component.setTemplateParameters(ImportKeystoreDialog_templateParameters);
      }
    } else {
      ImportKeystoreDialog_component = new ImportKeystoreDialog_HtmlTemplateComponent(null, null, null, ImportKeystoreDialog_templateParameters);
    }
    ImportKeystoreDialog_component.setRefName("keysDialog");
    jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent3 = $context.getCurrentTemplateComponent();
    if (currentTemplateComponent3 != null) {
      currentTemplateComponent3.addChildTemplateComponent(ImportKeystoreDialog_component.getTemplateName(), ImportKeystoreDialog_component);
    }

    AbstractWrapper importKeystoreDialog_wrapper = new AbstractWrapper(ImportKeystoreDialog_component) {
      public boolean shouldRenderUnWrapped(TBuilderContext $context) {
        return false;
      }
    };
    TemplateComponent.buildTemplateComponent(ImportKeystoreDialog_component, $context);

    final Map<String, Object> StorageContent_keys_templateParameters = new StringHashMap();
    // The keys list shows the first KeyStorage entity found by a query over all of them.
    StorageContent_keys_templateParameters.put("storage", QueryOperations.getFirst(QueryOperations.queryGetAll("KeyStorage")));
    // The current component is cast to this class, which assumes this component is the one
    // rendering. true marks the edit callback as coming from the keys side.
    StorageContent_keys_templateParameters.put("onEdit", ((SslManagement_RootHtmlTemplateComponent)$context.getCurrentTemplateComponent()).getOnEditHandler(true));
    TemplateComponent StorageContent_keys_component;
    jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent4 = $context.getCurrentTemplateComponent();
    if (currentTemplateComponent4 != null) {
      // "keys" is also the name used by the import callback and the save-or-delete callback to
      // find this list.
      String StorageContent_keys_templateName = "keys";
      StorageContent_keys_component = $context.getOldChildTemplateComponent(StorageContent_keys_templateName);
      if (StorageContent_keys_component == null) {
        StorageContent_keys_component = new StorageContent_HtmlTemplateComponent(currentTemplateComponent4, StorageContent_keys_templateName, StorageContent_keys_templateParameters);
      } else {
        StorageContent_keys_component.setTemplateParameters(StorageContent_keys_templateParameters);
      }
    } else {
      StorageContent_keys_component = new StorageContent_HtmlTemplateComponent(null, null, null, StorageContent_keys_templateParameters);
    }
    StorageContent_keys_component.setRefName("keys");
    jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent5 = $context.getCurrentTemplateComponent();
    if (currentTemplateComponent5 != null) {
      currentTemplateComponent5.addChildTemplateComponent(StorageContent_keys_component.getTemplateName(), StorageContent_keys_component);
    }
    // The keys list is built inside the keys tab block, after the import dialog.
    TemplateComponent.buildTemplateComponent(StorageContent_keys_component, $context);

    $context.decreaseIndent();
    $context.appendIndent();
    $context.append("</div>");
    $context.appendNewLine();
    // Closes the keys tab block; everything from the inactive div down to here is now held under
    // the block name.
    $context.endContentBlock();

    $context.appendIndent();
    // Separator cells sit between and after tab headers in the navigation row.
    $context.append("<td class=\"jt-tabpanel-separator\">&nbsp;</td>");
    $context.appendNewLine();
    $context.appendIndent();
    // Second tab header, tabid "certsTab", titled and labelled with the localized certificates-tab
    // message.
    $context.append("<td class=\"jt-tabpanel-item\" tabid=\"");
    $context.append(HtmlStringUtil.html("certsTab"));
    $context.append("\" title=\"");
    $context.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("ssl.certs_tab_title")));
    $context.append("\">");
    $context.appendNewLine();
    $context.increaseIndent();
    $context.appendIndent();
    $context.append("<div class=\"jt-panel-title\">");
    $context.appendNewLine();
    $context.increaseIndent();
    $context.appendIndent();
    $context.append("<div>");
    $context.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("ssl.certs_tab_title")));
    $context.append("</div>");
    $context.appendNewLine();
    $context.decreaseIndent();
    $context.appendIndent();
    $context.append("</div>");
    $context.appendNewLine();
    $context.decreaseIndent();
    $context.appendIndent();
    $context.append("</td>");
    $context.appendNewLine();

    // Uses the same block name as the keys tab, so the certificates body is collected under that
    // name after the keys body.
    $context.startContentBlock("__TAB_PANEL_ITEM_BODY_sslTabs");
    $context.appendIndent();
    $context.append("<div class=\"jt-panel-inactive\">");
    $context.appendNewLine();
    $context.increaseIndent();

    $context.appendIndent();
    $context.append("<a");
    $context.append(" cn=\"");
    // Link wired to the "addCert" click handler.
    $context.append($context.getCurrentTemplateComponent().getRefPath("addCert"));
    $context.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes($context);
    $context.append(" id=\"");
    $context.append(HtmlStringUtil.html($context.checkId("id", $context.getCurrentTemplateComponent().getFullLabeledInputName("addCert"))));
    $context.append("\"");
    $context.append(" href=\"javascript:void(0)\">");
    $context.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("ssl.add_cert")));
    $context.append("</a>");
    $context.appendNewLine();

    final Map<String, Object> AddCertDialog_templateParameters = new StringHashMap();
    TemplateComponent AddCertDialog_component;
    jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent6 = $context.getCurrentTemplateComponent();
    if (currentTemplateComponent6 != null) {
      // "certDialog" is the name the "addCert" handler looks up.
      String AddCertDialog_templateName = "certDialog";
      AddCertDialog_component = $context.getOldChildTemplateComponent(AddCertDialog_templateName);
      if (AddCertDialog_component == null) {
        AddCertDialog_component = new AddCertDialog_HtmlTemplateComponent(currentTemplateComponent6, AddCertDialog_templateName, AddCertDialog_templateParameters);
      } else {
        AddCertDialog_component.setTemplateParameters(AddCertDialog_templateParameters);
      }
    } else {
      AddCertDialog_component = new AddCertDialog_HtmlTemplateComponent(null, null, null, AddCertDialog_templateParameters);
    }
    AddCertDialog_component.setRefName("certDialog");
    jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent7 = $context.getCurrentTemplateComponent();
    if (currentTemplateComponent7 != null) {
      currentTemplateComponent7.addChildTemplateComponent(AddCertDialog_component.getTemplateName(), AddCertDialog_component);
    }

    AbstractWrapper addCertDialog_wrapper = new AbstractWrapper(AddCertDialog_component) {
      public boolean shouldRenderUnWrapped(TBuilderContext $context) {
        return false;
      }
    };
    TemplateComponent.buildTemplateComponent(AddCertDialog_component, $context);

    final Map<String, Object> StorageContent_certs_templateParameters = new StringHashMap();
    // The certificate list shows the first TrustStorage entity; false tells the edit dialog that
    // the entry is not from key storage.
    StorageContent_certs_templateParameters.put("storage", QueryOperations.getFirst(QueryOperations.queryGetAll("TrustStorage")));
    StorageContent_certs_templateParameters.put("onEdit", ((SslManagement_RootHtmlTemplateComponent)$context.getCurrentTemplateComponent()).getOnEditHandler(false));
    TemplateComponent StorageContent_certs_component;
    jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent8 = $context.getCurrentTemplateComponent();
    if (currentTemplateComponent8 != null) {
      // "certs" is looked up by the certificate dialog's completion callback and by the
      // save-or-delete callback.
      String StorageContent_certs_templateName = "certs";
      StorageContent_certs_component = $context.getOldChildTemplateComponent(StorageContent_certs_templateName);
      if (StorageContent_certs_component == null) {
        StorageContent_certs_component = new StorageContent_HtmlTemplateComponent(currentTemplateComponent8, StorageContent_certs_templateName, StorageContent_certs_templateParameters);
      } else {
        StorageContent_certs_component.setTemplateParameters(StorageContent_certs_templateParameters);
      }
    } else {
      StorageContent_certs_component = new StorageContent_HtmlTemplateComponent(null, null, null, StorageContent_certs_templateParameters);
    }
    StorageContent_certs_component.setRefName("certs");
    jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent9 = $context.getCurrentTemplateComponent();
    if (currentTemplateComponent9 != null) {
      currentTemplateComponent9.addChildTemplateComponent(StorageContent_certs_component.getTemplateName(), StorageContent_certs_component);
    }
    TemplateComponent.buildTemplateComponent(StorageContent_certs_component, $context);

    $context.decreaseIndent();
    $context.appendIndent();
    $context.append("</div>");
    $context.appendNewLine();
    // Closes the certificates tab block.
    $context.endContentBlock();

    // The navigation row ends with a separator cell after the last tab, then the nested table, row
    // and cell tags close in reverse order of opening.
    $context.appendIndent();
    $context.append("<td class=\"jt-tabpanel-separator\">&nbsp;</td>");
    $context.appendNewLine();
    $context.decreaseIndent();
    $context.appendIndent();
    $context.append("</tr>");
    $context.appendNewLine();
    $context.decreaseIndent();
    $context.appendIndent();
    $context.append("</tbody>");
    $context.appendNewLine();
    $context.decreaseIndent();
    $context.appendIndent();
    $context.append("</table>");
    $context.appendNewLine();
    $context.decreaseIndent();
    $context.appendIndent();
    $context.append("</td>");
    $context.appendNewLine();
    $context.decreaseIndent();
    $context.appendIndent();
    $context.append("</tr>");
    $context.appendNewLine();
    $context.decreaseIndent();
    $context.appendIndent();
    $context.append("</tbody>");
    $context.appendNewLine();
    $context.decreaseIndent();
    $context.appendIndent();
    $context.append("</table>");
    $context.appendNewLine();
    $context.decreaseIndent();
    $context.appendIndent();
    $context.append("</div>");
    $context.appendNewLine();
    $context.appendIndent();
    $context.append("<div class=\"jt-tabpanel-content\">");
    $context.appendNewLine();
    $context.increaseIndent();
    // Both collected tab bodies are written here, in the order their blocks were started: keys
    // first, then certificates.
    $context.addContentPlaceholder("__TAB_PANEL_ITEM_BODY_sslTabs");
    $context.decreaseIndent();
    $context.appendIndent();
    $context.append("</div>");
    $context.appendNewLine();
    $context.decreaseIndent();
    $context.appendIndent();
    $context.append("</div>");
    $context.appendNewLine();
    $context.decreaseIndent();
    $context.appendIndent();
    $context.append("</div>");
    $context.appendNewLine();
    $context.decreaseIndent();
    $context.appendIndent();
    $context.append("</div>");
    $context.appendNewLine();

    // The edit dialog sits outside the tab panel, so one instance serves both lists. It receives
    // the save-or-delete callback, which resets and refreshes the whole page.
    final Map<String, Object> EditStorageEntryDialog_templateParameters = new StringHashMap();
    EditStorageEntryDialog_templateParameters.put("onSaveOrDelete", ((SslManagement_RootHtmlTemplateComponent)$context.getCurrentTemplateComponent()).getOnSaveOrEditHandler());
    TemplateComponent EditStorageEntryDialog_component;
    jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent10 = $context.getCurrentTemplateComponent();
    if (currentTemplateComponent10 != null) {
      // "editStorageEntryDialog" must match the name used by getOnEditHandler.
      String EditStorageEntryDialog_templateName = "editStorageEntryDialog";
      EditStorageEntryDialog_component = $context.getOldChildTemplateComponent(EditStorageEntryDialog_templateName);
      if (EditStorageEntryDialog_component == null) {
        EditStorageEntryDialog_component = new EditStorageEntryDialog_HtmlTemplateComponent(currentTemplateComponent10, EditStorageEntryDialog_templateName, EditStorageEntryDialog_templateParameters);
      } else {
        EditStorageEntryDialog_component.setTemplateParameters(EditStorageEntryDialog_templateParameters);
      }
    } else {
      EditStorageEntryDialog_component = new EditStorageEntryDialog_HtmlTemplateComponent(null, null, null, EditStorageEntryDialog_templateParameters);
    }
    EditStorageEntryDialog_component.setRefName("editStorageEntryDialog");
    jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent11 = $context.getCurrentTemplateComponent();
    if (currentTemplateComponent11 != null) {
      currentTemplateComponent11.addChildTemplateComponent(EditStorageEntryDialog_component.getTemplateName(), EditStorageEntryDialog_component);
    }

    AbstractWrapper editStorageEntryDialog_wrapper = new AbstractWrapper(EditStorageEntryDialog_component) {
      public boolean shouldRenderUnWrapped(TBuilderContext $context) {
        return false;
      }
    };
    TemplateComponent.buildTemplateComponent(EditStorageEntryDialog_component, $context);

    // Closes the outer panel div opened at the start of rendering.
    $context.decreaseIndent();
    $context.appendIndent();
    $context.append("</div>");
    $context.appendNewLine();
  }
  /**
   * Creates or reuses the same six children as renderTemplate, with the same names and parameters,
   * but writes no markup. Callbacks that look children up by name therefore work whichever path
   * created them. Here registration happens inside the non-null branch, and a standalone child
   * uses the one-argument constructor.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext context) {
    final Map<String, Object> SslManagementNote_templateParameters = new StringHashMap();
    TemplateComponent SslManagementNote_component;
    jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent = context.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      String SslManagementNote_templateName = "SslManagementNote";
      SslManagementNote_component = context.getOldChildTemplateComponent(SslManagementNote_templateName);
      // The test is inverted compared with renderTemplate, but the result is the same: a previous
      // child is updated, otherwise a new one is made.
      if (SslManagementNote_component != null) {
        SslManagementNote_component.setTemplateParameters(SslManagementNote_templateParameters);
      } else {
        SslManagementNote_component = new SslManagementNote_HtmlTemplateComponent(currentTemplateComponent, SslManagementNote_templateName, SslManagementNote_templateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(SslManagementNote_component.getTemplateName(), SslManagementNote_component);
    } else {
      SslManagementNote_component = new SslManagementNote_HtmlTemplateComponent(SslManagementNote_templateParameters);
    }
    // buildComponentTree recurses into the child so that its own children exist too.
    TemplateComponent.buildComponentTree(SslManagementNote_component, context);

    final Map<String, Object> ImportKeystoreDialog_templateParameters = new StringHashMap();
    TemplateComponent ImportKeystoreDialog_component;
    jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent2 = context.getCurrentTemplateComponent();
    if (currentTemplateComponent2 != null) {
      String ImportKeystoreDialog_templateName = "keysDialog";
      ImportKeystoreDialog_component = context.getOldChildTemplateComponent(ImportKeystoreDialog_templateName);
      if (ImportKeystoreDialog_component != null) {
        ImportKeystoreDialog_component.setTemplateParameters(ImportKeystoreDialog_templateParameters);
      } else {
        ImportKeystoreDialog_component = new ImportKeystoreDialog_HtmlTemplateComponent(currentTemplateComponent2, ImportKeystoreDialog_templateName, ImportKeystoreDialog_templateParameters);
      }
      currentTemplateComponent2.addChildTemplateComponent(ImportKeystoreDialog_component.getTemplateName(), ImportKeystoreDialog_component);
    } else {
      ImportKeystoreDialog_component = new ImportKeystoreDialog_HtmlTemplateComponent(ImportKeystoreDialog_templateParameters);
    }
    TemplateComponent.buildComponentTree(ImportKeystoreDialog_component, context);

    final Map<String, Object> StorageContent_keys_templateParameters = new StringHashMap();
    // Keys and certificate storages are queried again here, so the lists get the same first
    // entities as in rendering.
    StorageContent_keys_templateParameters.put("storage", QueryOperations.getFirst(QueryOperations.queryGetAll("KeyStorage")));
    StorageContent_keys_templateParameters.put("onEdit", ((SslManagement_RootHtmlTemplateComponent)context.getCurrentTemplateComponent()).getOnEditHandler(true));
    TemplateComponent StorageContent_keys_component;
    jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent4 = context.getCurrentTemplateComponent();
    if (currentTemplateComponent4 != null) {
      String StorageContent_keys_templateName = "keys";
      StorageContent_keys_component = context.getOldChildTemplateComponent(StorageContent_keys_templateName);
      if (StorageContent_keys_component != null) {
        StorageContent_keys_component.setTemplateParameters(StorageContent_keys_templateParameters);
      } else {
        StorageContent_keys_component = new StorageContent_HtmlTemplateComponent(currentTemplateComponent4, StorageContent_keys_templateName, StorageContent_keys_templateParameters);
      }
      currentTemplateComponent4.addChildTemplateComponent(StorageContent_keys_component.getTemplateName(), StorageContent_keys_component);
    } else {
      StorageContent_keys_component = new StorageContent_HtmlTemplateComponent(StorageContent_keys_templateParameters);
    }
    TemplateComponent.buildComponentTree(StorageContent_keys_component, context);

    final Map<String, Object> AddCertDialog_templateParameters = new StringHashMap();
    TemplateComponent AddCertDialog_component;
    jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent6 = context.getCurrentTemplateComponent();
    if (currentTemplateComponent6 != null) {
      String AddCertDialog_templateName = "certDialog";
      AddCertDialog_component = context.getOldChildTemplateComponent(AddCertDialog_templateName);
      if (AddCertDialog_component != null) {
        AddCertDialog_component.setTemplateParameters(AddCertDialog_templateParameters);
      } else {
        AddCertDialog_component = new AddCertDialog_HtmlTemplateComponent(currentTemplateComponent6, AddCertDialog_templateName, AddCertDialog_templateParameters);
      }
      currentTemplateComponent6.addChildTemplateComponent(AddCertDialog_component.getTemplateName(), AddCertDialog_component);
    } else {
      AddCertDialog_component = new AddCertDialog_HtmlTemplateComponent(AddCertDialog_templateParameters);
    }
    TemplateComponent.buildComponentTree(AddCertDialog_component, context);

    final Map<String, Object> StorageContent_certs_templateParameters = new StringHashMap();
    StorageContent_certs_templateParameters.put("storage", QueryOperations.getFirst(QueryOperations.queryGetAll("TrustStorage")));
    StorageContent_certs_templateParameters.put("onEdit", ((SslManagement_RootHtmlTemplateComponent)context.getCurrentTemplateComponent()).getOnEditHandler(false));
    TemplateComponent StorageContent_certs_component;
    jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent8 = context.getCurrentTemplateComponent();
    if (currentTemplateComponent8 != null) {
      String StorageContent_certs_templateName = "certs";
      StorageContent_certs_component = context.getOldChildTemplateComponent(StorageContent_certs_templateName);
      if (StorageContent_certs_component != null) {
        StorageContent_certs_component.setTemplateParameters(StorageContent_certs_templateParameters);
      } else {
        StorageContent_certs_component = new StorageContent_HtmlTemplateComponent(currentTemplateComponent8, StorageContent_certs_templateName, StorageContent_certs_templateParameters);
      }
      currentTemplateComponent8.addChildTemplateComponent(StorageContent_certs_component.getTemplateName(), StorageContent_certs_component);
    } else {
      StorageContent_certs_component = new StorageContent_HtmlTemplateComponent(StorageContent_certs_templateParameters);
    }
    TemplateComponent.buildComponentTree(StorageContent_certs_component, context);

    final Map<String, Object> EditStorageEntryDialog_templateParameters = new StringHashMap();
    // Gives the edit dialog a fresh save-or-delete callback on each tree build.
    EditStorageEntryDialog_templateParameters.put("onSaveOrDelete", ((SslManagement_RootHtmlTemplateComponent)context.getCurrentTemplateComponent()).getOnSaveOrEditHandler());
    TemplateComponent EditStorageEntryDialog_component;
    jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent10 = context.getCurrentTemplateComponent();
    if (currentTemplateComponent10 != null) {
      String EditStorageEntryDialog_templateName = "editStorageEntryDialog";
      EditStorageEntryDialog_component = context.getOldChildTemplateComponent(EditStorageEntryDialog_templateName);
      if (EditStorageEntryDialog_component != null) {
        EditStorageEntryDialog_component.setTemplateParameters(EditStorageEntryDialog_templateParameters);
      } else {
        EditStorageEntryDialog_component = new EditStorageEntryDialog_HtmlTemplateComponent(currentTemplateComponent10, EditStorageEntryDialog_templateName, EditStorageEntryDialog_templateParameters);
      }
      currentTemplateComponent10.addChildTemplateComponent(EditStorageEntryDialog_component.getTemplateName(), EditStorageEntryDialog_component);
    } else {
      EditStorageEntryDialog_component = new EditStorageEntryDialog_HtmlTemplateComponent(EditStorageEntryDialog_templateParameters);
    }
    TemplateComponent.buildComponentTree(EditStorageEntryDialog_component, context);
  }
  /**
   * Returns the callback the lists run when an entry is edited. It opens the shared edit dialog
   * for that entry, with the flag captured at creation; for example, the keys list gets true and
   * the certificate list gets false. The dialog is looked up when the callback runs, not when it
   * is created.
   */
  public _FunctionTypes._void_P1_E0<? super Entity> getOnEditHandler(final boolean isKeyStorage) {
    return new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity entry) {
        ((EditStorageEntryDialog_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(SslManagement_RootHtmlTemplateComponent.this).get("editStorageEntryDialog")).show(entry, isKeyStorage);
      }
    };
  }
  /**
   * Returns the callback run after the edit dialog saves or deletes. Both lists clear their
   * new-entry markers first; then a refresh of this whole component is queued, so both tabs and
   * the note are redrawn together.
   */
  public _FunctionTypes._void_P0_E0 getOnSaveOrEditHandler() {
    return new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((StorageContent_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(SslManagement_RootHtmlTemplateComponent.this).get("keys")).resetNew();
        ((StorageContent_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(SslManagement_RootHtmlTemplateComponent.this).get("certs")).resetNew();
        // The whole root component is refreshed rather than a single list, because the edited
        // entry may belong to either list.
        Widget.addCommandResponseSafe(SslManagement_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(SslManagement_RootHtmlTemplateComponent.this));
      }
    };
  }
  /**
   * When a controller is attached, the root starts with a new, empty parameter map; otherwise the
   * superclass supplies the parameters.
   */
  protected Map<String, Object> initTemplateParameters() {
    if (templateActionController != null) {
      final Map<String, Object> rootMap = new StringHashMap();
      return rootMap;
    }
    return super.initTemplateParameters();
  }
}
