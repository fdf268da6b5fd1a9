/*
 * Bean for a profile avatar holding two URL strings, url and pictureUrl, each null until set;
 * neither is checked or derived from the other.
 */
package jetbrains.jetpass.pojo.api.authority.profile;

import jetbrains.jetpass.api.authority.profile.Avatar;

public class AvatarImpl implements Avatar {
  private String myUrl;
  private String myPictureUrl;

  public AvatarImpl() {
  }

  public String getUrl() {
    return myUrl;
  }

  public void setUrl(final String value) {
    myUrl = value;
  }

  public String getPictureUrl() {
    return myPictureUrl;
  }

  public void setPictureUrl(final String value) {
    myPictureUrl = value;
  }
}
