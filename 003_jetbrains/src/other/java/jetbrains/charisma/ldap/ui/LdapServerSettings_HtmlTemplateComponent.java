/*
 * Renders the LDAP integration panel as server-side HTML and handles its button and checkbox
 * clicks against the single global LdapServerSettingsImpl record. renderTemplate writes the markup
 * and registers the input values. doBuildComponentTree creates the same two child components under
 * the same conditions but writes no markup. The handlers in initEventHandlers change or commit the
 * settings and then refresh this panel or load and unload a child. The stored enabled flag decides
 * whether the URL field, the advanced-options checkbox, the advanced child and the Save button
 * exist; the test-connection dialog child tlsDlg is always built. The showAdv template variable,
 * seeded false in onEnter, is shared by the advanced checkbox's binding and its click handler.
 */
package jetbrains.charisma.ldap.ui;

import com.jetbrains.teamsys.core.util.StringHashMap;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.ldap.persistence.LdapServerSettingsImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The refs written into the markup (enableLDAPIntegration, ldapUrl, showAdvanced,
 * saveLdapSettings, testLdapSettings) are the same names the handlers pass to getWidget, so
 * renaming one side breaks the other.
 */
public class LdapServerSettings_HtmlTemplateComponent extends TemplateComponent {

  /**
   * For use as a child of another component without an action controller; it passes a null
   * controller to the four-argument constructor.
   */
  public LdapServerSettings_HtmlTemplateComponent(
    TemplateComponent parentTemplateComponent,
    String templateName,
    Map<String,Object> templateParameters) {
    this(null, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Unlike the other parent constructor, this one takes no parameter map; getTemplateComponent
   * uses it and sets the parameters after construction.
   */
  public LdapServerSettings_HtmlTemplateComponent(
    TemplateComponent parentTemplateComponent,
    String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  /**
   * Top-level form under an action controller, with no parent component.
   */
  public LdapServerSettings_HtmlTemplateComponent(
    TemplateActionController templateActionController,
    String templateName,
    Map<String, Object> templateParameters) {
    this(templateActionController, null, templateName, templateParameters);
  }

  public LdapServerSettings_HtmlTemplateComponent(TemplateActionController templateActionController,
      TemplateComponent parentTemplateComponent,
      String templateName,
      Map<String,Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone instance whose template name is always LdapServerSettings; doBuildComponentTree's
   * children use the same map-taking pattern when there is no current component.
   */
  public LdapServerSettings_HtmlTemplateComponent(Map<String,Object> templateParameters) {
    super(null, null, "LdapServerSettings", templateParameters);
  }

  /**
   * Standalone instance with the fixed name LdapServerSettings and no parameters;
   * getTemplateComponent falls back to it when nothing is being built around it.
   */
  public LdapServerSettings_HtmlTemplateComponent() {
    super(null, null, "LdapServerSettings");
  }

  /**
   * Registers one handler per clickable widget. Each handler is keyed by that widget's click event
   * name, so a widget name here must match a ref that renderTemplate actually writes.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("showAdvanced").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // showAdv holds the value that the showAdvanced checkbox's populator stored. The cast
        // unboxes it, so the variable must already hold a Boolean, which onEnter ensures. Checked
        // loads the AdvancedLdapServerSettings child into the page and unchecked unloads it,
        // without refreshing the whole panel.
        if ((Boolean) getTemplateVariables().get("showAdv")) {
          Widget.addCommandResponseSafe(((AdvancedLdapServerSettings_HtmlTemplateComponent)getChildrenTemplateComponents(LdapServerSettings_HtmlTemplateComponent.this).get("AdvancedLdapServerSettings")), HtmlTemplate.load(((AdvancedLdapServerSettings_HtmlTemplateComponent)getChildrenTemplateComponents(LdapServerSettings_HtmlTemplateComponent.this).get("AdvancedLdapServerSettings"))));
        } else {
          // Looks up the child under the same name renderTemplate registers it with. That child
          // and the showAdvanced checkbox are both rendered only while LDAP is enabled.
          Widget.addCommandResponseSafe(((AdvancedLdapServerSettings_HtmlTemplateComponent)getChildrenTemplateComponents(LdapServerSettings_HtmlTemplateComponent.this).get("AdvancedLdapServerSettings")), HtmlTemplate.unload(((AdvancedLdapServerSettings_HtmlTemplateComponent)getChildrenTemplateComponents(LdapServerSettings_HtmlTemplateComponent.this).get("AdvancedLdapServerSettings"))));
        }
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("saveLdapSettings").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // intermediate commit
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        // Runs after the commit, so the message and the refresh below reflect committed state. The
        // commit includes the url that the ldapUrl populator wrote into the global settings.
        Widget.addCommandResponseSafe(LdapServerSettings_HtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessage(LdapServerSettings_HtmlTemplateComponent.this, "LDAP settings saved.", 3333));
        // Re-renders the whole panel so every field shows the values just committed.
        Widget.addCommandResponseSafe(LdapServerSettings_HtmlTemplateComponent.this, HtmlTemplate.refresh(LdapServerSettings_HtmlTemplateComponent.this));
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("enableLDAPIntegration").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Fetches the global settings record afresh on each click instead of holding a field, so
        // the handler always acts on the current session's copy.
        LdapServerSettingsImpl settings = (LdapServerSettingsImpl) DnqUtils.getPersistentClassInstance(LdapServerSettingsImpl.GLOBAL, "LdapServerSettings");
        // Reads the submitted checkbox value straight from the labeled input. The enable checkbox
        // is registered with a plain InputValue and has no populator, so this handler is the only
        // place its value reaches the settings.
        settings.setEnabled(ControllerOperations.getLabeledInputValue(LdapServerSettings_HtmlTemplateComponent.this.getWidget(ParameterUtil.getParameterString("enableLDAPIntegration")).getWidgetId(), Boolean.class).booleanValue(), LdapServerSettingsImpl.GLOBAL);
        // Committed before the refresh so the re-render's enabled checks see the new flag. Turning
        // it on adds the URL field, the advanced options and Save; turning it off removes them.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        Widget.addCommandResponseSafe(LdapServerSettings_HtmlTemplateComponent.this, HtmlTemplate.refresh(LdapServerSettings_HtmlTemplateComponent.this));
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("testLdapSettings").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      // Opens the dialog held by the tlsDlg child. renderTemplate and doBuildComponentTree both
      // register that child under this exact name, whatever the enabled flag is.
      public void invoke() {
        ((TestLdapSettingsDialog_HtmlTemplateComponent)getChildrenTemplateComponents(LdapServerSettings_HtmlTemplateComponent.this).get("tlsDlg")).showDlg();
      }
    }));
  }

  protected void createExecutor() {
    executor = new PerRequestTransactionExecutor();
  }

  /**
   * Nothing is prepared before rendering; renderTemplate reads all its state from showAdv and the
   * global settings.
   */
  protected void doBeforeRender(final TBuilderContext builderContext) {
  }

  protected void onEnter() {
    // Seeds showAdv as false, so the advanced section starts hidden and the Boolean reads in the
    // handler and in the checkbox binding never unbox null.
    getTemplateVariables().put("showAdv", false);
  }

  protected void renderTemplate(final Map<String,Object> rootMap, final TBuilderContext builderContext) {
    // The id comes from the id parameter, with lss's full labeled input name as the default. It
    // becomes the refresh target and is also written, through checkId, as the outer div's id.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("lss"));
    this.setRefreshElementId(id);
    // When tryRenderHidden reports that it handled this id, none of the panel markup below is
    // written.
    if(tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    // Indentation must stay balanced. The seven levels opened down to the h5 content are undone by
    // the decrease after the h5 and the six decreases after the fieldset, one level net being the
    // fieldset's own. The south area then adds two levels, and its three closing decreases bring
    // the count back to zero.
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("lss"));
    builderContext.append("\"");
    
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("lss"))));
    builderContext.append("\"");
    // This outer jt-panel div is closed by the last tag emitted. The jt-bl-south button bar sits
    // directly inside it, as a sibling of jt-bl-wrapper.
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">LDAP Integration</div>");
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
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<h5 class=\"jt-fieldset-title\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Enable LDAP Integration");
    builderContext.appendNewLine();
    // check box
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableLDAPIntegration"))));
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
    // The checked state comes from the stored enabled flag. The flag is passed through
    // registerInputValue under the checkbox's input name, and InputUtil.toBoolean turns the
    // returned value into the choice to write checked.
    if(InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<Boolean>(((LdapServerSettingsImpl) DnqUtils.getPersistentClassInstance(LdapServerSettingsImpl.GLOBAL, "LdapServerSettings")).enabled(LdapServerSettingsImpl.GLOBAL)), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableLDAPIntegration")), false))) {
      builderContext.append(" checked=\"checked\"");
    };
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</h5>");
    builderContext.appendNewLine();
    // ldap settings
    builderContext.appendIndent();
    builderContext.append("<fieldset class=\"jt-fieldset\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The URL pair, the advanced checkbox and the advanced child are emitted only while LDAP is
    // enabled. doBuildComponentTree applies the same test, so the component tree matches the
    // markup.
    if(((LdapServerSettingsImpl) DnqUtils.getPersistentClassInstance(LdapServerSettingsImpl.GLOBAL, "LdapServerSettings")).enabled(LdapServerSettingsImpl.GLOBAL)) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top jt-fieldset-required\"");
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
      // The label's for attribute points at the ldapUrl input's id, linking the URL caption to the
      // text field.
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ldapUrl")));
      builderContext.append("\"");
      builderContext.append(">URL</label>");
      // text field, LDAP URL
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ldapUrl"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("ldapUrl"));
      builderContext.append("\"");
      
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ldapUrl"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" style=\"width: 380px\"");
      builderContext.append(" type=\"text\" value=\"");
      // Shows the stored url of the global settings, HTML-escaped. When the form is bound, the
      // populator writes the submitted text back into that same url field, and it is stored once
      // the Save handler commits.
      builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((String) PrimitiveAssociationSemantics.get(LdapServerSettingsImpl.GLOBAL, "url", String.class, null), new ValuePopulator() {
        public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
          BoundValue<String> typedBoundValue = boundValue;
          PrimitiveAssociationSemantics.set(LdapServerSettingsImpl.GLOBAL, "url", typedBoundValue.getParameterValue(String.class), String.class);
          typedBoundValue.addFieldBinding(null);
        }
      }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ldapUrl")), false)));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-descr\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      
      builderContext.appendIndent();
      builderContext.append("Your LDAP server root. For example, ldap://xxx:389/cn=users,dc=domain,dc=com ");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // This link is the testLdapSettings widget whose click handler opens the tlsDlg dialog, so
      // the connection test is reachable only while LDAP is enabled.
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("testLdapSettings"));
      builderContext.append("\"");
      
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("testLdapSettings"))));
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">Test connection.</a>");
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
      // Right-hand pair holding the advanced-options checkbox and its label.
      builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("showAdvanced"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("showAdvanced"));
      builderContext.append("\"");
      
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("showAdvanced"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"checkbox\"");
      // The checked state mirrors showAdv. On submission the populator stores the parsed boolean
      // back into showAdv of the current component, and the showAdvanced click handler reads that
      // value to load or unload the advanced child.
      if(InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((Boolean) ((LdapServerSettings_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateVariables().get("showAdv"), new ValuePopulator() {
        public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
          BoundValue<Boolean> typedBoundValue = boundValue;
          ((LdapServerSettings_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateVariables().put("showAdv", typedBoundValue.getParameterValue(boolean.class));
        }
      }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("showAdvanced")), false))) {
        builderContext.append(" checked=\"checked\"");
      };
      builderContext.append("/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("showAdvancedLabel"));
      builderContext.append("\"");
      
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("showAdvancedLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      // The label targets showAdvanced's id, so clicking "Advanced options" toggles that checkbox
      // as a click on the input would.
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("showAdvanced")));
      builderContext.append("\"");
      builderContext.append(">Advanced options</label>");
      
      // advanced ldap settings
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      // child template AdvancedLdapServerSettings
      {
        // Each render passes a fresh empty parameter map, so a reused child never keeps parameters
        // set by an earlier render.
        Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
        TemplateComponent oldParent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplate;
        if(null != oldParent) {
          String childTemplateName = "AdvancedLdapServerSettings";
          // Reuses the child registered under this name in the previous tree, so its state
          // survives re-renders. For example, after the Save handler's refresh, the existing
          // advanced instance is found by name and used again instead of a new one.
          TemplateComponent oldChild = builderContext.getOldChildTemplateComponent(childTemplateName);
          if(oldChild == null) {
            childTemplate = new AdvancedLdapServerSettings_HtmlTemplateComponent(oldParent, childTemplateName, childTemplateParameters);
          } else {
            oldChild.setTemplateParameters(childTemplateParameters);
            childTemplate = oldChild;
          }
        } else {
          // With no current component there is nothing to reuse or register under, so a standalone
          // child is built and given the empty parameters afterwards.
          childTemplate = new AdvancedLdapServerSettings_HtmlTemplateComponent();
          childTemplate.setTemplateParameters(childTemplateParameters);
        }
        childTemplate.setRefName("AdvancedLdapServerSettings");
        TemplateComponent currentComponent = builderContext.getCurrentTemplateComponent();
        if(null != currentComponent) {
          // Registering under the template name is what lets the showAdvanced handler find this
          // child by the key AdvancedLdapServerSettings.
          currentComponent.addChildTemplateComponent(childTemplate.getTemplateName(), childTemplate);
        }
  
        AbstractWrapper wrapper = new AbstractWrapper(childTemplate){
          
          public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
            return (Boolean) ((LdapServerSettings_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateVariables().get("showAdv");
          }
        };
        // Writes the child's markup in place, inside the fieldset, right after the
        // advanced-options pair.
        TemplateComponent.buildTemplateComponent(childTemplate, builderContext);
      };
    }
    // child template tlsDlg
    {
      // Built on every render, outside the enabled check, so the dialog child exists even when
      // LDAP integration is off.
      Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
      TemplateComponent oldParent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplate;
      if(null != oldParent) {
        String childTemplateName = "tlsDlg";
        TemplateComponent oldChild = builderContext.getOldChildTemplateComponent(childTemplateName);
        if(oldChild == null) {
          childTemplate = new TestLdapSettingsDialog_HtmlTemplateComponent(oldParent, childTemplateName, childTemplateParameters);
        } else {
          oldChild.setTemplateParameters(childTemplateParameters);
          childTemplate = oldChild;
        }
      } else {
        childTemplate = new TestLdapSettingsDialog_HtmlTemplateComponent();
        childTemplate.setTemplateParameters(childTemplateParameters);
      }
      childTemplate.setRefName("tlsDlg");
      TemplateComponent currentComponent = builderContext.getCurrentTemplateComponent();
      if(null != currentComponent) {
        // Registered under tlsDlg, the key the testLdapSettings click handler uses to reach
        // showDlg.
        currentComponent.addChildTemplateComponent(childTemplate.getTemplateName(), childTemplate);
      }
      AbstractWrapper wrapper = new AbstractWrapper(childTemplate){
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return false;
        }
      };
      TemplateComponent.buildTemplateComponent(childTemplate, builderContext);
    };
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</fieldset>");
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
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Button bar under the wrapper. Its only possible content is the Save button, the
    // saveLdapSettings widget.
    builderContext.append("<div class=\"jt-bl-south\" style=\"text-align: right\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" style=\"text-align: left\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    
    // add 'save' button if 'ldap settings' enabled
    if(((LdapServerSettingsImpl) DnqUtils.getPersistentClassInstance(LdapServerSettingsImpl.GLOBAL, "LdapServerSettings")).enabled(LdapServerSettingsImpl.GLOBAL)) {
      // Shown only while enabled, matching the URL field whose value Save commits.
      builderContext.appendIndent();
      builderContext.append("<button");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("saveLdapSettings"));
      builderContext.append("\"");
      
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("saveLdapSettings"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-button\"");
      builderContext.append(">Save</button>");
      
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
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
  }

  /**
   * Builds the child components without writing markup, under the same conditions as
   * renderTemplate: AdvancedLdapServerSettings only while LDAP is enabled, and tlsDlg always. A
   * change to which children exist, or to their conditions, in one method needs the same change in
   * the other.
   */
  protected void doBuildComponentTree(final Map<String,Object> rootMap, final TBuilderContext builderContext) {
    if(((LdapServerSettingsImpl) DnqUtils.getPersistentClassInstance(LdapServerSettingsImpl.GLOBAL, "LdapServerSettings")).enabled(LdapServerSettingsImpl.GLOBAL)) {
      // child template AdvancedLdapServerSettings
      {
        Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
        TemplateComponent oldParent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplate;
        if(null != oldParent) {
          String childTemplateName = "AdvancedLdapServerSettings";
          TemplateComponent oldChild = builderContext.getOldChildTemplateComponent(childTemplateName);
          // Same reuse-or-create choice as in renderTemplate, keyed by the same child name. Here
          // the child is then always added to oldParent.
          if(oldChild != null) {
            oldChild.setTemplateParameters(childTemplateParameters);
            childTemplate = oldChild;
          } else {
            childTemplate = new AdvancedLdapServerSettings_HtmlTemplateComponent(oldParent, childTemplateName, childTemplateParameters);
          }
          oldParent.addChildTemplateComponent(childTemplate.getTemplateName(), childTemplate);
        } else {
          // Without a current component, the child gets the parameter map through its map
          // constructor and is registered nowhere.
          childTemplate = new AdvancedLdapServerSettings_HtmlTemplateComponent(childTemplateParameters);
        }
        // Recurses so the child builds its own subtree in turn.
        TemplateComponent.buildComponentTree(childTemplate, builderContext);
      };
    }
    // child template tlsDlg
    {
      Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
      TemplateComponent oldParent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplate;
      if(null != oldParent) {
        String childTemplateName = "tlsDlg";
        TemplateComponent oldChild = builderContext.getOldChildTemplateComponent(childTemplateName);
        if(oldChild != null) {
          oldChild.setTemplateParameters(childTemplateParameters);
          childTemplate = oldChild;
        } else {
          childTemplate = new TestLdapSettingsDialog_HtmlTemplateComponent(oldParent, childTemplateName, childTemplateParameters);
        }
        oldParent.addChildTemplateComponent(childTemplate.getTemplateName(), childTemplate);
      } else {
        childTemplate = new TestLdapSettingsDialog_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplate, builderContext);
    };
  }

  /**
   * No bindings are populated at this level. The URL and advanced-checkbox populators are attached
   * as bound values in renderTemplate instead.
   */
  protected void doPopulateBindings(final Map<String, Object> rootMap, final PopulateParameters populateParameters) {
  }

  /**
   * Factory for use as a child elsewhere. Under a current component it reuses that component's
   * previous child of the given name, or creates a new one; in both cases the given parameters
   * replace the component's own.
   */
  public static TemplateComponent getTemplateComponent(final TBuilderContext builderContext, final String templateName, final Map<String, Object> templateParameters) {
    TemplateComponent templateComponent;
    
    TemplateComponent oldParent = builderContext.getCurrentTemplateComponent();
    
    if(null != oldParent) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if(null == templateComponent) {
        // The two-argument constructor takes no parameters, which is why setTemplateParameters
        // runs after both branches.
        templateComponent = new LdapServerSettings_HtmlTemplateComponent(oldParent, templateName);
      }
    } else {
      // With no current component, the instance is always named LdapServerSettings, whatever
      // templateName was passed.
      templateComponent = new LdapServerSettings_HtmlTemplateComponent();
    }
    
    templateComponent.setTemplateParameters(templateParameters);
    
    return templateComponent;
  }
}
