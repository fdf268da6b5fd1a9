/*
 * A named authentication module with an ordinal, an accounts size, a disabled flag and auto-join
 * groups; its boxed getters can return null.
 */
package jetbrains.jetpass.api.authority.module;

import jetbrains.jetpass.api.NamedItem;
import jetbrains.jetpass.api.authority.UserGroup;

public interface AuthModule extends NamedItem {
    Integer getOrdinal();

    Integer getAccountsSize();

    Boolean isDisabled();

    Iterable<? extends UserGroup> getAutoJoinGroups();
}
