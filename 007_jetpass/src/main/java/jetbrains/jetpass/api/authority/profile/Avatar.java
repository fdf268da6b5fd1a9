/*
 * Exposes two avatar URL strings, getUrl and getPictureUrl.
 */
package jetbrains.jetpass.api.authority.profile;

public interface Avatar {
    String getUrl();

    String getPictureUrl();
}
