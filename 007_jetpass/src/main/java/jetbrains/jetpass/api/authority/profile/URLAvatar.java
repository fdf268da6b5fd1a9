/*
 * An avatar that adds one more URL string, getAvatarUrl.
 */
package jetbrains.jetpass.api.authority.profile;

public interface URLAvatar extends Avatar {
    String getAvatarUrl();
}
