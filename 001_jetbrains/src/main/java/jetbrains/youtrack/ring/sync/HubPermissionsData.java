/*
 * Holds one Hub user's permission data for custom field checks. Groups go to the base class, and
 * the projects allowed under each permission are fetched lazily from HubSecurityImpl by the user's
 * Hub id and then memoized.
 */
package jetbrains.youtrack.ring.sync;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.BasePermissionsData;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class HubPermissionsData extends BasePermissionsData {
    private String userRingId;
    /**
     * Memo from permission to the projects it reaches. A stored null looks the same as a missing
     * entry, so a permission that reaches no projects is queried again on each call.
     */
    private Map<Permission, Collection<Entity>> permissionsToProjects = new HashMap<Permission, Collection<Entity>>();

    public HubPermissionsData(String userRingId, List<Entity> allProjectCustomFields, Set<Entity> privateFields, Iterable<Entity> groups) {
        super(groups);
        this.userRingId = userRingId;
        // userRingId is assigned before this inherited calculation, so any call it makes into
        // getProjectsForPermission already has the id.
        calculateProjectCustomFields(allProjectCustomFields, privateFields);

    }

    protected Collection<Entity> getProjectsForPermission(Permission permission) {
        Collection<Entity> projects = permissionsToProjects.get(permission);
        if (projects == null) {
            // Archived projects are excluded, and getProjects returns null rather than an empty
            // list when nothing matches.
            projects = ((HubSecurityImpl) ServiceLocator.getBean("hubSecurityInternal")).getProjects(userRingId, permission, false);
            permissionsToProjects.put(permission, projects);
        }
        return projects;
    }
}
