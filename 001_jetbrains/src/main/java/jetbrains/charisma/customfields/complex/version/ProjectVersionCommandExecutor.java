/*
 * Applies a parsed command to an issue's version field and describes it for display. execute reads
 * the issue's current value through the field prototype's persistent class and works out the new
 * value. It handles three modes, replace, add and remove for multi-value fields, and assign or
 * clear for single-value fields. It then writes the result back through the same prototype.
 * getPresentation uses the same isSet test, so the label shown matches the operation that execute
 * performs.
 */
package jetbrains.charisma.customfields.complex.version;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.HashSet;
import java.util.Set;

import jetbrains.charisma.customfields.complex.common.BaseCustomFieldValue;
import jetbrains.charisma.customfields.complex.common.ComplexCommandExecutor;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.smartui.commands.PredefinedCommandType;
import jetbrains.charisma.smartui.keyword.CategorizedCustomField;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

public class ProjectVersionCommandExecutor extends ComplexCommandExecutor<Entity> {
    public ProjectVersionCommandExecutor(CategorizedCustomField field, PredefinedCommandType commandType, Entity value, BaseCustomFieldValue<Entity> filterCreator) {
        super(field, commandType, value, filterCreator);
    }

    /**
     * Replace mode applies only when no command word was given, there is at most one value, and
     * the prototype name, in lower case, starts with "fix". For example, a field named "Fix
     * versions" given a single version replaces the whole set instead of adding to it.
     */
    private boolean isSet() {
        return commandType == null
            && QueryOperations.getSize(values) <= 1
            && PrimitiveAssociationSemantics.get(field.getCustomFieldPrototype(), "name", String.class, null).toLowerCase().startsWith("fix");
    }

    @Override
    public void execute(Entity issue) {
        final Entity prototype = field.getCustomFieldPrototype();
        if (field.isMultivalue()) {
            // The current value is copied into a new HashSet, so adding and removing change only
            // this local set until setValue writes it back.
            Set<Entity> values = SetSequence.fromSetWithValues(new HashSet<Entity>(), (Iterable) ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getValue(issue, prototype));

            if (isSet()) {
                // In replace mode the loaded set is discarded and the executor's own values become
                // the field's complete new content.
                values = this.values;
            } else if (isAdd()) {
                SetSequence.fromSet(values).addSequence(SetSequence.fromSet(this.values));
            } else {
                // Every case that is neither replace nor add removes the given versions from the
                // current set.
                SetSequence.fromSet(values).removeSequence(SetSequence.fromSet(this.values));
            }
            ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).setValue(issue, values, prototype);
        } else {
            ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).setValue(issue, (isAdd() ? QueryOperations.getFirst(this.values) : DnqUtils.cast(null, "ProjectVersion")), prototype);
        }
    }

    @Override
    public String getPresentation() {
        String action;
        // Single-value fields and replace mode are both labelled "Set". Otherwise the command name
        // is used, falling back to add's name when no command word was given, and then
        // capitalized.
        if (!field.isMultivalue() || isSet()) {
            action = "Set";
        } else {
            action = commandType == null ? PredefinedCommandType.add.getName() : commandType.getName();
            action = StringUtils.capitalize(action);
        }
        return getPresentation(action, field.getPresentation(), getDebugDescription());
    }
}
