/*
 * Keeps a fixed set of Permission entities in the entity store and exposes them as static fields,
 * in the manner of a persistent enum. init() first initializes the Operation enum. It then takes
 * each constant in turn: it looks up a stored Permission by its __ENUM_CONST_NAME__ property,
 * creates the entity if none is found, and otherwise rewrites its persistent class, operation and,
 * for some constants, its display name. INITED and a check on the owning store decide whether a
 * later init() call can return early or must clear the fields and run again. A separate two-level
 * lookup from persistent class name and operation to permission is built from every stored
 * Permission by initPermissionsMap() and dropped by clearPermissionsMap(); the three lookup
 * methods need that map built first.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientEntityStore;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds only static state, apart from the name methods, which act on an entity passed in. The
 * fields are shared by every caller in the JVM, so they reflect whichever store init() last ran
 * against.
 */
public class PermissionImpl extends BasePersistentClassImpl {

  /**
   * Each constant field is null until init() assigns it, and initedForCurrentStore() sets it back
   * to null when the configured store has changed. Code that reads these fields before init() gets
   * null.
   */
  public static Entity READ_ISSUE;
  public static Entity PRIVATE_READ_ISSUE;
  public static Entity UPDATE_ISSUE;
  public static Entity CREATE_ISSUE;
  public static Entity DELETE_ISSUE;
  public static Entity LINK_ISSUE;
  public static Entity UPDATE_ATTACHMENT_ISSUE;
  public static Entity DELETE_ATTACHMENT_ISSUE;
  public static Entity PRIVATE_UPDATE_ISSUE;
  public static Entity CREATE_COMMENT;
  public static Entity READ_COMMENT;
  public static Entity UPDATE_COMMENT;
  public static Entity DELETE_COMMENT;
  public static Entity UPDATE_NOT_OWN_COMMENT;
  public static Entity DELETE_NOT_OWN_COMMENT;
  public static Entity READ_USER;
  public static Entity UPDATE_USER;
  public static Entity CREATE_USER;
  public static Entity DELETE_USER;
  public static Entity READ_ROLE;
  public static Entity UPDATE_ROLE;
  public static Entity CREATE_ROLE;
  public static Entity DELETE_ROLE;
  public static Entity CREATE_PROJECT;
  public static Entity READ_PROJECT;
  public static Entity UPDATE_PROJECT;
  public static Entity DELETE_PROJECT;
  public static Entity ADMIN_APP;
  public static Entity READ_PROFILE;
  public static Entity READ_NOT_OWN_PROFILE;
  public static Entity UPDATE_PROFILE;
  public static Entity UPDATE_NOT_OWN_PROFILE;
  public static Entity CREATE_WATCH_FOLDER;
  public static Entity UPDATE_WATCH_FOLDER;
  public static Entity DELETE_WATCH_FOLDER;
  public static Entity SHARE_WATCH_FOLDER;
  public static Entity READ_USERGROUP;
  public static Entity CREATE_USERGROUP;
  public static Entity UPDATE_USERGROUP;
  public static Entity DELETE_USERGROUP;
  public static Entity VIEW_WATCHERS;
  public static Entity UPDATE_WATCHERS;
  public static Entity VIEW_VOTERS;
  public static Entity UPDATE_VOTERS;
  /**
   * Maps a persistentClass string to a map from operation entity to Permission entity. It stays
   * null until initPermissionsMap() runs, and init() never fills it. It is also separate from the
   * constant fields: it holds whatever Permission entities the store had when it was built.
   */
  private static Map<String, Map<Entity, Entity>> PC_AND_OPERATION_TO_PERMISSION = null;
  /**
   * Becomes true only on the last step of init(). If any create or update step throws, it stays
   * false, and the next init() call redoes every step instead of returning early.
   */
  private static boolean INITED = false;
  protected static Log log = LogFactory.getLog(PermissionImpl.class);

  /**
   * Registers this instance under "Permission" before calling init(). getVisibleName() looks this
   * registration up, so it must be in place before display names are asked for.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance("Permission", this);
    init();
  }

  /**
   * Gets the instance registered for the entity under "Permission" and calls getHumanizedName on
   * it, so any override in the registered instance is used. The cast throws ClassCastException if
   * the registered object is not a PermissionImpl.
   */
  public String getVisibleName(Entity entity) {
    return ((PermissionImpl) DnqUtils.getPersistentClassInstance(entity, "Permission")).getHumanizedName(entity);
  }

