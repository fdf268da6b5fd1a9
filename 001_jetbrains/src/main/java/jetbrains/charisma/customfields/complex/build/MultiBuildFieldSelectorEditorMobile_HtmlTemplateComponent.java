/*
 * Renders a mobile multi-select editor for a build custom field and handles its change event.
 * onEnter must run before rendering: it resolves the field wrapper for the "issue" and "cf"
 * parameters through the request's data holder. It also registers a callback that highlights the
 * select with a message. renderTemplate writes an empty span when the field is not writable.
 * Otherwise it writes a select listing the wrapper's possible values sorted by ordinal, with the
 * entries of the wrapper's fake value preselected, and submitted choices are written back into
 * that fake value. On change, the current transient session is flushed and the client is told to
 * run a property-change script.
 */
package jetbrains.charisma.customfields.complex.build;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.customfields.complex.common.MultiBundleFieldWrapper;
import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.bl.HtmlSelectComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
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

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class MultiBuildFieldSelectorEditorMobile_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Set in onEnter and read by renderTemplate, the value populator, the change handler's closure
   * and the highlight callback; it is null before onEnter runs.
   */
  private MultiBundleFieldWrapper wrapper;

  public MultiBuildFieldSelectorEditorMobile_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public MultiBuildFieldSelectorEditorMobile_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public MultiBuildFieldSelectorEditorMobile_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public MultiBuildFieldSelectorEditorMobile_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public MultiBuildFieldSelectorEditorMobile_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "MultiBuildFieldSelectorEditorMobile", templateParameters);
  }

  public MultiBuildFieldSelectorEditorMobile_HtmlTemplateComponent() {
    super(null, null, "MultiBuildFieldSelectorEditorMobile");
  }

  protected void initEventHandlers() {
    // Bound to the change event of the "valueSelector" widget; the last closure reports the
    // wrapper's write access, the same check that decides whether the select is rendered at all.
    addEventHandler(new TemplateEventHandler(getWidget("valueSelector").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The flush comes first, so the eval response below is only queued once the flush has
        // returned without throwing.
        DnqUtils.getCurrentTransientSession().flush();

        // The generated script is sent as an eval command that calls
        // youtrack.mobile.Mobile.propertyChange() on the client.
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("youtrack.mobile.Mobile.propertyChange();");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, MultiBuildFieldSelectorEditorMobile_HtmlTemplateComponent.this)));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return wrapper.isWriteAccessible();
      }
    }));
  }

  protected void onEnter() {
    // The wrapper comes from the custom field type of the "cf" entity, applied to the "issue" and
    // "cf" parameters; both must be Entity values or the casts fail.
    wrapper = (MultiBundleFieldWrapper)((IssueRequestDataHolder)IssueRequestDataHolder.get()).getCustomFieldType(((Entity)getTemplateParameters().get("cf"))).getFieldWrapper(((Entity)getTemplateParameters().get("issue")), ((Entity)getTemplateParameters().get("cf")));
    // A final alias of this lets the anonymous callback reach this component's widgets.
    final MultiBuildFieldSelectorEditorMobile_HtmlTemplateComponent it = this;
    wrapper.registerCallback(new _FunctionTypes._void_P1_E0<String>() {
      public void invoke(String message) {
        // Each message from the wrapper becomes a highlight command for the select widget, added
        // through addCommandResponseSafe.
        Widget.addCommandResponseSafe(it.getWidget(ParameterUtil.getParameterString("valueSelector")), HtmlSelectComponent.highlight(it.getWidget(ParameterUtil.getParameterString("valueSelector")).getWidgetId(), message));
      }
    });
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // For read-only users only the empty span is written, so no input value is registered and no
    // select is posted.
    if (wrapper.isWriteAccessible()) {

      // Registers the select's labeled input name, bound to the wrapper's fake value. The returned
      // value drives option preselection, and the populator later converts the submitted
      // parameters to entities and stores them with setFakeValue.
      Iterable<Entity> __selectedOption = (Iterable<Entity>)builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(wrapper.getFakeValue(), new ValuePopulator() {
        public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
          BoundValue<Iterable<Entity>> __bv = (BoundValue<Iterable<Entity>>)_bv;
          wrapper.setFakeValue((Iterable<Entity> ) __bv.getParameterValues(Entity.class));
        }
      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valueSelector"), true), false);

      // Option labels are each entity's "name" property.
      _FunctionTypes._return_P1_E0<? extends String, ? super Entity> __optionText = new _FunctionTypes._return_P1_E0<String, Entity>() {
        public String invoke(Entity it) {
          return (String)PrimitiveAssociationSemantics.get(it, "name", String.class, null);
        }
      };

      builderContext.appendIndent();
      builderContext.append("<select");
      builderContext.append(" name=\"");
      // The name and the id are both derived from the labeled input name of "valueSelector"; the
      // id passes through checkId before being escaped.
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valueSelector"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("valueSelector"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valueSelector"))));
      builderContext.append("\"");
      // The "multiple" attribute below lets several builds be chosen; data-role "none" is written
      // as a plain attribute on the select.
      builderContext.append(" class=\"jt-input jt-input multi m-select\"");
      builderContext.append(" data-role=\"none\"");
      builderContext.append(" multiple=\"multiple\">");
      // A null text means no empty option; otherwise an option with an empty value string is
      // written first.
      String emptyOptionText = wrapper.getEmptyElementText();
      if (emptyOptionText != null) {
        builderContext.appendIndent();
        builderContext.append("<option value=\"\">");
        builderContext.append(HtmlStringUtil.html(emptyOptionText));
        builderContext.append("</option>");
        builderContext.appendNewLine();
      }
      // Possible values are queried as "Field" entities and sorted by the "ordinal" property, with
      // the flag true for ascending order.
      for (Entity __currentOption : QueryOperations.query(((MultiBuildFieldSelectorEditorMobile_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).wrapper.getPossibleValues(), "Field", new SortByProperty(null, "ordinal", true))) {
        builderContext.appendIndent();
        builderContext.append("<option");
        // An option is preselected only if its entity is contained in the bound selection.
        if (QueryOperations.contains(__selectedOption, __currentOption)) {
          builderContext.append(" selected=\"selected\"");
        }
        builderContext.append(" value=\"");
        // The option value is the entity's string form from the type converter, HTML-escaped.
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(__currentOption)));
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html(__optionText.invoke(__currentOption)));
        builderContext.append("</option>");
        builderContext.appendNewLine();
      }
      builderContext.append("</select>");
      builderContext.appendNewLine();
    }
    // Balances the indent increase made after the opening span, in both the writable and read-only
    // branches.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</span>");
    builderContext.appendNewLine();
  }
}
