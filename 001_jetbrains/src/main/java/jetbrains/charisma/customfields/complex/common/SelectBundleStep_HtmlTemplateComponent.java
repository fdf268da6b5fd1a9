/*
 * Renders and drives one wizard step in which the user attaches a custom field either to an
 * existing bundle or to a new bundle that will be created by name. The page shows two radio inputs
 * that share one name, each followed by a child component: "bs" picks an existing bundle and
 * "nbns" takes a new bundle name. Click handlers enable one child and disable the other. onEnter
 * hands submit to the shared MasterCallContainer so the surrounding wizard can run it when moving
 * forward or back. submit validates the choice and writes a BundleInfo into the
 * ProjectCustomFieldMasterInfo found under the "info" template parameter.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.customfields.ui.commonMaster.MasterCallContainer;
import jetbrains.charisma.customfields.ui.master.BundleInfo;
import jetbrains.charisma.customfields.ui.master.ExistingPrototypeInfo;
import jetbrains.charisma.customfields.ui.master.InfoUtil;
import jetbrains.charisma.customfields.ui.master.ProjectCustomFieldMasterInfo;
import jetbrains.charisma.customfields.ui.master.PrototypeInfo;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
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
 * Template component for the "SelectBundleStep" template. It reads the template parameters "info",
 * "bundles", "callContainer" and "createBundle", and reaches its children by the ref names "bs"
 * and "nbns".
 */
public class SelectBundleStep_HtmlTemplateComponent extends TemplateComponent {
  /**
   * True when the step should open with the existing-bundle radio checked. It is set only in
   * onEnter. Before that it keeps Java's default of false, which checks the new-bundle radio and
   * disables "bs".
   */
  private boolean initiallyUseExisting;

