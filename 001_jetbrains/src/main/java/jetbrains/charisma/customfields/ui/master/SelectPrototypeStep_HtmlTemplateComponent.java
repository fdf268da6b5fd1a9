/*
 * Implements a wizard step in which the user either picks an existing custom field prototype or
 * defines a new one by type and name. On entry it installs its own submit as the master's submit
 * callback, looks up the custom field type manager and starts in the existing-prototype mode.
 * Before each render it caches the initial prototype from the shared master info. Rendering writes
 * two radio buttons, each followed by a child selector ("ps" for existing prototypes, "nfs" for a
 * new field), and the two children always get opposite disabled flags. Submit validates the active
 * child's choice and stores the result in the master info.
 */
package jetbrains.charisma.customfields.ui.master;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.customfields.ui.commonMaster.MasterCallContainer;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.plugins.CustomFieldTypeManager;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class SelectPrototypeStep_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Fetched in onEnter and read while building the "nfs" child's type list, so it is null until
   * the step has been entered.
   */
  private CustomFieldTypeManager typeManager;
  /**
   * Mode flag: true means reuse an existing prototype, false means create a new field. It picks
   * which child is enabled and which branch submit validates. Posted values from the useExisting
   * radio are written back into it.
   */
  private boolean useExisting;
  /**
   * Recomputed by the before-render handler and passed to the "ps" child as its initial selection.
   * Submit also compares against it to decide whether the master info must change.
   */
  private Entity initialPrototype;

  /**
   * Constructors that take no template name register the component as "SelectPrototypeStep". The
   * rest pass the given controller, parent and name through unchanged.
   */
  public SelectPrototypeStep_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SelectPrototypeStep_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SelectPrototypeStep_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SelectPrototypeStep_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public SelectPrototypeStep_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SelectPrototypeStep", templateParameters);
  }

  public SelectPrototypeStep_HtmlTemplateComponent() {
    super(null, null, "SelectPrototypeStep");
  }

  /**
   * Installs the before-render hook and the click handlers of the two radio buttons.
   */
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // Runs before every render so the prototype handed to "ps" reflects the current master
        // info and the current value of useExisting.
        SelectPrototypeStep_HtmlTemplateComponent.this.initialPrototype = SelectPrototypeStep_HtmlTemplateComponent.this.getInitialPrototype();
      }
    };
    // Selecting "create new" disables the prototype selector and enables the new-field selector.
    // It only changes the children's state, not useExisting. The children are found by the ref
    // names "ps" and "nfs" they were registered under while rendering.
    addEventHandler(new TemplateEventHandler(this.getWidget("createNew").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((PrototypeSelector_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(SelectPrototypeStep_HtmlTemplateComponent.this).get("ps")).setDisabled(true);
        ((NewFieldSelector_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(SelectPrototypeStep_HtmlTemplateComponent.this).get("nfs")).setDisabled(false);
      }
    }));
    // Mirror of the handler above: enables "ps" and disables "nfs", so exactly one selector
    // accepts input at a time.
    addEventHandler(new TemplateEventHandler(this.getWidget("useExisting").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((PrototypeSelector_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(SelectPrototypeStep_HtmlTemplateComponent.this).get("ps")).setDisabled(false);
        ((NewFieldSelector_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(SelectPrototypeStep_HtmlTemplateComponent.this).get("nfs")).setDisabled(true);
      }
    }));
  }

  /**
   * Fluent setter that returns this for chaining. onEnter resets the flag to true, so a value set
   * before entry does not survive it.
   */
  public SelectPrototypeStep_HtmlTemplateComponent append$UseExisting(boolean useExisting) {
    this.useExisting = useExisting;
    return this;
  }

  /**
   * Entry hook for the step. The render reads typeManager, so this has to run before the step
   * renders.
   */
  protected void onEnter() {
    this.typeManager = (CustomFieldTypeManager)ServiceLocator.getBean("customTypesManager");
    ((MasterCallContainer)this.getTemplateParameters().get("callContainer")).setDoSubmit(new _FunctionTypes._return_P1_E0<Boolean, Boolean>() {
      public Boolean invoke(Boolean forwarded) {
        return SelectPrototypeStep_HtmlTemplateComponent.this.submit();
      }
    });
    // Each entry starts in the existing-prototype mode, whatever was chosen before.
    this.useExisting = true;
  }

  /**
   * Emits the panel markup: the "use existing" radio and label, the "ps" child, then the "create
   * new" radio, its label and the "nfs" child. doBuildComponentTree builds the same two children
   * with the same parameters, so the two methods must be changed together.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // An explicit "id" parameter takes precedence; otherwise the id is derived from the labeled
    // input name "sfps". The same id becomes the refresh target, so a partial refresh replaces
    // this whole div.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sfps"));
    this.setRefreshElementId(id);
    // When the component renders hidden, nothing below is written.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("sfps"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sfps"))));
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
    builderContext.append("<input");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("useExisting"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("useExisting"))));
    builderContext.append("\"");
    builderContext.append(" name=\"");
    // Both radios use the same name, so the browser treats them as one group and only one can be
    // checked.
    builderContext.append(HtmlStringUtil.html("bundlePolicy"));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"radio\"");
    // Registers the current useExisting as a bound value under this input's name. A posted value
    // for that name is used in place of it to decide the checked state. The populator copies the
    // posted boolean back into useExisting, and this is how the user's mode choice reaches submit.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(
        BoundValue.create(((Boolean)SelectPrototypeStep_HtmlTemplateComponent.this.useExisting),
            new ValuePopulator() {
              public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
                BoundValue<Boolean> typedValue = (BoundValue<Boolean>)boundValue;
                SelectPrototypeStep_HtmlTemplateComponent.this.useExisting = typedValue.getParameterValue(boolean.class);
              }
            })
        , ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("useExisting"), true), false))) {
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
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("useExistingLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // Uses the same id lookup as the input above, so clicking the label selects the radio.
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("useExisting")));
    builderContext.append("\"");
    builderContext.append(">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SelectPrototypeStep.Use_existing", builderContext);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // Parameters for the "ps" child: the project from the master info, the initial prototype, and
    // disabled = !useExisting. Example: useExisting true gives "ps" disabled=false, while "nfs"
    // below gets disabled=true.
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("project", ((ProjectCustomFieldMasterInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("info")).getProject());
    childTemplateParameters.put("initialField", (Entity)this.initialPrototype);
    childTemplateParameters.put("disabled", !(this.useExisting));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();

    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "ps";
      // Reuses the child from the previous render when there is one, so its state survives
      // re-renders and only its parameters are replaced.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new PrototypeSelector_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // Without a current component the child is built standalone, with no controller or parent.
      childTemplateComponent = new PrototypeSelector_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    childTemplateComponent.setRefName("ps");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      // Registering the child under its template name is what lets the click handlers and submit
      // find it as "ps".
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // Renders the child's markup inline, between the two radio groups.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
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
    builderContext.append(HtmlStringUtil.html("bundlePolicy"));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"radio\"");
    // Checked exactly when useExisting is false. This value has no populator, so posting it never
    // writes useExisting by itself.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(
        new InputValue(!(this.useExisting))
        , ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createNew"), true), false))) {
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
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createNewLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createNew")));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SelectPrototypeStep.Create_new", builderContext);
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" class=\"lightText\"");
    builderContext.append(">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SelectPrototypeStep._create_and_attach_new_custom_field_to_project", builderContext);
    builderContext.append("</span>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // Parameters for the "nfs" child: the name and type taken from the master info, and the types
    // list with hidden types removed. disabled equals useExisting, the opposite of the "ps" flag.
    Map<String, Object> childTemplateParameters1 = new StringHashMap<Object>();
    childTemplateParameters1.put("selectedName", ((SelectPrototypeStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getInitialName());
    childTemplateParameters1.put("selectedType", ((SelectPrototypeStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getInitialType());
    // Reads typeManager through the current template component. If onEnter has not yet run on that
    // component, typeManager is still null here.
    childTemplateParameters1.put("types", ListSequence.fromList(((SelectPrototypeStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).typeManager.getTypes()).where(new IWhereFilter<CustomFieldType>() {
      public boolean accept(CustomFieldType it) {
        return !(it.isHidden());
      }
    }));
    childTemplateParameters1.put("disabled", SelectPrototypeStep_HtmlTemplateComponent.this.useExisting);
    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();

    TemplateComponent childTemplateComponent1;
    if (currentTemplateComponent2 != null) {
      String childTemplateName = "nfs";
      // Same reuse rule as for "ps": an existing child keeps its state and only gets fresh
      // parameters.
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 == null) {
        childTemplateComponent1 = new NewFieldSelector_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
      } else {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      }
    } else {
      childTemplateComponent1 = new NewFieldSelector_HtmlTemplateComponent(null, null, null, childTemplateParameters1);
    }
    childTemplateComponent1.setRefName("nfs");
    TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent3 != null) {
      currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    }
    // Renders the new-field selector inside the panel content before the two wrapping divs are
    // closed.
    TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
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
   * Builds the same two children as renderTemplate, with identical parameters, but writes no
   * markup. It rebuilds the child tree so handlers and submit can reach "ps" and "nfs" by name.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    TemplateComponent childTemplateComponent;
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("project", ((ProjectCustomFieldMasterInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("info")).getProject());
    childTemplateParameters.put("initialField", (Entity)this.initialPrototype);
    childTemplateParameters.put("disabled", !(this.useExisting));

    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();

    if (currentTemplateComponent != null) {
      String childTemplateName = "ps";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new PrototypeSelector_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // The standalone case here uses the parameters-only constructor, so the child takes its
      // default template name.
      childTemplateComponent = new PrototypeSelector_HtmlTemplateComponent(childTemplateParameters);
    }

    // Recurses into the child's own tree before the second child is set up, matching the order
    // used in renderTemplate.
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    TemplateComponent childTemplateComponent1;
    Map<String, Object> childTemplateParameters1 = new StringHashMap<Object>();
    childTemplateParameters1.put("selectedName", ((SelectPrototypeStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getInitialName());
    childTemplateParameters1.put("selectedType", ((SelectPrototypeStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getInitialType());
    childTemplateParameters1.put("types", ListSequence.fromList(((SelectPrototypeStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).typeManager.getTypes()).where(new IWhereFilter<CustomFieldType>() {
      public boolean accept(CustomFieldType it) {
        return !(it.isHidden());
      }
    }));
    childTemplateParameters1.put("disabled", SelectPrototypeStep_HtmlTemplateComponent.this.useExisting);

    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();

    if (currentTemplateComponent1 != null) {
      String childTemplateName = "nfs";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 != null) {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      } else {
        childTemplateComponent1 = new NewFieldSelector_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
      }
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    } else {
      childTemplateComponent1 = new NewFieldSelector_HtmlTemplateComponent(childTemplateParameters1);
    }

    TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
  }

  /**
   * Validates whichever child matches useExisting and records the choice in the master info. Each
   * failure queues a localized error message on this component and returns false, which keeps the
   * master on this step. Only a fully valid choice returns true.
   */
  private boolean submit() {
    if (this.useExisting) {
      Entity selectedPrototype = ((PrototypeSelector_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(SelectPrototypeStep_HtmlTemplateComponent.this).get("ps")).getSelectedPrototype();
      // Existing mode requires a selected prototype.
      if (EntityOperations.equals(selectedPrototype, null)) {
        Widget.addCommandResponseSafe(SelectPrototypeStep_HtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(this, ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("SelectPrototypeStep_TemplateController.You_should_select_prototype")));
        return false;
      }
      // The master info is replaced only when the selection differs from the initial prototype.
      // Example: if the info already held prototype P and P is still selected, the existing info
      // object is left as it is.
      if (!(EntityOperations.equals(selectedPrototype, this.initialPrototype))) {
        ((ProjectCustomFieldMasterInfo)this.getTemplateParameters().get("info")).setPrototypeInfo(new ExistingPrototypeInfo(selectedPrototype));
      }
    } else {
      // New-field mode checks, in order: a type is chosen, the name is non-empty, no prototype
      // already has the name, it is not a predefined field name, and it passes the name-character
      // check. The first failure stops the check.
      CustomFieldType selectedType = ((NewFieldSelector_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(SelectPrototypeStep_HtmlTemplateComponent.this).get("nfs")).getSelectedType();
      if (selectedType == null) {
        Widget.addCommandResponseSafe(SelectPrototypeStep_HtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(this, ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("SelectPrototypeStep_TemplateController.You_should_select_type_for_new_field")));
        return false;
      }
      String newPrototypeName = ((NewFieldSelector_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(SelectPrototypeStep_HtmlTemplateComponent.this).get("nfs")).getSelectedName();
      if (newPrototypeName == null || newPrototypeName.length() == 0) {
        Widget.addCommandResponseSafe(SelectPrototypeStep_HtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(this, ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("SelectPrototypeStep_TemplateController.You_should_enter_name_for_new_field")));
        return false;
      }
      // Queries every CustomFieldPrototype entity whose name equals the entered name exactly. Any
      // match means the name is taken.
      if (!(QueryOperations.isEmpty(QueryOperations.query(null, "CustomFieldPrototype", new PropertyEqual("name", newPrototypeName))))) {
        Widget.addCommandResponseSafe(SelectPrototypeStep_HtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(this, ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("SelectPrototypeStep_TemplateController.Custom_field_name_should_be_unique")));
        return false;
      }
      if (PredefinedField.isPredefinedFieldName(newPrototypeName)) {
        Widget.addCommandResponseSafe(SelectPrototypeStep_HtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(this, ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("CustomFieldPrototype.You_can_t_use_name_{0}_for_custom_field_as_it_is_already_used_for_predefined_field", newPrototypeName)));
        return false;
      }
      if (!((CustomFieldPrototypeImpl.isValidName(newPrototypeName)))) {
        // The characters listed in the message are HTML-escaped before they are inserted into the
        // localized text.
        Widget.addCommandResponseSafe(SelectPrototypeStep_HtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(this, ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("SelectPrototypeStep.Field_name_shouldn_t_contain_character_{0}", HtmlStringUtil.html(":</>"))));
        return false;
      }
      PrototypeInfo prototypeInfo = ((ProjectCustomFieldMasterInfo)this.getTemplateParameters().get("info")).getPrototypeInfo();
      // Type equality is by reference. If the info already describes a new field of the same type,
      // only its name is updated; otherwise a fresh NewPrototypeInfo replaces it. Example: info
      // (type A, "x") with A and "y" chosen becomes (A, "y"); choosing B instead gives a new (B,
      // "y").
      if ((prototypeInfo instanceof NewPrototypeInfo) && prototypeInfo.getType() == selectedType) {
        ((NewPrototypeInfo)prototypeInfo).setName(newPrototypeName);
      } else {
        ((ProjectCustomFieldMasterInfo)this.getTemplateParameters().get("info")).setPrototypeInfo(new NewPrototypeInfo(selectedType, newPrototypeName));
      }
    }
    return true;
  }

  /**
   * Returns the prototype from the master info only when useExisting is set and prototype info
   * exists, and null otherwise. In create-new mode the "ps" child therefore gets no initial field.
   */
  public Entity getInitialPrototype() {
  final PrototypeInfo prototypeInfo = ((ProjectCustomFieldMasterInfo)this.getTemplateParameters().get("info")).getPrototypeInfo();
    if ((this.useExisting && prototypeInfo != null)) {
      return prototypeInfo.getPrototype();
    }
    return null;
  }

  /**
   * Derives the new field's preselected type from the master info through InfoUtil.
   */
  public CustomFieldType getInitialType() {
    CustomFieldType fieldType = InfoUtil.getFieldType(((ProjectCustomFieldMasterInfo)this.getTemplateParameters().get("info")));
    return (fieldType == null ? null : fieldType);
  }

  /**
   * Preselected name for the "nfs" child, or null when the master info has no prototype info yet.
   * The name is taken whether the info describes an existing or a new prototype.
   */
  public String getInitialName() {
    PrototypeInfo prototypeInfo = ((ProjectCustomFieldMasterInfo)this.getTemplateParameters().get("info")).getPrototypeInfo();
    if (prototypeInfo == null) {
      return null;
    }
    return prototypeInfo.getName();
  }

  /**
   * Static accessor: a null instance reads as false.
   */
  public static boolean get$UseExisting(SelectPrototypeStep_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.useExisting;
    }
    return false;
  }

  /**
   * Static mutator that returns the value written. A null instance changes nothing and returns
   * false.
   */
  public static boolean set$UseExisting(SelectPrototypeStep_HtmlTemplateComponent instance, boolean value) {
    if (instance != null) {
      instance.useExisting = value;
      return value;
    }
    return false;
  }
}
