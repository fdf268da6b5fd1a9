/*
 * Serializable parameters of an average-age report: the custom field prototype as a reference, and
 * the chosen states as display strings. Both are read from the report entity when the object is
 * built. The state strings are the presentations of the field values, and
 * AverageAgeReportRenderingSettings matches against them when it turns the bean back into state
 * links.
 */
package jetbrains.charisma.smartui.report.interval;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.customfields.complex.common.FieldImpl;
import jetbrains.charisma.smartadmin.rest.CustomFieldPrototypeRef;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(name = "parameters")
@XmlType(name = "AverageAgeReportParameters")
public class AverageAgeReportParameters extends IntervalReportParameters {

    @XmlElement(name = "customFieldPrototype")
    private CustomFieldPrototypeRef customFieldPrototype;
    @XmlElement(name = "states")
    private List<String> states;

    /**
     * No-argument constructor for JAXB; the fields stay null until unmarshalled.
     */
    public AverageAgeReportParameters() {
    }

    public AverageAgeReportParameters(Entity report) {
        super(report);
        this.customFieldPrototype = evalCustomFieldPrototype(report);
        // The selected presentations are collected into a new ArrayList here, so the bean holds a
        // snapshot taken at construction.
        this.states = ListSequence.fromListWithValues(new ArrayList<String>(), evalStates(report));
    }

    public CustomFieldPrototypeRef getCustomFieldPrototype() {
        return this.customFieldPrototype;
    }

    public List<String> getStates() {
        return this.states;
    }

    private CustomFieldPrototypeRef evalCustomFieldPrototype(Entity report) {
        return new CustomFieldPrototypeRef(AssociationSemantics.<Entity>getToOne(report, "customFieldPrototype"));
    }

    /**
     * One string per linked state, taken from each Field's presentation.
     */
    private Iterable<String> evalStates(Entity report) {
        return Sequence.<Entity>fromIterable(AssociationSemantics.<Entity>getToMany(report, "states")).select(new ISelector<Entity, String>() {
            public String select(Entity it) {
                return ((FieldImpl) DnqUtils.getPersistentClassInstance(it, "Field")).getPresentation(it);
            }
        });
    }
}
