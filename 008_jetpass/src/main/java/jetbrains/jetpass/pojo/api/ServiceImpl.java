/*
 * Mutable data object that describes a registered service. It holds name, version and vendor
 * strings, a home URL, user and group URI patterns, client data (redirect URIs, a secret, an icon
 * URL), and lists of resources, permissions, default roles and APIs. All of this sits on top of
 * the authority-holder base. Every field is written only by its setter and read back by its
 * getter. Nothing is validated, derived or defaulted, so each field is null until it is set.
 */
package jetbrains.jetpass.pojo.api;

import java.util.List;

import jetbrains.jetpass.api.Service;
import jetbrains.jetpass.api.ServiceAPI;
import jetbrains.jetpass.api.security.Permission;
import jetbrains.jetpass.api.security.Resource;
import jetbrains.jetpass.api.security.Role;
import jetbrains.jetpass.pojo.api.authority.AuthorityHolderImpl;

public class ServiceImpl extends AuthorityHolderImpl implements Service {

  /* properties */

  private String myApplicationName;
  private String myVersion;
  private String myVendor;

  private String myHomeUrl;
  private String myUserUriPattern;
  private String myGroupUriPattern;

  /**
   * Lists are held by reference. The setter keeps the caller's list and the getter hands back that
   * same list, so a change made through either side is seen by the other. The same holds for the
   * other list fields below.
   */
  private List<String> myRedirectUris;
  private String mySecret;
  private String myIconUrl;

  private List<Resource> myResources;
  private List<Permission> myPermissions;

  private List<Role> myDefaultRoles;
  private List<ServiceAPI> myApis;

  /**
   * A boxed Boolean has three states: null (never set), true and false.
   */
  private Boolean myVerified;

  /**
   * Delegates to getVerified. A caller that unboxes the result into a primitive boolean gets a
   * NullPointerException when the flag was never set.
   */
  public Boolean isVerified() {
    return getVerified();
  }

  /* properties accessors */

  public String getApplicationName() {
    return myApplicationName;
  }

  public void setApplicationName(final String value) {
    myApplicationName = value;
  }

  public String getVersion() {
    return myVersion;
  }

  public void setVersion(final String value) {
    myVersion = value;
  }

  public String getVendor() {
    return myVendor;
  }

  public void setVendor(final String value) {
    myVendor = value;
  }

  public String getHomeUrl() {
    return myHomeUrl;
  }

  public void setHomeUrl(final String value) {
    myHomeUrl = value;
  }

  public String getUserUriPattern() {
    return myUserUriPattern;
  }

  public void setUserUriPattern(final String value) {
    myUserUriPattern = value;
  }

  public String getGroupUriPattern() {
    return myGroupUriPattern;
  }

  public void setGroupUriPattern(final String value) {
    myGroupUriPattern = value;
  }

  @Override
  public List<String> getRedirectUris() {
    return myRedirectUris;
  }

  public void setRedirectUris(final List<String> value) {
    myRedirectUris = value;
  }

  /**
   * Returned exactly as stored; this class does no masking or transformation.
   */
  public String getSecret() {
    return mySecret;
  }

  public void setSecret(final String value) {
    mySecret = value;
  }

  public String getIconUrl() {
    return myIconUrl;
  }

  public void setIconUrl(final String value) {
    myIconUrl = value;
  }

  @Override
  public List<Resource> getResources() {
    return myResources;
  }

  public void setResources(final List<Resource> value) {
    myResources = value;
  }

  @Override
  public List<Permission> getPermissions() {
    return myPermissions;
  }

  public void setPermissions(final List<Permission> value) {
    myPermissions = value;
  }

  @Override
  public List<Role> getDefaultRoles() {
    return myDefaultRoles;
  }

  public void setDefaultRoles(final List<Role> value) {
    myDefaultRoles = value;
  }

  @Override
  public List<ServiceAPI> getApis() {
    return myApis;
  }

  public void setApis(final List<ServiceAPI> value) {
    myApis = value;
  }

  public Boolean getVerified() {
    return myVerified;
  }

  public void setVerified(final Boolean value) {
    myVerified = value;
  }
}
