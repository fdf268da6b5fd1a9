/*
 * Drives one wizard step for a bundle-based custom field: whether the field may be empty, the text
 * shown when it is empty, and its default values taken from the bundle's children. Rendering and
 * tree building both create or reuse two child components, "cbes" (can-be-empty selector) and
 * "dfvs" (default value selector), and feed them the "info" parameter, the bundle elements, the
 * current defaults and the multi-value flag. The master reaches submit through the closure
 * registered on entry, and the "methodCall_submit" event also reaches it. submit reads both
 * children, checks them only when moving forward, and writes the result into the info's
 * DefaultsInfo.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.Map;

import jetbrains.charisma.customfields.ui.commonMaster.MasterCallContainer;
import jetbrains.charisma.customfields.ui.master.DefaultsInfo;
import jetbrains.charisma.customfields.ui.master.InfoUtil;
import jetbrains.charisma.customfields.ui.master.NullTextEditor_HtmlTemplateComponent;
import jetbrains.charisma.customfields.ui.master.ProjectCustomFieldMasterInfo;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Expects a "info" template parameter holding a ProjectCustomFieldMasterInfo, and a
 * "callContainer" parameter holding a MasterCallContainer once entered.
 */
public class SelectEmptyBundleFieldStep_HtmlTemplateComponent extends TemplateComponent {