  /**
   * An explicit "name" wins when it is non-empty. Otherwise the enum constant name is split on
   * underscores, and each part is lower-cased, capitalized and joined with single spaces. For
   * example, UPDATE_NOT_OWN_COMMENT has no name and becomes "Update Not Own Comment", while
   * LINK_ISSUE has the name "Link Issues" and returns that unchanged.
   */
  public String getHumanizedName(Entity entity) {
    if (StringUtils.isNotEmpty((String) PrimitiveAssociationSemantics.get(entity, "name", String.class, null))) {
      return (String) PrimitiveAssociationSemantics.get(entity, "name", String.class, null);
    }
    // The first flag puts a space before every part except the first, so the result has no leading
    // or trailing space. For instance, READ_USER gives "Read" and then " User".
    StringBuilder res = new StringBuilder();
    boolean first = true;
    for (String s : ((String) PrimitiveAssociationSemantics.get(entity, "__ENUM_CONST_NAME__", String.class, null)).split("_")) {
      if (first) {
        first = false;
      } else {
        res.append(" ");
      }
      // Lower-casing first and then capitalizing keeps only the first letter upper-case, so
      // "USERGROUP" becomes "Usergroup", not "UserGroup". Consecutive underscores produce empty
      // parts, and these add extra spaces.
      res.append(StringUtils.capitalize(s.toLowerCase()));
    }
    return res.toString();
  }

  /**
   * Creates a Permission in the current transient session when _entity is null, or fills in the
   * entity passed in. It sets the persistent class, the operation link and the enum constant name.
   * No display name is set, so getHumanizedName falls back to the constant name. Every call from
   * init() passes null, so each call there creates a new entity.
   */
  private static Entity constructor(String persistentClass, Entity operation, String enumConstName, Entity _entity) {
    Entity entity;
    if (EntityOperations.equals(_entity, null)) {
      entity = DnqUtils.getCurrentTransientSession().newEntity("Permission");
    } else {
      entity = _entity;
    }
    // __ENUM_CONST_NAME__ is the key that find() matches on. If it were not set, the next init()
    // would not find this entity and would create a duplicate.
    PrimitiveAssociationSemantics.set(entity, "persistentClass", persistentClass);
    DirectedAssociationSemantics.setToOne(entity, "operation", operation);
    PrimitiveAssociationSemantics.set(entity, "__ENUM_CONST_NAME__", enumConstName, String.class);
    return entity;
  }

  /**
   * Same as the shorter constructor, but also stores an explicit display name. init() uses this
   * form for constants whose readable label differs from the split constant name, such as "Read
   * Issue Private Fields" for PRIVATE_READ_ISSUE.
   */
  private static Entity constructor(String persistentClass, Entity operation, String name, String enumConstName, Entity _entity) {
    Entity entity;
    if (EntityOperations.equals(_entity, null)) {
      entity = DnqUtils.getCurrentTransientSession().newEntity("Permission");
    } else {
      entity = _entity;
    }
    PrimitiveAssociationSemantics.set(entity, "persistentClass", persistentClass);
    DirectedAssociationSemantics.setToOne(entity, "operation", operation);
    PrimitiveAssociationSemantics.set(entity, "name", name, String.class);
    PrimitiveAssociationSemantics.set(entity, "__ENUM_CONST_NAME__", enumConstName, String.class);
    return entity;
  }

  /**
   * Rewrites the persistent class and operation on an entity that already exists, so a stored
   * constant follows the values given here even if they differ from what was stored before. The
   * enum constant name is left alone because find() has just matched on it. The name is left alone
   * as well.
   */
  public static void updateConstructor(String persistentClass, Entity operation, Entity entity) {
    PrimitiveAssociationSemantics.set(entity, "persistentClass", persistentClass);
    DirectedAssociationSemantics.setToOne(entity, "operation", operation);
  }

  /**
   * Like the three-argument form, but also overwrites the stored display name with the one given
   * here.
   */
  public static void updateConstructor(String persistentClass, Entity operation, String name, Entity entity) {
    PrimitiveAssociationSemantics.set(entity, "persistentClass", persistentClass);
    DirectedAssociationSemantics.setToOne(entity, "operation", operation);
    PrimitiveAssociationSemantics.set(entity, "name", name, String.class);
  }

  /**
   * Must run inside a transient session, because the create path opens new entities in the current
   * session. Each constant follows the same three steps. find() looks it up by constant name. If
   * nothing is found, a constructor creates it; otherwise updateConstructor rewrites it. The
   * resulting entity is stored in the static field. Running init() again against the same store
   * without a prior init() just updates the entities, so it creates no duplicates.
   */
  public static void init() {
    // Because of short-circuit evaluation, initedForCurrentStore() runs only when INITED is true,
    // which means a previous run has already assigned READ_ISSUE, the field that method reads.
    // When the configured store differs, that method clears the fields and this check falls
    // through to a full re-initialization.
    if (INITED && initedForCurrentStore()) {
      return;
    }
    if (log.isDebugEnabled()) {
      log.debug("Init persistent enum [Permission]");
    }
    // Operation constants must be assigned before any permission is built, because every
    // constructor and updateConstructor call below reads an OperationImpl field as its operation.
    initReferencedEnums();

    // READ_ISSUE is assigned first. initedForCurrentStore() reads its store to decide whether the
    // cached fields still belong to the configured store.
    READ_ISSUE = find("READ_ISSUE");
    if (EntityOperations.equals(READ_ISSUE, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [READ_ISSUE]");
      }
      READ_ISSUE = constructor("Issue", OperationImpl.READ, "READ_ISSUE", null);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [READ_ISSUE]");
      }
      updateConstructor("Issue", OperationImpl.READ, READ_ISSUE);
    }

