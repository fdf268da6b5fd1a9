/*
 * A step of the project custom field master where the user sets the text shown when a simple field
 * has no value. onEnter registers submit as the master's submit callback through the
 * "callContainer" template parameter. renderTemplate writes a div wrapping a child NullTextEditor
 * named "nte" whose initial value comes from getInitialEmptyFieldtext. doBuildComponentTree builds
 * the same child without writing markup. When called, submit reads the editor's input, checks it
 * when moving forward, and stores it in the DefaultsInfo of the "info" parameter. If that
 * parameter has no DefaultsInfo yet, submit creates a SimpleDefaultsInfo.
 */
package jetbrains.charisma.customfields.simple.common;

import java.util.Map;

import jetbrains.charisma.customfields.ui.commonMaster.MasterCallContainer;
import jetbrains.charisma.customfields.ui.master.DefaultsInfo;
import jetbrains.charisma.customfields.ui.master.NullTextEditor_HtmlTemplateComponent;
import jetbrains.charisma.customfields.ui.master.ProjectCustomFieldMasterInfo;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class SimpleEmptyFieldStep_HtmlTemplateComponent extends TemplateComponent {

  public SimpleEmptyFieldStep_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SimpleEmptyFieldStep_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SimpleEmptyFieldStep_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SimpleEmptyFieldStep_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public SimpleEmptyFieldStep_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SimpleEmptyFieldStep", templateParameters);
  }

  public SimpleEmptyFieldStep_HtmlTemplateComponent() {
    super(null, null, "SimpleEmptyFieldStep");
  }

  /**
   * The master calls the registered closure with a forward flag, and the Boolean it returns tells
   * the master whether it may leave this step.
   */
  protected void onEnter() {
    (((MasterCallContainer) this.getTemplateParameters().get("callContainer"))).setDoSubmit(new _FunctionTypes._return_P1_E0<Boolean, Boolean>() {
      public Boolean invoke(Boolean forward) {
        return SimpleEmptyFieldStep_HtmlTemplateComponent.this.submit(forward);
      }
    });
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The "id" parameter wins if given; otherwise the id is the full labeled input name of "sefs".
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sefs"));
    // The refresh id is set before the hidden check, so it is recorded even when rendering stops
    // early.
    this.setRefreshElementId(id);
    // If the component is rendered hidden, nothing more is written.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // The cn attribute carries the component reference path of "sefs".
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("sefs"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id is HTML-escaped before it is written into the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sefs"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    // The editor starts from the stored empty-field text, or from the localized fallback.
    childTemplateParameters.put("initialValue", ((SimpleEmptyFieldStep_HtmlTemplateComponent) (builderContext.getCurrentTemplateComponent())).getInitialEmptyFieldtext());
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "nte";
      // A child kept from an earlier build is reused and only receives the new parameters;
      // otherwise a new editor is created.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new NullTextEditor_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // With no current component, the editor is built standalone, with no controller, parent or
      // name.
      childTemplateComponent = new NullTextEditor_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    // submit later finds the editor under this "nte" key through getChildrenTemplateComponents.
    childTemplateComponent.setRefName("nte");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      // Registering the child is what lets getOldChildTemplateComponent return it on the next
      // build.
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Repeats the child setup from renderTemplate without writing HTML, and calls buildComponentTree
   * instead of buildTemplateComponent.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("initialValue", ((SimpleEmptyFieldStep_HtmlTemplateComponent) (builderContext.getCurrentTemplateComponent())).getInitialEmptyFieldtext());
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "nte";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new NullTextEditor_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new NullTextEditor_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }

  /**
   * Uses the text already held in the master's DefaultsInfo. On a first visit there is no
   * DefaultsInfo, so the localized message under the key
   * SimpleEmptyFieldStep_TemplateController.Undefined is shown.
   */
  public String getInitialEmptyFieldtext() {
    DefaultsInfo defaultsInfo = ((ProjectCustomFieldMasterInfo) getTemplateParameters().get("info")).getDefaultsInfo();
    if (defaultsInfo != null) {
      return defaultsInfo.getEmptyFieldText();
    }
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SimpleEmptyFieldStep_TemplateController.Undefined");
  }

  /**
   * Validation only runs when forward is true. For example, a forward submit of "   " trims to "",
   * so an error is shown, false is returned and nothing is stored, while a backward submit stores
   * "   " as entered. Text that passes is stored untrimmed.
   */
  public boolean submit(boolean forward) {
    DefaultsInfo defaultsInfo = ((ProjectCustomFieldMasterInfo) getTemplateParameters().get("info")).getDefaultsInfo();
    // Reads the submitted value of the editor widget inside the "nte" child, converted to String.
    String emptyFieldText = (String) ControllerOperations.getLabeledInputValue((((NullTextEditor_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("nte")).getWidget(ParameterUtil.getParameterString("nullValueText"))).getWidgetId(), String.class);
    if (forward && (emptyFieldText == null || isEmpty_t00isy_a0a0a2a4((emptyFieldText == null ? null : emptyFieldText.trim())))) {
      // The error is sent as a command response, and returning false keeps the master on this
      // step.
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SimpleEmptyFieldStep_TemplateController.You_should_enter_not_empty_empty_field_text")));
      return false;
    }
    // A first submit creates the defaults holder; later submits update the existing one.
    if (defaultsInfo == null) {
      ((ProjectCustomFieldMasterInfo) getTemplateParameters().get("info")).setDefaultsInfo(new SimpleDefaultsInfo(emptyFieldText));
    } else {
      defaultsInfo.setEmptyFieldText(emptyFieldText);
    }
    return true;
  }

  /**
   * Does not trim by itself; the caller passes the trimmed text.
   */
  public static boolean isEmpty_t00isy_a0a0a2a4(String value) {
    return value == null || value.length() == 0;
  }

}
