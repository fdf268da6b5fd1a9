/*
 * Avatar described by one URL string, stored as set with no parsing or check.
 */
package jetbrains.jetpass.pojo.api.authority.profile;

import jetbrains.jetpass.api.authority.profile.URLAvatar;

public class URLAvatarImpl extends AvatarImpl implements URLAvatar {
  private String myAvatarUrl;

  public String getAvatarUrl() {
    return myAvatarUrl;
  }

  public void setAvatarUrl(String value) {
    myAvatarUrl = value;
  }
}
