/*
 * A named item that holds roles: deprecated space-scoped roles and project-scoped roles.
 */
package jetbrains.jetpass.api.authority;

import jetbrains.jetpass.api.NamedItem;
import jetbrains.jetpass.api.security.ProjectRole;
import jetbrains.jetpass.api.security.SpaceRole;

public interface AuthorityHolder extends NamedItem {
    @Deprecated Iterable<? extends SpaceRole> getRoles();

    Iterable<? extends ProjectRole> getProjectRoles();
}
