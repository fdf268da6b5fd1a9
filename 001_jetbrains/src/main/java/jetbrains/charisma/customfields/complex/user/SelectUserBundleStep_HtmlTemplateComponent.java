/*
 * Implements one step of a multi-step form in which the user either attaches an existing users
 * bundle to a project custom field or names a new bundle to be created. The step renders two radio
 * buttons that share one group name. Each button is followed by a child component: "bs" picks an
 * existing bundle and "nbns" takes a new name. Clicking a radio enables its own child and disables
 * the other. onEnter registers submit as the container's submit callback and sets
 * initiallyUseExisting, which rendering, tree building and getDefaultBundle all read. submit
 * validates the chosen option and stores the result as a BundleInfo in the shared
 * ProjectCustomFieldMasterInfo, which arrives as the "info" template parameter.
 */
package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.customfields.complex.common.BundleSelector_HtmlTemplateComponent;
import jetbrains.charisma.customfields.complex.common.NewBundleNameSelector_HtmlTemplateComponent;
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
 * Expects two template parameters: "info", a ProjectCustomFieldMasterInfo that holds the step's
 * result, and "callContainer", a MasterCallContainer that receives the submit callback.
 */
public class SelectUserBundleStep_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Declared but never read or written by any method in this class.
   */
  private Entity userProjectField;
  /**
   * Whether the existing-bundle option starts selected. It is computed once in onEnter and is
   * false until then. It sets the default of both radios and the initial disabled flags of both
   * children, and it lets getDefaultBundle offer a preselected bundle.
   */
  private boolean initiallyUseExisting;

  public SelectUserBundleStep_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SelectUserBundleStep_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SelectUserBundleStep_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SelectUserBundleStep_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The constructors that take no parent or controller fall back to the template name
   * "SelectUserBundleStep". The others pass the given name and owner through to TemplateComponent.
   */
  public SelectUserBundleStep_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SelectUserBundleStep", templateParameters);
  }

  public SelectUserBundleStep_HtmlTemplateComponent() {
    super(null, null, "SelectUserBundleStep");
  }
  /**
   * The two click handlers keep the children mutually exclusive: whichever radio was clicked
   * enables its own child and disables the other. Both look the children up by the names "bs" and
   * "nbns", which renderTemplate and doBuildComponentTree register, so those names must stay in
   * step across all three methods.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(((Widget)getWidget("useNew")).getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((BundleSelector_HtmlTemplateComponent)(TemplateComponent.getChildrenTemplateComponents(SelectUserBundleStep_HtmlTemplateComponent.this).get("bs"))).setDisabled(true);
        ((NewBundleNameSelector_HtmlTemplateComponent)(TemplateComponent.getChildrenTemplateComponents(SelectUserBundleStep_HtmlTemplateComponent.this).get("nbns"))).setDisabled(false);
      }
    }));
    addEventHandler(new TemplateEventHandler(((Widget)getWidget("useExisting")).getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((BundleSelector_HtmlTemplateComponent)(TemplateComponent.getChildrenTemplateComponents(SelectUserBundleStep_HtmlTemplateComponent.this).get("bs"))).setDisabled(false);
        ((NewBundleNameSelector_HtmlTemplateComponent)(TemplateComponent.getChildrenTemplateComponents(SelectUserBundleStep_HtmlTemplateComponent.this).get("nbns"))).setDisabled(true);
      }
    }));
    // Server-side entry for a submit event. The boolean event parameter "__param__forwarde" is
    // passed to submit as forwarde, which switches input validation on or off.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_submit")) {
      public void handle() {
        SelectUserBundleStep_HtmlTemplateComponent.this.submit((Boolean)ControllerOperations.getEventParameter("__param__forwarde", Boolean.class));
      }
    });
  }

  /**
   * Called when the step is entered. It hands submit to the container as its doSubmit callback, so
   * the container can run this step's validation and storing with a forwarde flag. It also derives
   * the initial radio choice from the shared info.
   */
  protected void onEnter() {
    ((MasterCallContainer)((MasterCallContainer)getTemplateParameters().get("callContainer"))).setDoSubmit(new _FunctionTypes._return_P1_E0<Boolean, Boolean>() {
      public Boolean invoke(Boolean forwarde) {
        return SelectUserBundleStep_HtmlTemplateComponent.this.submit(forwarde);
      }
    });
    initiallyUseExisting = InfoUtil.initiallyUseExistingBundle(((ProjectCustomFieldMasterInfo)((ProjectCustomFieldMasterInfo)getTemplateParameters().get("info"))));
  }

  /**
   * Writes the step's HTML: an outer "jt-panel" div, the "use existing" radio with its label and
   * description, the "bs" child, then the "use new" radio with its label and description and the
   * "nbns" child. The step is output through builderContext. Indents are increased and decreased
   * in pairs so nested tags line up.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    String id = ParameterUtil.getParameterString("id", ((TemplateComponent)builderContext.getCurrentTemplateComponent()).getFullLabeledInputName("selectBundle"));
    // The outer div's id is recorded as the refresh target, so a partial refresh redraws this
    // whole panel.
    setRefreshElementId(id);
    // When tryRenderHidden reports that it handled the output, none of the markup below is
    // emitted.
    if(tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(((TemplateComponent)builderContext.getCurrentTemplateComponent()).getRefPath("selectBundle"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", ((TemplateComponent)builderContext.getCurrentTemplateComponent()).getFullLabeledInputName("selectBundle"))));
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
    // The two radios share the name "prototypePolicy", so the browser lets only one be checked.
    builderContext.append("<input");
    builderContext.append(" cn=\"");
    builderContext.append(((TemplateComponent)builderContext.getCurrentTemplateComponent()).getRefPath("useExisting"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", ((TemplateComponent)builderContext.getCurrentTemplateComponent()).getFullLabeledInputName("useExisting"))));
    builderContext.append("\"");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html("prototypePolicy"));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"radio\"");
    // The default checked state is initiallyUseExisting. It is registered with registerInputValue
    // together with the posted parameter read under the input's labeled name, and
    // InputUtil.toBoolean turns the result into the decision to emit checked.
    if(InputUtil.toBoolean(((TemplateComponent)builderContext.getCurrentTemplateComponent()).registerInputValue(new InputValue(((SelectUserBundleStep_HtmlTemplateComponent)(((SelectUserBundleStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()))).initiallyUseExisting), ParameterUtil.getParameterStringWithPost(((TemplateComponent)builderContext.getCurrentTemplateComponent()).getFullLabeledInputName("useExisting"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(((TemplateComponent)builderContext.getCurrentTemplateComponent()).getRefPath("useExistingLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", ((TemplateComponent)builderContext.getCurrentTemplateComponent()).getFullLabeledInputName("useExistingLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // The label's for attribute uses the same id source as the radio's id, so clicking the label
    // selects that radio.
    builderContext.append(ParameterUtil.getParameterString("id", ((TemplateComponent)builderContext.getCurrentTemplateComponent()).getFullLabeledInputName("useExisting")));
    builderContext.append("\">");
    ((Localizer)(((Localizer)ServiceLocator.getBean("localizer")))).localizedMsgForTemplateContent("SelectUserBundleStep.Existing", builderContext);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    ((Localizer)(((Localizer)ServiceLocator.getBean("localizer")))).localizedMsgForTemplateContent("SelectUserBundleStep.Select_existing_bundle_and_attach_it_to_this_field", builderContext);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    Map<String, Object> childTemplateParameters = new StringHashMap();
    // The bundle list for "bs" is every UsersBundle in the store, filtered by info.filterBundles.
    // The preselected bundle comes from getDefaultBundle.
    childTemplateParameters.put("fieldBundles", (((ProjectCustomFieldMasterInfo)((SelectUserBundleStep_HtmlTemplateComponent)(((SelectUserBundleStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()))).getTemplateParameters().get("info"))).filterBundles(QueryOperations.queryGetAll("UsersBundle")));
    childTemplateParameters.put("bundle", ((SelectUserBundleStep_HtmlTemplateComponent)(((SelectUserBundleStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()))).getDefaultBundle());
    // "bs" starts disabled exactly when the new-bundle option starts selected. For example, if
    // initiallyUseExisting is true, disabled is false and the existing-bundle selector is usable.
    childTemplateParameters.put("disabled", !(((SelectUserBundleStep_HtmlTemplateComponent)(((SelectUserBundleStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()))).initiallyUseExisting));
    TemplateComponent currentTemplateComponent = ((TemplateComponent)builderContext.getCurrentTemplateComponent());
    TemplateComponent childTemplateComponent;
    if(currentTemplateComponent != null) {
      String childTemplateName = "bs";
      // When a child with this name survives from an earlier build, that instance is reused and
      // only its parameters are replaced. Otherwise a new child is created under this component.
      // Without a current component, the child is built detached with no parent.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if(childTemplateComponent == null) {
        childTemplateComponent = new BundleSelector_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      childTemplateComponent = new BundleSelector_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    // The ref name "bs" must match the key used by the click handlers and by submit to find this
    // child.
    childTemplateComponent.setRefName("bs");
    TemplateComponent currentTemplateComponent1 = ((TemplateComponent)builderContext.getCurrentTemplateComponent());
    if(currentTemplateComponent1 != null) {
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" cn=\"");
    builderContext.append(((TemplateComponent)builderContext.getCurrentTemplateComponent()).getRefPath("useNew"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", ((TemplateComponent)builderContext.getCurrentTemplateComponent()).getFullLabeledInputName("useNew"))));
    builderContext.append("\"");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html("prototypePolicy"));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"radio\"");
    // The mirror of the first radio: its default is the negation of initiallyUseExisting, so
    // exactly one of the two radios defaults to checked.
    if(InputUtil.toBoolean(((TemplateComponent)builderContext.getCurrentTemplateComponent()).registerInputValue(new InputValue(!(((SelectUserBundleStep_HtmlTemplateComponent)(((SelectUserBundleStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()))).initiallyUseExisting)), ParameterUtil.getParameterStringWithPost(((TemplateComponent)builderContext.getCurrentTemplateComponent()).getFullLabeledInputName("useNew"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(((TemplateComponent)builderContext.getCurrentTemplateComponent()).getRefPath("useNewLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", ((TemplateComponent)builderContext.getCurrentTemplateComponent()).getFullLabeledInputName("useNewLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", ((TemplateComponent)builderContext.getCurrentTemplateComponent()).getFullLabeledInputName("useNew")));
    builderContext.append("\">");
    ((Localizer)(((Localizer)ServiceLocator.getBean("localizer")))).localizedMsgForTemplateContent("SelectUserBundleStep.New_bundle", builderContext);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    ((Localizer)(((Localizer)ServiceLocator.getBean("localizer")))).localizedMsgForTemplateContent("SelectUserBundleStep.Create_new_bundle_and_attach_it_to_this_field", builderContext);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    Map<String, Object> childTemplateParameters1 = new StringHashMap();
    // The new-bundle name field is seeded with InfoUtil.getBundleName(info). It is disabled when
    // the existing option starts selected, which is the opposite flag to "bs".
    childTemplateParameters1.put("initialName", InfoUtil.getBundleName(((ProjectCustomFieldMasterInfo)((SelectUserBundleStep_HtmlTemplateComponent)(((SelectUserBundleStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()))).getTemplateParameters().get("info"))));
    childTemplateParameters1.put("disabled", ((SelectUserBundleStep_HtmlTemplateComponent)(((SelectUserBundleStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()))).initiallyUseExisting);
    TemplateComponent currentTemplateComponent2 = ((TemplateComponent)builderContext.getCurrentTemplateComponent());
    TemplateComponent childTemplateComponent1;
    if(currentTemplateComponent2 != null) {
      String childTemplateName = "nbns";
      // Same reuse-or-create rule as for "bs", under the name "nbns".
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if(childTemplateComponent1 == null) {
        childTemplateComponent1 = new NewBundleNameSelector_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
      } else {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      }
    } else {
      childTemplateComponent1 = new NewBundleNameSelector_HtmlTemplateComponent(null, null, null, childTemplateParameters1);
    }
    childTemplateComponent1.setRefName("nbns");
    TemplateComponent currentTemplateComponent3 = ((TemplateComponent)builderContext.getCurrentTemplateComponent());
    if(currentTemplateComponent3 != null) {
      currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    }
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
   * Builds the same two children with the same parameters as renderTemplate, but without writing
   * any HTML. This keeps the child tree, and the names "bs" and "nbns" that submit and the click
   * handlers look up, available when the step is not rendered. Any change to the child parameters
   * here must be matched in renderTemplate.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("fieldBundles", (((ProjectCustomFieldMasterInfo)((SelectUserBundleStep_HtmlTemplateComponent)(((SelectUserBundleStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()))).getTemplateParameters().get("info"))).filterBundles(QueryOperations.queryGetAll("UsersBundle")));
    childTemplateParameters.put("bundle", ((SelectUserBundleStep_HtmlTemplateComponent)(((SelectUserBundleStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()))).getDefaultBundle());
    childTemplateParameters.put("disabled", !(((SelectUserBundleStep_HtmlTemplateComponent)(((SelectUserBundleStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()))).initiallyUseExisting));
    TemplateComponent currentTemplateComponent = ((TemplateComponent)builderContext.getCurrentTemplateComponent());
    TemplateComponent childTemplateComponent;
    if(currentTemplateComponent != null) {
      String childTemplateName = "bs";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if(childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new BundleSelector_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // With no current component, the children are built through their single-map constructor
      // instead of the four-argument one used while rendering.
      childTemplateComponent = new BundleSelector_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    Map<String, Object> childTemplateParameters1 = new StringHashMap();
    childTemplateParameters1.put("initialName", InfoUtil.getBundleName(((ProjectCustomFieldMasterInfo)((SelectUserBundleStep_HtmlTemplateComponent)(((SelectUserBundleStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()))).getTemplateParameters().get("info"))));
    childTemplateParameters1.put("disabled", ((SelectUserBundleStep_HtmlTemplateComponent)(((SelectUserBundleStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()))).initiallyUseExisting);
    TemplateComponent currentTemplateComponent1 = ((TemplateComponent)builderContext.getCurrentTemplateComponent());
    TemplateComponent childTemplateComponent1;
    if(currentTemplateComponent1 != null) {
      String childTemplateName = "nbns";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if(childTemplateComponent1 != null) {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      } else {
        childTemplateComponent1 = new NewBundleNameSelector_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
      }
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    } else {
      childTemplateComponent1 = new NewBundleNameSelector_HtmlTemplateComponent(childTemplateParameters1);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
  }

  /**
   * Reads the radio choice and stores it in info, returning false only when validation fails. When
   * forwarde is false, every check is skipped and the current input is stored as it is, even an
   * empty name or no selected bundle. Errors are shown through a command response built by
   * showErrorMessage.
   */
  public boolean submit(boolean forwarde) {
    // The earlier BundleInfo is read first so the method can tell whether anything changed since
    // the last submit.
    BundleInfo oldBundleInfo = (((ProjectCustomFieldMasterInfo)getTemplateParameters().get("info"))).getBundleInfo();
    // The posted value of the "useNew" radio decides which branch runs. When it is false, the
    // existing-bundle branch runs.
    if((Boolean)ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("useNew")).getWidgetId(), Boolean.class)) {
      String newBundleName = ((NewBundleNameSelector_HtmlTemplateComponent)(TemplateComponent.getChildrenTemplateComponents(this).get("nbns"))).getSelectedName();
      if(forwarde) {
        // A null or zero-length name is rejected.
        if(newBundleName == null || ( newBundleName ).length() == 0) {
          Widget.addCommandResponseSafe(SelectUserBundleStep_HtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(SelectUserBundleStep_HtmlTemplateComponent.this, ((Localizer)(((Localizer)ServiceLocator.getBean("localizer")))).localizedMsg("SelectUserBundleStep_TemplateController.New_bundle_name_should_not_be_empty")));
          return false;
        }
        // The uniqueness query is skipped only when the previous info was already a new bundle
        // with exactly this name. For example, if the old info is a new bundle "Users" and the
        // name is still "Users", there is no query. If the old info is null and the name is
        // "Team", any Bundle named "Team" causes a failure.
        if(oldBundleInfo == null || !(oldBundleInfo.willCreateNew()) || !(nullSafeEquals(((String)(oldBundleInfo.getName())), newBundleName))) {
          // The name is matched against every Bundle entity, not only users bundles.
          if(!(QueryOperations.isEmpty(QueryOperations.query(null, "Bundle", new PropertyEqual("name", newBundleName))))) {
            Widget.addCommandResponseSafe(SelectUserBundleStep_HtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(SelectUserBundleStep_HtmlTemplateComponent.this, ((Localizer)(((Localizer)ServiceLocator.getBean("localizer")))).localizedMsg("SelectUserBundleStep_TemplateController.New_bundle_name_should_be_unique")));
            return false;
          }
        }
      }
      // An existing new-bundle info is renamed in place rather than replaced. The cast assumes
      // that any BundleInfo reporting willCreateNew is a NewUserBundleInfo; otherwise Java throws
      // ClassCastException.
      if(oldBundleInfo != null && (oldBundleInfo.willCreateNew())) {
        ((NewUserBundleInfo)(oldBundleInfo)).setName(newBundleName);
      } else {
        (((ProjectCustomFieldMasterInfo)getTemplateParameters().get("info"))).setBundleInfo(new NewUserBundleInfo(newBundleName));
      }
    } else {
      // The selected entity is cast to UsersBundle and compared with null through EntityOperations
      // rather than by reference.
      Entity selectedBundle = DnqUtils.cast(((BundleSelector_HtmlTemplateComponent)(TemplateComponent.getChildrenTemplateComponents(this).get("bs"))).getSelectedBundle(), "UsersBundle");
      // A missing selection is rejected only when forwarde is true. Otherwise execution continues
      // with a null bundle.
      if(EntityOperations.equals(selectedBundle, null)) {
        if(forwarde) {
          Widget.addCommandResponseSafe(SelectUserBundleStep_HtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(SelectUserBundleStep_HtmlTemplateComponent.this, ((Localizer)(((Localizer)ServiceLocator.getBean("localizer")))).localizedMsg("SelectUserBundleStep_TemplateController.You_should_select_bundle")));
          return false;
        }
      }
      // Info is replaced only when it was empty, held a new-bundle choice, or named a different
      // bundle. Resubmitting the same existing bundle leaves the old info object untouched.
      if(oldBundleInfo == null || (oldBundleInfo.willCreateNew()) || !(EntityOperations.equals(((Entity)(oldBundleInfo.getBundle())), selectedBundle))) {
        (((ProjectCustomFieldMasterInfo)getTemplateParameters().get("info"))).setBundleInfo(new ExistingUserBundleInfo(selectedBundle));
      }
    }
    return true;
  }

  /**
   * Picks the bundle to preselect in "bs". It returns null when the new-bundle option starts
   * selected. When info has no BundleInfo yet, the bundle comes from the defaults of an existing
   * prototype.
   */
  private Entity getDefaultBundle() {
    if(!(initiallyUseExisting)) {
      return null;
    }
    BundleInfo bundleInfo = (((ProjectCustomFieldMasterInfo)getTemplateParameters().get("info"))).getBundleInfo();
    if(bundleInfo == null) {
      if(initiallyUseExisting) {
        PrototypeInfo prototypeInfo = (((ProjectCustomFieldMasterInfo)getTemplateParameters().get("info"))).getPrototypeInfo();
        if(prototypeInfo instanceof ExistingPrototypeInfo) {
          // Only an existing prototype whose "defaults" link is a UserCustomFieldDefaults supplies
          // a bundle, namely its "bundle" link. Every other case returns null.
          Entity defaults = AssociationSemantics.getToOne(prototypeInfo.getPrototype(), "defaults");
          if(DnqUtils._instanceOf(defaults, "UserCustomFieldDefaults")) {
            return AssociationSemantics.getToOne(DnqUtils.cast(defaults, "UserCustomFieldDefaults"), "bundle");
          }
        }
      }
      return null;
    }
    // With a BundleInfo present, the bundle is found again by name among UsersBundle entities, and
    // the first match is taken. This is null when nothing matches.
    return QueryOperations.getFirst(QueryOperations.query(null, "UsersBundle", new PropertyEqual("name", bundleInfo.getName())));
  }

  /**
   * Treats two nulls as equal and a null on the left as unequal to any non-null value. It is used
   * to compare the old and new bundle names in submit.
   */
  private static boolean nullSafeEquals(Object left, Object right) {
    return left != null ? left.equals(right) : left == right;
  }
}
