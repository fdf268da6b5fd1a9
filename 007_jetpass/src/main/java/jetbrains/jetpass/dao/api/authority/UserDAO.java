package jetbrains.jetpass.dao.api.authority;

import jetbrains.jetpass.api.authority.Profile;
import jetbrains.jetpass.api.authority.User;
import jetbrains.jetpass.api.authority.details.UserDetails;
import jetbrains.jetpass.api.authority.profile.DefaultAvatar;
import jetbrains.jetpass.dao.api.DataAccessException;
import jetbrains.jetpass.dao.api.MutableDAO;
import jetbrains.jetpass.dao.api.NamedDAO;

import org.jetbrains.annotations.NotNull;

/**
 * User data access object.
 */
public interface UserDAO extends NamedDAO<User>, MutableDAO<User>, AuthorityHolderDAO<User> {

    /**
     * Returns guest user.
     *
     * @return guest user.
     */
    @NotNull
    User getGuest();

    /**
     * Returns default avatar.
     *
     * @return default avatar.
     */
    @NotNull
    DefaultAvatar getDefaultAvatar();

    /**
     * Add details of certain user and update the user
     *
     * @param id id of the user
     * @param details details to associate with user
     * @return details stored in internal format
     * @throws DataAccessException if details cannot be created
     */
    UserDetails addUserDetails(String id, UserDetails details) throws DataAccessException;

    /**
     * Remove details for specified user and update the user.
     *
     * @param id user id
     * @param detailsId id of the details to remove
     * @throws DataAccessException if details cannot be removed
     */
    void removeUserDetails(String id, String detailsId) throws DataAccessException;

    /**
     * Create new guest user with only one contact - 'email'
     *
     * @param email guest email
     * @return guest user
     * @throws DataAccessException if guest user cannot be created
     */
    User invite(String email) throws DataAccessException;

    /**
     * Merge users to one. Received user instance will contain only data from
     * the main user and nothing more, received instance of the merged user should be discarded.
     *
     * @param toMerge users to merge into one
     * @param name available name for merged user (@see BaseDAO#getAvailableName)
     * @param login available login for merged user (@see BaseDAO#getAvailableLogin)
     * @param fullName full name for merged user (@see BaseDAO#getAvailableFullName)
     * @param url external user url (@see BaseDAO#getAvailableExternalUserUrl)
     * @return main user, created by merged users (only groups, roles, subgroups and details from the first
     *         user will be persist, nothing will be related to merged users).
     * @throws DataAccessException if users cannot be merged
     */
    User merge(Iterable<User> toMerge, String name, String login, String fullName, String url, Boolean banned) throws DataAccessException;

    /**
     * Verify contact for user
     *
     * @param id id of user to verify
     * @param profile contact to verify
     * @return contact after verification
     * @throws DataAccessException if contact cannot be verified
     */
    Profile verifyContact(String id, Profile profile) throws DataAccessException;
}
