/*
 * A plain holder of a UserInfo list; getInfos returns null until setInfos is called.
 */
package jetbrains.charisma.plugins;

import java.util.List;

/**
 * Holds the user infos list set through setInfos.
 */
public class UserInfos {
  private List<UserInfo> myInfos;

  public UserInfos() {
  }

  public List<UserInfo> getInfos() {
    return myInfos;
  }

  public void setInfos(List<UserInfo> value) {
    myInfos = value;
  }
}
