/*
 * Renders a mobile editor for one user-valued custom field of an issue: a select of candidate
 * users when the field is writable, otherwise a read-only span with the current user's visible
 * name. onEnter looks up the field wrapper from the "cf" and "issue" template parameters and
 * registers a callback that highlights the select with a message. renderTemplate and update both
 * use that wrapper, so onEnter must run before either of them. A "methodCall_update" event passes
 * a user entity to update, which stores it through the wrapper and sends back a script that
 * signals a property change.
 */
package jetbrains.charisma.customfields.complex.user;

import java.util.Map;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.bl.HtmlSelectComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class SingleUserSelectorEditorMobile_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Assigned in onEnter and null until then, so renderTemplate and update depend on onEnter having
   * run first.
   */
  private SingleUserFieldWrapper wrapper;

  public SingleUserSelectorEditorMobile_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SingleUserSelectorEditorMobile_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SingleUserSelectorEditorMobile_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SingleUserSelectorEditorMobile_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Uses the template name "SingleUserSelectorEditorMobile" with no action controller and no
   * parent; the no-argument constructor below does the same without template parameters.
   */
  public SingleUserSelectorEditorMobile_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SingleUserSelectorEditorMobile", templateParameters);
  }

  public SingleUserSelectorEditorMobile_HtmlTemplateComponent() {
    super(null, null, "SingleUserSelectorEditorMobile");
  }

  @Override
  protected void initEventHandlers() {
    // The request parameter "__param__user" is converted to an Entity and handed to update, which
    // ignores it when the field is not writable.
    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_update")) {
      public void handle() {
        SingleUserSelectorEditorMobile_HtmlTemplateComponent.this.update((Entity)ControllerOperations.getEventParameter("__param__user", Entity.class));
      }
    });
  }

  @Override
  protected void onEnter() {
    // The wrapper comes from the field type of the "cf" entity for the "issue" entity and is cast
    // to SingleUserFieldWrapper, so a field type that yields another wrapper class fails here with
    // a ClassCastException.
    wrapper = (SingleUserFieldWrapper) IssueRequestDataHolder.get().getCustomFieldType((Entity) getTemplateParameters().get("cf")).getFieldWrapper((Entity) getTemplateParameters().get("issue"), (Entity)getTemplateParameters().get("cf"));
    // Captures this component so the anonymous callback can look up this component's own widgets.
    final SingleUserSelectorEditorMobile_HtmlTemplateComponent it = SingleUserSelectorEditorMobile_HtmlTemplateComponent.this;
    wrapper.registerCallback(new _FunctionTypes._void_P1_E0<String>() {
      public void invoke(String message) {
        // Finds the widget named by the "singleSelector" parameter and queues a highlight command
        // with the given message for that widget's id.
        Widget.addCommandResponseSafe(it.getWidget(ParameterUtil.getParameterString("singleSelector")), HtmlSelectComponent.highlight(it.getWidget(ParameterUtil.getParameterString("singleSelector")).getWidgetId(), message));
      }
    });
  }

  @Override
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The id defaults to the labeled input name for "gEC" unless an "id" parameter is supplied. It
    // is also set as the refresh target, so a partial refresh replaces this outer span.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("gEC"));
    setRefreshElementId(id);
    // A true result means tryRenderHidden has already dealt with the output, so nothing more is
    // written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    {
      builderContext.appendIndent();
      
      builderContext.append("<span");
      
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("gEC"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      {
        builderContext.append(" id=");
        builderContext.append("\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("gEC"))));
        builderContext.append("\"");
      }
      builderContext.append(">");
      builderContext.appendNewLine();
      
      builderContext.increaseIndent();
      
      // Write access chooses between the editable select and a plain span that shows only the
      // current value's name.
      if (wrapper.isWriteAccessible()) {
        // Binds the wrapper's current value to the "singleSelector" input. The returned entity is
        // the option that the loop below marks as selected, compared with equalsNullSafe.
        final Entity __selectedOption = (Entity) builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(wrapper.getValue()), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("singleSelector"), true), false);
        // Labels each option with the user's visible name, taken from the User persistent class
        // instance of that entity.
        final _FunctionTypes._return_P1_E0<? extends String, ? super Entity> __optionText = new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity u) {
            return ((UserImpl) DnqUtils.getPersistentClassInstance(u, "User")).getVisibleName(u);
          }
        };
        {
          builderContext.appendIndent();
          
          builderContext.append("<select");
          
            builderContext.append(" name=");
            builderContext.append("\"");
            builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("singleSelector"))));
            builderContext.append("\"");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("singleSelector"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=");
            builderContext.append("\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("singleSelector"))));
            builderContext.append("\"");
            builderContext.append(" class=");
            builderContext.append("\"jt-input jt-input m-select\"");
            builderContext.append(" data-role=");
            builderContext.append("\"none\"");
          builderContext.append(">");
          
          {
            // When the text is null no blank option is written. Otherwise an option with an empty
            // value and this escaped text comes before the users.
            String emptyOptionText = wrapper.getEmptyElementText();
            if (emptyOptionText != null) {
              builderContext.appendIndent();
              
              builderContext.append("<option");
              
              builderContext.append(" value=");
              builderContext.append("\"\">");
              
              builderContext.append(HtmlStringUtil.html(emptyOptionText));
              builderContext.append("</option>");
              builderContext.appendNewLine();
            }
          }
          
          // The wrapper is read through the current template component of builderContext rather
          // than through this. Each possible value produces exactly one option, in the order the
          // wrapper returns them.
          for (Entity __currentOption : ((SingleUserSelectorEditorMobile_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).wrapper.getPossibleValues()) {
            builderContext.appendIndent();
            
            builderContext.append("<option");
            
            // If both values are null the option is marked selected. If only the selected value is
            // null, no non-null option matches.
            if (equalsNullSafe(__currentOption, __selectedOption)) {
              builderContext.append(" selected=");
              builderContext.append("\"selected\"");
            }
            builderContext.append(" value=");
            builderContext.append("\"");
            // The value attribute is the entity's string form from the "typeConvertManager" bean,
            // HTML-escaped like the label.
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(__currentOption)));
            builderContext.append("\">");
            
            builderContext.append(HtmlStringUtil.html(__optionText.invoke(__currentOption)));
            builderContext.append("</option>");
            builderContext.appendNewLine();
          }
          builderContext.append("</select>");
          builderContext.appendNewLine();
        }
      } else {
        {
          builderContext.appendIndent();
          
          builderContext.append("<span");
          
            builderContext.append(" class=");
            builderContext.append("\"m-stat-property-value\"");
          builderContext.append(">");
          
          // Read-only view: writes the HTML-escaped visible name of the wrapper's current value
          // inside a property-value span.
          builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(wrapper.getValue(), "User")).getVisibleName(wrapper.getValue())));
          builderContext.append("</span>");
          builderContext.appendNewLine();
        }
      }
      
      builderContext.decreaseIndent();
      
      builderContext.appendIndent();
      
      builderContext.append("</span>");
      builderContext.appendNewLine();
    }
  }

  /**
   * Without write access nothing happens: no value is stored and no response is added. Otherwise
   * the user is stored through the wrapper, and a JavaScript eval response is queued whose script,
   * built by ContentBuilder from the closure, calls the mobile propertyChange function.
   */
  public void update(Entity user) {
    if (wrapper.isWriteAccessible()) {
      wrapper.setValue(user);
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          {
            builderContext.appendIndent();
            builderContext.appendIndent();
            
            builderContext.append("youtrack.mobile.Mobile.propertyChange();");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }
      }, false, this)));
    }
  }

  /**
   * Returns true when both arguments are null, or when the first is non-null and equals the
   * second. For example, (null, u) gives false, and (u, null) returns whatever u.equals(null)
   * returns.
   */
  private static boolean equalsNullSafe(Object object1, Object object2) {
    return object1 != null ? object1.equals(object2) : object1 == object2;
  }
}
