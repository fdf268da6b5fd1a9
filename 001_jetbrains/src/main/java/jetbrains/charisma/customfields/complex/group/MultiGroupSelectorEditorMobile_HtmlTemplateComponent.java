/*
 * Renders a mobile editor for a multi-valued group custom field. onEnter gets the field wrapper
 * for the "cf" and "issue" template parameters and loads all user groups. renderTemplate then
 * writes a wrapping div with one of two contents. If the wrapper allows writing, it is a
 * multi-select of every group, with the current groups pre-selected and the posted choice bound
 * back into the wrapper. Otherwise it is a read-only list of names. A change handler flushes the
 * transient session and tells the mobile client to refresh, and both it and rendering use fields
 * that only onEnter assigns.
 */
package jetbrains.charisma.customfields.complex.group;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class MultiGroupSelectorEditorMobile_HtmlTemplateComponent extends TemplateComponent {
  /**
   * All UserGroup entities sorted by name ascending; filled in onEnter and used for the
   * options.
   */
  private Iterable<Entity> ug;
  /**
   * Wrapper for the "cf" field on the "issue" entity. It supplies the current groups and the
   * write-access check, and receives the groups that are posted back.
   */
  private MultiGroupFieldWrapper wrapper;

  public MultiGroupSelectorEditorMobile_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public MultiGroupSelectorEditorMobile_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public MultiGroupSelectorEditorMobile_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public MultiGroupSelectorEditorMobile_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Uses the fixed template name "MultiGroupSelectorEditorMobile" with no controller and no
   * parent, as the no-argument constructor below does without parameters.
   */
  public MultiGroupSelectorEditorMobile_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "MultiGroupSelectorEditorMobile", templateParameters);
  }

  public MultiGroupSelectorEditorMobile_HtmlTemplateComponent() {
    super(null, null, "MultiGroupSelectorEditorMobile");
  }

  /**
   * Registers one handler for the "change" event of the "multiGroupSelector" widget. The second
   * closure passes the wrapper's write access as the handler's condition, the same test that
   * decides whether the select is rendered at all.
   */
  protected void initEventHandlers() {
    // On selection change, flush the session and tell the mobile client the property changed
    addEventHandler(new TemplateEventHandler(MultiGroupSelectorEditorMobile_HtmlTemplateComponent.this.getWidget("multiGroupSelector").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Pushes pending changes in the current transient session to the store before the client
        // is asked to react.
        DnqUtils.getCurrentTransientSession().flush();
        // The eval response carries the single script call; the indents and blank lines only pad
        // the generated text.
        MultiGroupSelectorEditorMobile_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("youtrack.mobile.Mobile.propertyChange();");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, MultiGroupSelectorEditorMobile_HtmlTemplateComponent.this)));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return MultiGroupSelectorEditorMobile_HtmlTemplateComponent.this.wrapper.isWriteAccessible();
      }
    }));
  }

  protected void onEnter() {
    // Both parameters must be Entity values, and the cast requires the field's type to return a
    // MultiGroupFieldWrapper for this issue and field.
    this.wrapper = ((MultiGroupFieldWrapper) IssueRequestDataHolder.get().getCustomFieldType((Entity) getTemplateParameters().get("cf")).getFieldWrapper((Entity) getTemplateParameters().get("issue"), (Entity) getTemplateParameters().get("cf")));
    this.ug = QueryOperations.query(QueryOperations.queryGetAll("UserGroup"), "UserGroup", new SortByProperty(null, "name", true));
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id is taken from the "id" parameter under the full input name of "gEC" and
    // registered as the refresh target. If tryRenderHidden reports that it handled the output,
    // nothing more is written.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("gEC")});
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("gEC"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("gEC")})));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    if (this.wrapper.isWriteAccessible()) {
      // Binds the current groups to the posted "multiGroupSelector" parameter. On submit, the
      // populator reads the posted values as entities and stores them with wrapper.setValue. The
      // returned current value is used below to mark the selected options.
      final Iterable<Entity> selectedOptions = (Iterable<Entity>) builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(this.wrapper.getValue(), new ValuePopulator() {
        public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
          BoundValue<Iterable<Entity>> groupsValue = (BoundValue<Iterable<Entity>>) boundValue;
          MultiGroupSelectorEditorMobile_HtmlTemplateComponent.this.wrapper.setValue((Iterable<Entity>) groupsValue.getParameterValues(Entity.class));
        }
      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("multiGroupSelector"), true), false);
      // Option label is the group's "name", with getAllUsersGroupNameInLocale() passed as the
      // default to the property read.
      _FunctionTypes._return_P1_E0<? extends String, ? super Entity> optionText = new _FunctionTypes._return_P1_E0<String, Entity>() {
        public String invoke(Entity ug) {
          return (String) PrimitiveAssociationSemantics.get(ug, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
        }
      };
      builderContext.appendIndent();
      builderContext.append("<select");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("multiGroupSelector"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("multiGroupSelector"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("multiGroupSelector")})));
      builderContext.append("\"");
      // data-role="none" keeps jQuery Mobile from restyling the select, and "multiple" lets
      // several groups be chosen at once.
      builderContext.append(" class=\"jt-input jt-input m-select multi\"");
      builderContext.append(" data-role=\"none\"");
      builderContext.append(" multiple=\"multiple\">");
      // Every group from onEnter becomes one option, and an option is marked selected only when
      // the bound value contains it. For example, with groups A, B and C and a value of {B}, only
      // B's option is selected.
      for (Entity currentOption : this.ug) {
        builderContext.appendIndent();
        builderContext.append("<option");
        if (QueryOperations.contains(selectedOptions, currentOption)) {
          builderContext.append(" selected=\"selected\"");
        }
        builderContext.append(" value=\"");
        // The option value is the entity's string form from the "typeConvertManager" bean. The
        // populator turns these posted strings back into entities.
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(currentOption)));
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html(optionText.invoke(currentOption)));
        builderContext.append("</option>");
        builderContext.appendNewLine();
      }
      builderContext.append("</select>");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" class=\"m-stat-property-value\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Read-only view listing each current group's name with ", " appended, using the same name
      // default as the options. An empty value leaves the span with no text.
      for (Entity group : (Iterable<Entity>) this.wrapper.getValue()) {
        builderContext.appendIndent();
        builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(group, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale()) + ", "));
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</span>");
      builderContext.appendNewLine();
    }
    // Undoes the indent added after the opening div, so the closing tag lines up with it.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
