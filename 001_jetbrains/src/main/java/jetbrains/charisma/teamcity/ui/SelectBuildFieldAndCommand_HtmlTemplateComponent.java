/*
 * Renders and drives one section of a form for a mapping object held in the "bc" template
 * parameter: a user combobox for the maintainer, a combobox for the build field, a nested
 * "anyBuild" component and a free-text command input. Each input is registered as a bound value
 * whose populator writes the posted value back into that same "bc" object. That object is the
 * state shared by rendering, posting and both child components. doBuildComponentTree registers the
 * "info" and "anyBuild" children, and renderTemplate emits the markup and looks those children up
 * again by name. The event handlers refresh those children, or answer combobox Load requests with
 * JavaScript built by the two data methods.
 */
package jetbrains.charisma.teamcity.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.service.UserFilterService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.bl.FilterUtil;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component for the "SelectBuildFieldAndCommand" template; every input it renders reads
 * from and writes to the object stored under the "bc" template parameter, so that parameter must
 * be set before rendering or posting.
 */
public class SelectBuildFieldAndCommand_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Nested use under a parent component with explicit parameters; no action controller is passed,
   * so the parent side of the tree is what links this instance in.
   */
  public SelectBuildFieldAndCommand_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Nested use without parameters; "bc" must then be supplied later through setTemplateParameters,
   * because every render path casts and dereferences it.
   */
  public SelectBuildFieldAndCommand_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Top-level use driven by an action controller, with no parent component.
   */
  public SelectBuildFieldAndCommand_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  /**
   * Full form passing both the controller and the parent through to the base class unchanged.
   */
  public SelectBuildFieldAndCommand_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone use with the fixed template name "SelectBuildFieldAndCommand" and neither
   * controller nor parent; the data methods and doBuildComponentTree use this form when there is
   * no current component.
   */
  public SelectBuildFieldAndCommand_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SelectBuildFieldAndCommand", templateParameters);
  }

  /**
   * Standalone use with the fixed template name and no parameters; "bc" has to be provided before
   * rendering.
   */
  public SelectBuildFieldAndCommand_HtmlTemplateComponent() {
    super(null, null, "SelectBuildFieldAndCommand");
  }

  /**
   * Registers four handlers keyed by widget event names: a change and a Load event for each of the
   * two comboboxes. The widget names must match those used in renderTemplate, or getWidget will
   * not resolve the same element.
   */
  protected void initEventHandlers() {

    // Changing the maintainer only re-renders the "info" child, which shows text built from the
    // same "bc" object, so the user's choice is reflected without redrawing the whole section.
    addEventHandler(new TemplateEventHandler(getWidget("selectMappingMaintainer").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        {

          // The refresh is guarded by the current user's ADMIN_APP permission. The closure is
          // evaluated by checkAccess and the localized text is the message it uses for the
          // violation. renderTemplate applies the same permission test to disable the maintainer
          // input.
          UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {
            public Boolean invoke() {
              return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident());
            }
          }, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SelectBuildFieldAndCommand_TemplateController.Access_rights_violation"));
          // The "info" child is fetched from the registered children by name, so it must already
          // have been added by doBuildComponentTree or renderTemplate; the refresh command is
          // queued as the response for that child.
          Widget.addCommandResponseSafe(((TeamcityUserMaintainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(SelectBuildFieldAndCommand_HtmlTemplateComponent.this).get("info")), HtmlTemplate.refresh(((TeamcityUserMaintainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(SelectBuildFieldAndCommand_HtmlTemplateComponent.this).get("info"))));

        }
      }
    }));

    // A new build field can change what the "anyBuild" option shows, so that child is refreshed.
    // Unlike the maintainer change, no permission check is done here.
    addEventHandler(new TemplateEventHandler(getWidget("selectProjectBuildField").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        {

          // Looks up "anyBuild" in the same child map that renderTemplate and doBuildComponentTree
          // fill, and queues a refresh for it.
          Widget.addCommandResponseSafe(((AnyBuildOption_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(SelectBuildFieldAndCommand_HtmlTemplateComponent.this).get("anyBuild")), HtmlTemplate.refresh(((AnyBuildOption_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(SelectBuildFieldAndCommand_HtmlTemplateComponent.this).get("anyBuild"))));

        }
      }
    }));

    // Load is sent by the maintainer combobox when it needs entries. "prefix" is the typed text
    // and "skip" is the paging offset; both are read as event parameters.
    addEventHandler(new TemplateEventHandler(getWidget("selectMappingMaintainer").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        {

          String prefix = (String) ControllerOperations.getEventParameter("prefix", String.class);
          Integer skip = (Integer) ControllerOperations.getEventParameter("skip", Integer.class);

          // The returned string is JavaScript that fills the combobox, so it is sent as an eval
          // response rather than as markup.
          String data = getselectMappingMaintainerData(prefix, skip);
          addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));

        }
      }
    }));

    // Same Load protocol for the build-field combobox; the data method there lists all build
    // fields of the "bc" object at once.
    addEventHandler(new TemplateEventHandler(getWidget("selectProjectBuildField").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        {

          String prefix = (String) ControllerOperations.getEventParameter("prefix", String.class);
          Integer skip = (Integer) ControllerOperations.getEventParameter("skip", Integer.class);

          // Builds the JavaScript array of build fields and the update call, then has the client
          // evaluate it like the maintainer handler does.
          String data = getselectProjectBuildFieldData(prefix, skip);
          addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));

        }
      }
    }));
  }

  /**
   * Writes the whole section into builderContext in document order. The outer div, the two
   * combobox field pairs, the "anyBuild" child, the command field pair and a JavaScript block are
   * appended one after another, and every open tag is matched by a close tag further down.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // An "id" request parameter overrides the element id, defaulting to the component's full
    // labeled name for "selectProjectBuildFieldDiv". Registering it as the refresh element lets a
    // later refresh replace exactly this div.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectProjectBuildFieldDiv"));
    setRefreshElementId(id);
    // When tryRenderHidden reports that it rendered, nothing else is emitted. Returning before the
    // markup keeps the output from containing the element twice.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    // The "cn" attribute carries the component reference path, and the id goes through checkId and
    // HTML escaping. Every labeled element below follows this pattern.
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectProjectBuildFieldDiv"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectProjectBuildFieldDiv"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The maintainer field pair carries the jt-fieldset-required class; the build field and
    // command pairs further down do not.
    builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectMappingMaintainerLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectMappingMaintainerLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // The label's for attribute uses the same id rule as the maintainer combobox div below. An
    // "id" request parameter, if present, is used for both, so label and input stay linked.
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectMappingMaintainer")));
    builderContext.append("\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SelectBuildFieldAndCommand.Mapping_Maintainer", builderContext);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    // registerInputValue binds the current maintainer from "bc" to the posted parameter for
    // "selectMappingMaintainer". It returns the value to render, and the populator writes the
    // posted Entity back with setMaintainer when the form is submitted. "value" therefore drives
    // the _valueId, the placeholder choice and the displayed name below.
    final Entity value = (Entity) builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((TeamcityBuildConfMappingDTO) ((SelectBuildFieldAndCommand_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("bc")).getMaintainer(), new ValuePopulator() {
      public void populate(BoundValue v, ITemplateComponentProvider builderContext) {
        // The raw BoundValue is assigned to a typed variable so the posted value can be read as an
        // Entity.
        BoundValue<Entity> typedBoundValue = v;
        ((TeamcityBuildConfMappingDTO) ((SelectBuildFieldAndCommand_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("bc")).setMaintainer((Entity) typedBoundValue.getParameterValue(Entity.class));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectMappingMaintainer"), true), false);
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectMappingMaintainer"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectMappingMaintainer"))));
    builderContext.append("\"");
    // The tc-mapping-input class is given both as a real class and as customClass. _valueId on the
    // wrapper and valueId on the inner input carry the same converted id of the selected entity.
    builderContext.append(" class=\"combobox tc-mapping-input\" customClass=\"tc-mapping-input\" _valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"inputWrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    // Users without ADMIN_APP get a disabled maintainer input. This mirrors the access check in
    // the change handler, which guards the refresh of "info".
    if (!(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident()))) {
      builderContext.append(" disabled=\"true\"");
    }
    builderContext.append(" name=\"");
    // The input name is the posted parameter name that registerInputValue above reads back, so the
    // two calls must use the same labeled name "selectMappingMaintainer".
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectMappingMaintainer"))));
    builderContext.append("\"");
    builderContext.append(" autocomplete=\"off\"");
    builderContext.append(" class=\"");
    // With no maintainer, the "empty" class is set so the field is styled as a placeholder;
    // otherwise the class attribute is written but left empty.
    if (EntityOperations.equals(value, null)) {
      builderContext.append("empty");
    }
    builderContext.append("\" value=\"");
    // With no maintainer, the visible text is the localized "select_user" prompt, the same text
    // the Load data method puts first in the list. Otherwise the user is rendered with the
    // ME_VISIBLE_NAME_LOGIN style, again the same renderer used for the Load entries.
    builderContext.append(HtmlStringUtil.html(EntityOperations.equals(value, null) ? ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SelectBuildFieldAndCommand_TemplateController.select_user", builderContext) : new _FunctionTypes._return_P1_E0<String, Entity>() {
      public String invoke(Entity u) {
        return UserFilterService.RenderStyle.ME_VISIBLE_NAME_LOGIN.render(u);
      }
    }.invoke(value)));
    builderContext.append("\"");
    builderContext.append(" valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
    builderContext.append("\"");
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The arrow anchor is the combobox drop-down button and holds a non-breaking space so it is
    // not empty.
    builderContext.append("<a class=\"arrow\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SelectBuildFieldAndCommand.The_command_below_will_be_executed_and_the_field_will_be_filled_on_behalf_of_{0}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        {
          // The child gets a fresh parameter map holding the same "bc" object, so the child reads
          // the maintainer that the populator above writes.
          Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
          childTemplateParameters.put("bc", (TeamcityBuildConfMappingDTO) ((SelectBuildFieldAndCommand_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("bc"));
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            String childTemplateName = "info";
            // A child named "info" from the previous component tree is reused and only given the
            // new parameters. A new TeamcityUserMaintainer component is created only when none
            // exists, so an existing instance survives a re-render.
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
              childTemplateComponent = new TeamcityUserMaintainer_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            // Without a current component there is no parent to attach to, so the child is built
            // detached, with null controller, parent and name.
            childTemplateComponent = new TeamcityUserMaintainer_HtmlTemplateComponent(null, null, null, childTemplateParameters);
          }
          // The ref name "info" is the key that the change handler later uses in
          // getChildrenTemplateComponents, so it must not change independently of that lookup.
          childTemplateComponent.setRefName("info");
          TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent1 != null) {
            currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          // Rendering happens last, after the child is linked under its template name, so the
          // child's own output can resolve its place in the tree.
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        }
      }
    }});
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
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
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectProjectBuildFieldLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectProjectBuildFieldLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectProjectBuildField")));
    builderContext.append("\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SelectBuildFieldAndCommand.Build_Field", builderContext);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    // Same binding as the maintainer, for the build field: the rendered value comes from
    // getBuildField on "bc", and a posted Entity is written back with setBuildField.
    final Entity value1 = (Entity) builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((TeamcityBuildConfMappingDTO) ((SelectBuildFieldAndCommand_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("bc")).getBuildField(), new ValuePopulator() {
      public void populate(BoundValue v, ITemplateComponentProvider builderContext) {
        BoundValue<Entity> typedBoundValue = v;
        ((TeamcityBuildConfMappingDTO) ((SelectBuildFieldAndCommand_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("bc")).setBuildField((Entity) typedBoundValue.getParameterValue(Entity.class));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectProjectBuildField"), true), false);
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectProjectBuildField"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectProjectBuildField"))));
    builderContext.append("\"");
    builderContext.append(" class=\"combobox tc-mapping-input\" customClass=\"tc-mapping-input\" _valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value1)));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"inputWrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The build-field input has no permission check, unlike the maintainer input; it is always
    // editable.
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectProjectBuildField"))));
    builderContext.append("\"");
    builderContext.append(" autocomplete=\"off\"");
    builderContext.append(" class=\"");
    // An unset build field gets the "empty" class, matching the maintainer input's placeholder
    // styling.
    if (EntityOperations.equals(value1, null)) {
      builderContext.append("empty");
    }
    builderContext.append("\" value=\"");
    // An unset build field shows an empty string, with no localized prompt. A set one shows the
    // name of its "prototype" association, the same renderer that the build-field Load data uses.
    builderContext.append(HtmlStringUtil.html(EntityOperations.equals(value1, null) ? "" : new _FunctionTypes._return_P1_E0<String, Entity>() {
      public String invoke(Entity buildField) {
        return ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(buildField, "prototype"), "AbstractCustomFieldPrototype")).getNamePresentation(AssociationSemantics.getToOne(buildField, "prototype"));
      }
    }.invoke(value1)));
    builderContext.append("\"");
    builderContext.append(" valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value1)));
    builderContext.append("\"");
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a class=\"arrow\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Static localized help text; unlike the maintainer description it has no placeholder and
    // renders no child.
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SelectBuildFieldAndCommand._Select_a_field_of_build_type_in_the_YouTrack_project_to_which_TeamCity_build_number_should_be_set", builderContext);
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // The "anyBuild" child is rendered between the build-field pair and the command pair, outside
    // any description block. It gets its own parameter map holding the same "bc" object, so it
    // sees the build field chosen above.
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("bc", (TeamcityBuildConfMappingDTO) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bc"));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "anyBuild";
      // Reuse works as it does for "info": an existing "anyBuild" child keeps its instance and
      // only its parameters are replaced, and a new AnyBuildOption component is created only when
      // absent.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new AnyBuildOption_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      childTemplateComponent = new AnyBuildOption_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    // "anyBuild" is the key the build-field change handler uses to find this child and refresh it.
    childTemplateComponent.setRefName("anyBuild");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // Output goes into the same builderContext, so the child's markup lands at exactly this
    // position in the page.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commandLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commandLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // The label targets the command input id, which follows the same "id" parameter rule as the
    // input's own id below.
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("command")));
    builderContext.append("\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SelectBuildFieldAndCommand.Apply_Command", builderContext);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("command"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("command"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("command"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input tc-mapping-input command-query\"");
    builderContext.append(" type=\"text\" value=\"");
    // The command text is bound like the other fields, but as a String. registerInputValue returns
    // the current command from "bc" and the populator stores a posted value with setCommand. The
    // returned value is HTML-escaped before being placed in the value attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((TeamcityBuildConfMappingDTO) ((SelectBuildFieldAndCommand_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("bc")).getCommand(), new ValuePopulator() {
      public void populate(BoundValue v, ITemplateComponentProvider builderContext) {
        BoundValue<String> typedBoundValue = v;
        ((TeamcityBuildConfMappingDTO) ((SelectBuildFieldAndCommand_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("bc")).setCommand((String) typedBoundValue.getParameterValue(String.class));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("command"), true), false)));
    builderContext.append("\"");
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SelectBuildFieldAndCommand.Type_a_command_to_apply_to_issues_affected_by_the_build", builderContext);
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<br/>");
    builderContext.appendNewLine();

    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SelectBuildFieldAndCommand.You_can_use_the_{0}_variable_to_access_TeamCity_build_number", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        {

          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("insertBuild"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("insertBuild"))));
          builderContext.append("\"");
          builderContext.append(" href=\"javascript:void(0)\">");
          builderContext.append(HtmlStringUtil.html("${build}"));
          builderContext.append("</a>");
          builderContext.appendNewLine();

        }
      }
    }});
    // Closes the command description and then its field pair; the indentation decreases mirror the
    // increases made when those divs opened.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.appendNewLine();

    // HTML template component javascript snippet
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");

    builderContext.appendIndent();
    // Stores the client-side widget of the "command" input in
    // charisma.smartui.TeamcityMapping.commandInput. The widget id is written as an escaped
    // JavaScript string literal and looked up with cr.findGlobal.
    builderContext.append("charisma.smartui.TeamcityMapping.commandInput = cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "command"))));
    builderContext.append("\", []);");
    builderContext.appendNewLine();
    // HTML template component javascript snippet code end

    builderContext.endContentBlock();
    // Closes the outer div opened at the start, whose id was registered as the refresh element;
    // this is the last element written.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

  }

  /**
   * Builds the component tree without rendering, creating or reusing the "info" and "anyBuild"
   * children under their names and recursing into each. It must cover the same two children as
   * renderTemplate, because the change handlers look both up by name.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("bc", ((TeamcityBuildConfMappingDTO) ((SelectBuildFieldAndCommand_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("bc")));
    TemplateComponent childTemplateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      String childTemplateName = "info";
      // An existing child gets the new parameter map holding the current "bc"; a new one is
      // created only if none was left from the previous tree.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new TeamcityUserMaintainer_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // Without a current component the child is created with the parameters-only constructor, not
      // the four-argument one used in renderTemplate, and is not attached anywhere.
      childTemplateComponent = new TeamcityUserMaintainer_HtmlTemplateComponent(childTemplateParameters);
    }
    // Recurses into the child so its own subtree is registered before rendering.
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

    // Repeats the same steps for "anyBuild", with separately named variables, again passing the
    // same "bc" object.
    Map<String, Object> childTemplateParameters1 = new StringHashMap<Object>();
    childTemplateParameters1.put("bc", ((TeamcityBuildConfMappingDTO) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bc")));
    TemplateComponent childTemplateComponent1;
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      String childTemplateName = "anyBuild";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 != null) {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      } else {
        childTemplateComponent1 = new AnyBuildOption_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
      }
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    } else {
      childTemplateComponent1 = new AnyBuildOption_HtmlTemplateComponent(childTemplateParameters1);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);

  }

  /**
   * Produces the JavaScript that fills one page of the maintainer combobox from a server-side user
   * search on the typed prefix. Pages are 20 entries long. The result calls update on the client
   * widget with the entries and the paging figures.
   */
  public String getselectMappingMaintainerData(String prefix, Integer skip) {
    // A null prefix is searched as the empty string, so the first Load before any typing still
    // queries the user service.
    final Iterable<Entity> records = new _FunctionTypes._return_P1_E0<Iterable<Entity>, String>() {
      public Iterable<Entity> invoke(String prefix) {
        return ((UserFilterService) ServiceLocator.getBean("userFilterService")).search(prefix);
      }
    }.invoke((prefix == null ? "" : prefix));
    final boolean remote = true;
    final int step = 20;
    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);
    // The total is unknown before iterating, so size starts at Integer.MAX_VALUE. to and from are
    // derived from skip through FilterUtil with a page length of 20, and from is 20 below to.
    size.value = Integer.MAX_VALUE;
    to.value = FilterUtil.skip(skip, size.value, 20);
    from.value = FilterUtil.substract(to.value, 20);
    final String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("var a = [");
          boolean first = true;
          // When the localized "select_user" text is non-empty, an entry with an empty id, empty:
          // true and the "empty" style is put first. It is emitted on every page and is not
          // counted among the 20 records.
          String emptyValue = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SelectBuildFieldAndCommand_TemplateController.select_user", builderContext);
          if (emptyValue != null && emptyValue.length() > 0) {
            builderContext.append("{text: \"");
            builderContext.append(JsStringUtil.stringLiteral(emptyValue));
            builderContext.append("\", id: \"");
            builderContext.append("");
            builderContext.append("\", empty: true, styleClass: \"empty\"}");
            first = false;
          }
          // Uses the same ME_VISIBLE_NAME_LOGIN rendering as the input's visible value in
          // renderTemplate, so a chosen entry reads the same in the list and in the field.
          _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
            public String invoke(Entity u) {
              return UserFilterService.RenderStyle.ME_VISIBLE_NAME_LOGIN.render(u);
            }
          };
          int count = 0;
          // Skips from records and emits at most 20. A comma is written before each item except
          // the very first one in the array, including after the placeholder entry.
          final Iterator<Entity> iter = Sequence.fromIterable(QueryOperations.skip(records, from.value)).iterator();
          while (iter.hasNext() && count < 20) {
            count++;
            final Entity r = iter.next();
            if (!(first)) {
              builderContext.append(",");
            } else {
              first = false;
            }
            builderContext.append("{text: \"");
            builderContext.append(JsStringUtil.stringLiteral(renderer.invoke(r)));
            builderContext.append("\", id: \"");
            // Each id is the entity converted to a string by the typeConvertManager bean and then
            // escaped as a JavaScript literal; a posted selection is sent back to the server as
            // this id.
            builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
            builderContext.append("\", empty: false}");
          }
          // If records remain after the page, the total is still open and size becomes to.
          // Otherwise the total is now known. For example, with from 20 and only 7 records left,
          // count is 7, size and to become 27, and exactSize is true.
          if (iter.hasNext()) {
            size.value = to.value;
          } else {
            size.value = from.value + count;
            to.value = size.value;
            exactSize.value = true;
          }
          builderContext.append("];");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "selectMappingMaintainer"))));
          builderContext.append("\", []).update(a, ");
          builderContext.append(String.valueOf(size.value));
          builderContext.append(", ");
          builderContext.append(String.valueOf(from.value));
          builderContext.append(", ");
          builderContext.append(String.valueOf(to.value));
          builderContext.append(", ");
          // The fourth argument is true when size is below 20. After the exact case above it is
          // false, since 27 is not below 20; with 7 records in all it would be true.
          builderContext.append(Boolean.toString(size.value < 20));
          builderContext.append(", ");
          builderContext.append(String.valueOf(20));
          builderContext.append(", ");
          builderContext.append(Boolean.toString(exactSize.value));
          builderContext.append(")");
          builderContext.append(";");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }
    }, false, this);
    return data;
  }

  /**
   * Produces the JavaScript that fills the build-field combobox with every build field returned by
   * getBuildFields on the "bc" object, in a single page. Only the array is passed to update, with
   * no paging figures.
   */
  public String getselectProjectBuildFieldData(String prefix, Integer skip) {
    final Iterable<Entity> records = ((TeamcityBuildConfMappingDTO) this.getTemplateParameters().get("bc")).getBuildFields();
    final boolean remote = false;
    final int step = 20;
    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);
    // The whole list is one page: size is the record count from QueryOperations.getSize, from is 0
    // and to equals size.
    size.value = QueryOperations.getSize(records);
    to.value = size.value;
    from.value = 0;
    final String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("var a = [");
          boolean first = true;
          // Each entry's text is the name of the field's "prototype" association, the same text
          // renderTemplate shows in the build-field input.
          _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
            public String invoke(Entity buildField) {
              return ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(buildField, "prototype"), "AbstractCustomFieldPrototype")).getNamePresentation(AssociationSemantics.getToOne(buildField, "prototype"));
            }
          };
          int count = 0;
          final Iterator<Entity> iter = Sequence.fromIterable(QueryOperations.skip(records, from.value)).iterator();
          // The loop stops after to items. Since to equals the full size, all records are emitted;
          // for 3 build fields count ends at 3.
          while (iter.hasNext() && count < to.value) {
            count++;
            final Entity r = iter.next();
            if (!(first)) {
              builderContext.append(",");
            } else {
              first = false;
            }
            builderContext.append("{text: \"");
            builderContext.append(JsStringUtil.stringLiteral(renderer.invoke(r)));
            builderContext.append("\", id: \"");
            builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
            builderContext.append("\", empty: false}");
          }
          // With every record consumed, the else branch normally runs and sets size to 0 + count,
          // 3 in the example. These figures are not written into the update call below.
          if (iter.hasNext()) {
            size.value = to.value;
          } else {
            size.value = from.value + count;
            to.value = size.value;
            exactSize.value = true;
          }
          builderContext.append("];");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "selectProjectBuildField"))));
          // Calls update with just the array, unlike the maintainer data, which also passes size,
          // from, to, the below-20 flag, the step and exactSize.
          builderContext.append("\", []).update(a)");
          builderContext.append(";");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }
    }, false, this);
    return data;
  }
}
