/*
 * Renders one step of a custom-field prototype wizard, in which the user chooses whether the field
 * may be empty and which users of the default bundle become its default values. Before each
 * render, a handler reads the defaults info from the "info" parameter and casts its bundle to
 * "UsersBundle". Rendering then builds a "cbeds" child for the can-be-empty choice, and builds a
 * "dfvs" user selector only when that bundle exists and has users. Entering the step registers
 * submit with the "callContainer", and submit saves the "dfvs" selection into the defaults info. A
 * click on the "canBeEmpty" widget of "cbeds" pushes the new flag and the current selection into
 * "dfvs" and refreshes only that child.
 */
package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.customfields.complex.common.CanBeEmptyDefaultsSelector_HtmlTemplateComponent;
import jetbrains.charisma.customfields.ui.commonMaster.MasterCallContainer;
import jetbrains.charisma.customfields.ui.prototypeMaster.CustomFieldPrototypeMasterInfo;
import jetbrains.charisma.customfields.ui.prototypeMaster.ModifiableDefaultsInfo;
import jetbrains.charisma.persistence.user.UserImpl;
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

public class SelectDefaultEmptyUserFieldStep_HtmlTemplateComponent extends TemplateComponent {
  private Entity defaults;
  /**
   * Assigned by the before-render handler. Rendering, component-tree building, the click handler
   * and submit all dereference it without a null check, so they depend on that handler having run
   * first.
   */
  private ModifiableDefaultsInfo defaultsInfo;
  /**
   * Null when the defaults info has no users bundle. Every branch that would query its users
   * checks it against null first.
   */
  private Entity bundle;

