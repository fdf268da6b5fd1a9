/*
 * Renders, for a mobile issue view, a select of the state machine events that can be fired on a
 * workflow-driven custom field, and fires the chosen one. onEnter resolves the field wrapper and
 * the state machine from the "cf" and "issue" parameters. The before-render handler then computes
 * the issue's available transitions, its current state name and whether the field is writable.
 * renderTemplate draws either the select or just the field's text from that state, and the change
 * handler passes the selected event name to the state machine. Each step reads fields set by the
 * one before it.
 */
package jetbrains.youtrack.workflow.ui.issue;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.List;
import java.util.Map;

import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistent.IssueContainerExtension;
import jetbrains.charisma.plugins.CustomFieldWrapper;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.bl.HtmlSelectComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.model.Event;
import jetbrains.youtrack.workflow.model.EventContext;
import jetbrains.youtrack.workflow.model.SimpleState;
import jetbrains.youtrack.workflow.model.StateMachine;
import jetbrains.youtrack.workflow.model.TimeEvent;
import jetbrains.youtrack.workflow.model.Transition;
import jetbrains.youtrack.workflow.persistent.WorkflowRuleImpl;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class StateMachineEventSelectorMobile_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Set in onEnter; supplies write access, the current value's text and the highlight callback.
   */
  private CustomFieldWrapper cfWrapper;
  private StateMachine sm;
  private String sourceStateName;
  /**
   * Events available for the issue, each with its transitions; filled before each render and used
   * for the options and their labels.
   */
  private Map<Event, List<Transition>> transitions;
  /**
   * Decides both whether the select is drawn and whether the change handler runs.
   */
  private boolean isUpdatable;

  public StateMachineEventSelectorMobile_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public StateMachineEventSelectorMobile_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public StateMachineEventSelectorMobile_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public StateMachineEventSelectorMobile_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public StateMachineEventSelectorMobile_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "StateMachineEventSelectorMobile", templateParameters);
  }

  public StateMachineEventSelectorMobile_HtmlTemplateComponent() {
    super(null, null, "StateMachineEventSelectorMobile");
  }

  protected void initEventHandlers() {
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // The issue parameter is wrapped in an event context so the state machine can compute both
        // the transitions and the current state from it.
        EventContext eventContext = new EventContext((Entity) getTemplateParameters().get("issue"));
        transitions = sm.getTransitions(eventContext);
        SimpleState sourceState = sm.loadState(eventContext);
        // When the issue has no state, "<no state>" is used; it also becomes the label of any
        // transition with no target.
        sourceStateName = (sourceState != null ? sourceState.getName() : "<no state>");
        isUpdatable = cfWrapper.isWriteAccessible();
      }
    };

    // The handler listens for the select's change event; the third function gates it, so nothing
    // is fired when the field is read-only.
    this.addEventHandler(new TemplateEventHandler(getWidget("eventSelect").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Reads the posted select value as the event name, for example "Fix", and hands it with
        // the issue to the state machine; choosing the first option posts an empty name.
        String eventName = (String) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("eventSelect")).getWidgetId(), String.class);
        sm.handle(eventName, (Entity) getTemplateParameters().get("issue"));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return isUpdatable;
      }
    }));
  }

  protected void onEnter() {
    // The custom field entity is turned into its persistent class to get a wrapper bound to the
    // issue's container and to the field.
    cfWrapper = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("cf"), "ProjectCustomField")).getWrapper(IssueContainerExtension.getContainer((Entity) getTemplateParameters().get("issue")), (Entity) getTemplateParameters().get("cf"));
    // The state machine is looked up by the same custom field entity.
    sm = WorkflowRuleImpl.getStateMachine((Entity) getTemplateParameters().get("cf"));
    final StateMachineEventSelectorMobile_HtmlTemplateComponent t = this;

    // Each value the wrapper reports is sent back as a command that highlights the event select.
    cfWrapper.registerCallback(new _FunctionTypes._void_P1_E0<String>() {
      public void invoke(String it) {
        Widget.addCommandResponseSafe(t.getWidget(ParameterUtil.getParameterString("eventSelect")), HtmlSelectComponent.highlight(t.getWidget(ParameterUtil.getParameterString("eventSelect")).getWidgetId(), it));
      }
    });
  }

  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The wrapper div's id, taken from the "id" parameter or the full input name, is also the
    // element refreshed on updates, so it is set before the hidden-render check.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("eventSelectWrapper"));
    this.setRefreshElementId(id);

    // When the hidden path renders, the rest of the markup is skipped.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("eventSelectWrapper"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("eventSelectWrapper"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // isUpdatable is read from the component on the builder context; it chooses between the select
    // and plain text.
    if (((StateMachineEventSelectorMobile_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isUpdatable) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"sm-rule\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("StateMachineEventSelectorMobile.Workflow-driven_field", builderContext);
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();

      final String selectedOption = (String) builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("eventSelect"), true), false);
      // Option labels come from getNameFromEvent, so each label lists the target states beside the
      // event name.
      final _FunctionTypes._return_P1_E0<? extends String, ? super String> optionText = new _FunctionTypes._return_P1_E0<String, String>() {
        public String invoke(String e) {
          return ((StateMachineEventSelectorMobile_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getNameFromEvent(e);
        }
      };
      builderContext.appendIndent();
      builderContext.append("<select");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("eventSelect"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("eventSelect"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("eventSelect"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input jt-input m-select\"");
      builderContext.append(" data-role=\"none\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // The field's current value text becomes a first option with an empty value; no such option
      // is written when it is null.
      String emptyOptionText = cfWrapper.getPresentation();

      if (emptyOptionText != null) {
        builderContext.appendIndent();
        builderContext.append("<option");
        builderContext.append(" value=\"\"");
        builderContext.append(">");
        builderContext.append(HtmlStringUtil.html(emptyOptionText));
        builderContext.append("</option>");
        builderContext.appendNewLine();
      }
      // Writes one option per event key in transitions, in the key set's order; time events are
      // left out, and each remaining event is reduced to its name.
      for (final String currentOption : SetSequence.fromSet(MapSequence.fromMap(((StateMachineEventSelectorMobile_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).transitions).keySet()).where(new IWhereFilter<Event>() {
        public boolean accept(Event it) {
          return !(it instanceof TimeEvent);
        }
      }).select(new ISelector<Event, String>() {
        public String select(Event it) {
          return it.getName();
        }
      })) {
        builderContext.appendIndent();
        builderContext.append("<option");
        builderContext.append(" value=\"");
        // The value is the event name converted to text and HTML-escaped; the visible text is its
        // label, also escaped.
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(currentOption)));
        builderContext.append("\"");
        builderContext.append(">");
        builderContext.append(HtmlStringUtil.html(optionText.invoke(currentOption)));
        builderContext.append("</option>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</select>");
      builderContext.appendNewLine();
    } else {
      // Read-only fields show only the escaped value text, with no select.
      builderContext.append(HtmlStringUtil.html(cfWrapper.getPresentation()));
    }

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  private String getFieldName() {
    return (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) getTemplateParameters().get("cf"), "prototype"), "name", String.class, null);
  }

  /**
   * Joins the target state names of all transitions for the event with ", ", using the source
   * state name for a transition with no target.
   */
  private String getTargetStates(final String event) {
    // A new Event built from the name serves as the key into transitions.
    return IterableUtils.join(ListSequence.fromList(MapSequence.fromMap(transitions).get(new Event(event))).select(new ISelector<Transition, String>() {
      public String select(Transition it) {
        return (it.getTarget() != null ? it.getTarget().getName() : sourceStateName);
      }
    }), ", ");
  }

  /**
   * For event "Fix" with targets "Fixed" and none, while the source state is "Open", this gives
   * "Fix (Fixed, Open)".
   */
  private String getNameFromEvent(String e) {
    return e + " (" + getTargetStates(e) + ")";
  }
}
