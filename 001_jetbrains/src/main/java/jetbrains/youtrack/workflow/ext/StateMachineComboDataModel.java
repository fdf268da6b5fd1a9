/*
 * Supplies the single-choice combo box model for a state-machine field on one issue: the offered
 * values are the target states in the state-to-event map, and each is shown as the event that
 * leads there plus the state's localized name. The constructor builds a StateMachineCustomFieldDTO
 * from the wrapper's project custom field, and its fieldTranslations map is shared by the option
 * renderer and the current-value text. Load and save URLs are REST paths keyed by the issue id,
 * and the save URL points at the issue's execute path.
 */
package jetbrains.youtrack.workflow.ext;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.customfields.complex.common.ComplexCustomFieldWrapper;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.rest.UrlUtilExt;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.components.ComboDataModel;
import jetbrains.youtrack.workflow.model.Event;
import jetbrains.youtrack.workflow.model.State;

import org.jetbrains.annotations.Nullable;

import webr.framework.url.UrlUtil;

public class StateMachineComboDataModel extends ComboDataModel<State> {
    private StateMachineCustomFieldDTO customFieldDTO;
    private Map<State, Event> stateToEvent;
    private ComplexCustomFieldWrapper wrapper;
    private String onSave;

    public StateMachineComboDataModel(State currentValue, Map<State, Event> stateToEvent, ComplexCustomFieldWrapper customFieldWrapper, @Nullable String onSave) {
        // The option list is the key set of stateToEvent, so only states that have a recorded
        // event can be offered.
        super(currentValue, MapSequence.fromMap(stateToEvent).keySet(), null);
        // The renderer reads stateToEvent and customFieldDTO only when it is invoked, not when it
        // is created, so it can be built before those fields are assigned below.
        renderer = getValueRenderer();
        wrapper = customFieldWrapper;
        this.stateToEvent = stateToEvent;
        // The DTO constructor throws IllegalArgumentException when no state machine is attached or
        // the field has no bundle, so construction of this model fails in those cases.
        this.customFieldDTO = new StateMachineCustomFieldDTO(wrapper.getProjectCustomField());
        this.onSave = onSave;
    }

    @Override
    public String getOnSave() {
        return onSave;
    }

    @Override
    public String getSaveUrl() {
        // Produces the path issue/<issue id>/execute, with no query parameters added.
        UrlUtil.Url url = UrlUtil.getRestPathUri("issue").addPathElements(((IssueImpl) DnqUtils.getPersistentClassInstance(wrapper.getIssue(), "Issue")).getId(wrapper.getIssue()), "execute").addQueryParameters();
        return url.toString();
    }

    @Override
    public String getTitle() {
        // The title is the name presentation of the field's prototype; the prototype is looked up
        // once for the cast and again as the argument.
        return ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(wrapper.getProjectCustomField(), "prototype"), "AbstractCustomFieldPrototype"))
                .getNamePresentation(AssociationSemantics.getToOne(wrapper.getProjectCustomField(), "prototype"));
    }

    @Override
    public String getLoadUrl() {
        // Produces agile/issueFieldValues/<issue id>/<prototype name>; unlike the save URL, this
        // one is made relative to the context path.
        UrlUtil.Url url = UrlUtil.getRestPathUri("agile")
                .addPathElements("issueFieldValues", ((IssueImpl) DnqUtils.getPersistentClassInstance(wrapper.getIssue(), "Issue")).getId(wrapper.getIssue()), PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(wrapper.getProjectCustomField(), "prototype"), "name", String.class, null))
                .addQueryParameters();
        return UrlUtilExt.toContextPath(url).toString();
    }

    @Override
    public boolean isMulti() {
        return false;
    }

    private _FunctionTypes._return_P1_E0<? extends String, ? super State> getValueRenderer() {
        return new _FunctionTypes._return_P1_E0<String, State>() {
            @Override
            public String invoke(State p) {
                // For a state whose event is named "reopen" and whose name translates to "Open",
                // the option label is "reopen (Open)".
                String eventName = MapSequence.fromMap(stateToEvent).get(p).getName();
                String stateName = customFieldDTO.fieldTranslations.get(p.getName());
                return eventName + " (" + stateName + ")";
            }
        };
    }

    @Override
    public String getDisplayedCurrentValueString() {
        State current = getCurrentValue();
        if (current != null) {
            // A known current state is shown by its translated name alone, without an event name.
            return customFieldDTO.fieldTranslations.get(current.getName());
        }
        // With no loaded state, the text falls back to the project field's own value presentation
        // for this issue.
        return ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(wrapper.getProjectCustomField(), "ProjectCustomField")).getValuePresentation(wrapper.getIssue(), wrapper.getProjectCustomField());
    }

    @Override
    protected String getValueId(State current) {
        // The value id is the event name, not the state name, so a selection identifies the event
        // to fire.
        return MapSequence.fromMap(stateToEvent).get(current).getName();
    }

    @Override
    public String getColor(State value) {
        // This is a reference comparison: only the current state's own object gets the wrapper's
        // CSS class, and every other value gets an empty string.
        return (value == getCurrentValue() ? wrapper.getCssClass() : "");
    }
}
