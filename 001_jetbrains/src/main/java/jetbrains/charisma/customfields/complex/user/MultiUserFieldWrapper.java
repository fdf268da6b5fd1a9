/*
 * Exposes an issue's multi-user custom field as an iterable of user entities, reading and writing
 * through the inherited field-value accessors.
 */
package jetbrains.charisma.customfields.complex.user;

import jetbrains.charisma.persistent.IssueContainer;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class MultiUserFieldWrapper extends UserFieldWrapper<Iterable<Entity>> {

    public MultiUserFieldWrapper(IssueContainer i, Entity f, CustomFieldType type) {
        super(i, f, type);
    }

    @Override
    public Iterable<Entity> getValue() {
        return (Iterable<Entity>) getFieldValue();
    }

    @Override
    public void setValue(Iterable<Entity> v) {
        // An empty input clears the field by storing null rather than an empty collection.
        if (QueryOperations.isEmpty(v)) {
            setFieldValue(null);
        } else {
            Iterable<Entity> users = (Iterable<Entity>) getFieldValue();
            // Writes only when the set differs: a current user is missing from v, or the sizes
            // differ; for example, current {a,b} and new {b,a} leave the field untouched.
            if (!QueryOperations.isEmpty(QueryOperations.exclude(users, v)) || QueryOperations.getSize(v) != QueryOperations.getSize(users)) {
                setFieldValue(v);
            }
        }
    }
}