    PRIVATE_READ_ISSUE = find("PRIVATE_READ_ISSUE");
    if (EntityOperations.equals(PRIVATE_READ_ISSUE, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [PRIVATE_READ_ISSUE]");
      }
      // Created with an explicit name, so its display name is "Read Issue Private Fields" rather
      // than the split form "Private Read Issue".
      PRIVATE_READ_ISSUE = constructor("Issue", OperationImpl.PRIVATE_READ, "Read Issue Private Fields", "PRIVATE_READ_ISSUE", null);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [PRIVATE_READ_ISSUE]");
      }
      // The update path passes the same name, so a stored entity whose name was edited is reset to
      // this label on every full init.
      updateConstructor("Issue", OperationImpl.PRIVATE_READ, "Read Issue Private Fields", PRIVATE_READ_ISSUE);
    }

    UPDATE_ISSUE = find("UPDATE_ISSUE");
    if (EntityOperations.equals(UPDATE_ISSUE, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [UPDATE_ISSUE]");
      }
      UPDATE_ISSUE = constructor("Issue", OperationImpl.UPDATE, "UPDATE_ISSUE", null);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [UPDATE_ISSUE]");
      }
      // The three-argument update path leaves any stored "name" untouched. If such an entity
      // already carries a name, that name keeps winning in getHumanizedName.
      updateConstructor("Issue", OperationImpl.UPDATE, UPDATE_ISSUE);
    }

    CREATE_ISSUE = find("CREATE_ISSUE");
    if (EntityOperations.equals(CREATE_ISSUE, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [CREATE_ISSUE]");
      }
      CREATE_ISSUE = constructor("Issue", OperationImpl.CREATE, "CREATE_ISSUE", null);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [CREATE_ISSUE]");
      }
      updateConstructor("Issue", OperationImpl.CREATE, CREATE_ISSUE);
    }

    DELETE_ISSUE = find("DELETE_ISSUE");
    if (EntityOperations.equals(DELETE_ISSUE, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [DELETE_ISSUE]");
      }
      DELETE_ISSUE = constructor("Issue", OperationImpl.DELETE, "DELETE_ISSUE", null);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [DELETE_ISSUE]");
      }
      updateConstructor("Issue", OperationImpl.DELETE, DELETE_ISSUE);
    }

    LINK_ISSUE = find("LINK_ISSUE");
    if (EntityOperations.equals(LINK_ISSUE, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [LINK_ISSUE]");
      }
      // The persistent class "Issue" together with the LINK operation becomes one key pair in the
      // lookup map once initPermissionsMap() has run.
      LINK_ISSUE = constructor("Issue", OperationImpl.LINK, "Link Issues", "LINK_ISSUE", null);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [LINK_ISSUE]");
      }
      updateConstructor("Issue", OperationImpl.LINK, "Link Issues", LINK_ISSUE);
    }

    UPDATE_ATTACHMENT_ISSUE = find("UPDATE_ATTACHMENT_ISSUE");
    if (EntityOperations.equals(UPDATE_ATTACHMENT_ISSUE, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [UPDATE_ATTACHMENT_ISSUE]");
      }
      // The display name "Add Attachment" is set on both the create path and the update path, so
      // it stays the same no matter how the entity was first made.
      UPDATE_ATTACHMENT_ISSUE = constructor("Issue", OperationImpl.UPDATE_ATTACHMENT, "Add Attachment", "UPDATE_ATTACHMENT_ISSUE", null);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [UPDATE_ATTACHMENT_ISSUE]");
      }
      updateConstructor("Issue", OperationImpl.UPDATE_ATTACHMENT, "Add Attachment", UPDATE_ATTACHMENT_ISSUE);
    }

    DELETE_ATTACHMENT_ISSUE = find("DELETE_ATTACHMENT_ISSUE");
    if (EntityOperations.equals(DELETE_ATTACHMENT_ISSUE, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [DELETE_ATTACHMENT_ISSUE]");
      }
      DELETE_ATTACHMENT_ISSUE = constructor("Issue", OperationImpl.DELETE_ATTACHMENT, "Delete Attachment", "DELETE_ATTACHMENT_ISSUE", null);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [DELETE_ATTACHMENT_ISSUE]");
      }
      updateConstructor("Issue", OperationImpl.DELETE_ATTACHMENT, "Delete Attachment", DELETE_ATTACHMENT_ISSUE);
    }

    PRIVATE_UPDATE_ISSUE = find("PRIVATE_UPDATE_ISSUE");
    if (EntityOperations.equals(PRIVATE_UPDATE_ISSUE, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [PRIVATE_UPDATE_ISSUE]");
      }
      PRIVATE_UPDATE_ISSUE = constructor("Issue", OperationImpl.PRIVATE_UPDATE, "Update Issue Private Fields", "PRIVATE_UPDATE_ISSUE", null);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [PRIVATE_UPDATE_ISSUE]");
      }
      updateConstructor("Issue", OperationImpl.PRIVATE_UPDATE, "Update Issue Private Fields", PRIVATE_UPDATE_ISSUE);
    }

    CREATE_COMMENT = find("CREATE_COMMENT");
    if (EntityOperations.equals(CREATE_COMMENT, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [CREATE_COMMENT]");
      }
      // Comment permissions use the persistent class "IssueComment".
      // findPermission("IssueComment", operation) resolves them only after the lookup map is
      // built.
      CREATE_COMMENT = constructor("IssueComment", OperationImpl.CREATE, "CREATE_COMMENT", null);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [CREATE_COMMENT]");
      }
      updateConstructor("IssueComment", OperationImpl.CREATE, CREATE_COMMENT);
    }

    READ_COMMENT = find("READ_COMMENT");
    if (EntityOperations.equals(READ_COMMENT, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [READ_COMMENT]");
      }
      READ_COMMENT = constructor("IssueComment", OperationImpl.READ, "READ_COMMENT", null);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [READ_COMMENT]");
      }
      updateConstructor("IssueComment", OperationImpl.READ, READ_COMMENT);
    }

    UPDATE_COMMENT = find("UPDATE_COMMENT");
    if (EntityOperations.equals(UPDATE_COMMENT, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [UPDATE_COMMENT]");
      }
      UPDATE_COMMENT = constructor("IssueComment", OperationImpl.UPDATE, "UPDATE_COMMENT", null);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [UPDATE_COMMENT]");
      }
      updateConstructor("IssueComment", OperationImpl.UPDATE, UPDATE_COMMENT);
    }

    DELETE_COMMENT = find("DELETE_COMMENT");
    if (EntityOperations.equals(DELETE_COMMENT, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [DELETE_COMMENT]");
      }
      DELETE_COMMENT = constructor("IssueComment", OperationImpl.DELETE, "DELETE_COMMENT", null);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [DELETE_COMMENT]");
      }
      updateConstructor("IssueComment", OperationImpl.DELETE, DELETE_COMMENT);
    }

    UPDATE_NOT_OWN_COMMENT = find("UPDATE_NOT_OWN_COMMENT");
    if (EntityOperations.equals(UPDATE_NOT_OWN_COMMENT, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [UPDATE_NOT_OWN_COMMENT]");
      }
      // Pairs the comment class with UPDATE_NOT_OWN, a different operation from UPDATE, so it gets
      // its own key in the lookup map next to UPDATE_COMMENT.
      UPDATE_NOT_OWN_COMMENT = constructor("IssueComment", OperationImpl.UPDATE_NOT_OWN, "UPDATE_NOT_OWN_COMMENT", null);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [UPDATE_NOT_OWN_COMMENT]");
      }
      updateConstructor("IssueComment", OperationImpl.UPDATE_NOT_OWN, UPDATE_NOT_OWN_COMMENT);
    }

    DELETE_NOT_OWN_COMMENT = find("DELETE_NOT_OWN_COMMENT");
    if (EntityOperations.equals(DELETE_NOT_OWN_COMMENT, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [DELETE_NOT_OWN_COMMENT]");
      }
      DELETE_NOT_OWN_COMMENT = constructor("IssueComment", OperationImpl.DELETE_NOT_OWN, "DELETE_NOT_OWN_COMMENT", null);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [DELETE_NOT_OWN_COMMENT]");
      }
      updateConstructor("IssueComment", OperationImpl.DELETE_NOT_OWN, DELETE_NOT_OWN_COMMENT);
    }

    READ_USER = find("READ_USER");
    if (EntityOperations.equals(READ_USER, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [READ_USER]");
      }
      // User, Role, Project and UserGroup permissions repeat the same create, read, update and
      // delete pattern, each with its own persistent class name.
      READ_USER = constructor("User", OperationImpl.READ, "READ_USER", null);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [READ_USER]");
      }
      updateConstructor("User", OperationImpl.READ, READ_USER);
    }

    UPDATE_USER = find("UPDATE_USER");
    if (EntityOperations.equals(UPDATE_USER, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [UPDATE_USER]");
      }
      UPDATE_USER = constructor("User", OperationImpl.UPDATE, "UPDATE_USER", null);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [UPDATE_USER]");
      }
      updateConstructor("User", OperationImpl.UPDATE, UPDATE_USER);
    }

    CREATE_USER = find("CREATE_USER");
    if (EntityOperations.equals(CREATE_USER, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [CREATE_USER]");
      }
      CREATE_USER = constructor("User", OperationImpl.CREATE, "CREATE_USER", null);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [CREATE_USER]");
      }
      updateConstructor("User", OperationImpl.CREATE, CREATE_USER);
    }

    DELETE_USER = find("DELETE_USER");
    if (EntityOperations.equals(DELETE_USER, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [DELETE_USER]");
      }
      DELETE_USER = constructor("User", OperationImpl.DELETE, "DELETE_USER", null);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [DELETE_USER]");
      }
      updateConstructor("User", OperationImpl.DELETE, DELETE_USER);
    }

    READ_ROLE = find("READ_ROLE");
    if (EntityOperations.equals(READ_ROLE, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [READ_ROLE]");
      }
      READ_ROLE = constructor("Role", OperationImpl.READ, "READ_ROLE", null);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [READ_ROLE]");
      }
      updateConstructor("Role", OperationImpl.READ, READ_ROLE);
    }

    UPDATE_ROLE = find("UPDATE_ROLE");
    if (EntityOperations.equals(UPDATE_ROLE, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [UPDATE_ROLE]");
      }
      UPDATE_ROLE = constructor("Role", OperationImpl.UPDATE, "UPDATE_ROLE", null);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [UPDATE_ROLE]");
      }
      updateConstructor("Role", OperationImpl.UPDATE, UPDATE_ROLE);
    }

    CREATE_ROLE = find("CREATE_ROLE");
    if (EntityOperations.equals(CREATE_ROLE, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [CREATE_ROLE]");
      }
      CREATE_ROLE = constructor("Role", OperationImpl.CREATE, "CREATE_ROLE", null);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [CREATE_ROLE]");
      }
      updateConstructor("Role", OperationImpl.CREATE, CREATE_ROLE);
    }

    DELETE_ROLE = find("DELETE_ROLE");
    if (EntityOperations.equals(DELETE_ROLE, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [DELETE_ROLE]");
      }
      DELETE_ROLE = constructor("Role", OperationImpl.DELETE, "DELETE_ROLE", null);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [DELETE_ROLE]");
      }
      updateConstructor("Role", OperationImpl.DELETE, DELETE_ROLE);
    }

    CREATE_PROJECT = find("CREATE_PROJECT");
    if (EntityOperations.equals(CREATE_PROJECT, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [CREATE_PROJECT]");
      }
      CREATE_PROJECT = constructor("Project", OperationImpl.CREATE, "CREATE_PROJECT", null);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [CREATE_PROJECT]");
      }
      updateConstructor("Project", OperationImpl.CREATE, CREATE_PROJECT);
    }

    READ_PROJECT = find("READ_PROJECT");
    if (EntityOperations.equals(READ_PROJECT, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [READ_PROJECT]");
      }
      READ_PROJECT = constructor("Project", OperationImpl.READ, "READ_PROJECT", null);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [READ_PROJECT]");
      }
      updateConstructor("Project", OperationImpl.READ, READ_PROJECT);
    }

    UPDATE_PROJECT = find("UPDATE_PROJECT");
    if (EntityOperations.equals(UPDATE_PROJECT, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [UPDATE_PROJECT]");
      }
      UPDATE_PROJECT = constructor("Project", OperationImpl.UPDATE, "UPDATE_PROJECT", null);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [UPDATE_PROJECT]");
      }
      updateConstructor("Project", OperationImpl.UPDATE, UPDATE_PROJECT);
    }

    DELETE_PROJECT = find("DELETE_PROJECT");
    if (EntityOperations.equals(DELETE_PROJECT, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [DELETE_PROJECT]");
      }
      DELETE_PROJECT = constructor("Project", OperationImpl.DELETE, "DELETE_PROJECT", null);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [DELETE_PROJECT]");
      }
      updateConstructor("Project", OperationImpl.DELETE, DELETE_PROJECT);
    }

    ADMIN_APP = find("ADMIN_APP");
    if (EntityOperations.equals(ADMIN_APP, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [ADMIN_APP]");
      }
      // Uses the persistent class "ApplicationMetaData" and the ADMIN operation. It is the only
      // constant here tied to that class, so the lookup map holds a one-entry inner map for it.
      ADMIN_APP = constructor("ApplicationMetaData", OperationImpl.ADMIN, "Low-level Administration", "ADMIN_APP", null);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [ADMIN_APP]");
      }
      updateConstructor("ApplicationMetaData", OperationImpl.ADMIN, "Low-level Administration", ADMIN_APP);
    }

    READ_PROFILE = find("READ_PROFILE");
    if (EntityOperations.equals(READ_PROFILE, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [READ_PROFILE]");
      }
      READ_PROFILE = constructor("UserProfile", OperationImpl.READ, "READ_PROFILE", null);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [READ_PROFILE]");
      }
      updateConstructor("UserProfile", OperationImpl.READ, READ_PROFILE);
    }

    READ_NOT_OWN_PROFILE = find("READ_NOT_OWN_PROFILE");
    if (EntityOperations.equals(READ_NOT_OWN_PROFILE, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [READ_NOT_OWN_PROFILE]");
      }
      // Profile permissions separate the user's own profile from other users' profiles by using
      // the READ versus READ_NOT_OWN operations, and likewise UPDATE versus UPDATE_NOT_OWN below.
      READ_NOT_OWN_PROFILE = constructor("UserProfile", OperationImpl.READ_NOT_OWN, "READ_NOT_OWN_PROFILE", null);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [READ_NOT_OWN_PROFILE]");
      }
      updateConstructor("UserProfile", OperationImpl.READ_NOT_OWN, READ_NOT_OWN_PROFILE);
    }

    UPDATE_PROFILE = find("UPDATE_PROFILE");
    if (EntityOperations.equals(UPDATE_PROFILE, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [UPDATE_PROFILE]");
      }
      UPDATE_PROFILE = constructor("UserProfile", OperationImpl.UPDATE, "UPDATE_PROFILE", null);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [UPDATE_PROFILE]");
      }
      updateConstructor("UserProfile", OperationImpl.UPDATE, UPDATE_PROFILE);
    }

    UPDATE_NOT_OWN_PROFILE = find("UPDATE_NOT_OWN_PROFILE");
    if (EntityOperations.equals(UPDATE_NOT_OWN_PROFILE, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [UPDATE_NOT_OWN_PROFILE]");
      }
      UPDATE_NOT_OWN_PROFILE = constructor("UserProfile", OperationImpl.UPDATE_NOT_OWN, "UPDATE_NOT_OWN_PROFILE", null);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [UPDATE_NOT_OWN_PROFILE]");
      }
      updateConstructor("UserProfile", OperationImpl.UPDATE_NOT_OWN, UPDATE_NOT_OWN_PROFILE);
    }

    CREATE_WATCH_FOLDER = find("CREATE_WATCH_FOLDER");
    if (EntityOperations.equals(CREATE_WATCH_FOLDER, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [CREATE_WATCH_FOLDER]");
      }
      // Watch folder permissions all carry explicit labels, such as "Create Tag or Saved Search",
      // instead of the split constant name "Create Watch Folder".
      CREATE_WATCH_FOLDER = constructor("WatchFolder", OperationImpl.CREATE, "Create Tag or Saved Search", "CREATE_WATCH_FOLDER", null);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [CREATE_WATCH_FOLDER]");
      }
      updateConstructor("WatchFolder", OperationImpl.CREATE, "Create Tag or Saved Search", CREATE_WATCH_FOLDER);
    }

    UPDATE_WATCH_FOLDER = find("UPDATE_WATCH_FOLDER");
    if (EntityOperations.equals(UPDATE_WATCH_FOLDER, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [UPDATE_WATCH_FOLDER]");
      }
      UPDATE_WATCH_FOLDER = constructor("WatchFolder", OperationImpl.UPDATE, "Edit Tag or Saved Search", "UPDATE_WATCH_FOLDER", null);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [UPDATE_WATCH_FOLDER]");
      }
      updateConstructor("WatchFolder", OperationImpl.UPDATE, "Edit Tag or Saved Search", UPDATE_WATCH_FOLDER);
    }

    DELETE_WATCH_FOLDER = find("DELETE_WATCH_FOLDER");
    if (EntityOperations.equals(DELETE_WATCH_FOLDER, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [DELETE_WATCH_FOLDER]");
      }
      DELETE_WATCH_FOLDER = constructor("WatchFolder", OperationImpl.DELETE, "Delete Tag or Saved Search", "DELETE_WATCH_FOLDER", null);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [DELETE_WATCH_FOLDER]");
      }
      updateConstructor("WatchFolder", OperationImpl.DELETE, "Delete Tag or Saved Search", DELETE_WATCH_FOLDER);
    }

    SHARE_WATCH_FOLDER = find("SHARE_WATCH_FOLDER");
    if (EntityOperations.equals(SHARE_WATCH_FOLDER, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [SHARE_WATCH_FOLDER]");
      }
      SHARE_WATCH_FOLDER = constructor("WatchFolder", OperationImpl.SHARE, "Share Tag or Saved Search", "SHARE_WATCH_FOLDER", null);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [SHARE_WATCH_FOLDER]");
      }
      updateConstructor("WatchFolder", OperationImpl.SHARE, "Share Tag or Saved Search", SHARE_WATCH_FOLDER);
    }

    READ_USERGROUP = find("READ_USERGROUP");
    if (EntityOperations.equals(READ_USERGROUP, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [READ_USERGROUP]");
      }
      READ_USERGROUP = constructor("UserGroup", OperationImpl.READ, "READ_USERGROUP", null);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [READ_USERGROUP]");
      }
      updateConstructor("UserGroup", OperationImpl.READ, READ_USERGROUP);
    }

    CREATE_USERGROUP = find("CREATE_USERGROUP");
    if (EntityOperations.equals(CREATE_USERGROUP, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [CREATE_USERGROUP]");
      }
      CREATE_USERGROUP = constructor("UserGroup", OperationImpl.CREATE, "CREATE_USERGROUP", null);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [CREATE_USERGROUP]");
      }
      updateConstructor("UserGroup", OperationImpl.CREATE, CREATE_USERGROUP);
    }

    UPDATE_USERGROUP = find("UPDATE_USERGROUP");
    if (EntityOperations.equals(UPDATE_USERGROUP, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [UPDATE_USERGROUP]");
      }
      UPDATE_USERGROUP = constructor("UserGroup", OperationImpl.UPDATE, "UPDATE_USERGROUP", null);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [UPDATE_USERGROUP]");
      }
      updateConstructor("UserGroup", OperationImpl.UPDATE, UPDATE_USERGROUP);
    }

    DELETE_USERGROUP = find("DELETE_USERGROUP");
    if (EntityOperations.equals(DELETE_USERGROUP, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [DELETE_USERGROUP]");
      }
      DELETE_USERGROUP = constructor("UserGroup", OperationImpl.DELETE, "DELETE_USERGROUP", null);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [DELETE_USERGROUP]");
      }
      updateConstructor("UserGroup", OperationImpl.DELETE, DELETE_USERGROUP);
    }

    VIEW_WATCHERS = find("VIEW_WATCHERS");
    if (EntityOperations.equals(VIEW_WATCHERS, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [VIEW_WATCHERS]");
      }
      // The watcher and voter permissions below use the persistent class "Issue", so they share
      // the Issue inner map with READ_ISSUE and the other issue permissions, keyed by their own
      // operations.
      VIEW_WATCHERS = constructor("Issue", OperationImpl.VIEW_WATCHERS, "VIEW_WATCHERS", null);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [VIEW_WATCHERS]");
      }
      updateConstructor("Issue", OperationImpl.VIEW_WATCHERS, VIEW_WATCHERS);
    }

    UPDATE_WATCHERS = find("UPDATE_WATCHERS");
    if (EntityOperations.equals(UPDATE_WATCHERS, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [UPDATE_WATCHERS]");
      }
      UPDATE_WATCHERS = constructor("Issue", OperationImpl.UPDATE_WATCHES, "UPDATE_WATCHERS", null);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [UPDATE_WATCHERS]");
      }
      updateConstructor("Issue", OperationImpl.UPDATE_WATCHES, UPDATE_WATCHERS);
    }

    VIEW_VOTERS = find("VIEW_VOTERS");
    if (EntityOperations.equals(VIEW_VOTERS, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [VIEW_VOTERS]");
      }
      VIEW_VOTERS = constructor("Issue", OperationImpl.VIEW_VOTERS, "VIEW_VOTERS", null);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [VIEW_VOTERS]");
      }
      updateConstructor("Issue", OperationImpl.VIEW_VOTERS, VIEW_VOTERS);
    }

    UPDATE_VOTERS = find("UPDATE_VOTERS");
    if (EntityOperations.equals(UPDATE_VOTERS, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [UPDATE_VOTERS]");
      }
      UPDATE_VOTERS = constructor("Issue", OperationImpl.UPDATE_VOTERS, "UPDATE_VOTERS", null);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [UPDATE_VOTERS]");
      }
      updateConstructor("Issue", OperationImpl.UPDATE_VOTERS, UPDATE_VOTERS);
    }

    // The body of initStaticVariables() is empty, so this call changes nothing.
    initStaticVariables();
    // Set only after every constant has been created or updated. A later call can then skip all
    // the lookups as long as the store is unchanged.
    INITED = true;
  }

  /**
   * Compares the store that owns READ_ISSUE with the "transientEntityStore" bean by reference. If
   * they are different objects, every constant field is set to null and the method returns false,
   * so init() rebuilds all of them against the new store. It does not touch
   * PC_AND_OPERATION_TO_PERMISSION or INITED; INITED becomes true again only when the rebuild
   * finishes.
   */
  private static boolean initedForCurrentStore() {
    // READ_ISSUE must be non-null here. Callers reach this method only after a completed init()
    // has set INITED, and that run assigned this field.
    final TransientEntityStore initedForStore = (TransientEntityStore) READ_ISSUE.getStore();
    boolean res = initedForStore == ServiceLocator.getBean("transientEntityStore");
    if (!res) {
      READ_ISSUE = null;
      PRIVATE_READ_ISSUE = null;
      UPDATE_ISSUE = null;
      CREATE_ISSUE = null;
      DELETE_ISSUE = null;
      LINK_ISSUE = null;
      UPDATE_ATTACHMENT_ISSUE = null;
      DELETE_ATTACHMENT_ISSUE = null;
      PRIVATE_UPDATE_ISSUE = null;
      CREATE_COMMENT = null;
      READ_COMMENT = null;
      UPDATE_COMMENT = null;
      DELETE_COMMENT = null;
      UPDATE_NOT_OWN_COMMENT = null;
      DELETE_NOT_OWN_COMMENT = null;
      READ_USER = null;
      UPDATE_USER = null;
      CREATE_USER = null;
      DELETE_USER = null;
      READ_ROLE = null;
      UPDATE_ROLE = null;
      CREATE_ROLE = null;
      DELETE_ROLE = null;
      CREATE_PROJECT = null;
      READ_PROJECT = null;
      UPDATE_PROJECT = null;
      DELETE_PROJECT = null;
      ADMIN_APP = null;
      READ_PROFILE = null;
      READ_NOT_OWN_PROFILE = null;
      UPDATE_PROFILE = null;
      UPDATE_NOT_OWN_PROFILE = null;
      CREATE_WATCH_FOLDER = null;
      UPDATE_WATCH_FOLDER = null;
      DELETE_WATCH_FOLDER = null;
      SHARE_WATCH_FOLDER = null;
      READ_USERGROUP = null;
      CREATE_USERGROUP = null;
      UPDATE_USERGROUP = null;
      DELETE_USERGROUP = null;
      VIEW_WATCHERS = null;
      UPDATE_WATCHERS = null;
      VIEW_VOTERS = null;
      UPDATE_VOTERS = null;
    }
    return res;
  }

  private static void initStaticVariables() {
  }

  private static void initReferencedEnums() {
    OperationImpl.init();
  }

  /**
   * Builds a query over all Permission entities whose __ENUM_CONST_NAME__ equals the given string.
   * It returns null when nothing matches and the first match otherwise. If the store holds
   * duplicates, only the first is returned and updated, and the others stay as they were.
   */
  private static Entity find(String enumConstName) {
    if (log.isDebugEnabled()) {
      log.debug("Look for enum const [" + enumConstName + "]");
    }
    // The null first argument and the query tree are passed to TreeKeepingEntityIterable as they
    // stand. Both isEmpty and getFirst run against this same iterable.
    final Iterable<Entity> s = new TreeKeepingEntityIterable(null, "Permission", new QueryTree.PropertyEqual("__ENUM_CONST_NAME__", enumConstName));
    if (QueryOperations.isEmpty(s)) {
      return null;
    }
    return QueryOperations.getFirst(s);
  }

  /**
   * Returns the map's live key set, which is not a copy. initPermissionsMap() must have run first;
   * while the map is null, this call throws NullPointerException.
   */
  public static Iterable<String> getPossiblePersistentClasses() {
    return PC_AND_OPERATION_TO_PERMISSION.keySet();
  }

  /**
   * A persistent class with no permissions yields an empty set instead of null, so callers can
   * loop over the result without a check. The map itself must already be built.
   */
  public static Iterable<Entity> getPossibleOperations(String pc) {
    Map<Entity, Entity> operations = PC_AND_OPERATION_TO_PERMISSION.get(pc);
    return operations == null ? Collections.<Entity>emptySet() : operations.keySet();
  }

  /**
   * Two lookups in a row. A persistentClass with no inner map makes the second get throw
   * NullPointerException. A known class with an unknown operation returns null. For example,
   * ("Issue", OperationImpl.READ) returns the READ_ISSUE entity once the map is built.
   */
  public static Entity findPermission(String persistentClass, Entity operation) {
    return PC_AND_OPERATION_TO_PERMISSION.get(persistentClass).get(operation);
  }

  /**
   * Builds the map only once; later calls return at once until clearPermissionsMap() resets it.
   * Permissions are grouped by their persistentClass property into inner maps keyed by operation
   * entity. For example, READ_ISSUE and UPDATE_ISSUE both go into the "Issue" inner map, under
   * OperationImpl.READ and OperationImpl.UPDATE.
   */
  public static void initPermissionsMap() {
    if (PC_AND_OPERATION_TO_PERMISSION != null) {
      return;
    }
    // The outer map is assigned before it is filled. If the loop throws, a partly filled map stays
    // in place, and later calls return early because it is no longer null.
    PC_AND_OPERATION_TO_PERMISSION = new HashMap<String, Map<Entity, Entity>>();
    // Reads every Permission in the store, not just the constants assigned in init(), so stored
    // permissions not named in this class are included too.
    for (Entity p : new TreeKeepingEntityIterable(null, "Permission", new QueryTree.GetAll())) {
      Map<Entity, Entity> m = PC_AND_OPERATION_TO_PERMISSION.get((String) PrimitiveAssociationSemantics.get(p, "persistentClass", null));
      // Creates the inner map the first time a persistent class is seen. Each later permission of
      // the same class is added to that existing map.
      if (m == null) {
        m = new HashMap<Entity, Entity>();
        PC_AND_OPERATION_TO_PERMISSION.put((String) PrimitiveAssociationSemantics.get(p, "persistentClass", null), m);
      }
      // Two permissions with the same class and operation map to one key, and HashMap keeps
      // whichever the query returned last.
      m.put(AssociationSemantics.getToOne(p, "operation"), p);
    }
  }

  /**
   * After this, the lookup methods throw NullPointerException or return empty results until
   * initPermissionsMap() rebuilds the map from the store's current contents.
   */
  public static void clearPermissionsMap() {
    PC_AND_OPERATION_TO_PERMISSION = null;
  }
}
