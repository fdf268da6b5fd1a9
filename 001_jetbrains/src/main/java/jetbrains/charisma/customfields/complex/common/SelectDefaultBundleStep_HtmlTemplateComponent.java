/*
 * Renders one wizard step in which the user chooses how a field's default bundle is set: create a
 * new one, clone an existing one, use an existing one, or have none. Four radio buttons share one
 * group, and two bundle selector children, "cbs" for cloning and "ebs" for using, sit below the
 * clone and use radios. Before each render, undefined defaults info is converted, and the defaults
 * info, its bundle and its auto-attach flag are cached in fields that rendering and submission
 * read. Click handlers enable at most one selector. On entering the step, submit is registered as
 * the master container's callback, and it hands the chosen policy to the defaults info.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.customfields.ui.commonMaster.MasterCallContainer;
import jetbrains.charisma.customfields.ui.prototypeMaster.CustomFieldPrototypeMasterInfo;
import jetbrains.charisma.customfields.ui.prototypeMaster.ModifiableDefaultsInfo;
import jetbrains.charisma.customfields.ui.prototypeMaster.UndefinedDefaultsInfo;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.bl.HtmlComboBoxComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class SelectDefaultBundleStep_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Defaults info from the "info" template parameter, assigned in the before-render handler.
   * renderTemplate, doBuildComponentTree and every submit path dereference it, so that handler
   * must have run before any of them.
   */
  private ModifiableDefaultsInfo defaultsInfo;
  /**
   * Bundle held by the defaults info at before-render time. It is passed as the "bundle" parameter
   * to both selectors, so each opens on the same preselected bundle.
   */
  private Entity initBundle;
  /**
   * When true, the "no default bundle" radio is rendered with a disabled attribute, so that choice
   * cannot be picked.
   */
  private boolean autoAttached;

  /**
   * Child-of-parent constructor with explicit parameters; no action controller is attached, so the
   * component relies on its parent.
   */
  public SelectDefaultBundleStep_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Child constructor without parameters; template parameters stay whatever the superclass
   * assigns.
   */
  public SelectDefaultBundleStep_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Top-level constructor driven by an action controller, with no parent component.
   */
  public SelectDefaultBundleStep_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  /**
   * Full constructor; the other constructors pass null for whichever of controller or parent they
   * lack.
   */
  public SelectDefaultBundleStep_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone instance under the fixed template name "SelectDefaultBundleStep", with no
   * controller or parent.
   */
  public SelectDefaultBundleStep_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SelectDefaultBundleStep", templateParameters);
  }

  /**
   * Same fixed template name as the map constructor, but without parameters.
   */
  public SelectDefaultBundleStep_HtmlTemplateComponent() {
    super(null, null, "SelectDefaultBundleStep");
  }

  /**
   * Wires the before-render hook and the four radio click handlers. The click handlers only flip
   * the selectors' disabled state on the server side and do not change the defaults info.
   */
  @Override
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // Must run before the read below. Otherwise an UndefinedDefaultsInfo would be cached, and
        // the policy and submit methods would be called on it instead of on the converted bundle
        // defaults info.
        initDefaults();
        // Fetched again from the prototype info rather than reused from initDefaults, so it picks
        // up the replacement object initDefaults may have stored.
        defaultsInfo = ((CustomFieldPrototypeMasterInfo) SelectDefaultBundleStep_HtmlTemplateComponent.this.getTemplateParameters().get("info")).getPrototypeInfo().getDefaultsInfo();
        initBundle = defaultsInfo.getBundle();
        autoAttached = defaultsInfo.getAutoAttached();
      }
    };
    // Creating a new bundle needs no source bundle, so both selectors are disabled.
    addEventHandler(new TemplateEventHandler(getWidget("createNew").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((BundleSelector_HtmlTemplateComponent) getChildrenTemplateComponents(SelectDefaultBundleStep_HtmlTemplateComponent.this).get("cbs")).setDisabled(true);
        ((BundleSelector_HtmlTemplateComponent) getChildrenTemplateComponents(SelectDefaultBundleStep_HtmlTemplateComponent.this).get("ebs")).setDisabled(true);
      }
    }));
    // With no default bundle there is nothing to select, so both selectors are disabled.
    addEventHandler(new TemplateEventHandler(getWidget("noDefaultBundle").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((BundleSelector_HtmlTemplateComponent) getChildrenTemplateComponents(SelectDefaultBundleStep_HtmlTemplateComponent.this).get("cbs")).setDisabled(true);
        ((BundleSelector_HtmlTemplateComponent) getChildrenTemplateComponents(SelectDefaultBundleStep_HtmlTemplateComponent.this).get("ebs")).setDisabled(true);
      }
    }));
    // Cloning needs a source bundle, so only the clone selector "cbs" is enabled and the use
    // selector stays off.
    addEventHandler(new TemplateEventHandler(getWidget("cloneExisting").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((BundleSelector_HtmlTemplateComponent) getChildrenTemplateComponents(SelectDefaultBundleStep_HtmlTemplateComponent.this).get("cbs")).setDisabled(false);
        ((BundleSelector_HtmlTemplateComponent) getChildrenTemplateComponents(SelectDefaultBundleStep_HtmlTemplateComponent.this).get("ebs")).setDisabled(true);
      }
    }));
    // Mirror of the clone handler: only the use selector "ebs" is enabled.
    addEventHandler(new TemplateEventHandler(getWidget("useExisting").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((BundleSelector_HtmlTemplateComponent) getChildrenTemplateComponents(SelectDefaultBundleStep_HtmlTemplateComponent.this).get("cbs")).setDisabled(true);
        ((BundleSelector_HtmlTemplateComponent) getChildrenTemplateComponents(SelectDefaultBundleStep_HtmlTemplateComponent.this).get("ebs")).setDisabled(false);
      }
    }));
  }

  /**
   * Registers this step's submit as the container's doSubmit callback each time the step is
   * entered, so the master calls into the active step.
   */
  @Override
  protected void onEnter() {
    ((MasterCallContainer) getTemplateParameters().get("callContainer")).setDoSubmit(new _FunctionTypes._return_P1_E0<Boolean, Boolean>() {
      // The forward flag passes straight through to submit. Only moves with forward true are
      // blocked when a clone or use choice has no bundle selected.
      public Boolean invoke(Boolean forward) {
        return SelectDefaultBundleStep_HtmlTemplateComponent.this.submit(forward);
      }
    });
  }

  /**
   * Emits the panel HTML into builderContext in document order, building the two selector children
   * inline so their markup lands between the radio pairs.
   */
  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Element id derived from the labeled input name "sdbs". It is stored as the refresh target
    // and checked for a hidden render before any markup is written.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sdbs")});
    setRefreshElementId(id);
    // When the hidden-render path handles this component, nothing below runs, and the children are
    // not built in this pass.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    // Outer panel div. The cn attribute carries the ref path that ties the element back to this
    // component's "sdbs" widget.
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("sdbs"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sdbs")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // All four radios share name "bundle", so the browser keeps at most one of them checked at a
    // time.
    builderContext.append("<input");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createNew"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createNew")})));
    builderContext.append("\"");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html("bundle"));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"radio\"");
    // The radio's value is registered with an initial value from hasCreatePolicy(). "checked" is
    // written only when the value returned by registerInputValue converts to true, and the default
    // passed to toBoolean is false.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(defaultsInfo.hasCreatePolicy()), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createNew"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createNewLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createNewLabel")})));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // The for attribute points at the radio's id, so clicking the label toggles that radio.
    builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createNew")}));
    builderContext.append("\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SelectDefaultBundleStep.Create_new_bundle", builderContext);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SelectDefaultBundleStep.Create_new_bundle_on_attaching_field_to_the_project", builderContext);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Clone radio, built the same way as the create radio but seeded from hasClonePolicy().
    builderContext.append("<input");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cloneExisting"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cloneExisting")})));
    builderContext.append("\"");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html("bundle"));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"radio\"");
    // Checked state follows hasClonePolicy() through the registered input value.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(defaultsInfo.hasClonePolicy()), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cloneExisting"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cloneExistingLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cloneExistingLabel")})));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cloneExisting")}));
    builderContext.append("\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SelectDefaultBundleStep.Clone_existing_bundle", builderContext);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SelectDefaultBundleStep.Select_a_bundle_and_create_an_independent_copy_of_it_on_attaching_field_to_project", builderContext);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // Parameters for the clone selector: the bundle list from this component's "bundles"
    // parameter, the preselected bundle, and disabled = !hasClonePolicy(). For example, when the
    // create policy is active and clone is not, "disabled" is true and the selector renders
    // inactive.
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("fieldBundles", (Iterable) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundles"));
    childTemplateParameters.put("bundle", initBundle);
    childTemplateParameters.put("disabled", !defaultsInfo.hasClonePolicy());
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    // A selector kept from the previous render is reused and only gets new parameters, so its
    // existing state survives; a new one is created only when none exists.
    if (currentTemplateComponent != null) {
      String childTemplateName = "cbs";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new BundleSelector_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // Without a current component, a detached selector is built with null controller, parent and
      // name.
      childTemplateComponent = new BundleSelector_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    // Ref name "cbs" is the key the click handlers and submitCloneExistingPolicy use to find this
    // selector among the children.
    childTemplateComponent.setRefName("cbs");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      // Registered under its template name so getChildrenTemplateComponents can return it later.
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // Renders the selector into the same builder, placing its markup right after the clone radio
    // pair.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Use-existing radio, built like the others and seeded from hasUsePolicy().
    builderContext.append("<input");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("useExisting"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("useExisting")})));
    builderContext.append("\"");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html("bundle"));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"radio\"");
    // Checked state follows hasUsePolicy() through the registered input value.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(defaultsInfo.hasUsePolicy()), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("useExisting"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("useExistingLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("useExistingLabel")})));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("useExisting")}));
    builderContext.append("\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SelectDefaultBundleStep.Use_existing_bundle", builderContext);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SelectDefaultBundleStep.Select_an_existing_bundle_for_the_field", builderContext);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // Same setup as the clone selector, but disabled unless the use policy is active.
    Map<String, Object> childTemplateParameters1 = new StringHashMap();
    childTemplateParameters1.put("fieldBundles", (Iterable) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundles"));
    childTemplateParameters1.put("bundle", initBundle);
    childTemplateParameters1.put("disabled", !defaultsInfo.hasUsePolicy());
    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if (currentTemplateComponent2 != null) {
      String childTemplateName = "ebs";
      // Reuses the previous "ebs" selector when one exists, the same way the clone selector is
      // reused.
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 == null) {
        childTemplateComponent1 = new BundleSelector_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
      } else {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      }
    } else {
      childTemplateComponent1 = new BundleSelector_HtmlTemplateComponent(null, null, null, childTemplateParameters1);
    }
    // Ref name "ebs" is the key used by the click handlers and submitUseExistingPolicy.
    childTemplateComponent1.setRefName("ebs");
    TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent3 != null) {
      currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    }
    // The use selector's markup follows the use-existing radio pair.
    TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Final radio, for no default bundle. It has no selector and no description block.
    builderContext.append("<input");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("noDefaultBundle"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("noDefaultBundle")})));
    builderContext.append("\"");
    // In standard HTML, a disabled radio cannot be chosen by the user and is left out of form
    // submission.
    if (autoAttached) {
      builderContext.append(" disabled=\"true\"");
    }
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html("bundle"));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"radio\"");
    // Checked state follows hasNoPolicy() through the registered input value.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(defaultsInfo.hasNoPolicy()), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("noDefaultBundle"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("noDefaultBundleLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("noDefaultBundleLabel")})));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("noDefaultBundle")}));
    builderContext.append("\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SelectDefaultBundleStep.No_default_bundle", builderContext);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // Closes the content div and then the outer panel div, undoing the two indent levels opened at
    // the top.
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
   * Builds the component tree without emitting HTML. It gives the two selectors the same
   * parameters renderTemplate uses, so both passes agree on the children.
   */
  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Clone selector parameters, identical to those in renderTemplate, including disabled =
    // !hasClonePolicy().
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("fieldBundles", (Iterable) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundles"));
    childTemplateParameters.put("bundle", initBundle);
    childTemplateParameters.put("disabled", !defaultsInfo.hasClonePolicy());
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    // An existing "cbs" child gets fresh parameters, otherwise a new one is created; either way it
    // is registered under its template name.
    if (currentTemplateComponent != null) {
      String childTemplateName = "cbs";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new BundleSelector_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // With no current component, the standalone map constructor is used, so the selector gets
      // the default "BundleSelector"-style name its class supplies rather than "cbs".
      childTemplateComponent = new BundleSelector_HtmlTemplateComponent(childTemplateParameters);
    }
    // Recurses into the selector so its own subtree is built before the next sibling.
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    // Use selector parameters, disabled unless hasUsePolicy() is true.
    Map<String, Object> childTemplateParameters1 = new StringHashMap();
    childTemplateParameters1.put("fieldBundles", (Iterable) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundles"));
    childTemplateParameters1.put("bundle", initBundle);
    childTemplateParameters1.put("disabled", !defaultsInfo.hasUsePolicy());
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    // Same reuse-or-create and register steps as for the clone selector, keyed "ebs".
    if (currentTemplateComponent1 != null) {
      String childTemplateName = "ebs";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 != null) {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      } else {
        childTemplateComponent1 = new BundleSelector_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
      }
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    } else {
      childTemplateComponent1 = new BundleSelector_HtmlTemplateComponent(childTemplateParameters1);
    }
    // Builds the use selector's subtree last, matching its position in the rendered HTML.
    TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
  }

  /**
   * Replaces an UndefinedDefaultsInfo in the prototype info with the bundle defaults info it
   * creates. Any other defaults info is left as it is, so repeated calls change nothing once a
   * converted info is stored.
   */
  private void initDefaults() {
    ModifiableDefaultsInfo dInfo = ((CustomFieldPrototypeMasterInfo) getTemplateParameters().get("info")).getPrototypeInfo().getDefaultsInfo();
    if (dInfo instanceof UndefinedDefaultsInfo) {
      ((CustomFieldPrototypeMasterInfo) getTemplateParameters().get("info")).getPrototypeInfo().setDefaultsInfo(((UndefinedDefaultsInfo) dInfo).createBundleCustomFieldDefaultsInfo());
    }
  }

  /**
   * Reads the four radios in a fixed order (none, create, clone, use) and acts on the first one
   * whose posted value is true. If none is true it returns false, and no policy is submitted.
   */
  private boolean submit(boolean forward) {
    // The no-default radio is checked first, so it wins even if another radio also reports true.
    if ((Boolean) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("noDefaultBundle")).getWidgetId(), Boolean.class)) {
      return submitNoDefaultsPolicy();
    }
    // The create policy needs no bundle and does not use the forward flag.
    if ((Boolean) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("createNew")).getWidgetId(), Boolean.class)) {
      return submitCreateNewPolicy();
    }
    // Only the clone and use branches receive forward, because only they validate a bundle
    // selection.
    if ((Boolean) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("cloneExisting")).getWidgetId(), Boolean.class)) {
      return submitCloneExistingPolicy(forward);
    }
    if ((Boolean) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("useExisting")).getWidgetId(), Boolean.class)) {
      return submitUseExistingPolicy(forward);
    }
    // Reached when no radio reports true. Returning false leaves the defaults info untouched.
    return false;
  }

  /**
   * Delegates to the defaults info; its boolean result becomes the step's result.
   */
  private boolean submitNoDefaultsPolicy() {
    return defaultsInfo.submitNoPolicy();
  }

  /**
   * Delegates the create-new choice to the defaults info without any bundle.
   */
  private boolean submitCreateNewPolicy() {
    return defaultsInfo.submitCreatePolicy();
  }

  /**
   * Takes the bundle chosen in the "cbs" selector, cast to the FieldBundle type, and submits it as
   * the clone source.
   */
  private boolean submitCloneExistingPolicy(boolean forward) {
    Entity newBundle = DnqUtils.cast(((BundleSelector_HtmlTemplateComponent) getChildrenTemplateComponents(this).get("cbs")).getSelectedBundle(), "FieldBundle");
    // A missing selection blocks only when moving forward. With forward false, a null bundle still
    // reaches submitClonePolicy.
    if (EntityOperations.equals(newBundle, null) && forward) {
      // Highlights the clone selector's "existingBundle" combo box with a localized message
      // telling the user to pick a bundle to clone.
      Widget.addCommandResponseSafe(((BundleSelector_HtmlTemplateComponent) getChildrenTemplateComponents(this).get("cbs"))
        .getWidget(ParameterUtil.getParameterString("existingBundle")), HtmlComboBoxComponent.highlight(
        ((BundleSelector_HtmlTemplateComponent) getChildrenTemplateComponents(this).get("cbs"))
          .getWidget(ParameterUtil.getParameterString("existingBundle"))
          .getWidgetId(),
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SelectDefaultBundleStep_TemplateController.You_should_select_bundle_to_clone")));
      // Returning false keeps the wizard on this step.
      return false;
    } else {
      // Result of the defaults info's clone submission, which may be with a null bundle on a
      // backward move.
      return defaultsInfo.submitClonePolicy(newBundle);
    }
  }

  /**
   * Same flow as the clone path, but reads the "ebs" selector and submits the bundle for direct
   * use.
   */
  private boolean submitUseExistingPolicy(boolean forward) {
    Entity newBundle = DnqUtils.cast(((BundleSelector_HtmlTemplateComponent) getChildrenTemplateComponents(this).get("ebs")).getSelectedBundle(), "FieldBundle");
    // As with cloning, an empty selection blocks only forward moves.
    if (EntityOperations.equals(newBundle, null) && forward) {
      // Highlights the use selector's combo box with its own localized message about choosing a
      // bundle to attach.
      Widget.addCommandResponseSafe(
        ((BundleSelector_HtmlTemplateComponent) getChildrenTemplateComponents(this).get("ebs"))
          .getWidget(ParameterUtil.getParameterString("existingBundle")), HtmlComboBoxComponent.highlight(
        ((BundleSelector_HtmlTemplateComponent) getChildrenTemplateComponents(this).get("ebs"))
          .getWidget(ParameterUtil.getParameterString("existingBundle"))
          .getWidgetId(),
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SelectDefaultBundleStep_TemplateController.You_should_select_bundle_to_attach_with")));
      // False keeps the user on this step until a bundle is chosen.
      return false;
    } else {
      // Result of the defaults info's use submission with the selected bundle.
      return defaultsInfo.submitUsePolicy(newBundle);
    }
  }
}