  /**
   * Each constructor passes either a parent component or an action controller to the base class
   * and leaves the other null.
   */
  public SelectDefaultEmptyUserFieldStep_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SelectDefaultEmptyUserFieldStep_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SelectDefaultEmptyUserFieldStep_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SelectDefaultEmptyUserFieldStep_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * With no parent and no controller, the template name is fixed to the step's own name.
   */
  public SelectDefaultEmptyUserFieldStep_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SelectDefaultEmptyUserFieldStep", templateParameters);
  }

  public SelectDefaultEmptyUserFieldStep_HtmlTemplateComponent() {
    super(null, null, "SelectDefaultEmptyUserFieldStep");
  }

  protected void initEventHandlers() {
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // The "info" parameter must hold a CustomFieldPrototypeMasterInfo. If it is absent, the
        // getPrototypeInfo call fails on null.
        defaultsInfo = ((CustomFieldPrototypeMasterInfo) getTemplateParameters().get("info")).getPrototypeInfo().getDefaultsInfo();
        bundle = DnqUtils.cast(defaultsInfo.getBundle(), "UsersBundle");
      }
    };
    // The event name comes from the "canBeEmpty" widget of the "cbeds" child, so this handler
    // reacts to clicks on the can-be-empty control. It does not react to clicks on this step
    // itself.
    this.addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "cbeds").getWidget("canBeEmpty").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      // The selector's current selection replaces its "initialValues" before the refresh. Without
      // this, the refreshed selector would revert to the stored defaults and drop what the user
      // picked. The flag is read from defaultsInfo, which the "cbeds" child holds as its
      // "defaultsInfo" parameter.
      public void invoke() {
        ((DefaultUserFieldValueSelector_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(SelectDefaultEmptyUserFieldStep_HtmlTemplateComponent.this).get("dfvs")).getTemplateParameters().put("canBeEmpty", defaultsInfo.getCanBeEmpty());
        ((DefaultUserFieldValueSelector_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(SelectDefaultEmptyUserFieldStep_HtmlTemplateComponent.this).get("dfvs")).getTemplateParameters().put("initialValues", ((DefaultUserFieldValueSelector_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(SelectDefaultEmptyUserFieldStep_HtmlTemplateComponent.this).get("dfvs")).getSelectedValues());
        Widget.addCommandResponseSafe(((DefaultUserFieldValueSelector_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(SelectDefaultEmptyUserFieldStep_HtmlTemplateComponent.this).get("dfvs")), HtmlTemplate.refresh(((DefaultUserFieldValueSelector_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(SelectDefaultEmptyUserFieldStep_HtmlTemplateComponent.this).get("dfvs"))));
      }
    }));
  }

  /**
   * The container calls this callback when the wizard leaves the step. The Boolean tells submit
   * whether the move is forward, and its result is passed back to the container.
   */
  protected void onEnter() {
    ((MasterCallContainer) this.getTemplateParameters().get("callContainer")).setDoSubmit(new _FunctionTypes._return_P1_E0<Boolean, Boolean>() {
      public Boolean invoke(Boolean forward) {
        return submit(forward);
      }
    });
  }

  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The element id is looked up as the "id" parameter, with the full labeled input name of
    // "sdeufs" supplied as the default argument. It is also stored as the refresh target, so
    // HtmlTemplate.refresh replaces this element.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sdeufs")});
    this.setRefreshElementId(id);
    // When tryRenderHidden reports true, no markup and no children are built on this pass.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("sdeufs"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id is HTML-escaped before it goes into the attribute value.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sdeufs")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    final Map<String, Object> cbedsTemplateParameters = new StringHashMap();
    cbedsTemplateParameters.put("defaultsInfo", defaultsInfo);
    // True only when the bundle is non-null and holds at least one user. The && short-circuits, so
    // the users query never runs on a null bundle.
    cbedsTemplateParameters.put("nonEmptySettingPermitted", !(EntityOperations.equals(bundle, null)) && !(QueryOperations.isEmpty(((UsersBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "UsersBundle")).getUsers(bundle))));

    // A "cbeds" child kept from the previous render is reused with fresh parameters, so its
    // component state survives re-rendering. A new one is created only when none exists. Without a
    // current component, the child is created detached with no parent.
    TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent cbedsTemplateComponent;
    if (parentTemplateComponent != null) {
      String templateName = "cbeds";
      cbedsTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (cbedsTemplateComponent == null) {
        cbedsTemplateComponent = new CanBeEmptyDefaultsSelector_HtmlTemplateComponent(parentTemplateComponent, templateName, cbedsTemplateParameters);
      } else {
        cbedsTemplateComponent.setTemplateParameters(cbedsTemplateParameters);
      }
    } else {
      cbedsTemplateComponent = new CanBeEmptyDefaultsSelector_HtmlTemplateComponent(null, null, null, cbedsTemplateParameters);
    }
    cbedsTemplateComponent.setRefName("cbeds");
    TemplateComponent parent = builderContext.getCurrentTemplateComponent();
    if (parent != null) {
      // Registering the child under its template name is what lets later lookups by "cbeds" find
      // it.
      parent.addChildTemplateComponent(cbedsTemplateComponent.getTemplateName(), cbedsTemplateComponent);
    }
    TemplateComponent.buildTemplateComponent(cbedsTemplateComponent, builderContext);   //#childTemplate[cbeds]


    // The three branches mirror nonEmptySettingPermitted. No bundle and an empty bundle each show
    // their own localized message, and only a bundle with users gets the selector. Example: a
    // bundle with zero users takes the second branch, and "cbeds" receives
    // nonEmptySettingPermitted false.
    if (EntityOperations.equals(bundle, null)) {
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SelectDefaultEmptyUserFieldStep.You_can_t_select_default_values_because_there_is_no_default_bundle_for_this_field", builderContext, new Object[]{});
    } else if (QueryOperations.isEmpty(((UsersBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "UsersBundle")).getUsers(bundle))) {
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SelectDefaultEmptyUserFieldStep.You_can_t_select_default_values_because_default_bundle_for_this_fields_is_empty", builderContext, new Object[]{});
    } else {
      final Map<String, Object> dfvsTemplateParameters = new StringHashMap();
      // The offered users are the bundle's users after UserImpl.filterBanned with false. The
      // initial selection is the stored default values.
      dfvsTemplateParameters.put("users", UserImpl.filterBanned(((UsersBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "UsersBundle")).getUsers(bundle), false));
      dfvsTemplateParameters.put("initialValues", defaultsInfo.getDefaultValues());
      dfvsTemplateParameters.put("canBeEmpty", defaultsInfo.getCanBeEmpty());
      // The multi-value flag comes from the prototype's field type in this component's own "info"
      // parameter.
      dfvsTemplateParameters.put("multivalue", ((CustomFieldPrototypeMasterInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("info")).getPrototypeInfo().getType().isMultiValue());

      TemplateComponent parentTemplateComponent_4 = builderContext.getCurrentTemplateComponent();
      TemplateComponent dfvsTemplateComponent;
      if (parentTemplateComponent_4 != null) {
        String templateName = "dfvs";
        dfvsTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
        if (dfvsTemplateComponent == null) {
          dfvsTemplateComponent = new DefaultUserFieldValueSelector_HtmlTemplateComponent(parentTemplateComponent_4, templateName, dfvsTemplateParameters);
        } else {
          dfvsTemplateComponent.setTemplateParameters(dfvsTemplateParameters);
        }
      } else {
        dfvsTemplateComponent = new DefaultUserFieldValueSelector_HtmlTemplateComponent(null, null, null, dfvsTemplateParameters);
      }
      dfvsTemplateComponent.setRefName("dfvs");
      TemplateComponent parent_2 = builderContext.getCurrentTemplateComponent();
      if (parent_2 != null) {
        // The click handler and submit find the selector through this registration under "dfvs".
        parent_2.addChildTemplateComponent(dfvsTemplateComponent.getTemplateName(), dfvsTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(dfvsTemplateComponent, builderContext);   //#childTemplate[dfvs]
    }

    // The two decreaseIndent calls undo the two increaseIndent calls, closing the content div and
    // then the panel div.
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
   * Builds the same child tree as renderTemplate without emitting markup. It uses the same
   * parameters, the same reuse of old children, and the same bundle condition for "dfvs", so any
   * change to one method must be made in the other as well.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    final Map<String, Object> cbedsTemplateParameters = new StringHashMap();
    cbedsTemplateParameters.put("defaultsInfo", defaultsInfo);
    cbedsTemplateParameters.put("nonEmptySettingPermitted", !(EntityOperations.equals(bundle, null)) && !(QueryOperations.isEmpty(((UsersBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "UsersBundle")).getUsers(bundle))));

    TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent cbedsTemplateComponent;
    if (parentTemplateComponent != null) {
      String templateName = "cbeds";
      cbedsTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (cbedsTemplateComponent != null) {
        cbedsTemplateComponent.setTemplateParameters(cbedsTemplateParameters);
      } else {
        cbedsTemplateComponent = new CanBeEmptyDefaultsSelector_HtmlTemplateComponent(parentTemplateComponent, templateName, cbedsTemplateParameters);
      }
      // Unlike renderTemplate, the child is attached to the parent it was created under rather
      // than re-read from the builder context.
      parentTemplateComponent.addChildTemplateComponent(cbedsTemplateComponent.getTemplateName(), cbedsTemplateComponent);
    } else {
      cbedsTemplateComponent = new CanBeEmptyDefaultsSelector_HtmlTemplateComponent(cbedsTemplateParameters);
    }
    TemplateComponent.buildComponentTree(cbedsTemplateComponent, builderContext);   //#childTemplate[cbeds]

    // Mirrors the third branch of renderTemplate. When the bundle is missing or has no users, no
    // "dfvs" child is built, and submit then sees no selector.
    if (!(EntityOperations.equals(bundle, null)) && !(QueryOperations.isEmpty(((UsersBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "UsersBundle")).getUsers(bundle)))) {
      final Map<String, Object> dfvsTemplateParameters = new StringHashMap();
      dfvsTemplateParameters.put("users", UserImpl.filterBanned(((UsersBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "UsersBundle")).getUsers(bundle), false));
      dfvsTemplateParameters.put("initialValues", defaultsInfo.getDefaultValues());
      dfvsTemplateParameters.put("canBeEmpty", defaultsInfo.getCanBeEmpty());
      dfvsTemplateParameters.put("multivalue", ((CustomFieldPrototypeMasterInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("info")).getPrototypeInfo().getType().isMultiValue());

      TemplateComponent parentTemplateComponent_4 = builderContext.getCurrentTemplateComponent();
      TemplateComponent dfvsTemplateComponent;
      if (parentTemplateComponent_4 != null) {
        String templateName = "dfvs";
        dfvsTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
        if (dfvsTemplateComponent != null) {
          dfvsTemplateComponent.setTemplateParameters(dfvsTemplateParameters);
        } else {
          dfvsTemplateComponent = new DefaultUserFieldValueSelector_HtmlTemplateComponent(parentTemplateComponent_4, templateName, dfvsTemplateParameters);
        }
        parentTemplateComponent_4.addChildTemplateComponent(dfvsTemplateComponent.getTemplateName(), dfvsTemplateComponent);
      } else {
        dfvsTemplateComponent = new DefaultUserFieldValueSelector_HtmlTemplateComponent(dfvsTemplateParameters);
      }
      TemplateComponent.buildComponentTree(dfvsTemplateComponent, builderContext);   //#childTemplate[dfvs]
    }
  }

  /**
   * Returns whether the wizard may leave the step. Any true result has already written the
   * selection into defaultsInfo.
   */
  public boolean submit(boolean forward) {
    // When no "dfvs" child exists, an empty "User" query is used as the selection, so the later
    // isEmpty and setDefaultValues calls still get an iterable.
    Iterable<Entity> fields = ((DefaultUserFieldValueSelector_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("dfvs")) == null ? QueryOperations.<Entity>empty("User") : ((DefaultUserFieldValueSelector_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("dfvs")).getSelectedValues();
    // If the field may be empty, any selection, including none, is saved without further checks.
    if (defaultsInfo.getCanBeEmpty()) {
      defaultsInfo.setDefaultValues(fields);
      return true;
    } else {
      // An empty selection on a field that must not be empty blocks only forward moves. For
      // example, forward=true with nothing selected shows the localized error and returns false.
      // Forward=false with the same empty selection saves it and returns true, so the user can
      // still go back.
      if (QueryOperations.isEmpty(fields)) {
        if (forward) {
          Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SelectDefaultEmptyUserFieldStep_TemplateController.You_should_select_default_values", new Object[]{})));
          return false;
        } else {
          defaultsInfo.setDefaultValues(fields);
          return true;
        }
      } else {
        // A non-empty selection is always accepted, whatever the direction.
        defaultsInfo.setDefaultValues(fields);
        return true;
      }
    }
  }
}
