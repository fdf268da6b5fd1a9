/*
 * Plugs state-machine fields into the custom field editor framework. A field counts as compatible
 * only when a state machine is attached for its project and prototype. Categorized fields get the
 * event tree keys, and DTO data comes from StateMachineCustomFieldDTO.
 */
package jetbrains.youtrack.workflow.ext;

import jetbrains.charisma.plugins.CustomFieldEditor;
import jetbrains.charisma.plugins.FieldTreeKeyExtender;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.CategorizedCustomField;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.workflow.parser.StatefulEventFieldValue;
import jetbrains.youtrack.workflow.persistent.WorkflowRuleImpl;

public class StateMachineCustomFieldEditor extends CustomFieldEditor implements FieldTreeKeyExtender {
    @Override
    public boolean isCompatible(Entity project, Entity customfieldProto) {
        return WorkflowRuleImpl.getStateMachine(project, customfieldProto) != null;
    }

    @Override
    public Iterable<String> getAdditionalTreeKeys(BaseField baseField) {
        // Any field that is not categorized gets null instead of extra keys.
        return (baseField instanceof CategorizedCustomField) ? StatefulEventFieldValue.EVENT_TREES : null;
    }

    @Override
    public StateMachineCustomFieldDTO buildDTOData(Entity f) {
        return new StateMachineCustomFieldDTO(f);
    }
}
