/*
 * Throws ForbiddenException when the shortName finds no project, or when the project's field whose
 * prototype is named fieldName cannot be read. The field is found by querying the project's
 * "fields" links for a ProjectCustomField whose prototype has that name.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinksEqualDecorator;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.webr.rpc.rest.runtime.ForbiddenException;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RequireReadPermissionToProjectFieldSecurityConstraint {
  public static void check(String projectShortName, String fieldName) {
    final Entity project = ProjectImpl.findProject(projectShortName);
    if (EntityOperations.equals(project, null)) {
      throw new ForbiddenException("You have no permission for project [ " + projectShortName + " ]");
    }
    // The same query is built twice, once to find the persistent class and once as the argument to
    // isReadAccessible. If several fields match, only the first one found is checked.
    if (!((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.<Entity>getToMany(project, "fields"), "ProjectCustomField", new LinksEqualDecorator("prototype", new PropertyEqual("name", fieldName), "CustomFieldPrototype"))), "ProjectCustomField")).isReadAccessible(QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.<Entity>getToMany(project, "fields"), "ProjectCustomField", new LinksEqualDecorator("prototype", new PropertyEqual("name", fieldName), "CustomFieldPrototype"))))) {
      throw new ForbiddenException("You have no permission to read field [ " + fieldName + " ] in project [ " + projectShortName + " ]");
    }
  }
}