  /**
   * The constructors differ only in which of controller, parent, template name and parameters they
   * pass on. The ones given no template name use "SelectBundleStep".
   */
  public SelectBundleStep_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public SelectBundleStep_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public SelectBundleStep_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public SelectBundleStep_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  public SelectBundleStep_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SelectBundleStep", templateParameters);
  }
  public SelectBundleStep_HtmlTemplateComponent() {
    super(null, null, "SelectBundleStep");
  }

  /**
   * Registers three handlers: one for each radio's click event, and one for the
   * "methodCall_submit" event path.
   */
  @Override
  protected void initEventHandlers() {
    // Selecting "new bundle" enables the name input and disables the bundle selector. This is the
    // same pairing that the initial "disabled" parameters set up, so exactly one child is enabled
    // at a time.
    addEventHandler(new TemplateEventHandler(getWidget("useNew").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((NewBundleNameSelector_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(SelectBundleStep_HtmlTemplateComponent.this).get("nbns")).setDisabled(false);
        ((BundleSelector_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(SelectBundleStep_HtmlTemplateComponent.this).get("bs")).setDisabled(true);
      }
    }));
    // The mirror of the useNew handler: it disables the name input and enables the existing-bundle
    // selector.
    addEventHandler(new TemplateEventHandler(getWidget("useExisting").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((NewBundleNameSelector_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(SelectBundleStep_HtmlTemplateComponent.this).get("nbns")).setDisabled(true);
        ((BundleSelector_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(SelectBundleStep_HtmlTemplateComponent.this).get("bs")).setDisabled(false);
      }
    }));
    // The forward flag comes from the "__param__forward" event parameter. The boolean that submit
    // returns is discarded here, because submit reports failures itself through an error message
    // response.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_submit")) {
      public void handle() {
        SelectBundleStep_HtmlTemplateComponent.this.submit((Boolean)ControllerOperations.getEventParameter("__param__forward", Boolean.class));
      }
    });
  }

  /**
   * Publishes submit as the container's doSubmit callback, so the wizard master can validate this
   * step and get true or false back. The callback is set again each time the step is entered.
   */
  @Override
  protected void onEnter() {
    ((MasterCallContainer)getTemplateParameters().get("callContainer")).setDoSubmit(new _FunctionTypes._return_P1_E0<Boolean, Boolean>() {
      public Boolean invoke(final Boolean forward) {
        return SelectBundleStep_HtmlTemplateComponent.this.submit(forward);
      }
    });
    // Computed here, before rendering, because renderTemplate, doBuildComponentTree and
    // getDefaultBundle all read this field to choose checked radios, disabled children and the
    // default bundle.
    initiallyUseExisting = InfoUtil.initiallyUseExistingBundle((ProjectCustomFieldMasterInfo)getTemplateParameters().get("info"));
  }

  /**
   * Writes the step's HTML. Each radio input and the child component after it appear in page
   * order: the existing radio, then "bs", then the new radio, then "nbns". Both children are given
   * complementary "disabled" values derived from initiallyUseExisting.
   */
  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id is the "id" parameter if one is supplied, otherwise the full labeled input
    // name of "selectBundle". It also becomes the refresh target for partial updates.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectBundle"));
    setRefreshElementId(id);
    // When the framework renders this component hidden, tryRenderHidden produces the output and
    // nothing below runs.
    if (tryRenderHidden(rootMap, builderContext, id))  {
      return ;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    {
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectBundle"));
      builderContext.append("\"");
    }
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    {
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectBundle"))));
      builderContext.append("\"");
    }
    {
      builderContext.append(" class=\"jt-panel\"");
    }
    {
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        {
          builderContext.appendIndent();
          builderContext.append("<div class=\"jt-panel-content\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            {
              builderContext.appendIndent();
              builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
              {
              }
              builderContext.append(">");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              {
                {
                  builderContext.appendIndent();
                  builderContext.append("<input");
                  {
                    builderContext.append(" cn=\"");
                    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("useExisting"));
                    builderContext.append("\"");
                  }
                  HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                  {
                    builderContext.append(" id=\"");
                    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("useExisting"))));
                    builderContext.append("\"");
                  }
                  {
                    builderContext.append(" name=\"");
                    // Both radios use the same name "bundle", so the browser lets only one of them
                    // be checked at a time.
                    builderContext.append(HtmlStringUtil.html("bundle"));
                    builderContext.append("\"");
                  }
                  {
                    builderContext.append(" class=\"jt-input\"");
                  }
                  {
                    builderContext.append(" type=\"radio\"");
                  }
                  {
                    {
                    }
                    {
                      // Registers the radio as an input whose initial value is
                      // initiallyUseExisting, together with the posted parameter for
                      // "useExisting". The checked attribute is written only when the registered
                      // value converts to true.
                      if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue((((SelectBundleStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).initiallyUseExisting)), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("useExisting"), true), false))) {
                        {
                          builderContext.append(" checked=\"checked\"");
                        }
                      }
                    }
                    {
                      builderContext.append("/>");
                      builderContext.appendNewLine();
                    }
                  }
                  {
                    builderContext.appendIndent();
                    builderContext.append("<label");
                    {
                      builderContext.append(" cn=\"");
                      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("useExistingLabel"));
                      builderContext.append("\"");
                    }
                    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                    {
                      builderContext.append(" id=\"");
                      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("useExistingLabel"))));
                      builderContext.append("\"");
                    }
                    {
                      builderContext.append(" for=\"");
                      // Ties the label to the radio through the id computed for "useExisting", so
                      // clicking the text selects the radio.
                      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("useExisting")));
                      builderContext.append("\"");
                    }
                    {
                      builderContext.append(">");
                      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SelectBundleStep.Existing_bundle", builderContext);
                      builderContext.append("</label>");
                      builderContext.appendNewLine();
                    }
                  }
                  {
                    builderContext.appendIndent();
                    builderContext.append("<div class=\"jt-fieldset-descr\">");
                    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SelectBundleStep.Select_existing_bundle_and_attach_it_to_this_field", builderContext);
                    builderContext.append("</div>");
                    builderContext.appendNewLine();
                  }
                }
                builderContext.decreaseIndent();
                builderContext.appendIndent();
                builderContext.append("</div>");
                builderContext.appendNewLine();
              }
              {
                // Parameters for "bs": the bundles from "bundles" as filtered by
                // info.filterBundles, the preselected bundle, and disabled when the step opens in
                // new-bundle mode. doBuildComponentTree builds the same map, so the two must
                // change together.
                Map<String, Object> childTemplateParameters = new StringHashMap();
                {
                  {
                    childTemplateParameters.put("fieldBundles", (((ProjectCustomFieldMasterInfo)((SelectBundleStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info")).filterBundles(((Iterable)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundles")))));
                    // getDefaultBundle returns null unless the step opens in existing-bundle mode,
                    // so the selector has a preselection only in that mode.
                    childTemplateParameters.put("bundle", (((SelectBundleStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getDefaultBundle()));
                    childTemplateParameters.put("disabled", (!(((SelectBundleStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).initiallyUseExisting)));
                  }
                }
                TemplateComponent childTemplateComponent = null, currentTemplateComponent = builderContext.getCurrentTemplateComponent();
                if (currentTemplateComponent != null) {
                  String childTemplateName = "bs";
                  // Reuses the child instance from the previous render if there is one and only
                  // swaps its parameters. This keeps the child's state, including the selection
                  // that submit reads back, across re-renders.
                  childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                  if (childTemplateComponent == null) {
                    childTemplateComponent = new BundleSelector_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                  } else {
                    childTemplateComponent.setTemplateParameters(childTemplateParameters);
                  }
                } else {
                  childTemplateComponent = new BundleSelector_HtmlTemplateComponent(null, null, null, childTemplateParameters);
                }
                // The ref name "bs" is the key that the click handlers and submit use to find this
                // child among the children.
                childTemplateComponent.setRefName("bs");
                currentTemplateComponent = builderContext.getCurrentTemplateComponent();
                if (currentTemplateComponent != null) {
                  currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
                }
                // Renders the child's own HTML into the same builder at the current position,
                // between the two radio blocks.
                TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
              }
              {
                builderContext.appendIndent();
                builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
                {
                }
                builderContext.append(">");
                builderContext.appendNewLine();
                builderContext.increaseIndent();
                {
                  {
                    builderContext.appendIndent();
                    builderContext.append("<input");
                    {
                      builderContext.append(" cn=\"");
                      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("useNew"));
                      builderContext.append("\"");
                    }
                    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                    {
                      builderContext.append(" id=\"");
                      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("useNew"))));
                      builderContext.append("\"");
                    }
                    {
                      builderContext.append(" name=\"");
                      builderContext.append(HtmlStringUtil.html("bundle"));
                      builderContext.append("\"");
                    }
                    {
                      builderContext.append(" class=\"jt-input\"");
                    }
                    {
                      builderContext.append(" type=\"radio\"");
                    }
                    {
                      {
                      }
                      {
                        // Same registration as the existing radio, but with the opposite initial
                        // value. On first render exactly one of the two radios is written as
                        // checked.
                        if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue((!(((SelectBundleStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).initiallyUseExisting))), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("useNew"), true), false))) {
                          {
                            builderContext.append(" checked=\"checked\"");
                          }
                        }
                      }
                      {
                        builderContext.append("/>");
                        builderContext.appendNewLine();
                      }
                    }
                    {
                      builderContext.appendIndent();
                      builderContext.append("<label");
                      {
                        builderContext.append(" cn=\"");
                        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("useNewLabel"));
                        builderContext.append("\"");
                      }
                      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                      {
                        builderContext.append(" id=\"");
                        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("useNewLabel"))));
                        builderContext.append("\"");
                      }
                      {
                        builderContext.append(" for=\"");
                        builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("useNew")));
                        builderContext.append("\"");
                      }
                      {
                        builderContext.append(">");
                        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SelectBundleStep.New_bundle", builderContext);
                        builderContext.append("</label>");
                        builderContext.appendNewLine();
                      }
                    }
                    {
                      builderContext.appendIndent();
                      builderContext.append("<div class=\"jt-fieldset-descr\">");
                      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SelectBundleStep.Create_new_bundle_and_attach_it_to_this_field", builderContext);
                      builderContext.append("</div>");
                      builderContext.appendNewLine();
                    }
                  }
                  builderContext.decreaseIndent();
                  builderContext.appendIndent();
                  builderContext.append("</div>");
                  builderContext.appendNewLine();
                }
                {
                  Map<String, Object> childTemplateParameters = new StringHashMap();
                  {
                    {
                      // Parameters for "nbns": the name InfoUtil derives from info as the
                      // prefilled text, and disabled when the step opens in existing-bundle mode,
                      // the opposite of "bs".
                      childTemplateParameters.put("initialName", (InfoUtil.getBundleName(((ProjectCustomFieldMasterInfo)((SelectBundleStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info")))));
                      childTemplateParameters.put("disabled", (((SelectBundleStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).initiallyUseExisting));
                    }
                  }
                  TemplateComponent childTemplateComponent = null, currentTemplateComponent = builderContext.getCurrentTemplateComponent();
                  if (currentTemplateComponent != null) {
                    String childTemplateName = "nbns";
                    childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                    if (childTemplateComponent == null) {
                      childTemplateComponent = new NewBundleNameSelector_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                    } else {
                      childTemplateComponent.setTemplateParameters(childTemplateParameters);
                    }
                  } else {
                    childTemplateComponent = new NewBundleNameSelector_HtmlTemplateComponent(null, null, null, childTemplateParameters);
                  }
                  childTemplateComponent.setRefName("nbns");
                  currentTemplateComponent = builderContext.getCurrentTemplateComponent();
                  if (currentTemplateComponent != null) {
                    currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
                  }
                  TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
                }
              }
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("</div>");
              builderContext.appendNewLine();
            }
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
        }
      }
    }
  }

  /**
   * Builds the same two children with the same parameters as renderTemplate, but produces no HTML.
   * It reuses previous instances the same way. Unlike renderTemplate, it sets no ref name, and
   * with no current component it uses the parameters-only constructor.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      {
        {
          childTemplateParameters.put("fieldBundles", (((ProjectCustomFieldMasterInfo)((SelectBundleStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info")).filterBundles(((Iterable)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundles")))));
          childTemplateParameters.put("bundle", (((SelectBundleStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getDefaultBundle()));
          childTemplateParameters.put("disabled", (!(((SelectBundleStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).initiallyUseExisting)));
        }
      }
      TemplateComponent childTemplateComponent = null, currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "bs";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        // A child from an earlier pass keeps its instance and only receives the new parameter map.
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new BundleSelector_HtmlTemplateComponent(currentTemplateComponent, childTemplateName,childTemplateParameters );
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new BundleSelector_HtmlTemplateComponent(childTemplateParameters);
      }
      // Recurses into the child so that its own subcomponents are built as well.
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      {
        {
          childTemplateParameters.put("initialName", (InfoUtil.getBundleName(((ProjectCustomFieldMasterInfo)((SelectBundleStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info")))));
          childTemplateParameters.put("disabled", (((SelectBundleStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).initiallyUseExisting));
        }
      }
      TemplateComponent childTemplateComponent = null, currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "nbns";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new NewBundleNameSelector_HtmlTemplateComponent(currentTemplateComponent, childTemplateName,childTemplateParameters );
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new NewBundleNameSelector_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  /**
   * Applies the user's choice to info. It returns false only after queuing an error message, which
   * happens only when forward is true and the input is invalid. When moving back, no validation
   * runs and the current input is stored as it is.
   */
  public boolean submit(final boolean forward) {
    // The bundle info from an earlier pass through this step. It may be null, which decides below
    // whether to update it in place or replace it.
    BundleInfo oldBundleInfo = ((ProjectCustomFieldMasterInfo)getTemplateParameters().get("info")).getBundleInfo();
    // The "useNew" radio's posted boolean chooses the branch; when it is false, the
    // existing-bundle branch runs.
    if ((boolean)(Boolean)ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("useNew")).getWidgetId(), Boolean.class)) {
      String newBundleName = ((NewBundleNameSelector_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("nbns")).getSelectedName();
      if (forward) {
        // A null or zero-length name is rejected, but only when moving forward.
        if (newBundleName == null || newBundleName.length() == 0) {
          {
            Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("SelectBundleStep_TemplateController.New_bundle_name_sould_not_be_empty")));
          }
          return false;
        }
        // The uniqueness query against "Bundle" by name is skipped in one case: when the previous
        // info already plans to create a bundle under this same name. For example, re-submitting
        // "Sizes" after an earlier accepted "Sizes" skips the query, while changing it to "Sizes2"
        // runs it.
        if ((oldBundleInfo == null || !oldBundleInfo.willCreateNew() || !nullSafeEquals(oldBundleInfo.getName(), newBundleName)) && !QueryOperations.isEmpty(QueryOperations.query(null, "Bundle",new PropertyEqual("name", (newBundleName))))) {
          {
            Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("SelectBundleStep_TemplateController.New_bundle_name_should_be_unique")));
          }
          return false;
        }
      }
      // A pending new-bundle info is renamed in place. Any other previous state, including null or
      // an existing bundle, is replaced by a new NewFieldBundleInfo that carries the
      // "createBundle" function parameter.
      if (oldBundleInfo != null && oldBundleInfo.willCreateNew()) {
        ((NewFieldBundleInfo)oldBundleInfo).setName(newBundleName);
      } else {
        ((ProjectCustomFieldMasterInfo)getTemplateParameters().get("info")).setBundleInfo(new NewFieldBundleInfo(newBundleName, (_FunctionTypes._return_P1_E0)getTemplateParameters().get("createBundle")));
      }
    } else {
      // The selector's current choice, cast to the "FieldBundle" entity type. It may be null when
      // nothing is selected.
      Entity selectedBundle = DnqUtils.cast(((BundleSelector_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("bs")).getSelectedBundle(), "FieldBundle");
      // A missing selection blocks only forward moves. Moving back with nothing selected falls
      // through to the update below.
      if (EntityOperations.equals(selectedBundle, null) && forward) {
        {
          Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("SelectBundleStep_TemplateController.You_should_select_bundle_for_this_field")));
        }
        return false;
      }
      // The double negation reduces to willCreateNew(). So the info is replaced when there was
      // none, when it was a pending new bundle, or when it names a different bundle than the one
      // selected. Re-submitting the same existing bundle leaves it untouched.
      if (oldBundleInfo == null || !(!(oldBundleInfo.willCreateNew())) || !EntityOperations.equals(oldBundleInfo.getBundle(), selectedBundle)) {
        ((ProjectCustomFieldMasterInfo)getTemplateParameters().get("info")).setBundleInfo(new ExistingFieldBundleInfo(selectedBundle));
      }
    }
    // Both branches reach here once validation passes or is skipped, telling the caller the step
    // accepted the input.
    return true;
  }

  /**
   * Chooses the bundle to preselect in "bs". It returns null in new-bundle mode. If info has a
   * bundle info, it looks up a "FieldBundle" with that info's name. Otherwise it takes the bundle
   * from the prototype's "defaults" link, when that link is a "BundleCustomFieldDefaults".
   */
  private Entity getDefaultBundle() {
    if (!(initiallyUseExisting)) {
      return null;
    } else {
      // A bundle info means the user has already been through this step, so its name takes
      // priority over the prototype defaults.
      BundleInfo bundleInfo = ((ProjectCustomFieldMasterInfo)getTemplateParameters().get("info")).getBundleInfo();
      if (bundleInfo == null) {
        if (initiallyUseExisting) {
          PrototypeInfo prototypeInfo = ((ProjectCustomFieldMasterInfo)getTemplateParameters().get("info")).getPrototypeInfo();
          // Only an ExistingPrototypeInfo supplies defaults here. Any other prototype kind ends in
          // null.
          if (prototypeInfo instanceof ExistingPrototypeInfo) {
            Entity defaults = AssociationSemantics.getToOne(prototypeInfo.getPrototype(), "defaults");
            // The defaults entity is read as bundle defaults only after the type check, so
            // defaults of other kinds yield no preselection.
            if (DnqUtils._instanceOf(defaults, "BundleCustomFieldDefaults")) {
              return AssociationSemantics.getToOne(DnqUtils.cast(defaults, "BundleCustomFieldDefaults"), "bundle");
            }
          }
        }
        return null;
      } else {
        // A name lookup returns the first FieldBundle whose "name" property equals the stored
        // name.
        return QueryOperations.getFirst(QueryOperations.query(null, "FieldBundle",new PropertyEqual("name", (bundleInfo.getName()))));
      }
    }
  }

  /**
   * Equality that tolerates null. Two nulls give true, ("a", "a") gives true, and null against "a"
   * gives false. When first is non-null, its equals method decides.
   */
  private static boolean nullSafeEquals(Object first, Object second) {
    return (first != null ? first.equals(second) : first == second);
  }
}
