/*
 * Renders a div with a fixed element id and, while the show flag is set, a checkbox bound to the
 * "seen" input, a custom checkbox span and a localized label. onEnter sets show to true, and
 * append$Show or set$Show can change it. Only the inner elements depend on the flag, so the div is
 * written even when show is false. The static get$Show and set$Show helpers take a possibly null
 * component and return false when it is null.
 */
package jetbrains.charisma.smartui.update;

import java.util.Map;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class NewFeaturesDialogCheckbox_HtmlTemplateComponent extends TemplateComponent {
  
  /**
   * Decides whether the input, the span and the label go inside the div. The div itself does not
   * depend on it.
   */
  private boolean show;
  
  public NewFeaturesDialogCheckbox_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String,Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  
  public NewFeaturesDialogCheckbox_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  
  public NewFeaturesDialogCheckbox_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String,Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  
  public NewFeaturesDialogCheckbox_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String,Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  
  public NewFeaturesDialogCheckbox_HtmlTemplateComponent(Map<String,Object> templateParameters) {
    super(null, null, "NewFeaturesDialogCheckbox", templateParameters);
  }
  
  public NewFeaturesDialogCheckbox_HtmlTemplateComponent() {
    super(null, null, "NewFeaturesDialogCheckbox");
  }
  
  @Override
  protected void onEnter() {
    // Each entry starts with the checkbox visible.
    this.show = true;
  }
  
  /**
   * Returns this so that further calls can be chained on the same component.
   */
  public NewFeaturesDialogCheckbox_HtmlTemplateComponent append$Show(final boolean v) {
    show = v;
    return this;
  }
  
  @Override
  protected void renderTemplate(final Map<String,Object> $root, TBuilderContext $b) {
    // The refresh id uses the plain "newFeatureCheckbox" parameter string, with no
    // component-specific input name. The inner elements, by contrast, build their ids from labeled
    // input names.
    String id = ParameterUtil.getParameterString("newFeatureCheckbox");
    this.setRefreshElementId(id);
    // When tryRenderHidden returns true, the method returns and nothing else is appended for this
    // component.
    if (this.tryRenderHidden($root, $b, id)) {
      return;
    }
    $b.appendIndent();
    $b.append("<div id=\"");
    // The id goes through checkId before it is HTML-escaped into the attribute.
    $b.append(HtmlStringUtil.html($b.checkId("newFeatureCheckbox")));
    $b.append("\" class=\"new-feature-doseen\">");
    $b.appendNewLine();
    // Nests the inner elements one level deeper. The decreaseIndent after the show block undoes
    // this whether or not show was true.
    $b.increaseIndent();
    if (this.show) {
      {
        $b.appendIndent();
        $b.append("<input");
        $b.append(" name=\"");
        // The name attribute is the labeled "seen" input name, passed through
        // getParameterStringWithPostDirect and HTML-escaped.
        $b.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect($b.getCurrentTemplateComponent().getFullLabeledInputName("seen"))));
        $b.append("\"");
        $b.append(" cn=\"");
        $b.append($b.getCurrentTemplateComponent().getRefPath("seen"));
        $b.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes($b);
        $b.append(" id=\"");
        $b.append(HtmlStringUtil.html($b.checkId("id", $b.getCurrentTemplateComponent().getFullLabeledInputName("seen"))));
        $b.append("\"");
        $b.append(" class=\"jt-input\"");
        $b.append(" type=\"checkbox\"");
        // registerInputValue receives a default InputValue(true) together with the value posted
        // for the labeled "seen" name. checked is added only if InputUtil.toBoolean of the
        // registered result is true.
        if (InputUtil.toBoolean($b.getCurrentTemplateComponent().registerInputValue(new InputValue(true), ParameterUtil.getParameterStringWithPost($b.getCurrentTemplateComponent().getFullLabeledInputName("seen"), true), false))) {
          $b.append(" checked=\"checked\"");
        }
        $b.append("/>");
        $b.appendNewLine();
        $b.appendIndent();
        $b.append("<span class=\"jt-custom-checkbox sb-custom-checkbox-checked\"><span></span></span>");
        $b.appendNewLine();
        $b.appendIndent();
        $b.append("<label");
        $b.append(" cn=\"");
        $b.append($b.getCurrentTemplateComponent().getRefPath("seenLabel"));
        $b.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes($b);
        $b.append(" id=\"");
        $b.append(HtmlStringUtil.html($b.checkId("id", $b.getCurrentTemplateComponent().getFullLabeledInputName("seenLabel"))));
        $b.append("\"");
        $b.append(" for=\"");
        // The for attribute is built from the same "id" prefix and labeled "seen" name as the
        // checkbox id, so the label points at that checkbox.
        $b.append(ParameterUtil.getParameterString("id", $b.getCurrentTemplateComponent().getFullLabeledInputName("seen")));
        $b.append("\">");
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("NewFeaturesDialogCheckbox.Hide_What_s_New_under_the_Help_menu", $b);
        $b.append("</label>");
        $b.appendNewLine();
      }
    }
    $b.decreaseIndent();
    $b.appendIndent();
    $b.append("</div>");
    $b.appendNewLine();
  }
  
  
  
  /**
   * Returns the component's flag, or false when thiz is null.
   */
  public static boolean get$Show(NewFeaturesDialogCheckbox_HtmlTemplateComponent thiz) {
    if (thiz != null) {
      return thiz.show;
    }
    return false;
  }
  
  /**
   * Returns the value it stored, or false when thiz is null. A false result therefore does not
   * show whether the assignment happened.
   */
  public static boolean set$Show(NewFeaturesDialogCheckbox_HtmlTemplateComponent thiz, boolean value) {
    if (thiz != null) {
      thiz.show = value;
      return value;
    }
    return false;
  }
  
}
