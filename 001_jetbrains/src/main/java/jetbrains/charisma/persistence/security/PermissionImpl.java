/*
 * Defines the Permission persistent enum, in which each constant pairs the name of a persistent
 * class with an Operation enum value and sometimes an explicit display label. When a constant's
 * update runs against its backing entity, it writes the class name into the persistentClass
 * property and links the entity to the matching Operation entity through the operation
 * association. For constants given a label, it also stores that label in the name property. The
 * anonymous container lists the constants and names OperationImpl's container as a referenced
 * enum, and run registers this class and that container under the entity type "Permission" through
 * DnqUtils. The getters read those properties back, and getHumanizedName turns either the stored
 * label or the constant name into readable words.
 */
package jetbrains.charisma.persistence.security;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.userManagement.runtime.security.IPermissionIFace;
import jetbrains.teamsys.dnq.runtime.queries.EnumConst;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

/**
 * The class has no instance fields, and every accessor takes the backing Entity as a parameter and
 * reads its properties, so a single instance can serve every Permission entity.
 */
public class PermissionImpl extends BasePersistentClassImpl implements IPermissionIFace {
    //derived persistent class name
    private static String __ENTITY_TYPE__ = "Permission";
    /**
     * The container must stay declared before the constants, because each constant passes
     * __CONTAINER__ to its EnumConst constructor during static initialization; if it were moved
     * below them, those constructors would receive null.
     */
    public static final EnumConst.Container __CONTAINER__ = new EnumConst.Container() {

        // Builds a fresh array on each call, listing the constants in declaration order. A
        // constant declared in the class but left out of this array is not part of the list, so
        // adding a permission needs an entry both here and as a field.
        public final EnumConst[] getAll() {
            return new EnumConst[]{
                READ_ISSUE,
                PRIVATE_READ_ISSUE,
                UPDATE_ISSUE,
                CREATE_ISSUE,
                DELETE_ISSUE,
                LINK_ISSUE,
                CREATE_ATTACHMENT_ISSUE,
                UPDATE_ATTACHMENT_ISSUE,
                DELETE_ATTACHMENT_ISSUE,
                PRIVATE_UPDATE_ISSUE,
                CREATE_COMMENT,
                READ_COMMENT,
                UPDATE_COMMENT,
                DELETE_COMMENT,
                UPDATE_NOT_OWN_COMMENT,
                DELETE_NOT_OWN_COMMENT,
                READ_USER,
                UPDATE_USER,
                CREATE_USER,
                DELETE_USER,
                READ_ROLE,
                UPDATE_ROLE,
                CREATE_ROLE,
                DELETE_ROLE,
                CREATE_PROJECT,
                READ_PROJECT,
                UPDATE_PROJECT,
                DELETE_PROJECT,
                ADMIN_APP,
                READ_PROFILE,
                READ_NOT_OWN_PROFILE,
                UPDATE_PROFILE,
                UPDATE_NOT_OWN_PROFILE,
                CREATE_WATCH_FOLDER,
                UPDATE_WATCH_FOLDER,
                DELETE_WATCH_FOLDER,
                SHARE_WATCH_FOLDER,
                READ_USERGROUP,
                CREATE_USERGROUP,
                UPDATE_USERGROUP,
                DELETE_USERGROUP,
                VIEW_WATCHERS,
                UPDATE_WATCHERS,
                VIEW_VOTERS,
                UPDATE_VOTERS,
                READ_WORK_ITEM,
                UPDATE_WORK_ITEM,
                UPDATE_NOT_OWN_WORK_ITEM
            };
        }

        // Names the Operation enum's container; every update() below reads one of its constants
        // through get() to fill the operation link.
        public final EnumConst.Container[] getReferencedEnums() {
            return new EnumConst.Container[]{OperationImpl.__CONTAINER__};
        }

        // Left empty: all state of this enum lives in the static constant fields, which the class
        // initializer assigns.
        public void initStaticVariables() {
        }
    };

