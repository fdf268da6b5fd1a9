/*
 * Each lookup finds a candidate by name and hands it, with a label for error texts, to the shared
 * check, which applies the exists-or-free rule. getPermission and getType apply the same two-way
 * rule inline, because their values are an enum constant and a plugin type rather than entities.
 * With mustExist false the lookups only return normally when nothing was found, so their result is
 * then always null.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.plugins.CustomFieldTypeManager;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.runtime.RESTAlreadyExistsException;
import jetbrains.mps.webr.rpc.rest.runtime.RESTNotFoundException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

/**
 * Finds what an admin REST call names. With mustExist the thing is returned and a missing one
 * answers 404; without it the call checks that the name is free (a new or renamed thing) and a
 * taken name answers 409.
 */
public class EntityGetterUtil {
  private EntityGetterUtil() {
  }

  public static Entity getProject(String shortName, boolean mustExist) {
    // Found through ProjectImpl.findProject by short name; errors call the thing "Project".
    return check("Project", shortName, ProjectImpl.findProject(shortName), mustExist);
  }

  public static Entity getUser(String login, boolean mustExist) {
    return check("User", login, UserImpl.findUser(login), mustExist);
  }

  public static Entity getUserGroup(String name, boolean mustExist) {
    return check("Group", name, UserGroupImpl.findUserGroup(name), mustExist);
  }

  public static Entity getRole(String name, boolean mustExist) {
    // A store query on the name property, taking the first match; if several roles share a name,
    // whichever comes first decides.
    return check("Role", name, QueryOperations.getFirst(QueryOperations.query(null, "Role", new PropertyEqual("name", name))), mustExist);
  }

  public static Entity getPrototype(String name, boolean mustExist) {
    return check("Custom field", name, CustomFieldPrototypeImpl.findPrototype(name), mustExist);
  }

  public static Entity getIssueLinkPrototype(String name, boolean mustExist) {
    // Same first-match query as getRole, run on IssueLinkPrototype entities.
    return check("Issue link type", name, QueryOperations.getFirst(QueryOperations.query(null, "IssueLinkPrototype", new PropertyEqual("name", name))), mustExist);
  }

  /**
   * The group's role assignment for the named role.
   */
  public static Entity getUserRole(Entity userGroup, String roleName, boolean mustExist) {
    Entity found = null;
    // Walks the group's groupRoles assignments and stops at the first whose role's name equals
    // roleName; a null roleName never matches.
    for (Entity userRole : Sequence.fromIterable(AssociationSemantics.getToMany(userGroup, "groupRoles"))) {
      if (roleName != null && roleName.equals(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(userRole, "role"), "name", String.class, null))) {
        found = userRole;
        break;
      }
    }
    // Errors name the role, not the group, so a group without the role answers not found for
    // "Role", and with mustExist false an existing assignment answers already exists.
    return check("Role", roleName, found, mustExist);
  }

  public static Permission getPermission(String name, boolean mustExist) {
    Permission found = null;
    // Scans all enum constants without breaking, but constant names are unique, so at most one
    // matches; a null name never matches because the constant's name is the receiver of equals.
    for (Permission permission : Permission.values()) {
      if (permission.name().equals(name)) {
        found = permission;
      }
    }
    // The same rule as check, repeated here because a Permission is not an Entity.
    if (mustExist && found == null) {
      throw new RESTNotFoundException("Permission", name);
    }
    if (!(mustExist) && found != null) {
      throw new RESTAlreadyExistsException("Permission", name);
    }
    return found;
  }

  public static CustomFieldType getType(String name, boolean mustExist) {
    CustomFieldType found = null;
    // The types come from the customTypesManager bean on every call; a null name matches nothing,
    // since the type's name is the receiver of equals.
    for (CustomFieldType type : ((CustomFieldTypeManager) ServiceLocator.getBean("customTypesManager")).getTypes()) {
      if (type.getName().equals(name)) {
        found = type;
      }
    }
    if (mustExist && found == null) {
      throw new RESTNotFoundException("Custom field type", name);
    }
    if (!(mustExist) && found != null) {
      throw new RESTAlreadyExistsException("Custom field type", name);
    }
    return found;
  }

  /**
   * Returns found unchanged when the expectation holds; null is tested through
   * EntityOperations.equals rather than ==.
   */
  private static Entity check(String what, String name, Entity found, boolean mustExist) {
    if (mustExist && EntityOperations.equals(found, null)) {
      throw new RESTNotFoundException(what, name);
    }
    if (!(mustExist) && !(EntityOperations.equals(found, null))) {
      throw new RESTAlreadyExistsException(what, name);
    }
    return found;
  }
}
