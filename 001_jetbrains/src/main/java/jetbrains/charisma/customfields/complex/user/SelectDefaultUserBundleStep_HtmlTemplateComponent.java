/*
 * Renders and drives a wizard step that decides how a user-type custom field prototype gets its
 * default bundle: create a new one, clone an existing one, use an existing one, or have none.
 * Before each render, initDefaults may swap an undefined defaults object for a user-field one, and
 * the handler then caches defaultsInfo, initBundle and autoAttached from the "info" template
 * parameter. renderTemplate writes four radio buttons and embeds two BundleSelector children,
 * "cbs" for cloning and "ebs" for using, whose disabled state the click handlers toggle. onEnter
 * hands submit to the master container, which later reads the radios and passes the choice to
 * defaultsInfo.
 */
package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.customfields.complex.common.BundleSelector_HtmlTemplateComponent;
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
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class SelectDefaultUserBundleStep_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Assigned only by the before-render handler. renderTemplate, doBuildComponentTree and every
   * submit method dereference it, so these must run after that handler has fired at least once.
   */
  private ModifiableDefaultsInfo defaultsInfo;
  /**
   * Bundle taken from the defaults object before render. It is passed as the initial "bundle"
   * parameter to both the clone and the use selectors, so both start with the same selection.
   */
  private Entity initBundle;
  /**
   * Copied from the defaults object before render. When true, the "no default bundle" radio is
   * written with a disabled attribute and cannot be picked in the page.
   */
  private boolean autoAttached;

  /**
   * The constructors differ only in whether a controller, a parent component and a parameter map
   * are supplied. Missing ones are passed to the superclass as null.
   */
  public SelectDefaultUserBundleStep_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public SelectDefaultUserBundleStep_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public SelectDefaultUserBundleStep_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public SelectDefaultUserBundleStep_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * The two parameterless-name constructors use the fixed template name
   * "SelectDefaultUserBundleStep" with no controller and no parent.
   */
  public SelectDefaultUserBundleStep_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SelectDefaultUserBundleStep", templateParameters);
  }
  public SelectDefaultUserBundleStep_HtmlTemplateComponent() {
    super(null, null, "SelectDefaultUserBundleStep");
  }
  /**
   * Installs one before-render handler that prepares the cached fields, and one click handler per
   * radio button that enables or disables the two embedded bundle selectors.
   */
  protected void initEventHandlers() {
    {
      this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          // This must run before the next line reads the defaults. It may replace an
          // UndefinedDefaultsInfo in the prototype, and the fields below would otherwise cache the
          // replaced object rather than the new one.
          initDefaults();
          defaultsInfo = ((CustomFieldPrototypeMasterInfo)getTemplateParameters().get("info")).getPrototypeInfo().getDefaultsInfo();
          initBundle = defaultsInfo.getBundle();
          autoAttached = defaultsInfo.getAutoAttached();
        }
      };
    }
    // Each radio button enables only the bundle selector that belongs to its option
    this.addEventHandler(new TemplateEventHandler(this.getWidget("createNew").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      // "Create new" has no selector of its own, so both the clone and the use selectors end up
      // disabled. This matches the disabled parameter computed at render, which is false only for
      // the selector whose policy is active.
      public void invoke() {
        ((BundleSelector_HtmlTemplateComponent)getChildrenTemplateComponents(SelectDefaultUserBundleStep_HtmlTemplateComponent.this).get("cbs")).setDisabled(true);
        ((BundleSelector_HtmlTemplateComponent)getChildrenTemplateComponents(SelectDefaultUserBundleStep_HtmlTemplateComponent.this).get("ebs")).setDisabled(true);
      }
    }));
    // "No default bundle" likewise needs no bundle choice, so both selectors are disabled.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("noDefaultBundle").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((BundleSelector_HtmlTemplateComponent)getChildrenTemplateComponents(SelectDefaultUserBundleStep_HtmlTemplateComponent.this).get("cbs")).setDisabled(true);
        ((BundleSelector_HtmlTemplateComponent)getChildrenTemplateComponents(SelectDefaultUserBundleStep_HtmlTemplateComponent.this).get("ebs")).setDisabled(true);
      }
    }));
    // Only the clone selector "cbs" is enabled; the use selector stays disabled.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("cloneExisting").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((BundleSelector_HtmlTemplateComponent)getChildrenTemplateComponents(SelectDefaultUserBundleStep_HtmlTemplateComponent.this).get("cbs")).setDisabled(false);
        ((BundleSelector_HtmlTemplateComponent)getChildrenTemplateComponents(SelectDefaultUserBundleStep_HtmlTemplateComponent.this).get("ebs")).setDisabled(true);
      }
    }));
    // Only the use selector "ebs" is enabled; the clone selector is disabled.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("useExisting").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((BundleSelector_HtmlTemplateComponent)getChildrenTemplateComponents(SelectDefaultUserBundleStep_HtmlTemplateComponent.this).get("cbs")).setDisabled(true);
        ((BundleSelector_HtmlTemplateComponent)getChildrenTemplateComponents(SelectDefaultUserBundleStep_HtmlTemplateComponent.this).get("ebs")).setDisabled(false);
      }
    }));
  }
  /**
   * Registers submit as the container's doSubmit callback. The forward flag is passed through
   * unchanged, and only the clone and use branches look at it, to decide whether a missing bundle
   * blocks the step.
   */
  protected void onEnter() {
    ((MasterCallContainer)getTemplateParameters().get("callContainer")).setDoSubmit(new _FunctionTypes._return_P1_E0<Boolean, Boolean>() {
      public Boolean invoke(Boolean forward) {
        return submit(forward);
      }
    });
  }
  /**
   * Emits a panel holding four labelled radio/description pairs. The clone selector is placed
   * after the clone pair and the use selector after the use pair, and the markup is closed with
   * three nested divs at the end.
   */
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // Uses an explicit "id" parameter if one is given; otherwise it falls back to the labeled
    // input name "sdubs". The same value becomes the refresh element id, so a partial refresh
    // replaces this whole panel.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sdubs"));
    this.setRefreshElementId(id);
    // When the component is to be rendered hidden, tryRenderHidden writes its own output and
    // nothing below is emitted.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("sdubs"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sdubs"))));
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
    builderContext.append("<div class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createNewLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createNewLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // The label's for attribute is computed with the same id lookup as the createNew input's id
    // below, which ties the label to that radio.
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createNew")));
    builderContext.append("\">");
    {
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SelectDefaultUserBundleStep.Create_new_bundle", builderContext);
    }
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createNew"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createNew"))));
    builderContext.append("\"");
    builderContext.append(" name=\"");
    // All four radios share the name "bundle", so the browser lets only one of them be checked at
    // a time.
    builderContext.append(HtmlStringUtil.html("bundle"));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"radio\"");
    // Registers the defaults' create-policy flag as this input's value under the labeled name
    // createNew, which is also where a posted value is read from. checked is written only when the
    // registered value converts to true; for example, a defaults object with the create policy
    // gives a pre-checked "Create new" radio.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(this.defaultsInfo.hasCreatePolicy()), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createNew"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    {
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SelectDefaultUserBundleStep.Create_new_bundle_on_attaching_field_to_the_project", builderContext);
    }
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cloneExistingLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cloneExistingLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cloneExisting")));
    builderContext.append("\">");
    {
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SelectDefaultUserBundleStep.Clone_existing_bundle", builderContext);
    }
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cloneExisting"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cloneExisting"))));
    builderContext.append("\"");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html("bundle"));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"radio\"");
    // Same check as for createNew, but driven by the clone policy and the cloneExisting name.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(this.defaultsInfo.hasClonePolicy()), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cloneExisting"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    {
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SelectDefaultUserBundleStep.Select_a_bundle_and_create_an_independent_copy_of_it_on_attaching_field_to_project", builderContext);
    }
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    {
      // Parameters for the clone selector: every UsersBundle entity as choices, the cached initial
      // bundle, and disabled set to the negation of the clone policy. For example,
      // hasClonePolicy() true gives disabled false, so the selector starts enabled.
      final Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("fieldBundles", QueryOperations.queryGetAll("UsersBundle"));
      childTemplateParameters.put("bundle", this.initBundle);
      childTemplateParameters.put("disabled", !this.defaultsInfo.hasClonePolicy());
      TemplateComponent newChildTemplateComponent = null;
      final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        // Reuses the child kept from the previous render under "cbs" and only refreshes its
        // parameters, so its existing state object is kept; a new child is built only when none
        // exists.
        newChildTemplateComponent = builderContext.getOldChildTemplateComponent("cbs");
        if (newChildTemplateComponent == null) {
          newChildTemplateComponent = new BundleSelector_HtmlTemplateComponent(currentTemplateComponent, "cbs", childTemplateParameters);
        } else {
          newChildTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // Without a current component there is no parent to attach to, so a detached selector is
        // built with null controller, parent and name.
        newChildTemplateComponent = new BundleSelector_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      newChildTemplateComponent.setRefName("cbs");
      final TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent2 != null) {
        // Attaches the child under its template name, which is "cbs" when it is created here with
        // a parent. The click handlers and submitCloneExistingPolicy fetch it by that key.
        currentTemplateComponent2.addChildTemplateComponent(newChildTemplateComponent.getTemplateName(), newChildTemplateComponent);
      }
      // Renders the selector's markup inline at this point, directly after the clone radio pair.
      TemplateComponent.buildTemplateComponent(newChildTemplateComponent, builderContext);
    }
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("useExistingLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("useExistingLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("useExisting")));
    builderContext.append("\">");
    {
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SelectDefaultUserBundleStep.Use_existing_bundle", builderContext);
    }
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("useExisting"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("useExisting"))));
    builderContext.append("\"");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html("bundle"));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"radio\"");
    // Same check as for the other radios, driven by the use policy and the useExisting name.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(this.defaultsInfo.hasUsePolicy()), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("useExisting"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    {
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SelectDefaultUserBundleStep.Select_an_existing_bundle_for_the_field", builderContext);
    }
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    {
      // Parameters for the use selector mirror the clone ones, except that disabled follows the
      // use policy.
      final Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("fieldBundles", QueryOperations.queryGetAll("UsersBundle"));
      childTemplateParameters.put("bundle", this.initBundle);
      childTemplateParameters.put("disabled", !this.defaultsInfo.hasUsePolicy());
      TemplateComponent newChildTemplateComponent = null;
      final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        // The old child is looked up under "ebs", so the clone and use selectors keep separate
        // state across renders.
        newChildTemplateComponent = builderContext.getOldChildTemplateComponent("ebs");
        if (newChildTemplateComponent == null) {
          newChildTemplateComponent = new BundleSelector_HtmlTemplateComponent(currentTemplateComponent, "ebs", childTemplateParameters);
        } else {
          newChildTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        newChildTemplateComponent = new BundleSelector_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      newChildTemplateComponent.setRefName("ebs");
      final TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent2 != null) {
        currentTemplateComponent2.addChildTemplateComponent(newChildTemplateComponent.getTemplateName(), newChildTemplateComponent);
      }
      // Renders the use selector directly after the use radio pair.
      TemplateComponent.buildTemplateComponent(newChildTemplateComponent, builderContext);
    }
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("noDefaultBundleLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("noDefaultBundleLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("noDefaultBundle")));
    builderContext.append("\">");
    {
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SelectDefaultUserBundleStep.No_default_bundle", builderContext);
    }
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("noDefaultBundle"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("noDefaultBundle"))));
    builderContext.append("\"");
    // An auto-attached field may not be left without a default bundle, so the radio is rendered
    // disabled. Its checked state is still computed below from the no-policy flag.
    if(this.autoAttached)    {
      builderContext.append(" disabled=\"true\"");
    }
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html("bundle"));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"radio\"");
    // Checked when the defaults' no-policy flag, registered under the noDefaultBundle name,
    // converts to true.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(this.defaultsInfo.hasNoPolicy()), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("noDefaultBundle"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    // Closes the last fieldset pair, then the panel content, then the outer panel div, in reverse
    // order of opening.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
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
   * Builds the child component tree without writing HTML. It creates or reuses "cbs" and "ebs"
   * with the same parameters that renderTemplate uses, so both passes leave identical selector
   * configurations.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    {
      final Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("fieldBundles", QueryOperations.queryGetAll("UsersBundle"));
      childTemplateParameters.put("bundle", this.initBundle);
      childTemplateParameters.put("disabled", !this.defaultsInfo.hasClonePolicy());
      TemplateComponent newChildTemplateComponent = null;
      final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        newChildTemplateComponent = builderContext.getOldChildTemplateComponent("cbs");
        if (newChildTemplateComponent != null) {
          newChildTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          newChildTemplateComponent = new BundleSelector_HtmlTemplateComponent(currentTemplateComponent, "cbs", childTemplateParameters);
        }
        // Here the child is attached directly to the current component, which is known to be
        // non-null in this branch.
        currentTemplateComponent.addChildTemplateComponent(newChildTemplateComponent.getTemplateName(), newChildTemplateComponent);
      } else {
        // With no current component, the selector is built from its parameters alone and left
        // detached.
        newChildTemplateComponent = new BundleSelector_HtmlTemplateComponent(childTemplateParameters);
      }
      // Recurses into the selector so that its own children are built as well.
      TemplateComponent.buildComponentTree(newChildTemplateComponent, builderContext);
    }
    {
      final Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("fieldBundles", QueryOperations.queryGetAll("UsersBundle"));
      childTemplateParameters.put("bundle", this.initBundle);
      childTemplateParameters.put("disabled", !this.defaultsInfo.hasUsePolicy());
      TemplateComponent newChildTemplateComponent = null;
      final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        newChildTemplateComponent = builderContext.getOldChildTemplateComponent("ebs");
        if (newChildTemplateComponent != null) {
          newChildTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          newChildTemplateComponent = new BundleSelector_HtmlTemplateComponent(currentTemplateComponent, "ebs", childTemplateParameters);
        }
        // Attaches the use selector in the same way as the clone selector above.
        currentTemplateComponent.addChildTemplateComponent(newChildTemplateComponent.getTemplateName(), newChildTemplateComponent);
      } else {
        newChildTemplateComponent = new BundleSelector_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(newChildTemplateComponent, builderContext);
    }
  }
  /**
   * Reads the prototype's defaults from the "info" parameter. If they are still undefined, it
   * stores a user custom field defaults object created from them in their place; any other
   * defaults object is left unchanged.
   */
  private void initDefaults() {
    ModifiableDefaultsInfo dInfo = ((CustomFieldPrototypeMasterInfo)getTemplateParameters().get("info")).getPrototypeInfo().getDefaultsInfo();
    if (dInfo instanceof UndefinedDefaultsInfo) {
      ((CustomFieldPrototypeMasterInfo)getTemplateParameters().get("info")).getPrototypeInfo().setDefaultsInfo(((UndefinedDefaultsInfo)dInfo).createUserCustomFieldDefaultsInfo());
    }
  }
  /**
   * Checks the radios in the fixed order noDefault, createNew, cloneExisting, useExisting, and the
   * first one reading true decides the branch. For example, when only useExisting is true, the
   * first three tests fail and submitUseExistingPolicy(forward) supplies the result. If no radio
   * is true, it returns false, which is passed back through the container's doSubmit.
   */
  private boolean submit(boolean forward) {
    if (ControllerOperations.<Boolean>getLabeledInputValue(this.getWidget(ParameterUtil.getParameterString("noDefaultBundle")).getWidgetId(), Boolean.class)) {
      return submitNoDefaultsPolicy();
    } else if (ControllerOperations.<Boolean>getLabeledInputValue(this.getWidget(ParameterUtil.getParameterString("createNew")).getWidgetId(), Boolean.class)) {
      return submitCreateNewPolicy();
    } else if (ControllerOperations.<Boolean>getLabeledInputValue(this.getWidget(ParameterUtil.getParameterString("cloneExisting")).getWidgetId(), Boolean.class)) {
      return submitCloneExistingPolicy(forward);
    } else if (ControllerOperations.<Boolean>getLabeledInputValue(this.getWidget(ParameterUtil.getParameterString("useExisting")).getWidgetId(), Boolean.class)) {
      return submitUseExistingPolicy(forward);
    } else {
      return false;
    }
  }
  /**
   * Delegates straight to the defaults object; its result becomes the step's submit result.
   */
  private boolean submitNoDefaultsPolicy() {
    return this.defaultsInfo.submitNoPolicy();
  }
  /**
   * Delegates straight to the defaults object, with no bundle argument because a new bundle is to
   * be created.
   */
  private boolean submitCreateNewPolicy() {
    return defaultsInfo.submitCreatePolicy();
  }
  /**
   * Takes the bundle chosen in the clone selector and casts it to UsersBundle. If nothing is
   * chosen and the step is moving forward, it highlights the selector's combo box with a localized
   * message and returns false, so the step is not left. When forward is false, the missing bundle
   * is not checked and submitClonePolicy receives it as is.
   */
  private boolean submitCloneExistingPolicy(boolean forward) {
    Entity newBundle = DnqUtils.cast(((BundleSelector_HtmlTemplateComponent)getChildrenTemplateComponents(this).get("cbs")).getSelectedBundle(), "UsersBundle");
    if (EntityOperations.equals(newBundle, null) && forward) {
      // The highlight targets the "existingBundle" widget inside the "cbs" child, not a widget of
      // this component, so the message appears next to the clone combo box.
      Widget.addCommandResponseSafe(((BundleSelector_HtmlTemplateComponent)getChildrenTemplateComponents(this).get("cbs")).getWidget(ParameterUtil.getParameterString("existingBundle")), HtmlComboBoxComponent.highlight(((BundleSelector_HtmlTemplateComponent)getChildrenTemplateComponents(this).get("cbs")).getWidget(ParameterUtil.getParameterString("existingBundle")).getWidgetId(), ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("SelectDefaultUserBundleStep_TemplateController.You_should_select_bundle_to_clone")));
      return false;
    }
    return this.defaultsInfo.submitClonePolicy(newBundle);
  }
  /**
   * Same flow as the clone case but reads from the "ebs" selector, shows its own localized
   * message, and hands the bundle to submitUsePolicy.
   */
  private boolean submitUseExistingPolicy(boolean forward) {
    Entity newBundle = DnqUtils.cast(((BundleSelector_HtmlTemplateComponent)getChildrenTemplateComponents(this).get("ebs")).getSelectedBundle(), "UsersBundle");
    if (EntityOperations.equals(newBundle, null) && forward) {
      // Highlights the "existingBundle" combo box inside "ebs", asking the user to pick a bundle
      // to attach the field to.
      Widget.addCommandResponseSafe(((BundleSelector_HtmlTemplateComponent)getChildrenTemplateComponents(this).get("ebs")).getWidget(ParameterUtil.getParameterString("existingBundle")), HtmlComboBoxComponent.highlight(((BundleSelector_HtmlTemplateComponent)getChildrenTemplateComponents(this).get("ebs")).getWidget(ParameterUtil.getParameterString("existingBundle")).getWidgetId(), ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("SelectDefaultUserBundleStep_TemplateController.You_should_select_bundle_to_attach_with")));
      return false;
    }
    return this.defaultsInfo.submitUsePolicy(newBundle);
  }
}
