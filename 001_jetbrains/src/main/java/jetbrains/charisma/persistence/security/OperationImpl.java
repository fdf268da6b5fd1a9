/*
 * Defines the persistent Operation enumeration. Eighteen EnumConst constants share one container,
 * and each constant's update writes its fixed ordinal into an entity through updateConstructor.
 * run registers this instance and the container with DnqUtils under the entity type "Operation".
 * Further methods read back a stored constant's ordinal and name, test whether it is one of three
 * edit operations, and map it to the Operation constant of the same name.
 */
package jetbrains.charisma.persistence.security;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.EnumConst;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class OperationImpl extends BasePersistentClassImpl {
    /**
     * Entity type name that run uses as the key for both registrations.
     */
    private static String __ENTITY_TYPE__ = "Operation";
    /**
     * Container shared by all eighteen constants. It is passed to each EnumConst constructor and
     * registered in run. getAll builds a new array on every call, so it reads the constant fields
     * only when it is invoked.
     */
    public static final EnumConst.Container __CONTAINER__ = new EnumConst.Container() {
        public final EnumConst[] getAll() {
            // Order matches the ordinals passed to updateConstructor, from ADMIN 0 to UPDATE_VOTERS
            // 17. A new constant needs an entry here and the next ordinal in its update method.
            return new EnumConst[]{
                    ADMIN,
                    READ,
                    READ_NOT_OWN,
                    PRIVATE_READ,
                    CREATE,
                    UPDATE,
                    UPDATE_NOT_OWN,
                    PRIVATE_UPDATE,
                    SHARE,
                    LINK,
                    DELETE,
                    DELETE_NOT_OWN,
                    UPDATE_ATTACHMENT,
                    DELETE_ATTACHMENT,
                    VIEW_WATCHERS,
                    UPDATE_WATCHES,
                    VIEW_VOTERS,
                    UPDATE_VOTERS
            };
        }

        // Empty array: these constants refer to no other persistent enumeration.
        public final EnumConst.Container[] getReferencedEnums() {
            return new EnumConst.Container[0];
        }

        public void initStaticVariables() {
        }
    };

    /**
     * Each constant's update stores its ordinal on the given entity. ADMIN writes 0 and the others
     * count up in getAll order, so SHARE writes 8 and UPDATE_VOTERS writes 17.
     */
    public static final EnumConst ADMIN = new EnumConst("ADMIN", "Operation", __CONTAINER__) {
        public final void update(Entity entity) {
            updateConstructor(0, entity);
        }
    };

    public static final EnumConst READ = new EnumConst("READ", "Operation", __CONTAINER__) {
        public final void update(Entity entity) {
            updateConstructor(1, entity);
        }
    };

    public static final EnumConst READ_NOT_OWN = new EnumConst("READ_NOT_OWN", "Operation", __CONTAINER__) {
        public final void update(Entity entity) {
            updateConstructor(2, entity);
        }
    };

    public static final EnumConst PRIVATE_READ = new EnumConst("PRIVATE_READ", "Operation", __CONTAINER__) {
        public final void update(Entity entity) {
            updateConstructor(3, entity);
        }
    };

    public static final EnumConst CREATE = new EnumConst("CREATE", "Operation", __CONTAINER__) {
        public final void update(Entity entity) {
            updateConstructor(4, entity);
        }
    };

    public static final EnumConst UPDATE = new EnumConst("UPDATE", "Operation", __CONTAINER__) {
        public final void update(Entity entity) {
            updateConstructor(5, entity);
        }
    };

    public static final EnumConst UPDATE_NOT_OWN = new EnumConst("UPDATE_NOT_OWN", "Operation", __CONTAINER__) {
        public final void update(Entity entity) {
            updateConstructor(6, entity);
        }
    };

    public static final EnumConst PRIVATE_UPDATE = new EnumConst("PRIVATE_UPDATE", "Operation", __CONTAINER__) {
        public final void update(Entity entity) {
            updateConstructor(7, entity);
        }
    };

    public static final EnumConst SHARE = new EnumConst("SHARE", "Operation", __CONTAINER__) {
        public final void update(Entity entity) {
            updateConstructor(8, entity);
        }
    };

    public static final EnumConst LINK = new EnumConst("LINK", "Operation", __CONTAINER__) {
        public final void update(Entity entity) {
            updateConstructor(9, entity);
        }
    };

    public static final EnumConst DELETE = new EnumConst("DELETE", "Operation", __CONTAINER__) {
        public final void update(Entity entity) {
            updateConstructor(10, entity);
        }
    };

    public static final EnumConst DELETE_NOT_OWN = new EnumConst("DELETE_NOT_OWN", "Operation", __CONTAINER__) {
        public final void update(Entity entity) {
            updateConstructor(11, entity);
        }
    };

    public static final EnumConst UPDATE_ATTACHMENT = new EnumConst("UPDATE_ATTACHMENT", "Operation", __CONTAINER__) {
        public final void update(Entity entity) {
            updateConstructor(12, entity);
        }
    };

    public static final EnumConst DELETE_ATTACHMENT = new EnumConst("DELETE_ATTACHMENT", "Operation", __CONTAINER__) {
        public final void update(Entity entity) {
            updateConstructor(13, entity);
        }
    };

    public static final EnumConst VIEW_WATCHERS = new EnumConst("VIEW_WATCHERS", "Operation", __CONTAINER__) {
        public final void update(Entity entity) {
            updateConstructor(14, entity);
        }
    };

    public static final EnumConst UPDATE_WATCHES = new EnumConst("UPDATE_WATCHES", "Operation", __CONTAINER__) {
        public final void update(Entity entity) {
            updateConstructor(15, entity);
        }
    };

    public static final EnumConst VIEW_VOTERS = new EnumConst("VIEW_VOTERS", "Operation", __CONTAINER__) {
        public final void update(Entity entity) {
            updateConstructor(16, entity);
        }
    };

    public static final EnumConst UPDATE_VOTERS = new EnumConst("UPDATE_VOTERS", "Operation", __CONTAINER__) {
        public final void update(Entity entity) {
            updateConstructor(17, entity);
        }
    };
    private static final String __CLASS_SIMPLE_NAME__ubiqoz_ = "Operation";

    /**
     * Registers this instance and the constant container with DnqUtils, both under the key
     * "Operation".
     */
    public void run() {
        DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
        DnqUtils.setPersistentEnumContainer(__ENTITY_TYPE__, __CONTAINER__);
    }

    public OperationImpl() {
        super();
    }

    /**
     * True only for CREATE, DELETE and UPDATE. The _NOT_OWN, PRIVATE_ and attachment variants do
     * not count as edits.
     */
    public boolean isEditOperation(Entity entity) {
        return EntityOperations.equals(entity, CREATE.get())
                || EntityOperations.equals(entity, DELETE.get())
                || EntityOperations.equals(entity, UPDATE.get());
    }

    /**
     * Reads back the ordinal that updateConstructor stored, so an entity updated by READ gives 1.
     */
    public int getOrdinal(Entity entity) {
        return (int) PrimitiveAssociationSemantics.get(entity, "ordinal", Integer.class, null);
    }

    @Override
    public String getDisplayName(Entity entity) {
        super.getDisplayName(entity);
        return (String) PrimitiveAssociationSemantics.get(entity, "__ENUM_CONST_NAME__", String.class, null);
    }


    /**
     * The Operation constant of the same name as this persistent constant.
     */
    public static Operation toOperation(Entity operation) {
        // Looks up Operation by the string in __ENUM_CONST_NAME__, the same property that
        // getDisplayName returns.
        return Operation.valueOf((String) PrimitiveAssociationSemantics.get(operation, "__ENUM_CONST_NAME__", String.class, null));
    }

    /**
     * Writes only the ordinal property; the constant's name is not set here.
     */
    private static void updateConstructor(int ordinal, Entity entity) {
        PrimitiveAssociationSemantics.set(entity, "ordinal", ordinal, Integer.class);
    }
}
