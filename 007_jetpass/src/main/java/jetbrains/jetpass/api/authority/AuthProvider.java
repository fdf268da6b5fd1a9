/*
 * A named authentication provider with a server URL, a type name and auto-join groups.
 */
package jetbrains.jetpass.api.authority;

import jetbrains.jetpass.api.NamedItem;

public interface AuthProvider extends NamedItem {
    String getServerUrl();

    String getTypeName();

    Iterable<? extends UserGroup> getAutoJoinGroups();
}
