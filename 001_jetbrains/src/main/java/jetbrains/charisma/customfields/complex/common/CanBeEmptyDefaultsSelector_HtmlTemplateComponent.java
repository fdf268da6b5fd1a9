/*
 * Renders a form row with a "can be empty" checkbox bound to the ModifiableDefaultsInfo passed as
 * the "defaultsInfo" parameter, then a DefaultNullTextEditor child named "dnte" that gets that
 * same ModifiableDefaultsInfo instance. onEnter fills in "nonEmptySettingPermitted" so that
 * renderTemplate can unbox it, and a false value renders the checkbox disabled. The bound value's
 * populator writes the submitted checkbox value back through setCanBeEmpty, and a click on the
 * checkbox refreshes the "dnte" child so the editor can be redrawn from the shared defaults
 * object. doBuildComponentTree creates or reuses the same child without writing markup.
 */
package jetbrains.charisma.customfields.complex.common;

import java.util.Map;

import jetbrains.charisma.customfields.ui.prototypeMaster.ModifiableDefaultsInfo;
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
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class CanBeEmptyDefaultsSelector_HtmlTemplateComponent extends TemplateComponent {
  public CanBeEmptyDefaultsSelector_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public CanBeEmptyDefaultsSelector_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public CanBeEmptyDefaultsSelector_HtmlTemplateComponent(TemplateActionController actionController, String templateName, Map<String, Object> templateParameters) {
    super(actionController, null, templateName, templateParameters);
  }

  public CanBeEmptyDefaultsSelector_HtmlTemplateComponent(TemplateActionController actionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(actionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Constructors that take no template name use "CanBeEmptyDefaultsSelector"; the others take the
   * name from the caller, as the factory and a parent's child-building code do.
   */
  public CanBeEmptyDefaultsSelector_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CanBeEmptyDefaultsSelector", templateParameters);
  }

  public CanBeEmptyDefaultsSelector_HtmlTemplateComponent() {
    super(null, null, "CanBeEmptyDefaultsSelector");
  }

  protected void initEventHandlers() {
    // Toggling the checkbox refreshes the default-value editor.
    addEventHandler(new TemplateEventHandler(getWidget("canBeEmpty").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        // The child is found under the key "dnte" because both build paths construct it with
        // "dnte" as its template name and register it by getTemplateName(). Renaming the child in
        // one place breaks this lookup.
        Widget.addCommandResponseSafe(((DefaultNullTextEditor_HtmlTemplateComponent) (DefaultNullTextEditor_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(CanBeEmptyDefaultsSelector_HtmlTemplateComponent.this).get("dnte")), HtmlTemplate.refresh(((DefaultNullTextEditor_HtmlTemplateComponent) (DefaultNullTextEditor_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(CanBeEmptyDefaultsSelector_HtmlTemplateComponent.this).get("dnte"))));
      }
    }));
  }

  /**
   * Sets the false default only when the key is absent, so a caller's explicit true or false is
   * kept and the unboxing cast in renderTemplate does not meet null.
   */
  protected void onEnter() {
    if (this.getTemplateParameters().get("nonEmptySettingPermitted") == null) {
      this.getTemplateParameters().put("nonEmptySettingPermitted", false);
    }
  }

  /**
   * Writes the label, checkbox and description inside one jt-fieldset-pair div, then builds the
   * "dnte" child after that div has closed, so the editor follows the row as a sibling rather than
   * sitting inside it.
   */
  protected void renderTemplate(Map<String, Object> parameters, final TBuilderContext $builderContext) {
    $builderContext.appendIndent();
    $builderContext.append("<div class=\"jt-fieldset-pair\"");
    $builderContext.append(">");
    $builderContext.appendNewLine();
    $builderContext.increaseIndent();
    $builderContext.appendIndent();
    $builderContext.append("<label");
    $builderContext.append(" cn=\"");
    $builderContext.append($builderContext.getCurrentTemplateComponent().getRefPath("canBeEmptyLabel"));
    $builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes($builderContext);
    $builderContext.append(" id=\"");
    $builderContext.append(HtmlStringUtil.html($builderContext.checkId("id", $builderContext.getCurrentTemplateComponent().getFullLabeledInputName("canBeEmptyLabel"))));
    $builderContext.append("\"");
    $builderContext.append(" for=\"");
    // The for attribute is built from the checkbox's full labeled input name "canBeEmpty", the
    // same name the checkbox id is derived from below, so the label points at the checkbox.
    $builderContext.append(ParameterUtil.getParameterString("id", $builderContext.getCurrentTemplateComponent().getFullLabeledInputName("canBeEmpty")));
    $builderContext.append("\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CanBeEmptyDefaultsSelector.Can_be_empty", $builderContext);
    $builderContext.append("</label>");
    $builderContext.appendNewLine();
    $builderContext.appendIndent();
    $builderContext.append("<input");
    $builderContext.append(" name=\"");
    $builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect($builderContext.getCurrentTemplateComponent().getFullLabeledInputName("canBeEmpty"))));
    $builderContext.append("\"");
    $builderContext.append(" cn=\"");
    $builderContext.append($builderContext.getCurrentTemplateComponent().getRefPath("canBeEmpty"));
    $builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes($builderContext);
    $builderContext.append(" id=\"");
    $builderContext.append(HtmlStringUtil.html($builderContext.checkId("id", $builderContext.getCurrentTemplateComponent().getFullLabeledInputName("canBeEmpty"))));
    $builderContext.append("\"");
    // A false value, such as the onEnter default, adds disabled. The cast assumes a Boolean is
    // stored, so a parameter of another type fails here with ClassCastException.
    if (!((Boolean) ((CanBeEmptyDefaultsSelector_HtmlTemplateComponent) $builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("nonEmptySettingPermitted"))) {
      $builderContext.append(" disabled=\"true\"");
    }
    $builderContext.append(" class=\"jt-input\"");
    $builderContext.append(" type=\"checkbox\"");
    // The checked state comes from registering a BoundValue that pairs the current getCanBeEmpty()
    // value with a populator. The populator writes the submitted boolean into whichever
    // ModifiableDefaultsInfo the current component holds as "defaultsInfo", so the checkbox edits
    // that shared object in place.
    if (InputUtil.toBoolean($builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.<Boolean>create(((ModifiableDefaultsInfo) ((ModifiableDefaultsInfo) $builderContext.getCurrentTemplateComponent().getTemplateParameters().get("defaultsInfo"))).getCanBeEmpty(), new ValuePopulator() {
      public void populate(BoundValue _bv, ITemplateComponentProvider _tcProvider) {
        BoundValue<Boolean> __bv = (BoundValue<Boolean>) _bv;
        ((ModifiableDefaultsInfo) _tcProvider.getCurrentTemplateComponent().getTemplateParameters().get("defaultsInfo")).setCanBeEmpty(__bv.<Boolean>getParameterValue(boolean.class));
      }
    }), ParameterUtil.getParameterStringWithPost($builderContext.getCurrentTemplateComponent().getFullLabeledInputName("canBeEmpty"), true), false))) {
      $builderContext.append(" checked=\"checked\"");
    }
    $builderContext.append("/>");
    $builderContext.appendNewLine();
    $builderContext.appendIndent();
    $builderContext.append("<div class=\"jt-fieldset-descr\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CanBeEmptyDefaultsSelector.The_field_can_have_an_empty_value", $builderContext);
    $builderContext.append("</div>");
    $builderContext.appendNewLine();
    $builderContext.decreaseIndent();
    $builderContext.appendIndent();
    $builderContext.append("</div>");
    $builderContext.appendNewLine();
    // The child is given the very ModifiableDefaultsInfo instance this component holds, so changes
    // made by the checkbox populator are visible to the editor without copying.
    Map<String, Object> params = (new StringHashMap<Object>());
    params.put("defaultsInfo", ((ModifiableDefaultsInfo) $builderContext.getCurrentTemplateComponent().getTemplateParameters().get("defaultsInfo")));
    TemplateComponent parent = $builderContext.getCurrentTemplateComponent();
    final String childName = "dnte";
    TemplateComponent child;
    if (parent != null) {
      // Reuses the child kept from the previous build and only swaps in the new parameter map, so
      // the same instance survives re-rendering. A new editor is created only when no old child
      // exists.
      child = $builderContext.getOldChildTemplateComponent(childName);
      if (child == null) {
        child = new DefaultNullTextEditor_HtmlTemplateComponent(parent, childName, params);
      } else {
        child.setTemplateParameters(params);
      }
    } else {
      // Without a current parent the child is created detached, with no action controller, parent
      // or template name, and it is not registered below.
      child = new DefaultNullTextEditor_HtmlTemplateComponent(null, null, null, params);
    }
    child.setRefName("dnte");
    parent = $builderContext.getCurrentTemplateComponent();
    if (parent != null) {
      parent.addChildTemplateComponent(child.getTemplateName(), child);
    }
    // Renders the child into the same builder, directly after the row markup.
    TemplateComponent.buildTemplateComponent(child, $builderContext);
  }

  /**
   * Repeats renderTemplate's child handling without writing markup: it reuses or creates the
   * "dnte" editor with the shared defaultsInfo and registers it before recursing. Unlike
   * renderTemplate, it does not set the ref name.
   */
  protected void doBuildComponentTree(Map<String, Object> parameters, TBuilderContext builderContext) {
    Map<String, Object> params = (new StringHashMap<Object>());
    params.put("defaultsInfo", ((ModifiableDefaultsInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("defaultsInfo")));
    final TemplateComponent parent = builderContext.getCurrentTemplateComponent();
    final String childName = "dnte";
    TemplateComponent child;
    if (parent != null) {
      child = builderContext.getOldChildTemplateComponent(childName);
      if (child != null) {
        child.setTemplateParameters(params);
      } else {
        child = new DefaultNullTextEditor_HtmlTemplateComponent(parent, childName, params);
      }
      parent.addChildTemplateComponent(child.getTemplateName(), child);
    } else {
      child = new DefaultNullTextEditor_HtmlTemplateComponent(params);
    }
    TemplateComponent.buildComponentTree(child, builderContext);
  }
}
