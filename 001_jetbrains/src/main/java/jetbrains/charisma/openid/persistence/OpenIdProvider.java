/*
 * A plain mutable holder for one OpenID provider: a numeric id, a flag that separates version 2
 * providers from version 1, an icon classpath URI and the provider URI. The fields start as 0,
 * false and null.
 */
package jetbrains.charisma.openid.persistence;

public class OpenIdProvider {

  private int myId;
  private boolean myV2;
  private String myIconClassPathUri;
  private String myProviderUri;

  public int getId() {
    return myId;
  }

  public void setId(final int value) {
    myId = value;
  }

  public boolean getV2() {
    return myV2;
  }

  public void setV2(final boolean value) {
    myV2 = value;
  }

  public String getIconClassPathUri() {
    return myIconClassPathUri;
  }

  public void setIconClassPathUri(final String value) {
    myIconClassPathUri = value;
  }

  public String getProviderUri() {
    return myProviderUri;
  }

  public void setProviderUri(final String value) {
    myProviderUri = value;
  }

}
