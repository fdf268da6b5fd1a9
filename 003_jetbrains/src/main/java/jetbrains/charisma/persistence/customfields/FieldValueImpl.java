/*
 * Base behaviour for custom field value entities: it registers itself under "FieldValue", gives
 * the placeholder presentation "!unknown!", and has a constructor that makes or reuses an entity
 * without setting any fields.
 */
package jetbrains.charisma.persistence.customfields;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class FieldValueImpl extends BasePersistentClassImpl {

    public void run() {
        DnqUtils.setPersistentClassInstance("FieldValue", this);
    }

    /**
     * CustomFieldEntryImpl.getPresentation calls this once for each value and joins the results.
     */
    public String getPresentation(Entity __this__) {
        return "!unknown!";
    }

    /**
     * A null _entity makes a new entity in the current transient session; otherwise the given one
     * is returned unchanged.
     */
    public static Entity constructor(Entity _entity) {
        Entity entity;
        if (EntityOperations.equals(_entity, null)) {
            entity = DnqUtils.getCurrentTransientSession().newEntity("FieldValue");
        } else {
            entity = _entity;
        }
        return entity;
    }
}
