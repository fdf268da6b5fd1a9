/*
 * Reads and creates the entries that join an issue to one of its project custom fields, and the
 * values each entry holds. An entry keeps a "field" link to its ProjectCustomField and is put into
 * the issue's "fields" collection, with "issue" as the back link. Its values are reached through
 * the "values" to-many link, typed as FieldValue, and their presentations come from
 * FieldValueImpl. The static find walks from a prototype to its ProjectCustomField entities and
 * gathers the entries of each.
 */
package jetbrains.charisma.persistence.customfields;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.exodus.query.StaticTypedIterableDecorator;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class CustomFieldEntryImpl extends BasePersistentClassImpl {

    /**
     * Registers this object under "CustomFieldEntry", the same name getPersistentClassInstance
     * uses when other code looks up this class.
     */
    public void run() {
        DnqUtils.setPersistentClassInstance("CustomFieldEntry", this);
    }

    /**
     * Takes the first entity of the same "values" collection that getValues returns.
     */
    public Entity getFirstValue(Entity __this__) {
        return QueryOperations.getFirst(new StaticTypedIterableDecorator("FieldValue", AssociationSemantics.getToMany(__this__, "values")));
    }

    public Iterable<Entity> getValues(Entity __this__) {
        return new StaticTypedIterableDecorator("FieldValue", AssociationSemantics.getToMany(__this__, "values"));
    }

    /**
     * The one flag does two jobs: it puts ", " before every value except the first, and it marks
     * that the loop never ran. Two values shown as "High" and "Low" give "High, Low"; no values
     * gives "undefined".
     */
    public String getPresentation(Entity __this__) {
        boolean firstValue = true;
        StringBuilder result = new StringBuilder();
        for (Entity cfv : new StaticTypedIterableDecorator("FieldValue", AssociationSemantics.getToMany(__this__, "values"))) {
            if (!firstValue) {
                result.append(", ");
            }
            result.append(((FieldValueImpl) (DnqUtils.getPersistentClassInstance(cfv, "FieldValue"))).getPresentation(cfv));
            firstValue = false;
        }
        if (firstValue) {
            result.append("undefined");
        }
        return result.toString();
    }

    /**
     * A null _entity makes a new entity in the current transient session; otherwise the given
     * entity is filled in. The entity must exist before either link is set.
     */
    public static Entity constructor(Entity field, Entity issue, Entity _entity) {
        Entity entity;
        if (EntityOperations.equals(_entity, null)) {
            entity = DnqUtils.getCurrentTransientSession().newEntity("CustomFieldEntry");
        } else {
            entity = _entity;
        }
        DirectedAssociationSemantics.setToOne(entity, "field", field);
        // Sets both sides at once: the entity joins the issue's "fields" collection and its
        // "issue" link points back to the issue.
        UndirectedAssociationSemantics.setManyToOne(issue, "fields", "issue", entity);
        return entity;
    }

    /**
     * Collects the CustomFieldEntry entities of every project field built from the given
     * prototype. If no ProjectCustomField matches, the loop body never runs and null is returned,
     * not an empty iterable.
     */
    public static Iterable<Entity> find(Entity customFieldPrototype) {
        Iterable<Entity> values = null;
        for (Entity projectCustomField : new TreeKeepingEntityIterable(null, "ProjectCustomField", new QueryTree.LinkEqual("prototype", customFieldPrototype))) {
            Iterable<Entity> v = new TreeKeepingEntityIterable(null, "CustomFieldEntry", new QueryTree.LinkEqual("field", projectCustomField));
            // The first query is kept as it is; each later one is joined to it with concat, so the
            // result is one chained query.
            if (values == null) {
                values = v;
            } else {
                values = QueryOperations.concat(values, v);
            }
        }
        return values;
    }
}
