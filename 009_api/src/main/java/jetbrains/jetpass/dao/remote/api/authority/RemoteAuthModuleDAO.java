/*
 * Adapts the generic remote named-DAO to authentication modules. Each fetch, create, update and
 * delete hook the base class declares is forwarded to one AuthModuleClient REST call, and the
 * items travel as AuthmoduleJSON. On top of that it resolves credentials against a module, finds
 * an external module by server URL, and adds or removes auto-join groups. The client must be
 * injected through setClient before any of these run, because getClient only returns the field. An
 * auto-join change first checks that both items exist, then calls the module's sub-client, then
 * calls syncNow on the remote API.
 */
package jetbrains.jetpass.dao.remote.api.authority;

import com.sun.jersey.api.client.UniformInterfaceException;

import java.util.HashMap;
import java.util.Map;

import jetbrains.jetpass.api.authority.User;
import jetbrains.jetpass.api.authority.UserGroup;
import jetbrains.jetpass.api.authority.details.UserDetails;
import jetbrains.jetpass.api.authority.module.AuthModule;
import jetbrains.jetpass.auth.module.rest.client.api.ExternalAuthModule;
import jetbrains.jetpass.client.BaseFilter;
import jetbrains.jetpass.client.FieldPartial;
import jetbrains.jetpass.client.accounts.AuthModuleClient;
import jetbrains.jetpass.client.accounts.Partial;
import jetbrains.jetpass.dao.api.DataAccessException;
import jetbrains.jetpass.dao.api.ItemNotFoundException;
import jetbrains.jetpass.dao.api.authority.AuthModuleDAO;
import jetbrains.jetpass.dao.remote.api.ConstraintsUtil;
import jetbrains.jetpass.dao.remote.api.RemoteItemAccessor;
import jetbrains.jetpass.dao.remote.api.RemoteNamedMutableDAO;
import jetbrains.jetpass.rest.dto.AuthmoduleJSON;
import jetbrains.jetpass.rest.dto.CredentialsJSON;
import jetbrains.jetpass.sequence.Sequence;
import jetbrains.jetpass.sequence.impl.FilterFunction;
import jetbrains.mps.webr.rpc.rest.json.common.runtime.Page;

import org.jetbrains.annotations.NotNull;

public class RemoteAuthModuleDAO extends RemoteNamedMutableDAO<AuthModule, AuthmoduleJSON, Partial.Authmodule> implements AuthModuleDAO {
  /**
   * Accessors keyed by the exact runtime class of a DTO. The constructor installs an empty map,
   * and getAuthModuleItemAccessor exposes that same instance, so entries can be put into it from
   * outside.
   */
  private Map<Class<? extends AuthmoduleJSON>, RemoteItemAccessor> myAuthModuleItemAccessor;

  /**
   * The partial handed to the base class names only the ID field of an auth module.
   */
  public RemoteAuthModuleDAO() {
    super((FieldPartial) Partial.authmodule(new Partial.Authmodule[]{Partial.Authmodule.ID}));
    setAuthModuleItemAccessor(new HashMap<Class<? extends AuthmoduleJSON>, RemoteItemAccessor>());
  }

  /**
   * The raw cast turns the client's page into Page<AuthmoduleJSON>. It is unchecked, so the client
   * must return auth module DTOs.
   */
  @Override
  protected Page<AuthmoduleJSON> fetchPage(BaseFilter filter, FieldPartial<Partial.Authmodule> partial) {
    return (Page) getClient().getAuthModulePage(filter, partial);
  }

  /**
   * Sends the username and password as a CredentialsJSON to the module's resolve endpoint and
   * returns the user details the client gives back. module must not be null, since its id is read
   * both for the call and for the error.
   */
  public UserDetails resolve(AuthModule module, String username, String password) throws DataAccessException {
    try {
      CredentialsJSON creds = new CredentialsJSON();
      creds.setUsername(username);
      creds.setPassword(password);
      return getClient().resolve(module.getId(), creds, null);
    } catch (UniformInterfaceException ex) {
      // Jersey reports HTTP error responses as UniformInterfaceException; wrapClientException
      // turns it into the DAO's exception type, with the module id for context.
      throw wrapClientException(ex, module.getId());
    }
  }

  @Override
  protected AuthmoduleJSON fetchItem(String id, FieldPartial<Partial.Authmodule> partial) {
    return getClient().getAuthModule(id, partial);
  }

  @Override
  protected FieldPartial<Partial.Authmodule> createPartial(String fieldName) {
    return (FieldPartial) Partial.authmodule(new Partial.Authmodule[]{new Partial.Authmodule(fieldName)});
  }

