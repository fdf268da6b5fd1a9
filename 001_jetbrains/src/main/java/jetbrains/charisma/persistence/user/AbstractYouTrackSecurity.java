/*
 * Answers a user's permission and project queries from BaseSecurity's permission-to-project maps.
 * An includeArchived or inMemory flag selects getPermissionToProjectInMemory; otherwise
 * getPermissionToProject is used.
 */
package jetbrains.charisma.persistence.user;

import java.util.List;
import java.util.Set;

import jetbrains.charisma.persistence.security.Permission;
import jetbrains.exodus.entitystore.Entity;

public abstract class AbstractYouTrackSecurity extends BaseSecurity {
    protected AbstractYouTrackSecurity() {

    }

    @Override
    public List<Entity> getProjects(Entity user, Permission permission, boolean includeArchived) {
        if (includeArchived) {
            return (List) getPermissionToProjectInMemory(user, true).get(permission);
        } else {
            return (List) getPermissionToProject(user).get(permission);
        }
    }

    @Override
    public Set<Permission> getPermissions(Entity user, boolean inMemory) {
        // The in-memory lookup passes false here, while getProjects passes true when archived
        // projects are wanted.
        if (inMemory) {
            return getPermissionToProjectInMemory(user, false).keySet();
        } else {
            return getPermissionToProject(user).keySet();
        }
    }
}
