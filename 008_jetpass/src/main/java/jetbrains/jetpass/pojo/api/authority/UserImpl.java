/*
 * Mutable data object for a user account on top of the authority-holder base. It holds a login, an
 * avatar, a profile, a banned flag, and lists of contacts, groups, per-module details, VCS user
 * names and alias ids. The name-taking constructor derives the login from the name. All other
 * state is set and read through plain accessors that store references unchanged.
 */
package jetbrains.jetpass.pojo.api.authority;

import java.util.List;

import jetbrains.jetpass.api.authority.Profile;
import jetbrains.jetpass.api.authority.User;
import jetbrains.jetpass.api.authority.UserGroup;
import jetbrains.jetpass.api.authority.VCSUserName;
import jetbrains.jetpass.api.authority.details.UserDetails;
import jetbrains.jetpass.api.authority.profile.Avatar;
import jetbrains.jetpass.api.authority.profile.Contact;
import jetbrains.jetpass.pojo.api.authority.profile.LoginUtils;

public class UserImpl extends AuthorityHolderImpl implements User {

  /* properties */

  private String myLogin;
  private Avatar myAvatar;

  private Profile myProfile;
  private List<Contact> myContacts;
  /**
   * Setting groups here does not add this user to those groups' users lists. Both sides must be
   * updated separately.
   */
  private List<UserGroup> myGroups;
  private List<UserDetails> myDetails;
  private List<VCSUserName> myVCSUserNames;
  private Boolean myBanned;

  /**
   * Held by reference like the other lists; no check for duplicate ids is made here.
   */
  private List<String> myAliasIds;

  /**
   * Leaves every field null; used where values are filled in later through setters.
   */
  public UserImpl() {
  }

  public UserImpl(final String name) {
    super();
    // The login is the name passed through LoginUtils.fix, while setName keeps the raw name, so
    // the two can differ. A later setLogin call replaces the login without applying fix again.
    setLogin(LoginUtils.fix(name));
    setName(name);
  }

  /**
   * Delegates to getBanned, so it is null, not false, for a user whose banned flag was never set.
   */
  public Boolean isBanned() {
    return getBanned();
  }

  /* properties accessors */

  public String getLogin() {
    return myLogin;
  }

  public void setLogin(final String value) {
    myLogin = value;
  }

  public Avatar getAvatar() {
    return myAvatar;
  }

  public void setAvatar(final Avatar value) {
    myAvatar = value;
  }

  public Profile getProfile() {
    return myProfile;
  }

  public void setProfile(final Profile value) {
    myProfile = value;
  }

  @Override
  public List<Contact> getContacts() {
    return myContacts;
  }

  public void setContacts(final List<Contact> value) {
    myContacts = value;
  }

  @Override
  public List<UserGroup> getGroups() {
    return myGroups;
  }

  public void setGroups(final List<UserGroup> value) {
    myGroups = value;
  }

  @Override
  public List<UserDetails> getDetails() {
    return myDetails;
  }

  public void setDetails(final List<UserDetails> value) {
    myDetails = value;
  }

  @Override
  public List<VCSUserName> getVCSUserNames() {
    return myVCSUserNames;
  }

  public void setVCSUserNames(final List<VCSUserName> value) {
    myVCSUserNames = value;
  }

  public Boolean getBanned() {
    return myBanned;
  }

  public void setBanned(final Boolean value) {
    myBanned = value;
  }

  @Override
  public List<String> getAliasIds() {
    return myAliasIds;
  }

  public void setAliasIds(final List<String> value) {
    myAliasIds = value;
  }
}
