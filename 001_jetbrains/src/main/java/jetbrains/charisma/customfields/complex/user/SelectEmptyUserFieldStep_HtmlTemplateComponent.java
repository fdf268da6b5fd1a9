/*
 * Builds one wizard step for a user-type custom field. The step shows a panel with two child
 * components: "cbes" sets whether the field may be empty and what text stands for empty, and
 * "dufvs" picks default values from the non-banned users of the field's bundle. renderTemplate and
 * doBuildComponentTree create or reuse the same two children, with and without HTML output. submit
 * later finds those children by name, checks their input and writes the result into the
 * DefaultsInfo held by the shared "info" parameter. getInitialDefaultValues reads that same
 * DefaultsInfo back, so choices from an earlier submit show up as the selector's initial values.
 * The children must exist before submit runs, because it looks them up without null checks.
 */
package jetbrains.charisma.customfields.complex.user;

import java.util.Map;

import jetbrains.charisma.customfields.complex.common.CanBeEmptySelector_HtmlTemplateComponent;
import jetbrains.charisma.customfields.ui.commonMaster.MasterCallContainer;
import jetbrains.charisma.customfields.ui.master.DefaultsInfo;
import jetbrains.charisma.customfields.ui.master.InfoUtil;
import jetbrains.charisma.customfields.ui.master.NullTextEditor_HtmlTemplateComponent;
import jetbrains.charisma.customfields.ui.master.ProjectCustomFieldMasterInfo;
import jetbrains.charisma.persistence.user.UserImpl;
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

public class SelectEmptyUserFieldStep_HtmlTemplateComponent extends TemplateComponent {

  private Entity userProjectField;

