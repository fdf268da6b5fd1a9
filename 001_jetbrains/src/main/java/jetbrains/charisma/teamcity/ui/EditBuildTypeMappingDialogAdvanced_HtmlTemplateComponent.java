/*
 * Renders the "advanced" part of a build-type mapping edit dialog. The part is a checkbox bound to
 * the accessRestricted flag of the mapping DTO. Only while that flag is true, it also shows a
 * multi-select combobox of root user groups bound to the DTO's visibleForGroups list.
 * renderTemplate and the event handlers all read the DTO from the template parameter "bc". They
 * register BoundValue populators that write posted form values back into that DTO. Clicking the
 * checkbox re-renders the component. The "groups" load event sends JavaScript that fills the
 * client-side combobox with every root group and the currently selected group ids.
 */
package jetbrains.charisma.teamcity.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.List;
import java.util.Map;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.security.UserGroupRootImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.InlineClassIdMap;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component for the "EditBuildTypeMappingDialogAdvanced" template. The constructors only
 * forward to TemplateComponent, differing in which of action controller, parent, template name and
 * parameters they pass and which they leave null.
 */
public class EditBuildTypeMappingDialogAdvanced_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Nested use: no action controller, and the caller supplies the parent and the template name.
   */
  public EditBuildTypeMappingDialogAdvanced_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public EditBuildTypeMappingDialogAdvanced_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Top-level use driven by an action controller, with no parent component.
   */
  public EditBuildTypeMappingDialogAdvanced_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public EditBuildTypeMappingDialogAdvanced_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Uses the fixed template name "EditBuildTypeMappingDialogAdvanced" with no controller and no
   * parent.
   */
  public EditBuildTypeMappingDialogAdvanced_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EditBuildTypeMappingDialogAdvanced", templateParameters);
  }

  /**
   * Same as the map constructor but without template parameters. The no-argument factory method
   * relies on this.
   */
  public EditBuildTypeMappingDialogAdvanced_HtmlTemplateComponent() {
    super(null, null, "EditBuildTypeMappingDialogAdvanced");
  }

  /**
   * Registers two handlers whose event names come from the widgets "accessRestricted" and
   * "groups". These names must match the cn ref paths that renderTemplate emits for the checkbox
   * and the combobox input.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("accessRestricted").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Re-renders the whole component in response to a click. This is how the group section,
        // which renderTemplate emits only while getAccessRestricted() is true, appears or
        // disappears after the checkbox changes.
        Widget.addCommandResponseSafe(EditBuildTypeMappingDialogAdvanced_HtmlTemplateComponent.this, HtmlTemplate.refresh(EditBuildTypeMappingDialogAdvanced_HtmlTemplateComponent.this));
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("groups").getEventName("load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Builds a script of the form cr.findGlobal("<groups widget id>", []).update([{name:
        // "...", id: "..."}, ...], ["<selected id>", ...]); and sends it to the client as an eval
        // response.
        EditBuildTypeMappingDialogAdvanced_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            // The widget id is escaped with JsStringUtil.stringLiteral so it can sit inside the
            // double quotes written around it.
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "groups"))));
            builderContext.append("\", []).update([");
            // first keeps the comma out of the position before the first object. Two root groups
            // therefore yield {...},{...} with exactly one separator.
            boolean first = true;
            _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
              public String invoke(Entity ug) {
                // Reads the group's "name" property, passing the localized all-users group name as
                // the default value argument.
                return (String) PrimitiveAssociationSemantics.get(ug, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
              }
            };
            // Each root group becomes one object. Its id is the typeConvertManager string form of
            // the entity. The selected ids below and the _id attributes in renderTemplate use the
            // same form, so the client can match them.
            for (Entity r : Sequence.fromIterable(UserGroupRootImpl.getRootGroups())) {
              String v = renderer.invoke(r);
              if (!first) {
                builderContext.append(",");
              } else {
                first = false;
              }
              builderContext.append("{name: \"");
              builderContext.append(JsStringUtil.stringLiteral(v));
              builderContext.append("\", id: \"");
              builderContext.append(JsStringUtil.stringLiteral(TypeConvertManager.class.cast(ServiceLocator.getBean("typeConvertManager")).toString(r)));
              builderContext.append("\"}");
            }
            builderContext.append("], [");
            boolean firstGroup = true;
            // Registers visibleForGroups as an input value tied to the posted "groups" parameter.
            // The populator turns the posted values into Entity objects and stores them back on
            // the DTO. Whatever iterable registerInputValue returns is walked to emit the selected
            // ids.
            for (Object r : Sequence.fromIterable(InputUtil.toSequence((Iterable) builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.<List<Entity>>create(((TeamcityBuildConfMappingDTO) EditBuildTypeMappingDialogAdvanced_HtmlTemplateComponent.this.getTemplateParameters().get("bc")).getVisibleForGroups(), new ValuePopulator() {
              public void populate(BoundValue bv, ITemplateComponentProvider builderContext) {
                BoundValue<List<? extends Entity>> typedValue = bv;
                ((TeamcityBuildConfMappingDTO) EditBuildTypeMappingDialogAdvanced_HtmlTemplateComponent.this.getTemplateParameters().get("bc")).setVisibleForGroups((List<Entity>) typedValue.getParameterValues(Entity.class));
              }
            }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groups"), true), true)))) {
              // Same comma handling as for the group objects, tracked with a separate flag because
              // the two arrays are independent.
              if (!firstGroup) {
                builderContext.append(",");
              } else {
                firstGroup = false;
              }
              builderContext.append("\"");
              builderContext.append(JsStringUtil.stringLiteral(TypeConvertManager.class.cast(ServiceLocator.getBean("typeConvertManager")).toString(r)));
              builderContext.append("\"");
            }
            // Closes the selected-id array and the update call. The result stays valid when either
            // array is empty, e.g. update([], []);.
            builderContext.append("]);");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, EditBuildTypeMappingDialogAdvanced_HtmlTemplateComponent.this)));
      }
    }));
  }

  /**
   * Writes the HTML for the section. The outer div's id is derived from the input name "advanced",
   * and the same id is also set as the refresh element id.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("advanced"));
    // Stores the id that the outer div also receives, so the component's refresh element and its
    // rendered root share one id.
    setRefreshElementId(id);
    // When tryRenderHidden reports true, the method returns before writing any markup of its own.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // The cn attribute carries the ref path that links this element to a widget name. Every
    // interactive element below follows the same pattern.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("advanced"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("advanced"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    // The checkbox's name is the posted parameter name for "accessRestricted". This is the same
    // parameter that the bound value below reads from.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("accessRestricted"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("accessRestricted"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("accessRestricted"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // The checkbox is checked when InputUtil.toBoolean of the registered value is true. The
    // binding starts from the DTO's accessRestricted, and its populator converts the posted
    // parameter to a boolean and sets it on the DTO.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((TeamcityBuildConfMappingDTO) ((EditBuildTypeMappingDialogAdvanced_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("bc")).getAccessRestricted(), new ValuePopulator() {
      public void populate(BoundValue bv, ITemplateComponentProvider builderContext) {
        BoundValue<java.lang.Boolean> typedValue = bv;
        ((TeamcityBuildConfMappingDTO) ((EditBuildTypeMappingDialogAdvanced_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("bc")).setAccessRestricted((Boolean) typedValue.getParameterValue(boolean.class));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("accessRestricted"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("accessRestrictedLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("accessRestrictedLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // Points the label at the checkbox by deriving the id from the same "accessRestricted" input
    // name.
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("accessRestricted")));
    builderContext.append("\">");
    // The localized label text is written straight into the builder rather than returned as a
    // string.
    Localizer.class.cast(ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditBuildTypeMappingDialogAdvanced.Restrict_Access", builderContext);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // Reads the flag from the DTO itself, not from the bound value. The group combobox and its
    // description are emitted only when it is true.
    if (((TeamcityBuildConfMappingDTO) ((EditBuildTypeMappingDialogAdvanced_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("bc")).getAccessRestricted()) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("nullLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nullLabel"))));
      builderContext.append("\"");
      builderContext.append(">");
      Localizer.class.cast(ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditBuildTypeMappingDialogAdvanced.Visible_for_Groups", builderContext);
      builderContext.append("</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"combobox multi ");
      // Adds a second CSS class looked up in InlineClassIdMap under a fixed key, next to "combobox
      // multi".
      builderContext.append(InlineClassIdMap.getInstance().getId("EditBuildTypeMappingDialogAdvanced_abvyad_c0a0a1a0a0a1a0a0a0"));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"inputWrapper\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // The combobox text input carries only the cn, template-parameter and id attributes. The
      // selectable items follow in the list below it.
      builderContext.append("<input");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("groups"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groups"))));
      builderContext.append("\"");
      builderContext.append("/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"contentWrapper\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<ul class=\"comboboxList\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // hasOptions stays false only when getRootGroups() yields nothing. In that case a single
      // placeholder item is written after the loop.
      boolean hasOptions = false;
      // Produces the same display name as the renderer in the "groups" load handler, so the
      // server-rendered list and the script-filled list show identical names.
      _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
        public String invoke(Entity ug) {
          return (String) PrimitiveAssociationSemantics.get(ug, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
        }
      };
      for (Entity r : Sequence.fromIterable(UserGroupRootImpl.getRootGroups())) {
        hasOptions = true;
        String v = renderer.invoke(r);
        // c becomes "checked" when the bound selection contains group r, and "unchecked"
        // otherwise. The binding is created inside the loop, once per group, with the same getter,
        // populator and "groups" parameter as in the load handler.
        String c = QueryOperations.contains(InputUtil.toSequence((Iterable) builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.<List<Entity>>create(((TeamcityBuildConfMappingDTO) ((EditBuildTypeMappingDialogAdvanced_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("bc")).getVisibleForGroups(), new ValuePopulator() {
          public void populate(BoundValue bv, ITemplateComponentProvider builderContext) {
            BoundValue<List<? extends Entity>> typedValue = bv;
            ((TeamcityBuildConfMappingDTO) ((EditBuildTypeMappingDialogAdvanced_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("bc")).setVisibleForGroups((List<Entity>) typedValue.getParameterValues(Entity.class));
          }
        }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groups"), true), true)), r) ? "checked" : "unchecked";
        builderContext.appendIndent();
        builderContext.append("<li _id=\"");
        // The item id is the typeConvertManager string form of the group, HTML-escaped for the
        // attribute. It matches the ids sent in the update script.
        builderContext.append(HtmlStringUtil.html(TypeConvertManager.class.cast(ServiceLocator.getBean("typeConvertManager")).toString(r)));
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<span class=\"checkbox ");
        // The checked or unchecked word becomes a CSS class on the span, so the checkbox look is
        // driven by styling rather than by an input element.
        builderContext.append(c);
        builderContext.append("\">&nbsp;</span>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<span>");
        // The group name is HTML-escaped because it is user data placed inside element content.
        builderContext.append(HtmlStringUtil.html(v));
        builderContext.append("</span>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</li>");
        builderContext.appendNewLine();
      }
      if (!hasOptions) {
        builderContext.appendIndent();
        // Placeholder item with the fixed _id "nomatch". Its text is already entity-escaped, so it
        // displays with angle brackets.
        builderContext.append("<li _id=\"nomatch\">&lt;empty list&gt;</li>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</ul>");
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
      builderContext.append("<div class=\"jt-fieldset-descr\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // Localized note stating that with no group selected, the TeamCity Changes tab is visible to
      // all users.
      Localizer.class.cast(ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditBuildTypeMappingDialogAdvanced._If_no_group_is_selected_then_the_TeamCity_Changes_tab_will_be_visible_to_all_users", builderContext);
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
    // Closes the outer "advanced" div. This runs whether or not the group section was written, so
    // the markup stays balanced.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
