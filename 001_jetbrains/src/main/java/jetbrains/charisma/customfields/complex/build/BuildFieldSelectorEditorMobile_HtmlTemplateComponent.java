/*
 * Renders a mobile select box for choosing a build value of an issue custom field, and reacts when
 * that choice changes. onEnter resolves the field wrapper from the "cf" and "issue" template
 * parameters and stores it in a field that both the change handler and renderTemplate read, so it
 * must run before them. Rendering binds the posted select value to the wrapper's fake value and
 * lists the wrapper's possible values as options. On a change event the transient session is
 * flushed and the page is told to run the mobile property-change script.
 */
package jetbrains.charisma.customfields.complex.build;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.customfields.complex.common.SingleBundleFieldWrapper;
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

public class BuildFieldSelectorEditorMobile_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Set by onEnter and null before that, so the write-access checks in the handler and in
   * renderTemplate depend on onEnter having run.
   */
  private SingleBundleFieldWrapper wrapper;

  public BuildFieldSelectorEditorMobile_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public BuildFieldSelectorEditorMobile_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public BuildFieldSelectorEditorMobile_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public BuildFieldSelectorEditorMobile_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public BuildFieldSelectorEditorMobile_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "BuildFieldSelectorEditorMobile", templateParameters);
  }

  public BuildFieldSelectorEditorMobile_HtmlTemplateComponent() {
    super(null, null, "BuildFieldSelectorEditorMobile");
  }

  protected void initEventHandlers() {

    // Listens for the change event of the valueSelector widget; the second function is the action,
    // and the third supplies wrapper.isWriteAccessible() to the handler.
    addEventHandler(new TemplateEventHandler(getWidget("valueSelector").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {

        // Flushing the current transient session commits pending entity changes before the client
        // script is queued.
        DnqUtils.getCurrentTransientSession().flush();


        // The response is a JavaScript eval whose body, built through ContentBuilder with this
        // component as context, calls youtrack.mobile.Mobile.propertyChange().
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("youtrack.mobile.Mobile.propertyChange();");
            builderContext.appendNewLine();
            builderContext.appendNewLine();

          }
        }, false, BuildFieldSelectorEditorMobile_HtmlTemplateComponent.this)));



      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {

        return wrapper.isWriteAccessible();

      }
    }));
  }

  protected void onEnter() {


    // The field type comes from the request-scoped IssueRequestDataHolder for the "cf" entity, and
    // it builds the wrapper for that field on the "issue" entity; the cast requires a
    // SingleBundleFieldWrapper.
    wrapper = (SingleBundleFieldWrapper) IssueRequestDataHolder.get().getCustomFieldType((Entity) getTemplateParameters().get("cf")).
      getFieldWrapper((Entity)getTemplateParameters().get("issue"), (Entity)getTemplateParameters().get("cf"));


    // Captures this for the anonymous callback, which needs the component to find its widget.
    final BuildFieldSelectorEditorMobile_HtmlTemplateComponent it = this;
    // Each message from the wrapper becomes a highlight command on the valueSelector widget
    // carrying the message text, added through Widget.addCommandResponseSafe.
    wrapper.registerCallback(new _FunctionTypes._void_P1_E0<String>() {
      public void invoke(String message) {
        Widget.addCommandResponseSafe(it.getWidget(ParameterUtil.getParameterString("valueSelector", new Object[0])), HtmlSelectComponent.highlight(it.getWidget(ParameterUtil.getParameterString("valueSelector", new Object[0])).getWidgetId(), message));
      }
    });
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {

    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // Without write access only the empty span is written, and no select or bound input is
    // registered.
    if (wrapper.isWriteAccessible()) {
      // Registers the select's input under its full labeled name, with the wrapper's fake value as
      // the current value; on submit, the populator reads the parameter as an Entity and writes it
      // back with setFakeValue. The returned entity is later compared with each option to mark the
      // selected one.
      final Entity selectedOption = (Entity) builderContext.getCurrentTemplateComponent().registerInputValue(
        BoundValue.create(wrapper.getFakeValue(), new ValuePopulator() {
          public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
            BoundValue<Entity> typedBoundValue = boundValue;
            BuildFieldSelectorEditorMobile_HtmlTemplateComponent.this.wrapper.setFakeValue((Entity) typedBoundValue.getParameterValue(Entity.class));
          }
        }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valueSelector"), true, new Object[0]), false);
      // The option label is the entity's "name" property, read as a String.
      _FunctionTypes._return_P1_E0<? extends String, ? super Entity> optionText = new _FunctionTypes._return_P1_E0<String, Entity>() {
        public String invoke(Entity it) {
          return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, null);
        }
      };


      builderContext.appendIndent();
      builderContext.append("<select");
      builderContext.append(" name=\"");
      { // prepareTextBlock

        builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valueSelector"), new Object[0])));
      }
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      // The cn attribute carries the widget's ref path, and the id passes through checkId with the
      // full labeled input name.
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("valueSelector"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      { // prepareTextBlock

        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valueSelector")})));
      }
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input jt-input m-select\"");
      builderContext.append(" data-role=\"none\"");
      builderContext.append(">");

      { // prepareTextBlock

        // A blank option with an empty value is written only when the wrapper supplies
        // empty-element text; a null text means there is no blank choice.
        String emptyOptionText = wrapper.getEmptyElementText();
        if (emptyOptionText != null) {
          builderContext.appendIndent();
          builderContext.append("<option value=\"\">");
          builderContext.append(HtmlStringUtil.html(emptyOptionText));
          builderContext.append("</option>");
          builderContext.appendNewLine();
        }
      }

      { // prepareTextBlock

        // The options are the wrapper's possible values sorted by their "ordinal" property; the
        // cast of the current component reads the same wrapper field.
        for (Iterator iterator = QueryOperations.query(((BuildFieldSelectorEditorMobile_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).wrapper.getPossibleValues(), "Field", new SortByProperty(null, "ordinal", true)).iterator(); iterator.hasNext();) {
          Entity currentOption = (Entity) iterator.next();
          builderContext.appendIndent();
          builderContext.append("<option");
          // An option is marked selected only when areEqual finds it equal to the bound entity
          // returned by registerInputValue.
          if (areEqual(currentOption, selectedOption)) {
            builderContext.append(" selected=\"selected\"");
          }
          builderContext.append(" value=\"");
          // The option value is the entity turned into a string by the typeConvertManager bean and
          // escaped for the attribute.
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(currentOption)));
          builderContext.append("\">");
          builderContext.append(HtmlStringUtil.html(optionText.invoke(currentOption)));
          builderContext.append("</option>");
          builderContext.appendNewLine();
        }
      }
      builderContext.append("</select>");
      builderContext.appendNewLine();
    }

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</span>");
    builderContext.appendNewLine();
  }

  // null-safe equality
  private static boolean areEqual(Object a, Object b) {
    // Examples: (null, null) gives true through a == b; (null, x) gives false; (x, y) defers to
    // x.equals(y).
    return a != null ? a.equals(b) : a == b;
  }
}
