/*
 * A step of a custom-field master that lets the user decide whether a group-valued field may stay
 * empty, set the text shown when it is empty, and choose default groups. Rendering wraps two child
 * widgets, "cbes" (CanBeEmptySelector) and "dgfvs" (DefaultGroupFieldValueSelector), in a panel,
 * reusing earlier child instances by name and feeding them the master's "info" and any saved
 * defaults. On entering, the step hands its submit method to the "callContainer" so the master can
 * drive it, and the "methodCall_submit" event reaches the same method. submit reads both children,
 * checks the input only when moving forward, and writes the result into the DefaultsInfo held by
 * "info".
 */
package jetbrains.charisma.customfields.complex.group;

import java.util.Map;

import jetbrains.charisma.customfields.complex.common.CanBeEmptySelector_HtmlTemplateComponent;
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

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class SelectEmptyGroupFieldStep_HtmlTemplateComponent extends TemplateComponent {

  public SelectEmptyGroupFieldStep_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SelectEmptyGroupFieldStep_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SelectEmptyGroupFieldStep_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SelectEmptyGroupFieldStep_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * Without a parent or controller, the template name falls back to "SelectEmptyGroupFieldStep";
   * the parameter map is expected to carry "info" and, for onEnter, "callContainer".
   */
  public SelectEmptyGroupFieldStep_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SelectEmptyGroupFieldStep", templateParameters);
  }

  public SelectEmptyGroupFieldStep_HtmlTemplateComponent() {
    super(null, null, "SelectEmptyGroupFieldStep");
  }

  protected void initEventHandlers() {

    // The "__param__forward" request parameter is read as a Boolean and passed to submit; the
    // result is dropped here, so a rejected submit reaches the user only through the error
    // response that submit adds itself.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_submit")) {
      public void handle() {
        SelectEmptyGroupFieldStep_HtmlTemplateComponent.this.submit((Boolean)ControllerOperations.getEventParameter("__param__forward", Boolean.class));
      }
    });

  }

  /**
   * Gives the master's call container a callback into submit, so the master can run this step's
   * checks and saving; the callback returns false when the input was rejected and nothing was
   * stored.
   */
  protected void onEnter() {
    ((MasterCallContainer)getTemplateParameters().get("callContainer")).setDoSubmit(new _FunctionTypes._return_P1_E0<Boolean, Boolean>() {
      @Override
      public Boolean invoke(Boolean forward) {
        return SelectEmptyGroupFieldStep_HtmlTemplateComponent.this.submit(forward);
      }
    });
  }

  /**
   * The id comes from the "id" parameter, or else from the labeled input name for "segfs", and is
   * registered as the refresh element so that this div can be re-rendered in place.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("segfs"));
    this.setRefreshElementId(id);
    // If tryRenderHidden reports that it has handled the output, no markup is written.
    if(this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    // render the div html element
    builderContext.append("<div");
    // rendering the widget call, short=segfs, name=SelectEmptyGroupFieldStep
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("segfs"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("segfs"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // render the div html element
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // rendering the widget call, short=cbes, name=CanBeEmptySelector
    Map<String, Object> childTemplateParameters = new StringHashMap();
    // The child receives the same "info" reference that this step holds, so both work on one
    // master state.
    childTemplateParameters.put("info", ((ProjectCustomFieldMasterInfo)((SelectEmptyGroupFieldStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info")));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent callCanBeEmptySelector = null;
    if (currentTemplateComponent != null) {
      String childTemplateName = "cbes";
      // A child built earlier under "cbes" is reused and only its parameters are replaced, so its
      // state survives a re-render; a new one is made only when none exists.
      callCanBeEmptySelector = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (callCanBeEmptySelector == null) {
        callCanBeEmptySelector = new CanBeEmptySelector_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        callCanBeEmptySelector.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // With no current component, the child is created detached: no controller, no parent and no
      // name.
      callCanBeEmptySelector = new CanBeEmptySelector_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    // submit finds this child through getChildrenTemplateComponents under the name "cbes", so
    // renaming it here breaks submit.
    callCanBeEmptySelector.setRefName("cbes");
    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent2 != null) {
      currentTemplateComponent2.addChildTemplateComponent(callCanBeEmptySelector.getTemplateName(), callCanBeEmptySelector);
    }
    TemplateComponent.buildTemplateComponent(callCanBeEmptySelector, builderContext);
    // rendering the widget call, short=dgfvs, name=DefaultGroupFieldValueSelector
    Map<String, Object> childTemplateParameters1 = new StringHashMap();
    // The selector starts from the defaults saved by an earlier submit, or from an empty
    // "UserGroup" query, and is told through "multivalue" whether the field type in "info" is
    // multi-valued.
    childTemplateParameters1.put("initialValues", ((SelectEmptyGroupFieldStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getInitialDefaultValues());
    childTemplateParameters1.put("multivalue", InfoUtil.getFieldType(((ProjectCustomFieldMasterInfo)((SelectEmptyGroupFieldStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info"))).isMultiValue());
    TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
    TemplateComponent callDefaultGroupFieldValueSelector = null;
    if (currentTemplateComponent3 != null) {
      String childTemplateName = "dgfvs";
      callDefaultGroupFieldValueSelector = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (callDefaultGroupFieldValueSelector == null) {
        callDefaultGroupFieldValueSelector = new DefaultGroupFieldValueSelector_HtmlTemplateComponent(currentTemplateComponent3, childTemplateName, childTemplateParameters1);
      } else {
        callDefaultGroupFieldValueSelector.setTemplateParameters(childTemplateParameters1);
      }
    } else {
      callDefaultGroupFieldValueSelector = new DefaultGroupFieldValueSelector_HtmlTemplateComponent(null, null, null, childTemplateParameters1);
    }
    // submit looks this child up as "dgfvs" to read the selected groups.
    callDefaultGroupFieldValueSelector.setRefName("dgfvs");
    TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent4 != null) {
      currentTemplateComponent4.addChildTemplateComponent(callDefaultGroupFieldValueSelector.getTemplateName(), callDefaultGroupFieldValueSelector);
    }
    TemplateComponent.buildTemplateComponent(callDefaultGroupFieldValueSelector, builderContext);
    // The two indent decreases mirror the two increases above, so each closing div lines up with
    // its opening tag.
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
   * Builds the same two children as renderTemplate, with the same names and parameters, but writes
   * no markup. A change to either child's parameters has to be made in both methods, since submit
   * relies on the children existing under "cbes" and "dgfvs".
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("info", ((ProjectCustomFieldMasterInfo)((SelectEmptyGroupFieldStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info")));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent callCanBeEmptySelector = null;
    if (currentTemplateComponent != null) {
      String childTemplateName = "cbes";
      callCanBeEmptySelector = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (callCanBeEmptySelector != null) {
        callCanBeEmptySelector.setTemplateParameters(childTemplateParameters);
      } else {
        callCanBeEmptySelector = new CanBeEmptySelector_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(callCanBeEmptySelector.getTemplateName(), callCanBeEmptySelector);
    } else {
      callCanBeEmptySelector = new CanBeEmptySelector_HtmlTemplateComponent(childTemplateParameters);
    }
    // Builds the first child's subtree before the second child is created, matching the order of
    // renderTemplate.
    TemplateComponent.buildComponentTree(callCanBeEmptySelector, builderContext);
    Map<String, Object> childTemplateParameters1 = new StringHashMap();
    childTemplateParameters1.put("initialValues", ((SelectEmptyGroupFieldStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getInitialDefaultValues());
    childTemplateParameters1.put("multivalue", InfoUtil.getFieldType(((ProjectCustomFieldMasterInfo)((SelectEmptyGroupFieldStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info"))).isMultiValue());
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    TemplateComponent callDefaultGroupFieldValueSelector = null;
    if (currentTemplateComponent1 != null) {
      String childTemplateName = "dgfvs";
      callDefaultGroupFieldValueSelector = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (callDefaultGroupFieldValueSelector != null) {
        callDefaultGroupFieldValueSelector.setTemplateParameters(childTemplateParameters1);
      } else {
        callDefaultGroupFieldValueSelector = new DefaultGroupFieldValueSelector_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
      }
      currentTemplateComponent1.addChildTemplateComponent(callDefaultGroupFieldValueSelector.getTemplateName(), callDefaultGroupFieldValueSelector);
    } else {
      callDefaultGroupFieldValueSelector = new DefaultGroupFieldValueSelector_HtmlTemplateComponent(childTemplateParameters1);
    }
    TemplateComponent.buildComponentTree(callDefaultGroupFieldValueSelector, builderContext);
  }

  /**
   * Gathers the selected default groups from "dgfvs", the empty-field text from the "nte" editor
   * inside "cbes", and the can-be-empty flag from "cbes". Checks run only when forward is true;
   * going back saves whatever was entered, valid or not. Returns true once the values are stored.
   */
  public boolean submit(boolean forward) {
    Iterable<Entity> defaults = ((DefaultGroupFieldValueSelector_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("dgfvs")).getSelectedValues();
    // The text is read from the request by the widget id of the "nullValueText" widget in the
    // nested "nte" editor, so it can be null when no such value was posted.
    String emptyFieldText = (String)ControllerOperations.getLabeledInputValue(((NullTextEditor_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents((CanBeEmptySelector_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("cbes")).
            get("nte")).getWidget(ParameterUtil.getParameterString("nullValueText", new Object[0])).getWidgetId(), String.class);

    final boolean canBeEmpty = CanBeEmptySelector_HtmlTemplateComponent.get$CanBeEmpty((CanBeEmptySelector_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("cbes"));
    if (forward) {
      // A field that may not be empty needs at least one default group: with canBeEmpty false and
      // no selection, a localized error is shown and false is returned before anything is stored.
      if (!canBeEmpty && QueryOperations.isEmpty(defaults)) {
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("SelectEmptyGroupFieldStep_TemplateController.You_should_select_default_values", new Object[0])));
        return false;
      }
      // The text is trimmed only for this check, so "  " counts as empty and is rejected, while
      // the untrimmed text is what gets stored below.
      if (isEmpty_aubvc_a0a0a0d0e(emptyFieldText == null ? null : emptyFieldText.trim())) {
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("SelectEmptyGroupFieldStep_TemplateController.This_field_should_have_not_empty_empty_field_text", new Object[0])));
        return false;
      }
    }
    // The first submit creates a GroupFieldDfaultsInfo and attaches it to "info"; later submits
    // update the existing object, which the cast below expects to be a GroupFieldDfaultsInfo.
    DefaultsInfo defaultsInfo = ((ProjectCustomFieldMasterInfo)this.getTemplateParameters().get("info")).getDefaultsInfo();
    if (defaultsInfo == null) {
      defaultsInfo = new GroupFieldDfaultsInfo(emptyFieldText, canBeEmpty);
      ((ProjectCustomFieldMasterInfo)this.getTemplateParameters().get("info")).setDefaultsInfo(defaultsInfo);
    } else {
      defaultsInfo.setEmptyFieldText(emptyFieldText);
      ((GroupFieldDfaultsInfo)defaultsInfo).setCanBeEmpty(canBeEmpty);
    }
    // Defaults are stored in both branches, so a backward submit with nothing selected replaces
    // earlier defaults with the empty selection.
    defaultsInfo.setDefaultValues(defaults);
    return true;
  }

  /**
   * Returns the defaults saved by an earlier submit, so coming back to this step shows the
   * previous choice; before any submit it returns an empty query of entity type "UserGroup".
   */
  public Iterable<Entity> getInitialDefaultValues() {
    DefaultsInfo defaultsInfo = ((ProjectCustomFieldMasterInfo)this.getTemplateParameters().get("info")).getDefaultsInfo();
    if (defaultsInfo == null) {
      return QueryOperations.<Entity>empty("UserGroup");
    }
    return defaultsInfo.getDefaultValues();
  }

  /**
   * True for null or a zero-length string; submit passes trimmed text, so whitespace-only input
   * also counts as empty.
   */
  public static boolean isEmpty_aubvc_a0a0a0d0e(String value) {
    return value == null || value.length() == 0;
  }
}
