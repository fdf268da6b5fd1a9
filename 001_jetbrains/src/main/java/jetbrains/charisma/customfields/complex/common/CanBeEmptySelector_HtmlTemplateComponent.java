/*
 * Renders a refreshable block holding a "can be empty" checkbox and a NullTextEditor child named
 * "nte", for a project custom field whose ProjectCustomFieldMasterInfo is passed as the "info"
 * parameter. The checkbox state lives in this component's canBeEmpty field. A before-render
 * handler reloads it from the field's DefaultsInfo, and the bound value's populator stores the
 * submitted value back into it. The child editor's "initialValue" is taken from the stored
 * defaults, the prototype's defaults entity or a localized message. The static get$CanBeEmpty and
 * set$CanBeEmpty give null-safe access to the field, and append$CanBeEmpty sets it fluently.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.customfields.ui.master.DefaultsInfo;
import jetbrains.charisma.customfields.ui.master.NullTextEditor_HtmlTemplateComponent;
import jetbrains.charisma.customfields.ui.master.ProjectCustomFieldMasterInfo;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class CanBeEmptySelector_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Holds the checkbox state. Both the before-render handler and the checkbox populator assign it,
   * so a value set in any other way lasts only until one of them runs.
   */
  private boolean canBeEmpty;

  public CanBeEmptySelector_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public CanBeEmptySelector_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public CanBeEmptySelector_HtmlTemplateComponent(TemplateActionController actionController, String templateName, Map<String, Object> templateParameters) {
    super(actionController, null, templateName, templateParameters);
  }

  public CanBeEmptySelector_HtmlTemplateComponent(TemplateActionController actionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(actionController, parentTemplateComponent, templateName, templateParameters);
  }

  public CanBeEmptySelector_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CanBeEmptySelector", templateParameters);
  }

  public CanBeEmptySelector_HtmlTemplateComponent() {
    super(null, null, "CanBeEmptySelector");
  }

  protected void initEventHandlers() {
    // Resets the checkbox state from the stored defaults before each render.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(final TBuilderContext $builderContext) {
        CanBeEmptySelector_HtmlTemplateComponent.this.canBeEmpty = CanBeEmptySelector_HtmlTemplateComponent.this.getInitialCanBeEmptyValue();
      }
    };
  }

  /**
   * Returns this so that calls can be chained. The before-render handler assigns the field again
   * from getInitialCanBeEmptyValue when it runs.
   */
  public CanBeEmptySelector_HtmlTemplateComponent append$CanBeEmpty(boolean canBeEmpty) {
    this.canBeEmpty = canBeEmpty;
    return this;
  }

  protected void renderTemplate(Map<String, Object> parameters, final TBuilderContext $builderContext) {
    // The id comes from the "cbes" input name and is also the id of the outer div below.
    // Registering it as the refresh element id lets a refresh replace the whole block, checkbox
    // and editor together.
    String id = ParameterUtil.getParameterString("id", $builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cbes"));
    setRefreshElementId(id);
    // When tryRenderHidden reports true, nothing more is written, not even the child editor.
    if (tryRenderHidden(parameters, $builderContext, id)) {
      return;
    }
    $builderContext.appendIndent();
    $builderContext.append("<div");
    $builderContext.append(" cn=\"");
    $builderContext.append($builderContext.getCurrentTemplateComponent().getRefPath("cbes"));
    $builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes($builderContext);
    $builderContext.append(" id=\"");
    $builderContext.append(HtmlStringUtil.html($builderContext.checkId("id", $builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cbes"))));
    $builderContext.append("\"");
    $builderContext.append(">");
    $builderContext.appendNewLine();
    $builderContext.increaseIndent();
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
    $builderContext.append(ParameterUtil.getParameterString("id", $builderContext.getCurrentTemplateComponent().getFullLabeledInputName("canBeEmpty")));
    $builderContext.append("\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CanBeEmptySelector.Can_be_empty", $builderContext);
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
    $builderContext.append(" class=\"jt-input\"");
    $builderContext.append(" type=\"checkbox\"");
    // The checkbox is bound to this component's canBeEmpty field, whose current value decides
    // whether checked is written. The populator casts the current component to this class and
    // assigns the submitted boolean to its field.
    if (InputUtil.toBoolean($builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.<Boolean>create(((CanBeEmptySelector_HtmlTemplateComponent) ((CanBeEmptySelector_HtmlTemplateComponent) $builderContext.getCurrentTemplateComponent())).canBeEmpty, new ValuePopulator() {
      public void populate(BoundValue _bv, ITemplateComponentProvider _tcProvider) {
        BoundValue<Boolean> __bv = (BoundValue<Boolean>) _bv;
        ((CanBeEmptySelector_HtmlTemplateComponent) ((CanBeEmptySelector_HtmlTemplateComponent) _tcProvider.getCurrentTemplateComponent())).canBeEmpty = __bv.<Boolean>getParameterValue(boolean.class);
      }
    }), ParameterUtil.getParameterStringWithPost($builderContext.getCurrentTemplateComponent().getFullLabeledInputName("canBeEmpty"), true), false))) {
      $builderContext.append(" checked=\"checked\"");
    }
    $builderContext.append("/>");
    $builderContext.appendNewLine();
    $builderContext.appendIndent();
    $builderContext.append("<div class=\"jt-fieldset-descr\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CanBeEmptySelector.If_this_field_can_be_empty_or_not", $builderContext);
    $builderContext.append("</div>");
    $builderContext.appendNewLine();
    $builderContext.decreaseIndent();
    $builderContext.appendIndent();
    $builderContext.append("</div>");
    $builderContext.appendNewLine();
    // The child's initial text is recomputed on every render, and a reused child has its whole
    // parameter map replaced, so it gets the current result of getInitialEmptyFieldText.
    Map<String, Object> params = (new StringHashMap<Object>());
    params.put("initialValue", ((CanBeEmptySelector_HtmlTemplateComponent) ((CanBeEmptySelector_HtmlTemplateComponent) $builderContext.getCurrentTemplateComponent())).getInitialEmptyFieldText());
    TemplateComponent parent = $builderContext.getCurrentTemplateComponent();
    final String childName = "nte";
    TemplateComponent child;
    if (parent != null) {
      // Reuses the child kept from the previous build, or creates the editor if there is none,
      // keeping one instance across renders.
      child = $builderContext.getOldChildTemplateComponent(childName);
      if (child == null) {
        child = new NullTextEditor_HtmlTemplateComponent(parent, childName, params);
      } else {
        child.setTemplateParameters(params);
      }
    } else {
      // With no current parent, the editor is created detached, with no action controller, parent
      // or template name, and is not registered.
      child = new NullTextEditor_HtmlTemplateComponent(null, null, null, params);
    }
    child.setRefName("nte");
    parent = $builderContext.getCurrentTemplateComponent();
    if (parent != null) {
      parent.addChildTemplateComponent(child.getTemplateName(), child);
    }
    TemplateComponent.buildTemplateComponent(child, $builderContext);
    // The outer "cbes" div closes only after the child has rendered, so the editor lies inside the
    // block that a refresh replaces.
    $builderContext.decreaseIndent();
    $builderContext.appendIndent();
    $builderContext.append("</div>");
    $builderContext.appendNewLine();
  }

  /**
   * Builds the "nte" child without markup, using the same initialValue and the same
   * reuse-or-create rule as renderTemplate, and registers it before recursing. The ref name is not
   * set here.
   */
  protected void doBuildComponentTree(Map<String, Object> parameters, TBuilderContext builderContext) {
    Map<String, Object> params = (new StringHashMap<Object>());
    params.put("initialValue", ((CanBeEmptySelector_HtmlTemplateComponent) ((CanBeEmptySelector_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent())).getInitialEmptyFieldText());
    final TemplateComponent parent = builderContext.getCurrentTemplateComponent();
    final String childName = "nte";
    TemplateComponent child;
    if (parent != null) {
      child = builderContext.getOldChildTemplateComponent(childName);
      if (child != null) {
        child.setTemplateParameters(params);
      } else {
        child = new NullTextEditor_HtmlTemplateComponent(parent, childName, params);
      }
      parent.addChildTemplateComponent(child.getTemplateName(), child);
    } else {
      child = new NullTextEditor_HtmlTemplateComponent(params);
    }
    TemplateComponent.buildComponentTree(child, builderContext);
  }

  /**
   * Requires "info" to hold a ProjectCustomFieldMasterInfo. When no DefaultsInfo is stored, the
   * checkbox starts checked, because the method returns true.
   */
  private boolean getInitialCanBeEmptyValue() {
    DefaultsInfo defaultsInfo = ((ProjectCustomFieldMasterInfo) getTemplateParameters().get("info")).getDefaultsInfo();
    if (defaultsInfo != null) {
      return defaultsInfo.canBeEmpty();
    }
    return true;
  }

  // Uses the stored defaults, then the prototype's defaults, then a localized placeholder.
  private String getInitialEmptyFieldText() {
    final DefaultsInfo defaultsInfo = ((ProjectCustomFieldMasterInfo) getTemplateParameters().get("info")).getDefaultsInfo();
    if (defaultsInfo != null) {
      return defaultsInfo.getEmptyFieldText();
    }
    // Reached only when no DefaultsInfo is stored. It follows the prototype's "defaults" to-one
    // link and, if that entity exists, returns its "nullValueText" String property. Otherwise it
    // falls through to the localized message.
    final Entity defaults = ((Entity) AssociationSemantics.getToOne(((ProjectCustomFieldMasterInfo) getTemplateParameters().get("info")).getPrototypeInfo().getPrototype(), "defaults"));
    if (!(EntityOperations.equals(defaults, null))) {
      return (String) PrimitiveAssociationSemantics.get(defaults, "nullValueText", String.class, null);
    }
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CanBeEmptySelector_TemplateController.Undefined");
  }

  /**
   * Null-safe read: a null component yields false.
   */
  public static boolean get$CanBeEmpty(CanBeEmptySelector_HtmlTemplateComponent _templateComponent) {
    if (_templateComponent != null) {
      return _templateComponent.canBeEmpty;
    } else {
      return false;
    }
  }

  /**
   * Null-safe write that returns the stored value. For a null component nothing is stored and
   * false is returned, even when _newValue is true.
   */
  public static boolean set$CanBeEmpty(CanBeEmptySelector_HtmlTemplateComponent _templateComponent, boolean _newValue) {
    if (_templateComponent != null) {
      _templateComponent.canBeEmpty = _newValue;
      return _newValue;
    } else {
      return false;
    }
  }
}