  public SelectEmptyBundleFieldStep_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SelectEmptyBundleFieldStep_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SelectEmptyBundleFieldStep_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SelectEmptyBundleFieldStep_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without an explicit name, the component uses the template name "SelectEmptyBundleFieldStep"
   * and has neither a controller nor a parent.
   */
  public SelectEmptyBundleFieldStep_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SelectEmptyBundleFieldStep", templateParameters);
  }

  public SelectEmptyBundleFieldStep_HtmlTemplateComponent() {
    super(null, null, "SelectEmptyBundleFieldStep");
  }

  /**
   * The client sends the step direction as the "__param__forward" event parameter; the boolean
   * that submit returns is not used here.
   */
  @Override
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_submit")) {

      public void handle() {
        SelectEmptyBundleFieldStep_HtmlTemplateComponent.this.submit(ControllerOperations.<Boolean>getEventParameter("__param__forward", Boolean.class));
      }
    });
  }

  /**
   * Hands the master container a callback, so the wizard's own next/back handling runs this step's
   * validation and saving through submit.
   */
  @Override
  protected void onEnter() {
    ((MasterCallContainer) getTemplateParameters().get("callContainer")).setDoSubmit(new _FunctionTypes._return_P1_E0<Boolean, Boolean>() {

      public Boolean invoke(Boolean forward) {
        return SelectEmptyBundleFieldStep_HtmlTemplateComponent.this.submit(forward);
      }
    });
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from the "id" parameter, or else from the full labeled input name for
    // "sefs"; it is also the refresh target, so a partial refresh replaces this whole panel.
    String id = ParameterUtil.<String>getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sefs")});
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("sefs"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sefs")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // A child left from the previous render under the same name is reused with fresh parameters,
    // so its state survives; only the first render creates a new one.
    Map<String, Object> canBeEmptyParameters = new StringHashMap<Object>();
    canBeEmptyParameters.put("info", (ProjectCustomFieldMasterInfo) ((SelectEmptyBundleFieldStep_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info"));
    TemplateComponent canBeEmptyParent = builderContext.getCurrentTemplateComponent();
    TemplateComponent canBeEmptySelector;
    if (canBeEmptyParent != null) {
      String childTemplateName = "cbes";
      canBeEmptySelector = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (canBeEmptySelector == null) {
        canBeEmptySelector = new CanBeEmptySelector_HtmlTemplateComponent(canBeEmptyParent, childTemplateName, canBeEmptyParameters);
      } else {
        canBeEmptySelector.setTemplateParameters(canBeEmptyParameters);
      }
    } else {
      // With no current component the child is built standalone, without a controller, parent or
      // name.
      canBeEmptySelector = new CanBeEmptySelector_HtmlTemplateComponent(null, null, null, canBeEmptyParameters);
    }
    // submit finds the children by these ref names, so "cbes" and "dfvs" must match the keys it
    // looks up.
    canBeEmptySelector.setRefName("cbes");
    TemplateComponent canBeEmptyParentForAdd = builderContext.getCurrentTemplateComponent();
    if (canBeEmptyParentForAdd != null) {
      canBeEmptyParentForAdd.addChildTemplateComponent(canBeEmptySelector.getTemplateName(), canBeEmptySelector);
    }
    TemplateComponent.buildTemplateComponent(canBeEmptySelector, builderContext);
    Map<String, Object> fieldValueParameters = new StringHashMap<Object>();
    // The selector offers every child of the bundle and preselects the defaults already stored, or
    // none on the first visit.
    fieldValueParameters.put("fields", ((SelectEmptyBundleFieldStep_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getBundleElements());
    fieldValueParameters.put("initialValues", ((SelectEmptyBundleFieldStep_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getInitialDefaultValues());
    // Tells the selector whether several values can be picked, based on the field type held in the
    // info.
    fieldValueParameters.put("multivalue", InfoUtil.getFieldType((ProjectCustomFieldMasterInfo) ((SelectEmptyBundleFieldStep_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info")).isMultiValue());
    TemplateComponent fieldValueParent = builderContext.getCurrentTemplateComponent();
    TemplateComponent fieldValueSelector;
    if (fieldValueParent != null) {
      String childTemplateName = "dfvs";
      fieldValueSelector = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (fieldValueSelector == null) {
        fieldValueSelector = new DefaultFieldValueSelector_HtmlTemplateComponent(fieldValueParent, childTemplateName, fieldValueParameters);
      } else {
        fieldValueSelector.setTemplateParameters(fieldValueParameters);
      }
    } else {
      fieldValueSelector = new DefaultFieldValueSelector_HtmlTemplateComponent(null, null, null, fieldValueParameters);
    }
    fieldValueSelector.setRefName("dfvs");
    TemplateComponent fieldValueParentForAdd = builderContext.getCurrentTemplateComponent();
    if (fieldValueParentForAdd != null) {
      fieldValueParentForAdd.addChildTemplateComponent(fieldValueSelector.getTemplateName(), fieldValueSelector);
    }
    TemplateComponent.buildTemplateComponent(fieldValueSelector, builderContext);
    // Closes the content div and then the panel div, decreasing the indent before each so the
    // markup nesting matches the opening steps.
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
   * Builds the same two children as renderTemplate but emits no HTML; here a reused or new child
   * is attached to the parent only when a current component exists.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> canBeEmptyParameters = new StringHashMap<Object>();
    canBeEmptyParameters.put("info", (ProjectCustomFieldMasterInfo) ((SelectEmptyBundleFieldStep_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info"));
    TemplateComponent canBeEmptyParent = builderContext.getCurrentTemplateComponent();
    TemplateComponent canBeEmptySelector;
    if (canBeEmptyParent != null) {
      String childTemplateName = "cbes";
      canBeEmptySelector = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (canBeEmptySelector != null) {
        canBeEmptySelector.setTemplateParameters(canBeEmptyParameters);
      } else {
        canBeEmptySelector = new CanBeEmptySelector_HtmlTemplateComponent(canBeEmptyParent, childTemplateName, canBeEmptyParameters);
      }
      canBeEmptyParent.addChildTemplateComponent(canBeEmptySelector.getTemplateName(), canBeEmptySelector);
    } else {
      canBeEmptySelector = new CanBeEmptySelector_HtmlTemplateComponent(canBeEmptyParameters);
    }
    TemplateComponent.buildComponentTree(canBeEmptySelector, builderContext);
    Map<String, Object> fieldValueParameters = new StringHashMap<Object>();
    fieldValueParameters.put("fields", ((SelectEmptyBundleFieldStep_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getBundleElements());
    fieldValueParameters.put("initialValues", ((SelectEmptyBundleFieldStep_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getInitialDefaultValues());
    fieldValueParameters.put("multivalue", InfoUtil.getFieldType((ProjectCustomFieldMasterInfo) ((SelectEmptyBundleFieldStep_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info")).isMultiValue());
    TemplateComponent fieldValueParent = builderContext.getCurrentTemplateComponent();
    TemplateComponent fieldValueSelector;
    if (fieldValueParent != null) {
      String childTemplateName = "dfvs";
      fieldValueSelector = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (fieldValueSelector != null) {
        fieldValueSelector.setTemplateParameters(fieldValueParameters);
      } else {
        fieldValueSelector = new DefaultFieldValueSelector_HtmlTemplateComponent(fieldValueParent, childTemplateName, fieldValueParameters);
      }
      fieldValueParent.addChildTemplateComponent(fieldValueSelector.getTemplateName(), fieldValueSelector);
    } else {
      fieldValueSelector = new DefaultFieldValueSelector_HtmlTemplateComponent(fieldValueParameters);
    }
    TemplateComponent.buildComponentTree(fieldValueSelector, builderContext);
  }
  /**
   * Returns false without saving when either child is missing, so it can only save after the
   * children have been built. Checks run only when forward is true, but the values are saved in
   * either direction.
   */
  public boolean submit(boolean forward) {
    if ((DefaultFieldValueSelector_HtmlTemplateComponent) (TemplateComponent.getChildrenTemplateComponents(this)).get("dfvs") != null && (CanBeEmptySelector_HtmlTemplateComponent) (TemplateComponent.getChildrenTemplateComponents(this)).get("cbes") != null) {
      Iterable<Entity> fields = ((DefaultFieldValueSelector_HtmlTemplateComponent) (TemplateComponent.getChildrenTemplateComponents(this)).get("dfvs")).<Entity>getSelectedValues();
      // The empty-field text is the submitted value of the "nte" editor inside "cbes", read
      // through the id of that editor's widget named by the "nullValueText" parameter.
      String emptyFieldText = ControllerOperations.<String>getLabeledInputValue(((NullTextEditor_HtmlTemplateComponent) (TemplateComponent.getChildrenTemplateComponents(((CanBeEmptySelector_HtmlTemplateComponent) (TemplateComponent.getChildrenTemplateComponents(this)).get("cbes")))).get("nte")).getWidget(ParameterUtil.<String>getParameterString("nullValueText")).getWidgetId(), String.class);
      boolean canBeEmpty = CanBeEmptySelector_HtmlTemplateComponent.get$CanBeEmpty(((CanBeEmptySelector_HtmlTemplateComponent) (TemplateComponent.getChildrenTemplateComponents(this)).get("cbes")));
      if (forward) {
        // Example: forward, canBeEmpty false and no selected values gives an error message and
        // false. If at least one value is selected, the step passes this check.
        if (!canBeEmpty && QueryOperations.isEmpty(fields)) {
          Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SelectEmptyBundleFieldStep_TemplateController.You_should_select_default_values_for_not_empty_custom_field")));
          return false;
        } else if (canBeEmpty && (emptyFieldText == null || isEmpty_dm6jie_a0a0a0a0e0e((emptyFieldText == null ? null : emptyFieldText.trim())))) {
          Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SelectEmptyBundleFieldStep_TemplateController.This_field_should_have_not_emty_field_text")));
          return false;
        }
      }
      // On the first save a BundleFieldDefaultsInfo is created and stored on the info. Later saves
      // update the existing object, which is cast to BundleFieldDefaultsInfo to set canBeEmpty.
      DefaultsInfo defaultsInfo = ((ProjectCustomFieldMasterInfo) getTemplateParameters().get("info")).getDefaultsInfo();
      if (defaultsInfo == null) {
        defaultsInfo = new BundleFieldDefaultsInfo(emptyFieldText, canBeEmpty);
        ((ProjectCustomFieldMasterInfo) getTemplateParameters().get("info")).setDefaultsInfo(defaultsInfo);
      } else {
        defaultsInfo.setEmptyFieldText(emptyFieldText);
        ((BundleFieldDefaultsInfo) defaultsInfo).setCanBeEmpty(canBeEmpty);
      }
      // Replaces the stored defaults in both branches, so an empty selection clears them when
      // moving back.
      defaultsInfo.setDefaultValues(fields);
      return true;
    }
    return false;
  }

  /**
   * Casts the bundle held in the info to "FieldBundle" and returns its "children" association,
   * which gives the choices offered by "dfvs".
   */
  public Iterable<Entity> getBundleElements() {
    return AssociationSemantics.getToMany(DnqUtils.cast(((ProjectCustomFieldMasterInfo) getTemplateParameters().get("info")).getBundleInfo().getBundle(), "FieldBundle"), "children");
  }

  /**
   * With no defaults saved yet this returns an empty "Field" query; otherwise it returns the
   * values saved by an earlier submit.
   */
  public Iterable<Entity> getInitialDefaultValues() {
    DefaultsInfo defaultsInfo = ((ProjectCustomFieldMasterInfo) getTemplateParameters().get("info")).getDefaultsInfo();
    if (defaultsInfo == null) {
      return QueryOperations.empty("Field");
    }
    return ((BundleFieldDefaultsInfo) defaultsInfo).getDefaultValues();
  }

  /**
   * Defaults to true when nothing has been saved; otherwise returns the stored flag.
   */
  private boolean getCanBeEmptyValue() {
    DefaultsInfo defaultsInfo = ((ProjectCustomFieldMasterInfo) getTemplateParameters().get("info")).getDefaultsInfo();
    if (defaultsInfo != null) {
      return defaultsInfo.canBeEmpty();
    }
    return true;
  }

  /**
   * Only null and zero length count as empty; submit trims the text before calling this, so
   * whitespace-only text also counts.
   */
  public static boolean isEmpty_dm6jie_a0a0a0a0e0e(String s) {
    return s == null || s.length() == 0;
  }
}
