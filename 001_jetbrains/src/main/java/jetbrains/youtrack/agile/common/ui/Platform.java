/*
 * Records the operating system and browser reported by UserAgentUtil once, when the object is
 * constructed. The values are exposed through getters, and because the setters are private they
 * stay fixed afterwards.
 */
package jetbrains.youtrack.agile.common.ui;

import jetbrains.mps.webr.runtime.util.UserAgentUtil;
import jetbrains.mps.webr.runtime.util.UserBrowser;
import jetbrains.mps.webr.runtime.util.UserOS;

public class Platform {

  private UserOS myOs;

  private UserBrowser myBrowser;


  public Platform() {
    setOs(UserAgentUtil.getUserOS());
    setBrowser(UserAgentUtil.getUserBrowser());
  }

  public UserOS getOs() {
    return myOs;
  }

  private void setOs(UserOS value) {
    myOs = value;
  }

  public UserBrowser getBrowser() {
    return myBrowser;
  }

  private void setBrowser(UserBrowser value) {
    myBrowser = value;
  }
}
