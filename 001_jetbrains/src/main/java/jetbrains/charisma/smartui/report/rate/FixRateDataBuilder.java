/*
 * Rates fixes against new reports. An event counts as positive when it sets an issue's State field
 * to a value named "Fixed", and as negative when it creates an issue. The constructor does all
 * lookups up front: it resolves the State field's member name and collects each given project's
 * "Fixed" state entity into fixedStates. The per-event tests then only compare against these
 * cached values. Every event is treated as interesting.
 */
package jetbrains.charisma.smartui.report.rate;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashSet;
import java.util.Set;

import jetbrains.charisma.customfields.complex.common.FieldBundleImpl;
import jetbrains.charisma.customfields.predefined.IssueStateSuppliedField;
import jetbrains.charisma.event.Event;
import jetbrains.charisma.event.EventTypeImpl;
import jetbrains.charisma.eventDispatch.EventCategory;
import jetbrains.charisma.eventDispatch.IssueCreatedCategory;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.smartui.parser.date.DatePeriod;
import jetbrains.charisma.smartui.report.ReportCalculationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class FixRateDataBuilder extends ComplementaryEventDataBuilder {
    /**
     * Matched by name against the elements of each project's states bundle.
     */
    private static String FIXED_STATE_VALUE_PRESENTATION = "Fixed";

    /**
     * Holds at most one entity per project; projects whose bundle has no "Fixed" element add
     * nothing.
     */
    private Set<Entity> fixedStates = SetSequence.fromSet(new HashSet<Entity>());
    private String stateMemberName;
    private EventCategory issueCreatedCategory;

    public FixRateDataBuilder(DatePeriod period, Long now, Iterable<Entity> projects) throws ReportCalculationException {
        super(period, now);

        // Throws ReportCalculationException when no State field exists, so construction fails
        // before any event is seen.
        Entity prototype = super.findStatePrototype();
        this.stateMemberName = DnqUtils.<AbstractCustomFieldPrototypeImpl>getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype").getId(prototype);

        this.issueCreatedCategory = (IssueCreatedCategory) ServiceLocator.getBean("issueCreatedCategory");

        for (Entity project : Sequence.fromIterable(projects)) {
            // Projects without a custom field for the issueState prototype are skipped.
            Entity pcf = DnqUtils.<CustomFieldPrototypeImpl>getPersistentClassInstance(((IssueStateSuppliedField) ServiceLocator.getBean("issueState")).getPrototype(), "CustomFieldPrototype").getProjectCustomField(project, ((IssueStateSuppliedField) ServiceLocator.getBean("issueState")).getPrototype());
            if (!(EntityOperations.equals(pcf, null))) {
                Entity fixedState = DnqUtils.<FieldBundleImpl>getPersistentClassInstance(DnqUtils.cast(DnqUtils.<ProjectCustomFieldImpl>getPersistentClassInstance(pcf, "ProjectCustomField").getBundle(pcf), "StatesBundle"), "FieldBundle").findElementByName(FIXED_STATE_VALUE_PRESENTATION, DnqUtils.cast(DnqUtils.<ProjectCustomFieldImpl>getPersistentClassInstance(pcf, "ProjectCustomField").getBundle(pcf), "StatesBundle"));
                if (!(EntityOperations.equals(fixedState, null))) {
                    SetSequence.fromSet(fixedStates).addElement(fixedState);
                }
            }
        }
    }

    @Override
    protected boolean isPositive(Event event) {
        // All three conditions must hold: the changed member is the State field, the event
        // modifies a link, and the first added link, cast to Field, is one of the collected fixed
        // states.
        return (stateMemberName.equals(event.getMemberName()) && EntityOperations.equals(event.getType(), EventTypeImpl.MODIFY_LINK.get()) && QueryOperations.contains(fixedStates, DnqUtils.<Entity>cast(QueryOperations.getFirst(event.getAddedLinks()), "Field")));
    }

    @Override
    protected boolean isNegative(Event event) {
        // Because the base class tests isPositive first, an event that matches both tests is
        // counted as a fix.
        return issueCreatedCategory.match(event);
    }

    @Override
    protected boolean isInteresting(Event event) {
        return true;
    }

}
