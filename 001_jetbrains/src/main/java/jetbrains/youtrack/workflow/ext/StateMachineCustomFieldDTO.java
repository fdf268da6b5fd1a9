/*
 * Resolves the state machine attached to a project custom field and builds a lookup from each
 * bundle value's name to its display presentation. Construction stops early with an
 * IllegalArgumentException in two cases: when no state machine is attached, where the message is
 * localized and names the field, and when the field's bundle is not a field bundle. The state
 * machine and field references are final after construction. The translations map stays public and
 * mutable, and the combo model reads it when rendering.
 */
package jetbrains.youtrack.workflow.ext;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.customfields.complex.common.FieldImpl;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.model.StateMachine;
import jetbrains.youtrack.workflow.persistent.WorkflowRuleImpl;

public class StateMachineCustomFieldDTO {
    public final StateMachine sm;
    public final Entity field;
    public Map<String, String> fieldTranslations;

    public StateMachineCustomFieldDTO(Entity cf) {
        // A null result here means no workflow attaches a state machine to this field, which the
        // next line turns into an error.
        this.sm = WorkflowRuleImpl.getStateMachine(cf);
        if (this.sm == null) throw new IllegalArgumentException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("StateMachineEventSelector.There_is_not_attached_state_machine_for_field_{0}", ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(cf, "prototype"), "AbstractCustomFieldPrototype")).getNamePresentation(AssociationSemantics.getToOne(cf, "prototype"))));

        this.field = cf;

        // The bundle is cast to FieldBundle, and a null result is rejected by the check below.
        Entity bundleChildren = DnqUtils.cast(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(cf, "ProjectCustomField")).getBundle(cf), "FieldBundle");

        if (EntityOperations.equals(bundleChildren, null)) {
            throw new IllegalArgumentException("Bundle field excepted");
        }

        this.fieldTranslations = new HashMap<String, String>();

        // Each child value is keyed by its name; if two children share a name, the later one in
        // iteration order replaces the earlier. Looking up a name that is absent yields null.
        for (Entity e : AssociationSemantics.getToMany(bundleChildren, "children")) {
            this.fieldTranslations.put(PrimitiveAssociationSemantics.get(e, "name", String.class, null), ((FieldImpl) DnqUtils.getPersistentClassInstance(e, "Field")).getPresentation(e));
        }
    }
}
