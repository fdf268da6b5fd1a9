/*
 * Resolves addresses for user, group and space pages, avatars and the CAS endpoint; page lookups
 * take a defaultUrl argument, while avatar lookups return URI objects for a size.
 */
package jetbrains.jetpass.dao.api;

import java.net.URI;

import jetbrains.jetpass.api.authority.User;
import jetbrains.jetpass.api.authority.UserGroup;
import jetbrains.jetpass.api.security.Space;

public interface UrlDAO {

    String getUserProfileUrl(User user, String defaultUrl);

    String getUserGroupUrl(UserGroup group, String defaultUrl);

    URI getAvatar(String session, Integer size);

    URI getDefaultAvatar(Integer size);

    URI getEmailAvatar(String email, Integer size);

    String getSpaceUrl(Space space, String defaultUrl);

    String getCASUrl();
}
