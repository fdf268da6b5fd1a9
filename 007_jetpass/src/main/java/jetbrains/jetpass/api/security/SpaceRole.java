/*
 * Binds one role to one space, and is itself an identified item.
 */
package jetbrains.jetpass.api.security;

import jetbrains.jetpass.api.IdItem;

public interface SpaceRole extends IdItem {
    Role getRole();

    Space getSpace();
}
