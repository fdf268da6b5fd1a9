/*
 * Renders and handles the LDAP integration settings panel as a server-side template component
 * bound to a single settings entity. onEnter takes the entity from the service locator and seeds
 * the per-instance state: the advanced-options flag, the SSL key callback and the LDAPS flag
 * derived from the stored URL. doBuildComponentTree and renderTemplate each create or reuse the
 * same named children under the same conditions: the advanced settings and SSL key select only
 * when LDAP is enabled, and the test dialog always. Event handlers then find those children by
 * name in the children map. Click handlers toggle the advanced view, flush the transient session
 * to save, store the enabled flag and open the test dialog. A method-call event updates the LDAPS
 * flag and refreshes only the SSL key select child.
 */
package jetbrains.charisma.ldap.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.ldap.persistence.LdapServerSettingsImpl;
import jetbrains.exodus.database.exceptions.EntityFieldHandler;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.InlineClassIdMap;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.ring.settings.RingSettingsImpl;
import jetbrains.youtrack.ssl.ui.SslKeySelect_HtmlTemplateComponent;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Instance fields carry state between onEnter, event handlers and rendering. Rendering code reads
 * them by casting builderContext.getCurrentTemplateComponent() back to this class, so it assumes
 * the current component is this one.
 */
public class LdapServerSettings_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Starts from the entity's stored showAdvanced value in onEnter and is flipped by the
   * useAdvanced click. When true, the outer div gets the "active" class and the
   * AdvancedLdapServerSettings child is built.
   */
  private boolean showAdvanced;
  /**
   * The settings entity from the "ldapServerSettings" bean. Every read and write of enabled, url
   * and sslKey in this class goes through it.
   */
  private Entity ldapServerSettings;
  /**
   * Passed to the sslSelect child as its "onChange" parameter. It sets the entity's sslKey to-one
   * link and does not flush the session itself.
   */
  private _FunctionTypes._void_P1_E0<? super Entity> onKeyChange;
  /**
   * True only when the stored url is non-empty and starts with "ldaps". It is emitted into the
   * page script, returned by showSslKeySelect and changed by setLdaps.
   */
  private boolean isLdaps;
  /**
   * Passed to the sslSelect child as "show". It reads isLdaps each time it is invoked rather than
   * copying it, so after setLdaps changes the field, the child sees the new value without its
   * parameters being rebuilt.
   */
  private _FunctionTypes._return_P0_E0<? extends Boolean> showSslKeySelect;

  /**
   * These constructors only forward to TemplateComponent. Those without a template name use
   * "LdapServerSettings", and those without a controller or parent pass null for it.
   */
  public LdapServerSettings_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public LdapServerSettings_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public LdapServerSettings_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public LdapServerSettings_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public LdapServerSettings_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "LdapServerSettings", templateParameters);
  }

  public LdapServerSettings_HtmlTemplateComponent() {
    super(null, null, "LdapServerSettings");
  }

  @Override
  protected void initEventHandlers() {
    // Each handler is keyed by the event name of a widget's click. The widget names must match the
    // cn ref paths written in renderTemplate, such as "useAdvanced" and "saveLdapSettings".
    addEventHandler(new TemplateEventHandler(this.getWidget("useAdvanced").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Toggles the flag and refreshes the whole panel. On re-render the
        // AdvancedLdapServerSettings child is built or left out according to the new value.
        LdapServerSettings_HtmlTemplateComponent.this.showAdvanced = !LdapServerSettings_HtmlTemplateComponent.this.showAdvanced;
        Widget.addCommandResponseSafe(LdapServerSettings_HtmlTemplateComponent.this, HtmlTemplate.refresh(LdapServerSettings_HtmlTemplateComponent.this));
      }
    }));
    addEventHandler(new TemplateEventHandler(this.getWidget("saveLdapSettings").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Flushes the current transient session so pending entity changes are written, such as a
        // bound url value or a key set through onKeyChange. This happens before the info message
        // and the refresh, so the refreshed panel shows the stored values.
        DnqUtils.getCurrentTransientSession().flush();
        Widget.addCommandResponseSafe(LdapServerSettings_HtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessageDefault(LdapServerSettings_HtmlTemplateComponent.this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(
          "LdapServerSettings_TemplateController.LDAP_settings_saved"
        )));
        // The refresh re-renders this component using the id set as refresh element id in
        // renderTemplate.
        Widget.addCommandResponseSafe(LdapServerSettings_HtmlTemplateComponent.this, HtmlTemplate.refresh(LdapServerSettings_HtmlTemplateComponent.this));
      }
    }));
    // Reads the checkbox's posted value as a Boolean and stores it with setEnabled, then flushes
    // at once, so the flag is stored without pressing Save. The refresh is needed because the URL
    // field, the SSL select, the test link and the Save button are rendered only when enabled.
    addEventHandler(new TemplateEventHandler(this.getWidget("enableLDAPIntegration").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((LdapServerSettingsImpl) DnqUtils.getPersistentClassInstance(LdapServerSettings_HtmlTemplateComponent.this.ldapServerSettings, "LdapServerSettings")).setEnabled((Boolean) ControllerOperations.getLabeledInputValue(LdapServerSettings_HtmlTemplateComponent.this.getWidget(ParameterUtil.getParameterString("enableLDAPIntegration")).getWidgetId(), Boolean.class), LdapServerSettings_HtmlTemplateComponent.this.ldapServerSettings);
        DnqUtils.getCurrentTransientSession().flush();
        Widget.addCommandResponseSafe(LdapServerSettings_HtmlTemplateComponent.this, HtmlTemplate.refresh(LdapServerSettings_HtmlTemplateComponent.this));
      }
    }));
    addEventHandler(new TemplateEventHandler(this.getWidget("testLdapSettings").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((TestLdapSettingsDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(LdapServerSettings_HtmlTemplateComponent.this).get("tlsDlg")).showDlg();
      }
    }));
    // Unlike the click handlers, this overrides handle() on an event path. It reads the Boolean
    // event parameter "__param__isLdaps" and passes it to setLdaps, which acts only on a change.
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_setLdaps")) {
      public void handle() {
        LdapServerSettings_HtmlTemplateComponent.this.setLdaps((Boolean) ControllerOperations.getEventParameter("__param__isLdaps", Boolean.class));
      }
    });
  }

  @Override
  protected void onEnter() {
    // The entity is looked up on every onEnter, and the fields below derive from it, so rendering
    // and handlers depend on onEnter having run first.
    this.ldapServerSettings = (Entity) ServiceLocator.getBean("ldapServerSettings");
    // The panel opens expanded or collapsed according to the value stored in the settings entity.
    this.showAdvanced = ((LdapServerSettingsImpl) DnqUtils.getPersistentClassInstance(ldapServerSettings, "LdapServerSettings")).showAdvanced(ldapServerSettings);

    onKeyChange = new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity e) {
        // Reads ldapServerSettings from the enclosing instance when invoked. It writes whatever
        // entity the select passes, which may be null if the select passes none.
        DirectedAssociationSemantics.setToOne(ldapServerSettings, "sslKey", e);
      }
    };

    this.isLdaps = isNotEmpty_95ud6r_a0a0d0b((String) PrimitiveAssociationSemantics.get(ldapServerSettings, "url", String.class, null)) && ((String) PrimitiveAssociationSemantics.get(ldapServerSettings, "url", String.class, null)).startsWith("ldaps");

    showSslKeySelect = new _FunctionTypes._return_P0_E0<Boolean>() {
      @Override
      public Boolean invoke() {
        // Returns the field at call time, so the supplier follows later changes made by setLdaps.
        return isLdaps;
      }
    };
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id is the "id" parameter, or by default this component's full labeled input name
    // for "lss". Registering it as the refresh element id lets HtmlTemplate.refresh(this) target
    // the outer div.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("lss"));
    this.setRefreshElementId(id);
    // If tryRenderHidden reports that it handled this component, nothing more is written.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
            builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("lss"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("lss"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel ldapServerSettings ");
    // With showAdvanced true the class attribute becomes "jt-panel ldapServerSettings active";
    // otherwise it keeps the trailing space and no extra class.
    if (((LdapServerSettings_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).showAdvanced) {
      builderContext.append("active");
    }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("LdapServerSettings.LDAP_Integration", builderContext);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-north\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // When Ring integration is enabled, a note is shown using a localized message with an
    // {application} placeholder. The callback supplies the anchor markup, linking to the Ring
    // template URI with the localized "menu.ring_integration" text.
    if (RingSettingsImpl.isIntegrationEnabled()) {
      builderContext.appendIndent();
      builderContext.append("<p");
      builderContext.append(" class=\"note\"");
      builderContext.append(">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("LdapServerSettings.LDAP_configuration_is_not_active_while_{application}_is_enabled", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.append("<a");
          builderContext.append(" href=\"");
          // Both the URL and the link text are HTML-escaped before being appended.
          builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Ring", "", new QueryParameter[0])));
          builderContext.append("\">");
          builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("menu.ring_integration")));
          builderContext.append("</a>");
        }
      });
      builderContext.append("</p>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<br");
      builderContext.append("></br>");
      builderContext.appendNewLine();
    }
    // The enable checkbox is always rendered, even when LDAP is disabled, so integration can be
    // switched on. Its ref path "enableLDAPIntegration" ties it to the click handler above.
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableLDAPIntegration"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enableLDAPIntegration"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableLDAPIntegration"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // The checked state comes from registering an InputValue of the entity's enabled flag under
    // the posted parameter name. InputUtil.toBoolean of the registered value decides whether
    // checked="checked" is written.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(((LdapServerSettingsImpl) DnqUtils.getPersistentClassInstance(((LdapServerSettings_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).ldapServerSettings, "LdapServerSettings")).enabled(((LdapServerSettings_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).ldapServerSettings)), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableLDAPIntegration"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
            builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enableLDAPIntegrationLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableLDAPIntegrationLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // The for attribute uses the same "id" parameter and default name as the checkbox's id, so
    // clicking the label toggles the checkbox.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableLDAPIntegration"))));
    builderContext.append("\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("LdapServerSettings.Enable_LDAP_Integration", builderContext);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    // Everything up to the matching close is written only when LDAP is enabled: URL field,
    // advanced link, advanced child, SSL key select, test link and delimiter. doBuildComponentTree
    // checks the same condition, so both paths agree on which children exist.
    if (((LdapServerSettingsImpl) DnqUtils.getPersistentClassInstance(((LdapServerSettings_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).ldapServerSettings, "LdapServerSettings")).enabled(((LdapServerSettings_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).ldapServerSettings)) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-left jt-fieldset-required\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
              builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("ldapUrlLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ldapUrlLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ldapUrl"))));
      builderContext.append("\">URL</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ldapUrl"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("ldapUrl"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ldapUrl"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input ");
      builderContext.append(InlineClassIdMap.getInstance().getId("LdapServerSettings_r7dr8b_b1a0b0a0a0e0a0a0a0a0a1a0a"));
      builderContext.append("\"");
      builderContext.append(" type=\"text\" value=\"");
      // The URL input's value is a BoundValue of the entity's url, HTML-escaped. When populated,
      // the ValuePopulator writes the posted String back to url and adds a field binding for this
      // entity's id and "url". The value is therefore changed through the binding rather than in a
      // handler.
      builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(PrimitiveAssociationSemantics.get(((LdapServerSettings_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).ldapServerSettings, "url", String.class, null), new ValuePopulator() {
        public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
          BoundValue<String> __bv = (BoundValue<String>) _bv;
          PrimitiveAssociationSemantics.set(((LdapServerSettings_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).ldapServerSettings, "url", (Comparable) __bv.getParameterValue(String.class), String.class);
          __bv.addFieldBinding(EntityFieldHandler.create(((LdapServerSettings_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).ldapServerSettings.getId(), "url"));
        }
      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ldapUrl"), true), false)));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-descr\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("LdapServerSettings.URLHelp", builderContext);
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // This link carries the "useAdvanced" ref path. Its click is handled by the toggle handler,
      // and javascript:void(0) keeps the browser from navigating.
      builderContext.append("<a");
              builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("useAdvanced"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("useAdvanced"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-fieldset-pair action\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span class=\"arrow-r_link_small\"></span>");
      builderContext.appendNewLine();
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("LdapServerSettings.Advanced_options", builderContext);
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      // The advanced child exists only while showAdvanced is true. Toggling it off means the child
      // is not built on the next render.
      if (((LdapServerSettings_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).showAdvanced) {
        Map<String, Object> childTemplateParameters = new StringHashMap();
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "AdvancedLdapServerSettings";
          // The previous child with this name is reused if present, given fresh parameters, so its
          // instance and fields survive re-renders. Otherwise a new child is created with this
          // component as parent.
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new AdvancedLdapServerSettings_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          // With no current component, the child is created detached, with null controller, parent
          // and name.
          childTemplateComponent = new AdvancedLdapServerSettings_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("AdvancedLdapServerSettings");
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          // Registering the child under its template name is what lets code elsewhere find
          // children by name in the children map.
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
      builderContext.appendIndent();
      builderContext.append("");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("");
      builderContext.appendNewLine();
      Map<String, Object> childTemplateParameters = new StringHashMap();
      // Unlike the lines below, this reads ldapServerSettings from this instance directly rather
      // than through the current component. The select receives the entity's current sslKey link
      // as "currentKey".
      childTemplateParameters.put("currentKey", AssociationSemantics.getToOne(ldapServerSettings, "sslKey"));
      childTemplateParameters.put("onChange", ((LdapServerSettings_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onKeyChange);
      childTemplateParameters.put("show", ((LdapServerSettings_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).showSslKeySelect);
      // The four parameters set the select's current key, its change callback, a live visibility
      // supplier driven by isLdaps, and a label-on-top layout flag.
      childTemplateParameters.put("labelOnTop", true);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "sslSelect";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          // The child is named "sslSelect", the name setLdaps uses to find it for a targeted
          // refresh.
          childTemplateComponent = new SslKeySelect_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new SslKeySelect_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("sslSelect");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.appendIndent();
      // This link carries the "testLdapSettings" ref path, whose click opens the tlsDlg child
      // through showDlg.
      builderContext.append("<a");
              builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("testLdapSettings"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("testLdapSettings"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-fieldset-pair action\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("LdapServerSettings.Test_connection", builderContext);
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"block-delimiter\"></div>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    // The test dialog child is built on every render, outside the enabled check, so the "tlsDlg"
    // lookup in the test handler has a registered child.
    Map<String, Object> childTemplateParameters = new StringHashMap();
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "tlsDlg";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new TestLdapSettingsDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      childTemplateComponent = new TestLdapSettingsDialog_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    childTemplateComponent.setRefName("tlsDlg");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    new AbstractWrapper(childTemplateComponent) {
      @Override
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return false;
      }
    };
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.appendIndent();
    builderContext.append("");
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
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-south\" style=\"text-align: right\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // Script goes into the "__JAVASCRIPT_CONTENT__" block instead of the HTML flow. With isLdaps
    // true it writes SslSelectionUtil.setAvailable("ldap", true);, and otherwise the same call
    // with false, using the value at render time.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("SslSelectionUtil.setAvailable(\"ldap\", ");
    builderContext.append(Boolean.toString(((LdapServerSettings_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isLdaps));
    builderContext.append(");");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"align-left\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The Save button is rendered only when LDAP is enabled, using the same enabled check as the
    // fields above. Its label is the HTML-escaped localized "General.Save".
    if (((LdapServerSettingsImpl) DnqUtils.getPersistentClassInstance(((LdapServerSettings_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).ldapServerSettings, "LdapServerSettings")).enabled(((LdapServerSettings_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).ldapServerSettings)) {
      builderContext.appendIndent();
      builderContext.append("<button");
              builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("saveLdapSettings"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("saveLdapSettings"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-button ring-btn ring-btn_blue\"");
      builderContext.append(">");
      builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Save")));
      builderContext.append("</button>");
      builderContext.appendNewLine();
    }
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
  }

  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (((LdapServerSettingsImpl) DnqUtils.getPersistentClassInstance(((LdapServerSettings_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).ldapServerSettings, "LdapServerSettings")).enabled(((LdapServerSettings_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).ldapServerSettings)) {
      if (((LdapServerSettings_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).showAdvanced) {
        Map<String, Object> childTemplateParameters = new StringHashMap();
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "AdvancedLdapServerSettings";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          // The same reuse rule as in rendering applies: the old child with this name is given
          // fresh parameters, and otherwise a new child is created with this component as parent.
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new AdvancedLdapServerSettings_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new AdvancedLdapServerSettings_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
      Map<String, Object> childTemplateParameters = new StringHashMap();
      // The parameters must match those passed in renderTemplate so that the reused sslSelect
      // child gets the same currentKey, onChange, show and labelOnTop values from either path.
      childTemplateParameters.put("currentKey", AssociationSemantics.getToOne(ldapServerSettings, "sslKey"));
      childTemplateParameters.put("onChange", ((LdapServerSettings_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onKeyChange);
      childTemplateParameters.put("show", ((LdapServerSettings_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).showSslKeySelect);
      childTemplateParameters.put("labelOnTop", true);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "sslSelect";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new SslKeySelect_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new SslKeySelect_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    // Built unconditionally, matching renderTemplate, so the test handler's "tlsDlg" lookup has a
    // registered child.
    Map<String, Object> childTemplateParameters = new StringHashMap();
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "tlsDlg";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new TestLdapSettingsDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new TestLdapSettingsDialog_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }

  /**
   * Acts only on a change. For example, if isLdaps is false and true arrives, it stores true and
   * refreshes only the "sslSelect" child, whose show supplier now returns true. A repeated true
   * causes no refresh.
   */
  private void setLdaps(boolean isLdaps) {
    if (this.isLdaps != isLdaps) {
      this.isLdaps = isLdaps;
      Widget.addCommandResponseSafe((SslKeySelect_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("sslSelect"), HtmlTemplate.refresh((SslKeySelect_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("sslSelect")));
    }
  }

  /**
   * Returns false for null or "" and true for any other string, including whitespace such as " ".
   * It is used to guard the url before startsWith.
   */
  public static boolean isNotEmpty_95ud6r_a0a0d0b(String str) {
    return str != null && str.length() > 0;
  }
}
