/*
 * Defines the five constants of the persistent EventType enum and registers them. run publishes
 * this instance and the constant container under the entity type name, and each constant's update
 * writes its ordinal into the stored enum entity. getAll lists the constants in ordinal order,
 * from ADD as 0 to MODIFY_PROPERTY as 4.
 */
package jetbrains.charisma.event;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.EnumConst;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Persistent enum "EventType": what an event did to its target. ADD and REMOVE create and delete
 * the target, MODIFY_PROPERTY and MODIFY_LINK change one member of it; MODIFY is the old name of
 * both.
 */
public class EventTypeImpl extends BasePersistentClassImpl {
    private static String __ENTITY_TYPE__ = "EventType";
    /**
     * getAll builds its array on each call rather than during class initialization, so it can name
     * constants declared after the container.
     */
    public static final EnumConst.Container __CONTAINER__ = new EnumConst.Container() {
        public final EnumConst[] getAll() {
            return new EnumConst[]{
                    ADD,
                    REMOVE,
                    MODIFY,
                    MODIFY_LINK,
                    MODIFY_PROPERTY
            };
        }

        public final EnumConst.Container[] getReferencedEnums() {
            return new EnumConst.Container[0];
        }

        public void initStaticVariables() {
        }
    };

    /**
     * The ordinal passed to updateConstructor is what stored enum entities hold, so renumbering a
     * constant changes the meaning of existing data.
     */
    public static final EnumConst ADD = new EnumConst("ADD", "EventType", __CONTAINER__) {
        public final void update(Entity entity) {
            updateConstructor(0, entity);
        }
    };

    public static final EnumConst REMOVE = new EnumConst("REMOVE", "EventType", __CONTAINER__) {
        public final void update(Entity entity) {
            updateConstructor(1, entity);
        }
    };

    public static final EnumConst MODIFY = new EnumConst("MODIFY", "EventType", __CONTAINER__) {
        public final void update(Entity entity) {
            updateConstructor(2, entity);
        }
    };

    public static final EnumConst MODIFY_LINK = new EnumConst("MODIFY_LINK", "EventType", __CONTAINER__) {
        public final void update(Entity entity) {
            updateConstructor(3, entity);
        }
    };

    public static final EnumConst MODIFY_PROPERTY = new EnumConst("MODIFY_PROPERTY", "EventType", __CONTAINER__) {
        public final void update(Entity entity) {
            updateConstructor(4, entity);
        }
    };

    public void run() {
        DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
        DnqUtils.setPersistentEnumContainer(__ENTITY_TYPE__, __CONTAINER__);
    }

    public EventTypeImpl() {
        super();
    }

    @Override
    public String getDisplayName(Entity entity) {
        super.getDisplayName(entity);
        // The display name is the stored constant name, for instance ADD.
        return (String) PrimitiveAssociationSemantics.get(entity, "__ENUM_CONST_NAME__", String.class, null);
    }

    private static void updateConstructor(int ordinal, Entity entity) {
        PrimitiveAssociationSemantics.set(entity, "ordinal", ordinal, Integer.class);
    }
}
