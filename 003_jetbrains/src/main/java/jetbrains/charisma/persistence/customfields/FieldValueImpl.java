package jetbrains.charisma.persistence.customfields;

import jetbrains.exodus.database.BasePersistentClass;
import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class FieldValueImpl extends BasePersistentClass {

    public void run() {
        DnqUtils.setPersistentClassInstance("FieldValue", this);
    }

    /**
     * Fallback text, used per value by CustomFieldEntry.getPresentation.
     */
    public String getPresentation(Entity __this__) {
        return "!unknown!";
    }

    /**
     * Sets no properties; it only supplies or reuses the entity.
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