  public SelectEmptyUserFieldStep_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SelectEmptyUserFieldStep_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SelectEmptyUserFieldStep_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SelectEmptyUserFieldStep_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone constructors pass no controller or parent and use the fixed template name
   * "SelectEmptyUserFieldStep".
   */
  public SelectEmptyUserFieldStep_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SelectEmptyUserFieldStep", templateParameters);
  }

  public SelectEmptyUserFieldStep_HtmlTemplateComponent() {
    super(null, null, "SelectEmptyUserFieldStep");
  }


  /**
   * Routes the "methodCall_submit" event to submit, with "__param__forward" read as a Boolean. The
   * Boolean is unboxed into submit's boolean argument, so a null parameter would throw there. The
   * boolean result is dropped on this path.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_submit")) {
      
      public void handle() {
        SelectEmptyUserFieldStep_HtmlTemplateComponent.this.submit((Boolean) ControllerOperations.getEventParameter(
          "__param__forward", Boolean.class));
      }
    });
  }


  /**
   * Requires the "callContainer" parameter to be a MasterCallContainer. Installs submit as its
   * doSubmit callback so the master can run this step's checks and learn from the returned boolean
   * whether the step accepted its input.
   */
  protected void onEnter() {
    ((MasterCallContainer) getTemplateParameters().get("callContainer")).setDoSubmit(new _FunctionTypes._return_P1_E0<Boolean, Boolean>() {
      public Boolean invoke(Boolean forward) {
        return SelectEmptyUserFieldStep_HtmlTemplateComponent.this.submit(forward);
      }
    });
  }


  /**
   * Uses the "id" parameter if one is given, otherwise the full labeled input name for "seufs".
   * The same id becomes the refresh target and the outer div's id, so a partial refresh replaces
   * this whole panel.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("seufs"));
    setRefreshElementId(id);
    // When tryRenderHidden handles the output, nothing else is written, including the children.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    // Writes the outer "jt-panel" div with its cn ref path and template attributes, then the inner
    // content div. Each increaseIndent is matched by a decreaseIndent before the matching closing
    // tag at the end.
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("seufs"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("seufs"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The "cbes" child receives only the "info" parameter.
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("info", (ProjectCustomFieldMasterInfo) ((SelectEmptyUserFieldStep_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info"));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    // A child already built under "cbes" is reused and only given fresh parameters, so its state
    // survives re-rendering. With no current component, a detached instance with no parent or name
    // is built instead.
    TemplateComponent childTemplateComponent = currentTemplateComponent != null ? builderContext.getOldChildTemplateComponent("cbes") : null;
    if (currentTemplateComponent != null) {
      if (childTemplateComponent == null) {
        childTemplateComponent = new CanBeEmptySelector_HtmlTemplateComponent(currentTemplateComponent, "cbes", childTemplateParameters);
      } else
      {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      childTemplateComponent = new CanBeEmptySelector_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    childTemplateComponent.setRefName("cbes");
    TemplateComponent refCurrentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (refCurrentTemplateComponent != null) {
      // Registers the child under its template name, which is "cbes" for a newly attached child.
      // submit finds it by that key.
      refCurrentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    Map<String, Object> childTemplateParameters1 = new StringHashMap();
    // The user list comes from the bundle in info's bundle info, cast to UsersBundle, with its
    // users passed through UserImpl.filterBanned.
    childTemplateParameters1.put("users", UserImpl.filterBanned(((UsersBundleImpl) DnqUtils.getPersistentClassInstance(DnqUtils.cast(((ProjectCustomFieldMasterInfo) ((SelectEmptyUserFieldStep_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info")).getBundleInfo().getBundle(), "UsersBundle"), "UsersBundle")).getUsers(DnqUtils.cast(((ProjectCustomFieldMasterInfo) ((SelectEmptyUserFieldStep_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info")).getBundleInfo().getBundle(), "UsersBundle")), false));
    // Seeds the selector with defaults from an earlier submit, or with an empty User query the
    // first time.
    childTemplateParameters1.put("initialValues", ((SelectEmptyUserFieldStep_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getInitialDefaultValues());
    // Whether the selector allows several values follows the field type of "info".
    childTemplateParameters1.put("multivalue", InfoUtil.getFieldType((ProjectCustomFieldMasterInfo) ((SelectEmptyUserFieldStep_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info")).isMultiValue());
    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent2 = currentTemplateComponent2 != null ? builderContext.getOldChildTemplateComponent("dufvs") : null;
    if (currentTemplateComponent2 != null) {
      if (childTemplateComponent2 == null) {
        childTemplateComponent2 = new DefaultUserFieldValueSelector_HtmlTemplateComponent(currentTemplateComponent2, "dufvs", childTemplateParameters1);
      } else
      {
        childTemplateComponent2.setTemplateParameters(childTemplateParameters1);
      }
    } else {
      childTemplateComponent2 = new DefaultUserFieldValueSelector_HtmlTemplateComponent(null, null, null, childTemplateParameters1);
    }
    childTemplateComponent2.setRefName("dufvs");
    TemplateComponent refCurrentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    if (refCurrentTemplateComponent2 != null) {
      refCurrentTemplateComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
    }
    // Renders the child into the same builder, so its markup is nested inside the content div at
    // the current indent.
    TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);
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
   * Builds the same two children with the same parameters as renderTemplate, but writes no HTML.
   * This lets the component tree, and so submit's lookups, exist without a render. Unlike
   * renderTemplate, it does not set ref names, and a detached child here uses the parameters-only
   * constructor.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("info", (ProjectCustomFieldMasterInfo) ((SelectEmptyUserFieldStep_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info"));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent = currentTemplateComponent != null ? builderContext.getOldChildTemplateComponent("cbes") : null;
    if (currentTemplateComponent != null) {
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new CanBeEmptySelector_HtmlTemplateComponent(currentTemplateComponent, "cbes", childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new CanBeEmptySelector_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    Map<String, Object> childTemplateParameters1 = new StringHashMap();
    childTemplateParameters1.put("users", UserImpl.filterBanned(((UsersBundleImpl) DnqUtils.getPersistentClassInstance(DnqUtils.cast(((ProjectCustomFieldMasterInfo) ((SelectEmptyUserFieldStep_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info")).getBundleInfo().getBundle(), "UsersBundle"), "UsersBundle")).getUsers(DnqUtils.cast(((ProjectCustomFieldMasterInfo) ((SelectEmptyUserFieldStep_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info")).getBundleInfo().getBundle(), "UsersBundle")), false));
    childTemplateParameters1.put("initialValues", ((SelectEmptyUserFieldStep_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getInitialDefaultValues());
    childTemplateParameters1.put("multivalue", InfoUtil.getFieldType((ProjectCustomFieldMasterInfo) ((SelectEmptyUserFieldStep_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info")).isMultiValue());
    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent2 = currentTemplateComponent2 != null ? builderContext.getOldChildTemplateComponent("dufvs") : null;
    if (currentTemplateComponent2 != null) {
      if (childTemplateComponent2 != null) {
        childTemplateComponent2.setTemplateParameters(childTemplateParameters1);
      } else {
        childTemplateComponent2 = new DefaultUserFieldValueSelector_HtmlTemplateComponent(currentTemplateComponent2, "dufvs", childTemplateParameters1);
      }
      currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
    } else {
      childTemplateComponent2 = new DefaultUserFieldValueSelector_HtmlTemplateComponent(childTemplateParameters1);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent2, builderContext);
  }

  /**
   * Returns false after queuing a localized error message, or true after storing the choices. Two
   * rules apply: a field that may not be empty needs at least one default user, and a field that
   * may be empty needs non-blank empty text. For example, canBeEmpty with text "  " trims to ""
   * and is rejected, while not-empty with one selected user passes, and its text is stored as
   * read, even if null.
   */
  public boolean submit(boolean forward) {
    Iterable<Entity> fields = ((DefaultUserFieldValueSelector_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("dufvs")).getSelectedValues();
    // Reads the submitted text of the "nte" editor nested inside "cbes", using the widget id of
    // the widget named by the "nullValueText" parameter.
    String emptyFieldText = (String) ControllerOperations.getLabeledInputValue(((NullTextEditor_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((CanBeEmptySelector_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("cbes"))).get("nte")).getWidget(ParameterUtil.getParameterString("nullValueText")).getWidgetId(), String.class);
    boolean canBeEmpty = CanBeEmptySelector_HtmlTemplateComponent.get$CanBeEmpty(((CanBeEmptySelector_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("cbes")));
    if (!(canBeEmpty) && QueryOperations.isEmpty(fields)) {
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SelectEmptyUserFieldStep_TemplateController.You_should_select_default_values_for_not_empty_custom_field")));
      return false;
    }
    // Trimming first means whitespace-only text is treated as empty. The null check guards the
    // trim call.
    if (canBeEmpty && (null == emptyFieldText || SelectEmptyUserFieldStep_HtmlTemplateComponent.isEmpty_fg4t0x_a0a0a0d0e(null == emptyFieldText ? null : emptyFieldText.trim()))) {
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SelectEmptyUserFieldStep_TemplateController.This_field_should_have_not_emty_field_text")));
      return false;
    }
    // The first successful submit creates a UserFieldDefaultsInfo and attaches it to info. Later
    // submits update the same object in place.
    DefaultsInfo defaultsInfo = ((ProjectCustomFieldMasterInfo) getTemplateParameters().get("info")).getDefaultsInfo();
    if (defaultsInfo == null) {
      defaultsInfo = new UserFieldDefaultsInfo(emptyFieldText, canBeEmpty);
      ((ProjectCustomFieldMasterInfo) getTemplateParameters().get("info")).setDefaultsInfo(defaultsInfo);
    } else
    {
      // Assumes any existing defaults object is a UserFieldDefaultsInfo. Another DefaultsInfo type
      // would fail on the cast below.
      defaultsInfo.setEmptyFieldText(emptyFieldText);
      ((UserFieldDefaultsInfo) defaultsInfo).setCanBeEmty(canBeEmpty);
    }
    // Default values are stored in both branches, replacing any earlier selection.
    defaultsInfo.setDefaultValues(fields);
    return true;
  }

  /**
   * Supplies "initialValues" for the default selector. Without stored defaults it returns an empty
   * User query rather than null, and otherwise the values saved by submit.
   */
  public Iterable<Entity> getInitialDefaultValues() {
    DefaultsInfo defaultsInfo = ((ProjectCustomFieldMasterInfo) getTemplateParameters().get("info")).getDefaultsInfo();
    if (defaultsInfo == null) {
      return QueryOperations.empty("User");
    }
    return ((UserFieldDefaultsInfo) defaultsInfo).getDefaultValues();
  }

  /**
   * True only for null or zero-length strings. " " counts as non-empty here, which is why submit
   * trims before calling it.
   */
  public static boolean isEmpty_fg4t0x_a0a0a0d0e(String str) {return str == null || str.length() == 0;}
}
