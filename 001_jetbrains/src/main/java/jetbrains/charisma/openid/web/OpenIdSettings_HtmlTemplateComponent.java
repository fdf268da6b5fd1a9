/*
 * Renders the OpenID settings panel: a note with a link when RingSettingsImpl reports integration
 * enabled, a checkbox bound to the global settings' "enabled" flag with its label, and, only while
 * that flag is true, a nested Providers component. A click on the checkbox flushes the current
 * transient session and refreshes this component, so the next render reads the new flag and adds
 * or drops the Providers section. renderTemplate writes markup and attaches the child, while
 * doBuildComponentTree applies the same condition and child reuse to build the component tree
 * without writing markup. A child left from the previous build is reused with a fresh, empty
 * parameter map.
 */
package jetbrains.charisma.openid.web;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.openid.persistence.OpenIdSettingsImpl;
import jetbrains.exodus.database.exceptions.EntityFieldHandler;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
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

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class OpenIdSettings_HtmlTemplateComponent extends TemplateComponent {
  /**
   * The constructors pass null for whichever of the action controller and the parent is not given;
   * those without a template name use "OpenIdSettings".
   */
  public OpenIdSettings_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public OpenIdSettings_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public OpenIdSettings_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public OpenIdSettings_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public OpenIdSettings_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "OpenIdSettings", templateParameters);
  }

  public OpenIdSettings_HtmlTemplateComponent() {
    super(null, null, "OpenIdSettings");
  }

  /**
   * Registers one handler, for the click event of the checkbox.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("enableOpenIdIntegration").getEventName("click"),
      new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          // Flushes pending changes of the current transient session, including the flag written
          // by the checkbox's populator, before the refresh response re-renders the panel from
          // that flag.
          DnqUtils.getCurrentTransientSession().flush();
          // Re-rendering this component shows or drops the Providers section to match the flag.
          Widget.addCommandResponseSafe(OpenIdSettings_HtmlTemplateComponent.this, HtmlTemplate.refresh(OpenIdSettings_HtmlTemplateComponent.this));
        }
      }));
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The id derived from the "ois" widget names the outer div and is registered as the element to
    // refresh.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ois")});
    setRefreshElementId(id);
    // When tryRenderHidden reports that it has handled the output, nothing else is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("ois"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ois")})));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The note is added above the controls; the checkbox and label below are still rendered.
    if (RingSettingsImpl.isIntegrationEnabled()) {
      builderContext.appendIndent();
      builderContext.append("<p");
      builderContext.append(" class=\"note\"");
      builderContext.append(">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("OpenIdSettings.OpenId_configuration_is_not_active_while_{Application_name}_is_enabled", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.append("<a");
          builderContext.append(" href=\"");
          // The link points to the URI of the "Ring" template, with an empty second argument and
          // no query parameters; its text is the localized "menu.ring_integration" message.
          builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Ring", "", new QueryParameter[0])));
          builderContext.append("\"");
          builderContext.append(">");
          builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("menu.ring_integration", new Object[]{})));
          builderContext.append("</a>");
        }
      }});
      builderContext.append("</p>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<br");
      builderContext.append("></br>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    // The appended string is empty, so this step writes only indentation and a line break.
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    // The name attribute comes from the checkbox's full labeled input name, HTML-escaped.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableOpenIdIntegration"), new Object[]{})));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enableOpenIdIntegration"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableOpenIdIntegration")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // registerInputValue binds the current flag value to the input, together with a populator that
    // writes a submitted value back; InputUtil.toBoolean of the returned value decides whether
    // checked is written.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(PrimitiveAssociationSemantics.get(OpenIdSettingsImpl.getGlobal(), "enabled", Boolean.class, null), new ValuePopulator() {
      public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
        // Assigns the raw BoundValue to a typed local, an unchecked conversion, so the populator
        // can read a boolean from it.
        BoundValue<Boolean> __bv = _bv;
        // Writes the submitted boolean to the global settings' "enabled" field, then records a
        // field binding for that entity's id and field name.
        PrimitiveAssociationSemantics.set(OpenIdSettingsImpl.getGlobal(), "enabled", __bv.getParameterValue(boolean.class), Boolean.class);
        __bv.addFieldBinding(EntityFieldHandler.create(OpenIdSettingsImpl.getGlobal().getId(), "enabled"));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableOpenIdIntegration"), true, new Object[]{}), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enableOpenIdIntegrationLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableOpenIdIntegrationLabel")})));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // The for value is derived from the same input name as the checkbox's id, so the label targets
    // the checkbox, and clicking the label toggles it as HTML labels do.
    builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableOpenIdIntegration")}));
    builderContext.append("\"");
    builderContext.append(">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("OpenIdSettings.Enable_OpenID_Integration", builderContext, new Object[]{});
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // The Providers child exists only while the flag is true; when it is false, nothing for it is
    // rendered or registered.
    if (((Boolean) PrimitiveAssociationSemantics.get(OpenIdSettingsImpl.getGlobal(), "enabled", Boolean.class, null))) {
      // Each render hands the child a new, empty parameter map.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "Providers";
        // Reusing the child from the previous build keeps that component instance; only its
        // parameters are replaced.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new Providers_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // Without a current component, the child is created with no controller, no parent and no
        // name.
        childTemplateComponent = new Providers_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("Providers");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        // Registers the child on the current component under the child's template name.
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // Renders the child's markup into the same builder context, after the checkbox block and
      // before the closing div.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Mirrors the child handling of renderTemplate without writing markup: under the same flag, it
   * reuses or creates the Providers child, registers it when a current component exists, and then
   * descends into it with buildComponentTree.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (((Boolean) PrimitiveAssociationSemantics.get(OpenIdSettingsImpl.getGlobal(), "enabled", Boolean.class, null))) {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "Providers";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new Providers_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // Without a current component, the child is built with the constructor that takes only the
        // parameter map.
        childTemplateComponent = new Providers_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }
}
