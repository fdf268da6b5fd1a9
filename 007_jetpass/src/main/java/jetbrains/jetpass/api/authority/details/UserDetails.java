package jetbrains.jetpass.api.authority.details;

import jetbrains.jetpass.api.IdItem;
import jetbrains.jetpass.api.authority.AuthProvider;
import jetbrains.jetpass.api.authority.User;
import jetbrains.jetpass.api.authority.module.AuthModule;
import jetbrains.jetpass.api.authority.profile.EmailContact;

/**
 * Contains various info about how a user can be authenticated and details related to it.
 */
public interface UserDetails extends IdItem {

    /**
     * Returns user who owns this details.
     *
     * @return user who owns this details.
     */
    User getUser();

    /**
     * Returns contact associated with user details.
     *
     * @return contact associated with user details.
     */
    EmailContact getEmail();

    /**
     * Returns modules used to authenticate user.
     *
     * @return modules used to authenticate user.
     */
    AuthModule getAuthModule();

    /**
     * Deprecated alongside getAuthModule(), which also describes how the user authenticates. New
     * code should read the module rather than the provider.
     */
    @Deprecated
    AuthProvider getProvider();
}
