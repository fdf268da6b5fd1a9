package jetbrains.jetpass.api;

import jetbrains.jetpass.api.authority.AuthorityHolder;
import jetbrains.jetpass.api.security.Permission;
import jetbrains.jetpass.api.security.Resource;
import jetbrains.jetpass.api.security.Role;

/**
 * Represents a service registered in Hub.
 */
public interface Service extends AuthorityHolder {
    /**
     * Placeholder tokens, each a colon followed by a field name. As compile-time constants their
     * values are copied into the classes that use them, so a change here takes effect only after
     * those classes are recompiled.
     */
    public static final String ID_REPLACEMENT_PATTERN = ":id";
    /**
     * Distinct from the other two tokens, and none is a prefix of another, so replacing one token
     * cannot alter the text of the others.
     */
    public static final String NAME_REPLACEMENT_PATTERN = ":name";
    /**
     * Keep any new token free of prefix overlap with these; for example, a ":log" token would also
     * match the start of ":login".
     */
    public static final String LOGIN_REPLACEMENT_PATTERN = ":login";

    // General information

    /**
     * Returns current version of the service.
     *
     * @return current version of the service.
     */
    String getVersion();

    /**
     * Returns vendor of the service.
     *
     * @return vendor of the service.
     */
    String getVendor();

    /**
     * Returns service's home url.
     *
     * @return service's home url.
     */
    String getHomeUrl();

    /**
     * Returns urls which should be use to open service profile for a user.
     *
     * @return urls which should be use to open external service profile for a user.
     */
    String getUserUriPattern();

    /**
     * Returns urls which should be use to open group profile of the service.
     *
     * @return urls which should be use to open group profile of the service.
     */
    String getGroupUriPattern();

    /**
     * Returns service redirect URIs.
     *
     * @return service redirect URIs.
     */
    Iterable<String> getRedirectUris();

    /**
     * Returns service secret.
     *
     * @return service secret.
     */
    String getSecret();

    /**
     * Returns service application name.
     *
     * @return service application name
     */
    String getApplicationName();

    /**
     * Returns svg images string as base64.
     *
     * @return svg images string as base64.
     */
    String getIconUrl();

    /**
     * Returns resources granted by the service.
     *
     * @return resources granted by the service.
     */
    Iterable<? extends Resource> getResources();

    /**
     * Returns permissions granted by the service.
     *
     * @return permissions granted by the service.
     */
    Iterable<? extends Permission> getPermissions();

    /**
     * Returns default roles granted by the service.
     *
     * @return default roles granted by the service.
     */
    Iterable<? extends Role> getDefaultRoles();

    /**
     * Returns urls where this service should send events.
     * This property may be used only in YouTrack, for other
     * services this field must be null.
     *
     * @return urls where this service should send events.
     */
    Iterable<? extends ServiceAPI> getApis();

    /**
     * Returns true if this service is verified.
     * @return true if this service is verified.
     */
    Boolean isVerified();
}
