/*
 * Holds one OpenID provider's settings: a numeric id, an icon class-path URI, a provider URI and
 * the v2 flag.
 */
package jetbrains.charisma.openid.persistence;

public class OpenIdProvider {
  private int myId;
  private String myIconClassPathUri;
  private String myProviderUri;
  /**
   * OpenIdProvidersContainer.setProviders puts providers with true into its v2 list and those with
   * false into v1.
   */
  private boolean myV2;

  public int getId() {
    return myId;
  }

  public void setId(int value) {
    myId = value;
  }

  public String getIconClassPathUri() {
    return myIconClassPathUri;
  }

  public void setIconClassPathUri(String value) {
    myIconClassPathUri = value;
  }

  public String getProviderUri() {
    return myProviderUri;
  }

  public void setProviderUri(String value) {
    myProviderUri = value;
  }

  public boolean getV2() {
    return myV2;
  }

  public void setV2(boolean value) {
    myV2 = value;
  }
}
