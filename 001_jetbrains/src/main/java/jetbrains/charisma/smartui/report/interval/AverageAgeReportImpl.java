/*
 * Defines the average-age report's in and out events. An issue enters an interval when one chosen
 * custom field changes into one of the report's states, and leaves it when the field changes out
 * of them. The generic interval scan in the superclass calls isInEvent and isOutEvent for each
 * event. This class also skips that scan when no states are set, and ties recalculation,
 * parameters and mandatory linked prototypes to the chosen custom field.
 */
package jetbrains.charisma.smartui.report.interval;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;

import jetbrains.charisma.event.Event;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.smartui.report.ReportCalculator;
import jetbrains.charisma.smartui.report.ReportParameters;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class AverageAgeReportImpl extends AbstractIntervalReportImpl {


    @Override
    public void run() {
        DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
    }

    @Override
    protected Entity _constructor(String _entityType_) {
        Entity entity = super._constructor(_entityType_);
        return entity;
    }

    @Override
    public IntervalReportData getData(ReportCalculator calculator, Entity entity) {
        // With no states no event can match, so an empty result is returned without scanning any
        // issues.
        if (QueryOperations.isEmpty(AssociationSemantics.getToMany(entity, "states"))) {
            return new IntervalReportData(new ArrayList());
        }
        return super.getData(calculator, entity);
    }

    /**
     * In event: the event is on the report's custom field, its first added value is in states, and
     * its first removed value is not. With states Open and In Progress, Fixed to Open is in, Open
     * to Fixed is out, and Open to In Progress is neither, since both ends are in the set.
     */
    protected boolean isInEvent(Event event, Entity entity) {
        return ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "customFieldPrototype"), "AbstractCustomFieldPrototype")).getId(AssociationSemantics.getToOne(entity, "customFieldPrototype")).equals(event.getMemberName()) && QueryOperations.contains(AssociationSemantics.getToMany(entity, "states"), DnqUtils.cast(QueryOperations.getFirst(event.getAddedLinks()), "Field")) && !(QueryOperations.contains(AssociationSemantics.getToMany(entity, "states"), DnqUtils.cast(QueryOperations.getFirst(event.getRemovedLinks()), "Field")));
    }

    /**
     * Mirror of isInEvent: the first removed value is in states and the first added value is not.
     */
    protected boolean isOutEvent(Event event, Entity entity) {
        return ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "customFieldPrototype"), "AbstractCustomFieldPrototype")).getId(AssociationSemantics.getToOne(entity, "customFieldPrototype")).equals(event.getMemberName()) && QueryOperations.contains(AssociationSemantics.getToMany(entity, "states"), DnqUtils.cast(QueryOperations.getFirst(event.getRemovedLinks()), "Field")) && !(QueryOperations.contains(AssociationSemantics.getToMany(entity, "states"), DnqUtils.cast(QueryOperations.getFirst(event.getAddedLinks()), "Field")));
    }


    protected boolean requiresRecalculation(Entity entity) {
        // Changing the custom field or its selected states changes which events match, so either
        // change forces recalculation.
        return super.requiresRecalculation(entity) || EntityOperations.hasChanges(((TransientEntity) entity), "customFieldPrototype") || EntityOperations.hasChanges(((TransientEntity) entity), "states");
    }

    @Override
    public ReportParameters getParameters(Entity entity) {
        return new AverageAgeReportParameters(entity);
    }

    @Override
    public Iterable<Entity> getMandatoryLinkedCustomFieldPrototypes(Entity entity) {
        // The chosen custom field prototype is the only one the report requires to be linked.
        return QueryOperations.singleton(AssociationSemantics.getToOne(entity, "customFieldPrototype"));
    }

    public static Entity constructor() {
        return ((AverageAgeReportImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
    }

    private static String __ENTITY_TYPE__ = "AverageAgeReport";
}
