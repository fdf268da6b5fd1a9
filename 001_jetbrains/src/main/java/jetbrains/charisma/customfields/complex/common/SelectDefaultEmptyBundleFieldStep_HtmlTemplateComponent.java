/*
 * Renders a step where default values for a field are picked from the children of a bundle, next
 * to a choice of whether the field may stay empty. Before each render a handler reads the defaults
 * info from the "info" parameter and caches it with its bundle. renderTemplate and
 * doBuildComponentTree then build the "cbeds" child, and they build the "dfvs" value selector only
 * when that bundle exists and has children. Clicking "canBeEmpty" pushes the new flag and the
 * current selection into "dfvs" and refreshes it. onEnter hands submit to the call container, and
 * submit validates the selection and writes it back into the defaults info.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.customfields.ui.commonMaster.MasterCallContainer;
import jetbrains.charisma.customfields.ui.prototypeMaster.CustomFieldPrototypeMasterInfo;
import jetbrains.charisma.customfields.ui.prototypeMaster.ModifiableDefaultsInfo;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class SelectDefaultEmptyBundleFieldStep_HtmlTemplateComponent extends TemplateComponent {
  /**
   * The defaults info's bundle cast to FieldBundle and reset before each render; when it is null,
   * a message takes the place of the value selector.
   */
  private Entity bundle;
  /**
   * Set before each render from the "info" parameter; submit and the click handler both read it,
   * so they depend on a render having run first.
   */
  private ModifiableDefaultsInfo defaultsInfo;

  public SelectDefaultEmptyBundleFieldStep_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SelectDefaultEmptyBundleFieldStep_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SelectDefaultEmptyBundleFieldStep_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SelectDefaultEmptyBundleFieldStep_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public SelectDefaultEmptyBundleFieldStep_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SelectDefaultEmptyBundleFieldStep", templateParameters);
  }

  /**
   * With no arguments the template name falls back to "SelectDefaultEmptyBundleFieldStep", and no
   * controller, parent or parameters are set.
   */
  public SelectDefaultEmptyBundleFieldStep_HtmlTemplateComponent() {
    super(null, null, "SelectDefaultEmptyBundleFieldStep");
  }

  protected void initEventHandlers() {
    // Runs before every render, so the cached defaults info and bundle follow any change to the
    // prototype info since the last render.
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext it) {
        defaultsInfo = ((CustomFieldPrototypeMasterInfo) getTemplateParameters().get("info")).getPrototypeInfo().getDefaultsInfo();
        bundle = DnqUtils.cast(defaultsInfo.getBundle(), "FieldBundle");
      }
    };
    // When the "canBeEmpty" widget inside "cbeds" is clicked, the current flag is copied into
    // "dfvs", and its current selection becomes its initial values, so the refresh below redraws
    // it with the new flag without losing what was picked.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "cbeds").getWidget("canBeEmpty").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((DefaultFieldValueSelector_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(SelectDefaultEmptyBundleFieldStep_HtmlTemplateComponent.this).get("dfvs")).getTemplateParameters().put("canBeEmpty", defaultsInfo.getCanBeEmpty());
        ((DefaultFieldValueSelector_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(SelectDefaultEmptyBundleFieldStep_HtmlTemplateComponent.this).get("dfvs")).getTemplateParameters().put("initialValues", ((DefaultFieldValueSelector_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(SelectDefaultEmptyBundleFieldStep_HtmlTemplateComponent.this).get("dfvs")).getSelectedValues());
        // Queues a refresh of the "dfvs" component alone in the command response.
        Widget.addCommandResponseSafe((DefaultFieldValueSelector_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(SelectDefaultEmptyBundleFieldStep_HtmlTemplateComponent.this).get("dfvs"), HtmlTemplate.refresh((DefaultFieldValueSelector_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(SelectDefaultEmptyBundleFieldStep_HtmlTemplateComponent.this).get("dfvs")));
      }
    }));
  }

  /**
   * Registers submit as the container's doSubmit callback on entering the step, so the container
   * decides when the selection is saved and passes the direction through.
   */
  protected void onEnter() {
    ((MasterCallContainer) this.getTemplateParameters().get("callContainer")).setDoSubmit(new _FunctionTypes._return_P1_E0<Boolean, Boolean>() {
      public Boolean invoke(Boolean forward) {
        return submit(forward);
      }
    });
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sdebfs")});
    // The refresh id is recorded before the hidden check; when tryRenderHidden returns true,
    // nothing below is written.
    this.setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }


    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("sdebfs"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sdebfs")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("defaultsInfo", ((CustomFieldPrototypeMasterInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("info")).getPrototypeInfo().getDefaultsInfo());
    // The flag is true only for a non-null bundle with at least one child; && short-circuits, so
    // getToMany is never called on a null bundle.
    childTemplateParameters.put("nonEmptySettingPermitted", !EntityOperations.equals(bundle, null) && !QueryOperations.isEmpty(AssociationSemantics.getToMany(bundle, "children")));

    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "cbeds";
      // A child kept from the previous render under this name is reused with fresh parameters,
      // keeping its own state; a new one is made only when none exists.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new CanBeEmptyDefaultsSelector_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // Without a current component the child is built detached, with no controller, parent or
      // name.
      childTemplateComponent = new CanBeEmptyDefaultsSelector_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    childTemplateComponent.setRefName("cbeds");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      // Registering under the template name is what lets
      // getChildrenTemplateComponents(...).get("cbeds") or get("dfvs") find the child later.
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);


    // Three cases: no bundle and a bundle with no children each print their own localized message
    // instead of the selector; otherwise "dfvs" is built. A bundle with no children takes the
    // second branch, and "cbeds" was given nonEmptySettingPermitted false.
    if (EntityOperations.equals(bundle, null)) {
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SelectDefaultEmptyBundleFieldStep.You_can_t_select_default_values_because_there_is_no_default_bundle_for_this_field", builderContext, new Object[0]);
    } else if (QueryOperations.isEmpty(AssociationSemantics.getToMany(bundle, "children"))) {
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SelectDefaultEmptyBundleFieldStep.You_can_t_select_default_values_because_default_bundle_for_this_fields_is_empty", builderContext, new Object[0]);
    } else {
      // Selector inputs are the bundle's children as choices, the stored defaults as the initial
      // selection, the canBeEmpty flag, and multivalue from the prototype's field type.
      Map<String, Object> childTemplateParameters1 = new StringHashMap();
      childTemplateParameters1.put("fields", AssociationSemantics.getToMany(bundle, "children"));
      childTemplateParameters1.put("initialValues", defaultsInfo.getDefaultValues());
      childTemplateParameters1.put("canBeEmpty", defaultsInfo.getCanBeEmpty());
      childTemplateParameters1.put("multivalue", ((CustomFieldPrototypeMasterInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("info")).getPrototypeInfo().getType().isMultiValue());
      TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent1;
      if (currentTemplateComponent2 != null) {
        String childTemplateName = "dfvs";
        childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent1 == null) {
          childTemplateComponent1 = new DefaultFieldValueSelector_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
        } else {
          childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
        }
      } else {
        childTemplateComponent1 = new DefaultFieldValueSelector_HtmlTemplateComponent(null, null, null, childTemplateParameters1);
      }
      childTemplateComponent1.setRefName("dfvs");
      TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent3 != null) {
        currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
    }

    // Each decreaseIndent pairs with one of the two increaseIndent calls above, closing the
    // content div and then the panel div.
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
   * Builds the same children as renderTemplate under the same conditions but writes no markup.
   * Both methods must stay in step, or the component tree and the rendered children would
   * disagree, for example with "dfvs" present in one and missing from the other.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("defaultsInfo", ((CustomFieldPrototypeMasterInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("info")).getPrototypeInfo().getDefaultsInfo());
    childTemplateParameters.put("nonEmptySettingPermitted", !EntityOperations.equals(bundle, null) && !QueryOperations.isEmpty(AssociationSemantics.getToMany(bundle, "children")));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "cbeds";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new CanBeEmptyDefaultsSelector_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      // Here the child is added to the parent only in the attached branch, and a detached child
      // uses the parameters-only constructor.
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new CanBeEmptyDefaultsSelector_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    // Same test that picks the selector branch in renderTemplate: "dfvs" exists only for a
    // non-null bundle with children.
    if (!EntityOperations.equals(bundle, null) && !QueryOperations.isEmpty(AssociationSemantics.getToMany(bundle, "children"))) {
      Map<String, Object> childTemplateParameters1 = new StringHashMap();
      childTemplateParameters1.put("fields", AssociationSemantics.getToMany(bundle, "children"));
      childTemplateParameters1.put("initialValues", defaultsInfo.getDefaultValues());
      childTemplateParameters1.put("canBeEmpty", defaultsInfo.getCanBeEmpty());
      childTemplateParameters1.put("multivalue", ((CustomFieldPrototypeMasterInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("info")).getPrototypeInfo().getType().isMultiValue());
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent1;
      if (currentTemplateComponent1 != null) {
        String childTemplateName = "dfvs";
        childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent1 != null) {
          childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
        } else {
          childTemplateComponent1 = new DefaultFieldValueSelector_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
        }
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
      } else {
        childTemplateComponent1 = new DefaultFieldValueSelector_HtmlTemplateComponent(childTemplateParameters1);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
    }
  }

  /**
   * Returns false to block the move. For example, with canBeEmpty false, nothing selected and
   * forward true, it shows an error and returns false. The same case with forward false stores the
   * empty selection and returns true.
   */
  public boolean submit(boolean forward) {
    // Without a "dfvs" child the selection is an empty Field query, so a field that may not be
    // empty cannot move forward from this step.
    Iterable<Entity> fields = ((DefaultFieldValueSelector_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("dfvs")) == null ? QueryOperations.empty("Field") : ((DefaultFieldValueSelector_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("dfvs")).getSelectedValues();
    if (!defaultsInfo.getCanBeEmpty() && QueryOperations.isEmpty(fields) && forward) {
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SelectDefaultEmptyBundleFieldStep_TemplateController.You_should_select_default_values", new Object[0])));
      return false;
    }
    // Stored whenever the check passes, including when moving back, so the defaults info always
    // holds the last selection made here.
    defaultsInfo.setDefaultValues(fields);
    return true;
  }
}
