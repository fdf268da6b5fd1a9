/*
 * Data access contract for SpaceRole items that adds nothing to the generic DAO.
 */
package jetbrains.jetpass.dao.api.security;

import jetbrains.jetpass.api.security.SpaceRole;
import jetbrains.jetpass.dao.api.DAO;

public interface SpaceRoleDAO extends DAO<SpaceRole> {
}
