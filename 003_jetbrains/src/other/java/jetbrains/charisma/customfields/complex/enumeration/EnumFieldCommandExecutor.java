/*
 * Applies an enum custom field change, parsed from a command, to an issue. Values are collected
 * through the constructor and `addValue`, and the command type decides whether they are added or
 * removed. For a multivalue field, `execute` copies the issue's current values into a set, adds or
 * removes every collected value and writes the whole set back. For a single-value field it sets
 * the first collected value or clears the field. `getPresentation` builds escaped HTML naming the
 * action, the field and the collected values.
 */
package jetbrains.charisma.customfields.complex.enumeration;

import jetbrains.exodus.entitystore.Entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.smartui.commands.ICommandExecutor;
import jetbrains.charisma.smartui.commands.PredefinedCommandType;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.ParserCustomField;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class EnumFieldCommandExecutor implements ICommandExecutor {

    private ParserCustomField field;
    /**
     * Values are kept in insertion order and duplicates are allowed. Element zero is the one a
     * single-value field receives.
     */
    private List<Entity> values = ListSequence.fromList(new ArrayList<Entity>());
    private PredefinedCommandType commandType;

    public EnumFieldCommandExecutor(ParserCustomField field, PredefinedCommandType commandType, Entity value) {
        this.field = field;
        this.commandType = commandType;
        // The constructor's value becomes element zero, so `values` holds at least one element
        // after construction.
        addValue(value);
    }

    public void addValue(Entity value) {
        ListSequence.fromList(values).addElement(value);
    }

    public BaseField getCategory() {
        return field;
    }

    // Are we going to add values or remove them ?
    private boolean add() {
        // A `null` command type counts as add. Any other type besides add takes the remove path.
        return commandType == null || commandType == PredefinedCommandType.add;
    }

    public void execute(Entity issue) {
        Entity prototype = field.getCustomFieldPrototype();
        if (field.isMultivalue()) {
            // Copying into a `HashSet` drops duplicates and lets values be added or removed
            // without changing the stored collection. The set is then written back whole.
            Set<Entity> currentValues = SetSequence
                    .fromSetWithValues(new HashSet<Entity>(), (Iterable<Entity>) ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getValue(issue, prototype));
            if (add()) {
                SetSequence.fromSet(currentValues).addSequence(ListSequence.fromList(values));
            } else {
                SetSequence.fromSet(currentValues).removeSequence(ListSequence.fromList(values));
            }
            ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).setValue(issue, currentValues, prototype);
        } else {
            ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).setValue(issue, add() ? QueryOperations.getFirst(values) : null, prototype);
        }
    }

    public String getPresentation() {
        String action = null;
        if (field.isMultivalue()) {
            // A `null` type is shown as add, matching how `add()` treats it.
            action = (commandType == null) ? PredefinedCommandType.add.getName() : commandType.getName();
        } else {
            // Single-value fields always show `Set`, even when the command clears the field.
            action = "Set";
        }
        // The second argument receives the field's presentation, and the third receives the list
        // of value names from `getDebugDescription`.
        return getPresentation(action, field.getPresentation(), getDebugDescription());
    }

    /**
     * Each part is HTML-escaped, and the value names are wrapped in bold tags.
     */
    private String getPresentation(final String action, final String version, final String name) {
        return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            @Override
            public void invoke(TBuilderContext builderContext) {
                builderContext.append(HtmlStringUtil.html(action));
                builderContext.append(" ");
                builderContext.append(HtmlStringUtil.html(version));
                builderContext.append(" <b>");
                builderContext.append(HtmlStringUtil.html(name));
                builderContext.append("</b>");
            }
        }, false);
    }

    public String getDebugDescription() {
        // Each value's presentation is followed by a space, so values `A` and `B` give `"A B "`
        // with a trailing space. An empty list gives an empty string.
        final StringBuilder sb = new StringBuilder();
        ListSequence.fromList(values).visitAll(new IVisitor<Entity>() {
            public void visit(Entity it) {
                sb.append(((EnumFieldImpl) DnqUtils.getPersistentClassInstance(it, "EnumField")).getPresentation(it)).append(" ");
            }
        });
        return sb.toString();
    }
}
