/*
 * Builds and updates average-age report entities from their XML bean. After the superclass sets
 * the interval parameters, it links the custom field prototype found by name. It then rebuilds the
 * states link from the bean's state strings, matching each against the presentations of the values
 * available for that prototype in the report's projects. getFields supplies those candidate
 * values, so the prototype link must be set before states are matched.
 */
package jetbrains.charisma.smartui.report.interval;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;

import jetbrains.charisma.customfields.complex.common.FieldImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class AverageAgeReportRenderingSettings extends IntervalReportRenderingSettings<Entity> {

    public AverageAgeReportRenderingSettings() {
        super("AverageAgeReport", "AverageAge.Display_Name");
    }

    public Entity construct() {
        return AverageAgeReportImpl.constructor();
    }

    @Override
    public Class getMarshaller() {
        return AverageAgeReportBean.class;
    }

    @Override
    protected void doPopulate(final Entity report, IntervalReportBean bean) {
        super.doPopulate(report, bean);
        AverageAgeReportBean jaxb = (AverageAgeReportBean) bean;
        // The prototype is looked up by the name in the bean's reference, not by id.
        Entity proto = CustomFieldPrototypeImpl.findPrototype(jaxb.getParameters().getCustomFieldPrototype().getName());
        DirectedAssociationSemantics.setToOne(report, "customFieldPrototype", proto);

        // Clearing first makes the bean's states replace the old links instead of being added to
        // them.
        DirectedAssociationSemantics.clearToMany(report, "states");
        // Each state string links every candidate value whose presentation equals it. A name
        // shared by values in two bundles links both, and a name with no match adds nothing.
        ListSequence.<String>fromList(jaxb.getParameters().getStates()).visitAll(new IVisitor<String>() {
            public void visit(final String state) {
                Sequence.fromIterable(AverageAgeReportRenderingSettings.getFields(report)).where(new IWhereFilter<Entity>() {
                    public boolean accept(Entity field) {
                        return ((FieldImpl) DnqUtils.getPersistentClassInstance(field, "Field")).getPresentation(field).equals(state);
                    }
                }).visitAll(new IVisitor<Entity>() {
                    public void visit(Entity it) {
                        DirectedAssociationSemantics.createToMany(report, "states", it);
                    }
                });
            }
        });
    }

    private static Iterable<Entity> getFields(final Entity report) {
        // Reads the prototype link that doPopulate set just before.
        final Entity proto = AssociationSemantics.<Entity>getToOne(report, "customFieldPrototype");
        Iterable<Entity> fields = AssociationSemantics.<Entity>getToMany(proto, "instances");
        // With projects selected, candidate values come from each project's custom field for the
        // prototype; with none, they come from all instances of the prototype.
        if (Sequence.fromIterable(AssociationSemantics.<Entity>getToMany(report, "projects")).isNotEmpty()) {
            fields = Sequence.fromIterable(AssociationSemantics.<Entity>getToMany(report, "projects")).select(new ISelector<Entity, Entity>() {
                public Entity select(Entity project) {
                    return ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(proto, "CustomFieldPrototype")).getProjectCustomField(project, proto);
                }
            });
        }
        // Each project custom field contributes the children of its bundle. distinct drops values
        // that bundles share, so two projects using one bundle give its values once.
        return QueryOperations.distinct(Sequence.fromIterable(fields).translate(new ITranslator2<Entity, Entity>() {
            public Iterable<Entity> translate(Entity it) {
                return AssociationSemantics.<Entity>getToMany(DnqUtils.cast(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(it, "ProjectCustomField")).getBundle(it), "FieldBundle"), "children");
            }
        }));
    }
}
