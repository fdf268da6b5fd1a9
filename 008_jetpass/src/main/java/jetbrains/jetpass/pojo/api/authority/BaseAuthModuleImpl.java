/*
 * Abstract named bean for an authentication module: its ordinal, its account count, a disabled
 * flag and the groups that accounts join automatically.
 */
package jetbrains.jetpass.pojo.api.authority;

import java.util.List;
import jetbrains.jetpass.api.authority.UserGroup;
import jetbrains.jetpass.api.authority.module.AuthModule;
import jetbrains.jetpass.pojo.api.NamedItemImpl;

public abstract class BaseAuthModuleImpl extends NamedItemImpl implements AuthModule {
  /**
   * All four fields are boxed and start null, so an unset value reads as null rather than zero or
   * false; callers that unbox them must check first.
   */
  private Integer myOrdinal;
  private Integer myAccountsSize;
  private Boolean myDisabled;
  private List<UserGroup> myAutoJoinGroups;

  public BaseAuthModuleImpl() {
  }

  public Integer getOrdinal() {
    return myOrdinal;
  }

  public void setOrdinal(final Integer value) {
    myOrdinal = value;
  }

  public Integer getAccountsSize() {
    return myAccountsSize;
  }

  public void setAccountsSize(final Integer value) {
    myAccountsSize = value;
  }

  /**
   * isDisabled and getDisabled read the same field, so setDisabled changes what both of them
   * return.
   */
  public Boolean isDisabled() {
    return myDisabled;
  }

  public Boolean getDisabled() {
    return myDisabled;
  }

  public void setDisabled(final Boolean value) {
    myDisabled = value;
  }

  public List<UserGroup> getAutoJoinGroups() {
    return myAutoJoinGroups;
  }

  public void setAutoJoinGroups(final List<UserGroup> value) {
    myAutoJoinGroups = value;
  }
}