  @Override
  protected AuthmoduleJSON doCreate(AuthmoduleJSON json, FieldPartial<Partial.Authmodule> partial) {
    return getClient().createAuthModule(json, partial);
  }

  @Override
  protected void doUpdate(String id, AuthmoduleJSON change) {
    getClient().updateAuthModule(id, change);
  }

  @Override
  protected void doDelete(String id) {
    getClient().deleteAuthModule(id);
  }

  /**
   * An item that already is an AuthmoduleJSON is sent as is; any other AuthModule implementation
   * is copied into a new DTO.
   */
  @Override
  protected AuthmoduleJSON toJSON(AuthModule item) {
    return item instanceof AuthmoduleJSON ? (AuthmoduleJSON) item : new AuthmoduleJSON(item);
  }

  /**
   * Looks up by dto.getClass(), so a DTO subclass needs its own entry. A class with no entry
   * yields null from the map.
   */
  @Override
  public RemoteItemAccessor<AuthModule, AuthmoduleJSON> getItemAccessor(AuthmoduleJSON dto) {
    return getAuthModuleItemAccessor().get(dto.getClass());
  }

  /**
   * A null module or group becomes a null id, which is passed on to the existence checks in
   * changeAutoJoingGroups.
   */
  public void removeAutoJoinGroup(AuthModule module, UserGroup userGroup) throws DataAccessException {
    changeAutoJoingGroups(module != null ? module.getId() : null, userGroup != null ? userGroup.getId() : null, false);
  }

  public void addAutoJoinGroup(AuthModule module, UserGroup userGroup) throws DataAccessException {
    changeAutoJoingGroups(module != null ? module.getId() : null, userGroup != null ? userGroup.getId() : null, true);
  }

  public Sequence<AuthModule> getByType(final String typeName) {
    throw new UnsupportedOperationException();
  }

  /**
   * Scans every auth module and returns the first ExternalAuthModule whose server URL equals url.
   * Modules of other types never match, and an empty url is rejected up front by checkNotEmpty.
   */
  public AuthModule getByUrl(final String url) {
    ConstraintsUtil.checkNotEmpty(url, "Url");
    return (AuthModule) getAllItems().where(new FilterFunction<AuthModule>() {
      public boolean matches(AuthModule it) {
        return it instanceof ExternalAuthModule && nullSafeEquals(url, ((ExternalAuthModule) it).getServerUrl());
      }
    }).first();
  }

  /**
   * The group is checked before the module, so a missing group is reported even when the module is
   * also missing. When add is true the group is posted; when it is false the group is removed by
   * id. Both go through the sub-client scoped to authModuleId.
   */
  public void changeAutoJoingGroups(String authModuleId, String userGroupId, boolean add) throws ItemNotFoundException {
    getRemoteAPI().getUserGroupDAO().getNotNull(userGroupId);
    getNotNull(authModuleId);

    AuthModuleClient.AutoJoinGroupClient myClient = getClient().getAutojoingroupsClient(authModuleId);
    if (add) {
      // The group is sent as an id-only UserGroupJSON built by the group DAO, with that DAO's
      // default partial for the response.
      myClient.addAutoJoinGroup(getRemoteAPI().getUserGroupDAO().toJSON(userGroupId), getRemoteAPI().getUserGroupDAO().getDefaultPartial());
    } else {
      myClient.removeAutoJoinGroup(userGroupId);
    }
    // Every path that reaches here has changed the server, so the remote API is synced before
    // returning.
    getRemoteAPI().syncNow();
  }

  @NotNull
  public User login(String username, String password) throws DataAccessException {
    throw new UnsupportedOperationException();
  }

  public AuthModuleClient getClient() {
    return myClient;
  }

  public void setClient(AuthModuleClient value) {
    myClient = value;
  }

  public Map<Class<? extends AuthmoduleJSON>, RemoteItemAccessor> getAuthModuleItemAccessor() {
    return myAuthModuleItemAccessor;
  }

  private void setAuthModuleItemAccessor(Map<Class<? extends AuthmoduleJSON>, RemoteItemAccessor> value) {
    myAuthModuleItemAccessor = value;
  }

  /**
   * True when both values are null or when left.equals(right). For example, (null, null) is true,
   * (null, "a") is false, and ("a", null) is false through String.equals.
   */
  private static boolean nullSafeEquals(Object left, Object right) {
    return left != null ? left.equals(right) : left == right;
  }

  /**
   * Set only through setClient. Until then, every client call in this class fails with a
   * NullPointerException.
   */
  private AuthModuleClient myClient;
}
