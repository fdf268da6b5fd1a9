/*
 * Stores authentication modules and adds lookups by URL and type, the groups joined through a
 * module, and resolving a login within a module into user details.
 */
package jetbrains.jetpass.dao.api.authority;

import jetbrains.jetpass.api.authority.User;
import jetbrains.jetpass.api.authority.UserGroup;
import jetbrains.jetpass.api.authority.details.UserDetails;
import jetbrains.jetpass.api.authority.module.AuthModule;
import jetbrains.jetpass.dao.api.DataAccessException;
import jetbrains.jetpass.dao.api.MutableDAO;
import jetbrains.jetpass.dao.api.NamedDAO;
import jetbrains.jetpass.sequence.Sequence;

import org.jetbrains.annotations.NotNull;

public interface AuthModuleDAO extends MutableDAO<AuthModule>, NamedDAO<AuthModule> {

    AuthModule getByUrl(String url);

    /**
     * One type id may match several modules, so the result is a Sequence rather than one module.
     */
    Sequence<AuthModule> getByType(String typeId);

    void addAutoJoinGroup(AuthModule module, UserGroup group) throws DataAccessException;

    void removeAutoJoinGroup(AuthModule module, UserGroup group) throws DataAccessException;

    /**
     * Yields the UserDetails for the login and profile string within the given module; failure
     * surfaces as DataAccessException.
     */
    UserDetails resolve(AuthModule module, String login, String profileString) throws DataAccessException;

    /**
     * Declared NotNull, so a failed login has to surface as DataAccessException, never as null.
     */
    @NotNull
    User login(String encoded, String replacement) throws DataAccessException;
}
