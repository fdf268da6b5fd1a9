/*
 * Mutable store of user details that adds a lookup returning all details entries of one user as a
 * Sequence.
 */
package jetbrains.jetpass.dao.api.authority;

import jetbrains.jetpass.api.authority.User;
import jetbrains.jetpass.api.authority.details.UserDetails;
import jetbrains.jetpass.dao.api.MutableDAO;
import jetbrains.jetpass.sequence.Sequence;

public interface UserDetailsDAO extends MutableDAO<UserDetails> {

    Sequence<UserDetails> getDetails(User user);
}
