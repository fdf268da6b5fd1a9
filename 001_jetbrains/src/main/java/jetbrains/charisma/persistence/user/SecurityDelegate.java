/*
 * Implements Security by passing every call to one of two Spring beans, the Hub-backed
 * implementation or the YouTrack one, chosen again on each call. The feature flag is read once in
 * the constructor and cached, while the Hub integration setting is read on every delegate() call.
 * Switching integration therefore takes effect at once, but a change to the flag is not seen by an
 * instance that already exists. Both beans are fetched from ServiceLocator by name and cast to
 * their concrete types.
 */
package jetbrains.charisma.persistence.user;

import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.main.HubPermissionManagementFeatureFlag;
import jetbrains.charisma.persistence.security.DefaultPermissionScheme;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.security.Security;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.youtrack.ring.settings.RingSettingsImpl;
import jetbrains.youtrack.ring.sync.HubSecurityImpl;

public class SecurityDelegate implements Security {
  /**
   * Set once in the constructor and never changed afterwards.
   */
  private boolean isHubPermissionManagementEnabled;

  public SecurityDelegate() {
    // The flag bean is read inside _Txn.run, so the read happens within a database transaction.
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        isHubPermissionManagementEnabled = ((HubPermissionManagementFeatureFlag) ServiceLocator.getBean("hubPermissionManagementFeatureFlag")).isEnabled();
      }
    });
  }

  /**
   * Hub security is chosen only when the cached flag and the live integration setting are both on;
   * with the flag on and integration off, youtrackSecurityInternal is used. A bean of another type
   * makes the cast throw ClassCastException.
   */
  private Security delegate() {
    return isHubPermissionManagementEnabled && RingSettingsImpl.isIntegrationEnabled()
        ? (HubSecurityImpl) ServiceLocator.getBean("hubSecurityInternal")
        : (YouTrackSecurityImpl) ServiceLocator.getBean("youtrackSecurityInternal");
  }

  @Override
  public void checkValid() {
    // Each forwarding method resolves the target again, so calls made one after another, such as
    // invalidate then checkValid, can reach different implementations if integration is switched
    // between them.
    delegate().checkValid();
  }

  @Override
  public void invalidate() {
    delegate().invalidate();
  }

  @Override
  public void createRoot(String login, String password, String fullname) {
    delegate().createRoot(login, password, fullname);
  }

  @Override
  public void initPermissionScheme(DefaultPermissionScheme dps) {
    delegate().initPermissionScheme(dps);
  }

  @Override
  public Set<Permission> getPermissions(Entity user, boolean inMemory) {
    return delegate().getPermissions(user, inMemory);
  }

  @Override
  public List<Entity> getProjects(Entity user, Permission permission, boolean includeArchived) {
    // includeArchived and the other arguments pass through unchanged; filtering is left to the
    // chosen implementation.
    return delegate().getProjects(user, permission, includeArchived);
  }

  @Override
  public void banExtraUsers() {
    delegate().banExtraUsers();
  }

  @Override
  public void setGuestBanned(boolean banned) {
    delegate().setGuestBanned(banned);
  }

  @Override
  public Entity getGuest() {
    return delegate().getGuest();
  }

  @Override
  public Entity getRoot() {
    return delegate().getRoot();
  }

  @Override
  public void restoreRoot(String login, String password) {
    delegate().restoreRoot(login, password);
  }

  @Override
  public void updateRootCredentials(String email, String jabber) {
    delegate().updateRootCredentials(email, jabber);
  }

  @Override
  public Iterable<Entity> getUserGroups(Entity user) {
    return delegate().getUserGroups(user);
  }

  @Override
  public boolean hasRole(Entity user, String roleName) {
    return delegate().hasRole(user, roleName);
  }

  @Override
  public Iterable<Entity> getPermittedProjectCustomFields(Entity user, boolean sorted, boolean read, Entity prototype) {
    return delegate().getPermittedProjectCustomFields(user, sorted, read, prototype);
  }

  @Override
  public Iterable<Entity> getPermittedProjectCustomFields(Entity user, Entity bundle, boolean sorted, boolean read) {
    return delegate().getPermittedProjectCustomFields(user, bundle, sorted, read);
  }

  @Override
  public Iterable<Entity> getPermittedProjectCustomFields(Entity user, boolean sorted, boolean read) {
    return delegate().getPermittedProjectCustomFields(user, sorted, read);
  }

  @Override
  public boolean hasPermission(Entity user, Permission permission) {
    return delegate().hasPermission(user, permission);
  }

  @Override
  public boolean hasPermission(Entity user, Permission permission, Entity project) {
    return delegate().hasPermission(user, permission, project);
  }

  @Override
  public Map<Permission, List<Entity>> getPermissionToProject(Entity user) {
    return delegate().getPermissionToProject(user);
  }

  @Override
  public Map<Permission, List<Entity>> getPermissionToProjectInMemory(Entity user, boolean withImporting) {
    return delegate().getPermissionToProjectInMemory(user, withImporting);
  }

  @Override
  public void removeUserFromAllGroups(Entity user) {
    delegate().removeUserFromAllGroups(user);
  }

  @Override
  public void addUserToUserGroup(Entity user, Entity userGroup) {
    delegate().addUserToUserGroup(user, userGroup);
  }

  @Override
  public void removeUserFromUserGroup(Entity user, Entity userGroup) {
    delegate().removeUserFromUserGroup(user, userGroup);
  }

  /**
   * Reads the flag bean on each call instead of a cached field and opens no transaction, so its
   * answer can differ from the choice of a SecurityDelegate built before the flag changed.
   */
  @Deprecated
  public static boolean isHubSecurityEnabled() {
    return ((HubPermissionManagementFeatureFlag) ServiceLocator.getBean("hubPermissionManagementFeatureFlag")).isEnabled()
        && RingSettingsImpl.isIntegrationEnabled();
  }
}
