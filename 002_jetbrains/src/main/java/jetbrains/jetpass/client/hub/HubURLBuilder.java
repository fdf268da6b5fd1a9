/*
 * Builds absolute Hub page URLs for users, groups, services, spaces and roles by appending a fixed
 * path segment and an ID to a base URL. The constructor makes sure the base ends with a slash.
 * Each method then starts a fresh UriBuilder from that base, fills a path template with the ID and
 * returns the string, so the object holds no state beyond the base.
 */
package jetbrains.jetpass.client.hub;

import javax.ws.rs.core.UriBuilder;

import org.jetbrains.annotations.NotNull;

public class HubURLBuilder {
    private final String baseUrl;

    public HubURLBuilder(String baseUrl) {
        // A null baseUrl throws NullPointerException here; a base without a trailing slash gets
        // one, so "/hub" is stored as "/hub/".
        if (!baseUrl.endsWith("/"))
            baseUrl += "/";
        this.baseUrl = baseUrl;
    }

    /**
     * The ID is passed through the "{userId}" template, so build() percent-encodes it rather than
     * splicing it raw into the path.
     */
    @NotNull
    public String getUserProfileURL(String userId) {
        //noinspection ConstantConditions
        return UriBuilder.fromUri(baseUrl)
                .path("jpapuser")
                .path("{userId}")
                .build(userId)
                .toString();
    }

    @NotNull
    public String getGroupURL(String groupId) {
        //noinspection ConstantConditions
        return UriBuilder.fromUri(baseUrl)
                .path("jpapusergroup")
                .path("{groupId}")
                .build(groupId)
                .toString();
    }

    /**
     * @param serviceId Service identifier
     * @param wikiMessage wikiMessage query parameter, optional. UriBuilder encodes it
     * @return Service url
     */
    @NotNull
    public String getServiceURL(String serviceId, String wikiMessage) {
        UriBuilder uriBuilder = UriBuilder.fromUri(baseUrl);
        uriBuilder.path("service").path("{serviceId}");
        // With a message, the template values go to build() in template order: serviceId, then
        // wikiMessage. Without one, no query is added, so ("s1", null) yields the base plus
        // "service/s1".
        if (wikiMessage != null)
            return uriBuilder.queryParam("wikiMessage", "{wikiMessage}").build(serviceId, wikiMessage).toString();
        return uriBuilder.build(serviceId).toString();
    }

    @NotNull
    public String getSpaceURL(String spaceId) {
        //noinspection ConstantConditions
        return UriBuilder.fromUri(baseUrl)
                .path("jpapspace")
                .path("{spaceId}")
                .build(spaceId)
                .toString();
    }

    @NotNull
    public String getRoleURL(String roleId) {
        //noinspection ConstantConditions
        return UriBuilder.fromUri(baseUrl)
                .path("jpaprole")
                .path("{roleId}")
                .build(roleId)
                .toString();
    }

}
