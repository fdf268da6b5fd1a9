/*
 * Renders a labeled text input where the user names a new bundle, wrapped in a div whose id is the
 * target for refreshes. The component keeps its state in its template parameters. "initialName"
 * seeds the input and receives the posted value through a value populator, and getSelectedName
 * returns it trimmed. "disabled" is set to false in onEnter when it is absent, and setDisabled
 * changes it and queues a refresh so the input is rendered again with or without the disabled
 * attribute.
 */
package jetbrains.charisma.customfields.complex.common;

import java.util.Map;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class NewBundleNameSelector_HtmlTemplateComponent extends TemplateComponent {
  public NewBundleNameSelector_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public NewBundleNameSelector_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public NewBundleNameSelector_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public NewBundleNameSelector_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without a parent or a controller, these constructors use the template name
   * "NewBundleNameSelector".
   */
  public NewBundleNameSelector_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "NewBundleNameSelector", templateParameters);
  }

  public NewBundleNameSelector_HtmlTemplateComponent() {
    super(null, null, "NewBundleNameSelector");
  }

  /**
   * This default is required because renderTemplate unboxes "disabled" with a Boolean cast. A
   * missing entry would throw a NullPointerException there. A value the caller supplied, including
   * true, is kept.
   */
  protected void onEnter() {
    if (this.getTemplateParameters().get("disabled") == null) {
      this.getTemplateParameters().put("disabled", false);
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The wrapper id comes from the full labeled input name of "newNameInput" and becomes the
    // refresh element id, so a refresh replaces this whole block. If tryRenderHidden returns true,
    // nothing else is appended.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newNameInput")});
    this.setRefreshElementId(id);
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("newNameInput"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId receives the same arguments that produced the id at the top of the method, so the
    // rendered div carries the id registered for refresh.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newNameInput")})));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("newBundleNameLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newBundleNameLabel")})));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // The for attribute uses the id derived from "newBundleName", which is the same id the input
    // receives below, so the label is tied to the input.
    builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newBundleName")}));
    builderContext.append("\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("NewBundleNameSelector.New_bundle_s_name", builderContext, new Object[]{});
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    // The input's name is the posted parameter name for "newBundleName", and the ValuePopulator
    // reads the submitted value back under that name.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newBundleName"), new Object[]{})));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("newBundleName"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newBundleName")})));
    builderContext.append("\"");
    // The disabled attribute is written only when the flag is true. When it is false the attribute
    // is omitted entirely.
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("disabled")) {
      builderContext.append(" disabled=\"" + "true" + "\"");
    }
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\" value=\"");
    // registerInputValue binds the input to "initialName". The value shown is the current
    // parameter. On submit, the populator stores the posted string back into "initialName", which
    // is where getSelectedName later reads it. The rendered value is HTML-escaped.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.<String>create(((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("initialName")), new ValuePopulator() {
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<String> typedBoundValue = (BoundValue<String>) boundValue;
        builderContext.getCurrentTemplateComponent().getTemplateParameters().put("initialName", typedBoundValue.<String>getParameterValue(String.class));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newBundleName"), true, new Object[]{}), false)));
    builderContext.append("\"/>");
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

  /**
   * Returns the bound name with surrounding whitespace removed. For example, "  Release 2 "
   * becomes "Release 2", a whitespace-only entry becomes "", and null stays null.
   */
  public String getSelectedName() {
    return trim_qhe0aa_a0a0c((String) this.getTemplateParameters().get("initialName"));
  }

  /**
   * Stores the flag and adds a refresh of this component to the command response, so the client
   * re-renders the input with the new disabled state.
   */
  public void setDisabled(boolean value) {
    this.getTemplateParameters().put("disabled", value);
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
  }

  /**
   * Trims without failing on null input, because "initialName" may never have been set.
   */
  public static String trim_qhe0aa_a0a0c(String value) {
    return value == null ? null : value.trim();
  }
}
