/*
 * A DAO for project roles, fetched by id or all at once.
 */
package jetbrains.jetpass.dao.api.security;

import jetbrains.jetpass.api.security.ProjectRole;
import jetbrains.jetpass.dao.api.DAO;

public interface ProjectRoleDAO extends DAO<ProjectRole> {
}
