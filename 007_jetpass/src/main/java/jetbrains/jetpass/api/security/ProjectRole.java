/*
 * Binds one role to one project, and is itself an identified item.
 */
package jetbrains.jetpass.api.security;

import jetbrains.jetpass.api.IdItem;

public interface ProjectRole extends IdItem {
    Role getRole();

    Project getProject();
}