    /**
     * Uses the three-argument updateConstructor, so only persistentClass and operation are
     * written. With no stored label, the humanized name is derived from the constant name, here
     * "Read Issue".
     */
    public static final EnumConst READ_ISSUE = new EnumConst("READ_ISSUE", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity __entity__) {
            updateConstructor("Issue", OperationImpl.READ.get(), __entity__);
        }
    };

    /**
     * The four-argument form also stores a label, so getHumanizedName returns "Read Issue Private
     * Fields" instead of the derived "Private Read Issue".
     */
    public static final EnumConst PRIVATE_READ_ISSUE = new EnumConst("PRIVATE_READ_ISSUE", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity __entity__) {
            updateConstructor("Issue", OperationImpl.PRIVATE_READ.get(), "Read Issue Private Fields", __entity__);
        }
    };

    public static final EnumConst UPDATE_ISSUE = new EnumConst("UPDATE_ISSUE", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity __entity__) {
            updateConstructor("Issue", OperationImpl.UPDATE.get(), __entity__);
        }
    };

    public static final EnumConst CREATE_ISSUE = new EnumConst("CREATE_ISSUE", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity __entity__) {
            updateConstructor("Issue", OperationImpl.CREATE.get(), __entity__);
        }
    };

    public static final EnumConst DELETE_ISSUE = new EnumConst("DELETE_ISSUE", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity __entity__) {
            updateConstructor("Issue", OperationImpl.DELETE.get(), __entity__);
        }
    };

    /**
     * Stored label "Link Issues" replaces the derived "Link Issue"; LINK is the only operation
     * bound to Issue that no other class here uses.
     */
    public static final EnumConst LINK_ISSUE = new EnumConst("LINK_ISSUE", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity __entity__) {
            updateConstructor("Issue", OperationImpl.LINK.get(), "Link Issues", __entity__);
        }
    };

    /**
     * The attachment constants target the IssueAttachment class rather than Issue while reusing
     * the generic CREATE, UPDATE and DELETE operations, and all three carry stored labels.
     */
    public static final EnumConst CREATE_ATTACHMENT_ISSUE = new EnumConst("CREATE_ATTACHMENT_ISSUE", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity __entity__) {
            updateConstructor("IssueAttachment", OperationImpl.CREATE.get(), "Add Attachment", __entity__);
        }
    };

    public static final EnumConst UPDATE_ATTACHMENT_ISSUE = new EnumConst("UPDATE_ATTACHMENT_ISSUE", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity __entity__) {
            updateConstructor("IssueAttachment", OperationImpl.UPDATE.get(), "Update Attachment", __entity__);
        }
    };

    public static final EnumConst DELETE_ATTACHMENT_ISSUE = new EnumConst("DELETE_ATTACHMENT_ISSUE", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity __entity__) {
            updateConstructor("IssueAttachment", OperationImpl.DELETE.get(), "Delete Attachment", __entity__);
        }
    };

    public static final EnumConst PRIVATE_UPDATE_ISSUE = new EnumConst("PRIVATE_UPDATE_ISSUE", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity __entity__) {
            updateConstructor("Issue", OperationImpl.PRIVATE_UPDATE.get(), "Update Issue Private Fields", __entity__);
        }
    };

    public static final EnumConst CREATE_COMMENT = new EnumConst("CREATE_COMMENT", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity __entity__) {
            updateConstructor("IssueComment", OperationImpl.CREATE.get(), __entity__);
        }
    };

    public static final EnumConst READ_COMMENT = new EnumConst("READ_COMMENT", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity __entity__) {
            updateConstructor("IssueComment", OperationImpl.READ.get(), __entity__);
        }
    };

    public static final EnumConst UPDATE_COMMENT = new EnumConst("UPDATE_COMMENT", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity __entity__) {
            updateConstructor("IssueComment", OperationImpl.UPDATE.get(), __entity__);
        }
    };

    public static final EnumConst DELETE_COMMENT = new EnumConst("DELETE_COMMENT", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity __entity__) {
            updateConstructor("IssueComment", OperationImpl.DELETE.get(), __entity__);
        }
    };

    /**
     * Pairs IssueComment with UPDATE_NOT_OWN, an Operation value separate from UPDATE, so this and
     * UPDATE_COMMENT are distinct entities for the same class. Its derived label is "Update Not
     * Own Comment".
     */
    public static final EnumConst UPDATE_NOT_OWN_COMMENT = new EnumConst("UPDATE_NOT_OWN_COMMENT", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity __entity__) {
            updateConstructor("IssueComment", OperationImpl.UPDATE_NOT_OWN.get(), __entity__);
        }
    };

    /**
     * Stored label "Delete Not Own and Permanent Comment Delete" overrides the derived "Delete Not
     * Own Comment".
     */
    public static final EnumConst DELETE_NOT_OWN_COMMENT = new EnumConst("DELETE_NOT_OWN_COMMENT", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity __entity__) {
            updateConstructor("IssueComment", OperationImpl.DELETE_NOT_OWN.get(), "Delete Not Own and Permanent Comment Delete", __entity__);
        }
    };

    /**
     * The User, Role, Project and UserGroup constants all use the three-argument form, so their
     * visible names are derived, e.g. "Delete User".
     */
    public static final EnumConst READ_USER = new EnumConst("READ_USER", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity __entity__) {
            updateConstructor("User", OperationImpl.READ.get(), __entity__);
        }
    };

    public static final EnumConst UPDATE_USER = new EnumConst("UPDATE_USER", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity __entity__) {
            updateConstructor("User", OperationImpl.UPDATE.get(), __entity__);
        }
    };

    public static final EnumConst CREATE_USER = new EnumConst("CREATE_USER", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity __entity__) {
            updateConstructor("User", OperationImpl.CREATE.get(), __entity__);
        }
    };

    public static final EnumConst DELETE_USER = new EnumConst("DELETE_USER", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity __entity__) {
            updateConstructor("User", OperationImpl.DELETE.get(), __entity__);
        }
    };

    public static final EnumConst READ_ROLE = new EnumConst("READ_ROLE", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity __entity__) {
            updateConstructor("Role", OperationImpl.READ.get(), __entity__);
        }
    };

    public static final EnumConst UPDATE_ROLE = new EnumConst("UPDATE_ROLE", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity __entity__) {
            updateConstructor("Role", OperationImpl.UPDATE.get(), __entity__);
        }
    };

    public static final EnumConst CREATE_ROLE = new EnumConst("CREATE_ROLE", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity __entity__) {
            updateConstructor("Role", OperationImpl.CREATE.get(), __entity__);
        }
    };

    public static final EnumConst DELETE_ROLE = new EnumConst("DELETE_ROLE", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity __entity__) {
            updateConstructor("Role", OperationImpl.DELETE.get(), __entity__);
        }
    };

    public static final EnumConst CREATE_PROJECT = new EnumConst("CREATE_PROJECT", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity __entity__) {
            updateConstructor("Project", OperationImpl.CREATE.get(), __entity__);
        }
    };

    public static final EnumConst READ_PROJECT = new EnumConst("READ_PROJECT", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity __entity__) {
            updateConstructor("Project", OperationImpl.READ.get(), __entity__);
        }
    };

    public static final EnumConst UPDATE_PROJECT = new EnumConst("UPDATE_PROJECT", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity __entity__) {
            updateConstructor("Project", OperationImpl.UPDATE.get(), __entity__);
        }
    };

    public static final EnumConst DELETE_PROJECT = new EnumConst("DELETE_PROJECT", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity __entity__) {
            updateConstructor("Project", OperationImpl.DELETE.get(), __entity__);
        }
    };

    /**
     * The only constant bound to ApplicationMetaData and to the ADMIN operation; it is shown as
     * "Low-level Administration" rather than the derived "Admin App".
     */
    public static final EnumConst ADMIN_APP = new EnumConst("ADMIN_APP", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity __entity__) {
            updateConstructor("ApplicationMetaData", OperationImpl.ADMIN.get(), "Low-level Administration", __entity__);
        }
    };

    public static final EnumConst READ_PROFILE = new EnumConst("READ_PROFILE", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity __entity__) {
            updateConstructor("UserProfile", OperationImpl.READ.get(), __entity__);
        }
    };

    /**
     * READ_NOT_OWN is used only here, paired with UserProfile, alongside the plain READ of
     * READ_PROFILE.
     */
    public static final EnumConst READ_NOT_OWN_PROFILE = new EnumConst("READ_NOT_OWN_PROFILE", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity __entity__) {
            updateConstructor("UserProfile", OperationImpl.READ_NOT_OWN.get(), __entity__);
        }
    };

    public static final EnumConst UPDATE_PROFILE = new EnumConst("UPDATE_PROFILE", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity __entity__) {
            updateConstructor("UserProfile", OperationImpl.UPDATE.get(), __entity__);
        }
    };

    public static final EnumConst UPDATE_NOT_OWN_PROFILE = new EnumConst("UPDATE_NOT_OWN_PROFILE", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity __entity__) {
            updateConstructor("UserProfile", OperationImpl.UPDATE_NOT_OWN.get(), __entity__);
        }
    };

    /**
     * All four WatchFolder constants carry stored labels, so their visible names come from the
     * name property rather than from the constant name.
     */
    public static final EnumConst CREATE_WATCH_FOLDER = new EnumConst("CREATE_WATCH_FOLDER", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity __entity__) {
            updateConstructor("WatchFolder", OperationImpl.CREATE.get(), "Create Tag, Saved Search or Report", __entity__);
        }
    };

    public static final EnumConst UPDATE_WATCH_FOLDER = new EnumConst("UPDATE_WATCH_FOLDER", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity __entity__) {
            updateConstructor("WatchFolder", OperationImpl.UPDATE.get(), "Edit Tag or Saved Search", __entity__);
        }
    };

    public static final EnumConst DELETE_WATCH_FOLDER = new EnumConst("DELETE_WATCH_FOLDER", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity __entity__) {
            updateConstructor("WatchFolder", OperationImpl.DELETE.get(), "Delete Tag or Saved Search", __entity__);
        }
    };

    /**
     * SHARE is used only by this constant.
     */
    public static final EnumConst SHARE_WATCH_FOLDER = new EnumConst("SHARE_WATCH_FOLDER", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity __entity__) {
            updateConstructor("WatchFolder", OperationImpl.SHARE.get(), "Share Tag or Saved Search", __entity__);
        }
    };

    public static final EnumConst READ_USERGROUP = new EnumConst("READ_USERGROUP", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity __entity__) {
            updateConstructor("UserGroup", OperationImpl.READ.get(), __entity__);
        }
    };

    public static final EnumConst CREATE_USERGROUP = new EnumConst("CREATE_USERGROUP", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity __entity__) {
            updateConstructor("UserGroup", OperationImpl.CREATE.get(), __entity__);
        }
    };

    public static final EnumConst UPDATE_USERGROUP = new EnumConst("UPDATE_USERGROUP", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity __entity__) {
            updateConstructor("UserGroup", OperationImpl.UPDATE.get(), __entity__);
        }
    };

    public static final EnumConst DELETE_USERGROUP = new EnumConst("DELETE_USERGROUP", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity __entity__) {
            updateConstructor("UserGroup", OperationImpl.DELETE.get(), __entity__);
        }
    };

    /**
     * The watcher and voter constants target Issue but use their own operations, so they are kept
     * separate from the plain Issue read and update permissions.
     */
    public static final EnumConst VIEW_WATCHERS = new EnumConst("VIEW_WATCHERS", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity __entity__) {
            updateConstructor("Issue", OperationImpl.VIEW_WATCHERS.get(), __entity__);
        }
    };

    /**
     * The operation constant is spelled UPDATE_WATCHES while this permission is UPDATE_WATCHERS,
     * so a search by one spelling will not find the other.
     */
    public static final EnumConst UPDATE_WATCHERS = new EnumConst("UPDATE_WATCHERS", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity __entity__) {
            updateConstructor("Issue", OperationImpl.UPDATE_WATCHES.get(), __entity__);
        }
    };

    public static final EnumConst VIEW_VOTERS = new EnumConst("VIEW_VOTERS", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity __entity__) {
            updateConstructor("Issue", OperationImpl.VIEW_VOTERS.get(), __entity__);
        }
    };

    public static final EnumConst UPDATE_VOTERS = new EnumConst("UPDATE_VOTERS", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity __entity__) {
            updateConstructor("Issue", OperationImpl.UPDATE_VOTERS.get(), __entity__);
        }
    };

    /**
     * The work-item constants target IssueWorkItem; the enum defines read, update and
     * update-not-own for it, but no create or delete constant.
     */
    public static final EnumConst READ_WORK_ITEM = new EnumConst("READ_WORK_ITEM", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity __entity__) {
            updateConstructor("IssueWorkItem", OperationImpl.READ.get(), __entity__);
        }
    };

    public static final EnumConst UPDATE_WORK_ITEM = new EnumConst("UPDATE_WORK_ITEM", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity __entity__) {
            updateConstructor("IssueWorkItem", OperationImpl.UPDATE.get(), __entity__);
        }
    };

    /**
     * Last constant, matching the last entry in getAll; keep the two lists aligned when appending.
     */
    public static final EnumConst UPDATE_NOT_OWN_WORK_ITEM = new EnumConst("UPDATE_NOT_OWN_WORK_ITEM", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity __entity__) {
            updateConstructor("IssueWorkItem", OperationImpl.UPDATE_NOT_OWN.get(), __entity__);
        }
    };


    private static final String __CLASS_SIMPLE_NAME__ = "Permission";
    //instancing the class
    public void run() {
        // Registers this instance, and on the next line the container, under the same "Permission"
        // key; both calls use __ENTITY_TYPE__, so changing that value moves both registrations
        // together.
        DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
        DnqUtils.setPersistentEnumContainer(__ENTITY_TYPE__, __CONTAINER__);
    }

    /**
     * Delegates to getHumanizedName, so a stored label is preferred over the derived one.
     */
    public String getVisibleName(final Entity e) {
        return getHumanizedName(e);
    }

    // explicit name if set, otherwise the enum constant name in capitalized words
    public String getHumanizedName(final Entity entity) {
        // A stored label wins whenever it is non-null and non-empty; the check reads the property,
        // and the return reads it a second time.
        if (isNotEmpty_fc2ixj_a0a0c(PrimitiveAssociationSemantics.get(entity, "name", String.class, null))) {
            return PrimitiveAssociationSemantics.get(entity, "name", String.class, null);
        }
        // Fallback path: "UPDATE_NOT_OWN_PROFILE" splits into UPDATE, NOT, OWN and PROFILE, and
        // each is lowercased and then capitalized, giving "Update Not Own Profile".
        StringBuilder res = new StringBuilder();
        // The first flag suppresses the separator before the first word, so words are joined by
        // single spaces with no leading blank.
        boolean first = true;
        // The constant-name property must be present, because split is called on it directly and a
        // null value would throw NullPointerException.
        for (String s : PrimitiveAssociationSemantics.get(entity, "__ENUM_CONST_NAME__", String.class, null).split("_")) {
            if (first) {
                first = false;
            } else {
                res.append(" ");
            }
            // Lowercasing first is needed because StringUtils.capitalize only uppercases the first
            // character and leaves the rest unchanged, so "ISSUE" alone would stay "ISSUE".
            res.append(StringUtils.capitalize(s.toLowerCase()));
        }
        return res.toString();
    }

    /**
     * Returns the class name written by updateConstructor, such as "IssueComment"; this read uses
     * the untyped get and casts the result to String.
     */
    public String getPersistentClass(final Entity entity) {
        return (String) PrimitiveAssociationSemantics.get(entity, "persistentClass", null);
    }

    /**
     * Returns the raw stored label without the fallback that getHumanizedName applies; constants
     * built through the three-argument updateConstructor never write this property.
     */
    public String getName(final Entity entity) {
        return (String) PrimitiveAssociationSemantics.get(entity, "name", String.class, null);
    }

    /**
     * Follows the to-one operation link set by updateConstructor to the Operation entity.
     */
    public Entity getOperation(final Entity entity) {
        return AssociationSemantics.getToOne(entity, "operation");
    }

    /**
     * Returns the raw constant name, e.g. "READ_ISSUE", rather than the humanized label.
     */
    public String getDisplayName(final Entity entity) {
        super.getDisplayName(entity);
        return PrimitiveAssociationSemantics.get(entity, "__ENUM_CONST_NAME__", String.class, null);
    }

    /**
     * Writes the class name and operation link that every permission gets. It leaves name
     * untouched, so getHumanizedName falls back to the constant name unless a label is already
     * stored.
     */
    private static void updateConstructor(final String persistentClass, final Entity operation, final Entity __entity__) {
        PrimitiveAssociationSemantics.set(__entity__, "persistentClass", persistentClass);
        DirectedAssociationSemantics.setToOne(__entity__, "operation", operation);
    }

    /**
     * Performs the same two writes as the overload above, then stores the label in name, which
     * getName, getHumanizedName and getVisibleName then return.
     */
    private static void updateConstructor(final String persistentClass, final Entity operation, final String name, final Entity __entity__) {
        PrimitiveAssociationSemantics.set(__entity__, "persistentClass", persistentClass);
        DirectedAssociationSemantics.setToOne(__entity__, "operation", operation);
        PrimitiveAssociationSemantics.set(__entity__, "name", name, String.class);
    }

    /**
     * Returns false only for null or zero length; there is no trimming, so a whitespace-only
     * string counts as non-empty.
     */
    public static boolean isNotEmpty_fc2ixj_a0a0c(final String value) {
        return value != null && value.length() > 0;
    }
}
