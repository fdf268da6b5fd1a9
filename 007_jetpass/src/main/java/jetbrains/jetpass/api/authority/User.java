package jetbrains.jetpass.api.authority;

import jetbrains.jetpass.api.authority.details.UserDetails;
import jetbrains.jetpass.api.authority.profile.Avatar;
import jetbrains.jetpass.api.authority.profile.Contact;

import org.jetbrains.annotations.NotNull;

/**
 * Represents a user.
 */
public interface User extends AuthorityHolder {

    /**
     * User login.
     *
     * @return user login.
     */
    String getLogin();

    /**
     * User avatar.
     *
     * @return user avatar.
     */
    @Deprecated
    @NotNull
    Avatar getAvatar();

    /**
     * User profile.
     *
     * @return user profile.
     */
    Profile getProfile();

    /**
     * User contacts.
     *
     * @return user contacts.
     */
    @Deprecated
    Iterable<? extends Contact> getContacts();

    /**
     * User groups.
     *
     * @return user groups.
     */
    Iterable<? extends UserGroup> getGroups();

    /**
     * Authentication details of the user; each entry points back to its owner through
     * UserDetails.getUser().
     */
    Iterable<? extends UserDetails> getDetails();

    Iterable<? extends VCSUserName> getVCSUserNames();

    Iterable<String> getAliasIds();

    /**
     * Boxed Boolean, so an implementation may return null as well as true or false.
     */
    Boolean isBanned();
}
