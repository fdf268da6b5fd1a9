/*
 * Classifies state-change events for the verify-rate report. The constructor walks the given
 * projects, finds the bundle behind each project's issue-state field and sorts its states into
 * verified, fixed and open sets. An event is of interest only when it modifies the state link and
 * removes a fixed state. It is positive when the first added state is verified and negative when
 * it is open, so a move to another fixed state is neither.
 */
package jetbrains.charisma.smartui.report.rate;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashSet;
import java.util.Set;

import jetbrains.charisma.customfields.complex.state.StatesBundleImpl;
import jetbrains.charisma.customfields.predefined.IssueStateSuppliedField;
import jetbrains.charisma.event.Event;
import jetbrains.charisma.event.EventTypeImpl;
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

public class VerifyRateDataBuilder extends ComplementaryEventDataBuilder {
    /**
     * States whose lower-cased name starts with "verif".
     */
    private Set<Entity> verifiedStates = SetSequence.fromSet(new HashSet<Entity>());
    /**
     * States flagged isResolved that are not counted as verified.
     */
    private Set<Entity> fixedStates = SetSequence.fromSet(new HashSet<Entity>());
    private Set<Entity> openStates = SetSequence.fromSet(new HashSet<Entity>());
    /**
     * Member name carried by state-change events, read from the id of the state prototype; set by
     * the field initializer, before the constructor body runs.
     */
    private String stateMemberName = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(findStatePrototype(), "AbstractCustomFieldPrototype")).getId(findStatePrototype());

    public VerifyRateDataBuilder(DatePeriod period, Long now, Iterable<Entity> projects) throws ReportCalculationException {
        super(period, now);
        // Bundles already sorted; projects sharing a bundle add its states only once.
        Set<Entity> checked = SetSequence.fromSet(new HashSet<Entity>());
        for (Entity project : Sequence.fromIterable(projects)) {
            Entity pcf = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((IssueStateSuppliedField) ServiceLocator.getBean("issueState")).getPrototype(), "CustomFieldPrototype")).getProjectCustomField(project, ((IssueStateSuppliedField) ServiceLocator.getBean("issueState")).getPrototype());
            // Projects without an issue-state field are skipped.
            if (!EntityOperations.equals(pcf, null)) {
                Entity bundle = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(pcf, "ProjectCustomField")).getBundle(pcf);
                // With two projects on one bundle, the second one reaches this check and is
                // skipped.
                if (QueryOperations.contains(checked, bundle)) {
                    continue;
                }
                for (Entity state : Sequence.fromIterable(((StatesBundleImpl) DnqUtils.getPersistentClassInstance(DnqUtils.cast(bundle, "StatesBundle"), "StatesBundle")).getElements(DnqUtils.cast(bundle, "StatesBundle")))) {
                    // The name test comes first, so a resolved state named "Verified" lands in
                    // verified, not fixed; "Verification pending" also matches.
                    if (((String) PrimitiveAssociationSemantics.get(state, "name", String.class, null)).toLowerCase().startsWith("verif")) {
                        SetSequence.fromSet(verifiedStates).addElement(state);
                    } else if ((Boolean) PrimitiveAssociationSemantics.get(state, "isResolved", Boolean.class, null)) {
                        SetSequence.fromSet(fixedStates).addElement(state);
                    } else {
                        SetSequence.fromSet(openStates).addElement(state);
                    }
                }
                // The bundle is marked only after all its states are sorted.
                SetSequence.fromSet(checked).addElement(bundle);
            }
        }
    }

    protected boolean isPositive(Event event) {
        // The first added link is taken as the new state.
        return QueryOperations.contains(verifiedStates, DnqUtils.cast(QueryOperations.getFirst(event.getAddedLinks()), "Field"));
    }

    protected boolean isNegative(Event event) {
        return QueryOperations.contains(openStates, DnqUtils.cast(QueryOperations.getFirst(event.getAddedLinks()), "Field"));
    }

    /**
     * The member name and event-type checks run first, and the removed state is tested only when
     * both pass.
     */
    protected boolean isInteresting(Event event) {
        return stateMemberName.equals(event.getMemberName()) && EntityOperations.equals(event.getType(), EventTypeImpl.MODIFY_LINK.get()) && QueryOperations.contains(fixedStates, DnqUtils.cast(QueryOperations.getFirst(event.getRemovedLinks()), "Field"));
    }
}
