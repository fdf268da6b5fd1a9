/*
 * Replaces the bundled-field editor for fields that have a state machine, so the combo box offers
 * the transitions available from the issue's current state rather than raw bundle values. For each
 * group of transitions, getModel picks the first one not triggered by time and maps its target
 * state to its event. It then wraps that map, the loaded current state and the onSave parameter in
 * a StateMachineComboDataModel. The edit template builds its combo box from that model.
 */
package jetbrains.youtrack.workflow.ext;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.customfields.complex.common.ComplexCustomFieldWrapper;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.youtrack.agile.common.components.BundledCustomFieldEditor;
import jetbrains.youtrack.agile.common.components.IComboDataModel;
import jetbrains.youtrack.agile.common.components.NameComponentTemplate;
import jetbrains.youtrack.agile.common.components.StateMachineBindedComboboxLightTemplate;
import jetbrains.youtrack.workflow.model.Event;
import jetbrains.youtrack.workflow.model.EventContext;
import jetbrains.youtrack.workflow.model.State;
import jetbrains.youtrack.workflow.model.StateMachine;
import jetbrains.youtrack.workflow.model.TimeEvent;
import jetbrains.youtrack.workflow.model.Transition;
import jetbrains.youtrack.workflow.persistent.WorkflowRuleImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StateMachineStatelessCustomFieldEditor extends BundledCustomFieldEditor {
    @Override
    public boolean isApplicable(final Entity field) {
        // Both the inherited bundle check and an attached state machine for the field's project
        // and prototype are required.
        return super.isApplicable(field)
                && WorkflowRuleImpl.getStateMachine(AssociationSemantics.getToOne(field, "project"),
                AssociationSemantics.getToOne(field, "prototype")) != null;
    }

    @Override
    public boolean isOverride() {
        // Returning true lets this editor take precedence over the default bundled editor for
        // applicable fields.
        return true;
    }

    @Override
    @NotNull
    public IComboDataModel getModel(ComplexCustomFieldWrapper wrapper, @Nullable Map<String, Object> params) {
        Entity field = wrapper.getProjectCustomField();
        Entity issue = wrapper.getIssue();

        StateMachine sm = WorkflowRuleImpl.getStateMachine(field);
        // The map is keyed by target state, so if several transition groups reach the same state,
        // the group processed last decides which event is shown.
        Map<State, Event> stateToEvent = MapSequence.fromMap(new HashMap<jetbrains.youtrack.workflow.model.State, Event>());

        // One event context per issue is shared by the transition lookup and loadState below, so
        // both see the same issue.
        EventContext eventContext = new EventContext(issue);
        for (List<Transition> tl : Sequence.fromIterable(((Iterable<List<Transition>>) MapSequence.fromMap(sm.getTransitions(eventContext)).values()))) {
            // Time events are skipped because they are not user actions; within a group, list
            // order decides which of the remaining transitions wins.
            Transition transition = ListSequence.fromList(tl).findFirst(new IWhereFilter<Transition>() {
                @Override
                public boolean accept(Transition it) {
                    return !(it.getEvent() instanceof TimeEvent);
                }
            });
            // A group made up only of time-triggered transitions contributes no option.
            if (transition != null) {
                MapSequence.fromMap(stateToEvent).put(transition.getTarget(), transition.getEvent());
            }
        }

        // When params is present but has no onSave entry, String.valueOf yields the text "null"
        // rather than a null reference.
        String onSave = (params == null ? null : String.valueOf(params.get("onSave")));
        return new StateMachineComboDataModel(sm.loadState(eventContext), stateToEvent, wrapper, onSave);
    }

    @Override
    protected NameComponentTemplate getEditTemplate(ComplexCustomFieldWrapper wrapper, @Nullable Map<String, Object> params) {
        return StateMachineBindedComboboxLightTemplate.build(StateMachineBindedComboboxLightTemplate.StateMachineBindedComboboxLightBuilder.create().model(getModel(wrapper, params)));
    }
}
