/*
 * Key combination bound to lists of operating systems and browsers; isApplicable decides which
 * mapping KeyStroke uses for a user.
 */
package jetbrains.mps.webr.htmlComponent.runtime;

import java.util.List;

import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.runtime.util.UserBrowser;
import jetbrains.mps.webr.runtime.util.UserOS;

public class KeyStrokeMapping implements IKeyStrokeMapping {
  private List<UserBrowser> browsers;
  private List<UserOS> oses;
  private IKey key;

  public IKey getKey() {
    return key;
  }

  public void setKey(IKey key) {
    this.key = key;
  }

  public List<UserBrowser> getBrowsers() {
    return browsers;
  }

  public List<UserOS> getOses() {
    return oses;
  }

  public void setBrowsers(List<UserBrowser> browsers) {
    this.browsers = browsers;
  }

  public void setOses(List<UserOS> oses) {
    this.oses = oses;
  }

  /**
   * A null element in either list acts as a wildcard for that dimension, and both dimensions must
   * match. Example: oses [MACINTOSH] with browsers [null] applies to any browser, but only on Mac.
   */
  public boolean isApplicable(UserOS os, UserBrowser browser) {
    boolean isOsApplicable = ListSequence.fromList(oses).contains(null) || ListSequence.fromList(oses).contains(os);
    boolean isBrowserApplicable = ListSequence.fromList(browsers).contains(null) || ListSequence.fromList(browsers).contains(browser);
    return isOsApplicable && isBrowserApplicable;
  }
}
