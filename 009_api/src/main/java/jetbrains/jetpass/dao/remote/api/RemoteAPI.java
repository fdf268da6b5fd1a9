/*
 * Keeps local stores of accounts-service data, one DAO per entity kind, and keeps them in step
 * with the remote side. The static create methods build the instance, attach each DAO to the
 * matching sub-client of the BaseAccountsClient and hand the permission cache its DAOs. They then
 * call init, which registers every DAO in a class-keyed map with a RemoteItemAccessor and
 * initializes the accessors before the event DAO. All syncing goes through sync under the instance
 * lock: the first RESET syncs every distinct store, and later syncs fetch event deltas. fireEvents
 * applies events to stores, queues listener notifications and flags permission-cache rebuilds; the
 * cache refresh and the notifications are then carried out at the end of each sync.
 */
package jetbrains.jetpass.dao.remote.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;

import jetbrains.jetpass.api.IdItem;
import jetbrains.jetpass.api.Service;
import jetbrains.jetpass.api.authority.User;
import jetbrains.jetpass.api.authority.UserGroup;
import jetbrains.jetpass.api.authority.details.UserDetails;
import jetbrains.jetpass.api.authority.module.AuthModule;
import jetbrains.jetpass.api.event.Change;
import jetbrains.jetpass.api.event.Event;
import jetbrains.jetpass.api.security.Permission;
import jetbrains.jetpass.api.security.Project;
import jetbrains.jetpass.api.security.ProjectRole;
import jetbrains.jetpass.api.security.Resource;
import jetbrains.jetpass.api.security.Role;
import jetbrains.jetpass.api.security.Space;
import jetbrains.jetpass.api.security.SpaceRole;
import jetbrains.jetpass.api.settings.JabberSettings;
import jetbrains.jetpass.api.settings.LicenseSettings;
import jetbrains.jetpass.api.settings.PublicSettings;
import jetbrains.jetpass.api.settings.SMTPSettings;
import jetbrains.jetpass.api.settings.Settings;
import jetbrains.jetpass.api.ssl.Certificate;
import jetbrains.jetpass.api.ssl.KeyStore;
import jetbrains.jetpass.auth.module.core.rest.client.api.CoreAuthModule;
import jetbrains.jetpass.auth.module.core.rest.client.api.EmailUserDetails;
import jetbrains.jetpass.auth.module.core.rest.client.api.GuestAuthModule;
import jetbrains.jetpass.auth.module.core.rest.client.api.LoginUserDetails;
import jetbrains.jetpass.auth.module.core.rest.client.json.CoreauthmoduleJSON;
import jetbrains.jetpass.auth.module.core.rest.client.json.EmailuserdetailsJSON;
import jetbrains.jetpass.auth.module.core.rest.client.json.GuestauthmoduleJSON;
import jetbrains.jetpass.auth.module.core.rest.client.json.LoginuserdetailsJSON;
import jetbrains.jetpass.auth.module.github.rest.client.api.GithubAuthModule;
import jetbrains.jetpass.auth.module.github.rest.client.api.GithubUserDetails;
import jetbrains.jetpass.auth.module.github.rest.client.json.GithubauthmoduleJSON;
import jetbrains.jetpass.auth.module.github.rest.client.json.GithubdetailsJSON;
import jetbrains.jetpass.auth.module.google.rest.client.api.GoogleAuthModule;
import jetbrains.jetpass.auth.module.google.rest.client.api.GoogleUserDetails;
import jetbrains.jetpass.auth.module.google.rest.client.json.GoogleauthmoduleJSON;
import jetbrains.jetpass.auth.module.google.rest.client.json.GoogledetailsJSON;
import jetbrains.jetpass.auth.module.jba.rest.client.api.JBAAuthModule;
import jetbrains.jetpass.auth.module.jba.rest.client.api.JBAUserDetails;
import jetbrains.jetpass.auth.module.jba.rest.client.json.JbaauthmoduleJSON;
import jetbrains.jetpass.auth.module.jba.rest.client.json.JbadetailsJSON;
import jetbrains.jetpass.auth.module.jira.rest.client.api.JiraAuthModule;
import jetbrains.jetpass.auth.module.jira.rest.client.api.JiraUserDetails;
import jetbrains.jetpass.auth.module.jira.rest.client.json.JiraauthmoduleJSON;
import jetbrains.jetpass.auth.module.jira.rest.client.json.JiradetailsJSON;
import jetbrains.jetpass.auth.module.ldap.rest.client.api.LdapAuthModule;
import jetbrains.jetpass.auth.module.ldap.rest.client.api.LdapUserDetails;
import jetbrains.jetpass.auth.module.ldap.rest.client.json.LdapauthmoduleJSON;
import jetbrains.jetpass.auth.module.ldap.rest.client.json.LdapdetailsJSON;
import jetbrains.jetpass.auth.module.openid.rest.client.api.OpenIDAuthModule;
import jetbrains.jetpass.auth.module.openid.rest.client.api.OpenIDUserDetails;
import jetbrains.jetpass.auth.module.openid.rest.client.json.OpenidauthmoduleJSON;
import jetbrains.jetpass.auth.module.openid.rest.client.json.OpeniddetailsJSON;
import jetbrains.jetpass.client.accounts.BaseAccountsClient;
import jetbrains.jetpass.client.accounts.EventClient;
import jetbrains.jetpass.client.accounts.Partial;
import jetbrains.jetpass.dao.api.API;
import jetbrains.jetpass.dao.api.Listener;
import jetbrains.jetpass.dao.api.permissionCache.PermissionCache;
import jetbrains.jetpass.dao.remote.api.authority.RemoteAuthModuleDAO;
import jetbrains.jetpass.dao.remote.api.authority.RemoteUserDAO;
import jetbrains.jetpass.dao.remote.api.authority.RemoteUserDetailsDAO;
import jetbrains.jetpass.dao.remote.api.authority.RemoteUserGroupDAO;
import jetbrains.jetpass.dao.remote.api.event.RemoteEventDAO;
import jetbrains.jetpass.dao.remote.api.security.RemotePermissionDAO;
import jetbrains.jetpass.dao.remote.api.security.RemoteProjectDAO;
import jetbrains.jetpass.dao.remote.api.security.RemoteProjectRoleDAO;
import jetbrains.jetpass.dao.remote.api.security.RemoteResourceDAO;
import jetbrains.jetpass.dao.remote.api.security.RemoteRoleDAO;
import jetbrains.jetpass.dao.remote.api.security.RemoteSpaceDAO;
import jetbrains.jetpass.dao.remote.api.security.RemoteSpaceRoleDAO;
import jetbrains.jetpass.dao.remote.api.settings.RemoteSettingsDAO;
import jetbrains.jetpass.dao.remote.api.ssl.RemoteCertificateDAO;
import jetbrains.jetpass.dao.remote.api.ssl.RemoteKeyStoreDAO;
import jetbrains.jetpass.rest.dto.AuthmoduleJSON;
import jetbrains.jetpass.rest.dto.CertificateJSON;
import jetbrains.jetpass.rest.dto.DetailsJSON;
import jetbrains.jetpass.rest.dto.EventJSON;
import jetbrains.jetpass.rest.dto.JabberSettingsJSON;
import jetbrains.jetpass.rest.dto.KeyStoreJSON;
import jetbrains.jetpass.rest.dto.LicenseJSON;
import jetbrains.jetpass.rest.dto.PermissionJSON;
import jetbrains.jetpass.rest.dto.ProjectJSON;
import jetbrains.jetpass.rest.dto.ProjectRoleJSON;
import jetbrains.jetpass.rest.dto.PublicSettingsJSON;
import jetbrains.jetpass.rest.dto.ResourceJSON;
import jetbrains.jetpass.rest.dto.RoleJSON;
import jetbrains.jetpass.rest.dto.ServiceJSON;
import jetbrains.jetpass.rest.dto.SettingsJSON;
import jetbrains.jetpass.rest.dto.SmtpSettingsJSON;
import jetbrains.jetpass.rest.dto.SpaceJSON;
import jetbrains.jetpass.rest.dto.SpaceRoleJSON;
import jetbrains.jetpass.rest.dto.UserGroupJSON;
import jetbrains.jetpass.rest.dto.UserJSON;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.Nullable;

public class RemoteAPI implements RemoteItemStoreContainer, API {
  /**
   * Marks lastSyncMoment as "no sync yet". With the test lastSyncMoment >= syncStart -
   * syncInteval, -1 fails for any ordinary clock time and interval, so the first CHECK goes on to
   * sync.
   */
  private static final long NEVER = -1L;

  /**
   * RESET does a full sync the first time and a delta afterwards. NOW fetches a delta
   * unconditionally. CHECK fetches a delta only once syncInteval has passed since the last sync.
   */
  private enum SyncState {RESET, NOW, CHECK}

  protected static Log log = LogFactory.getLog(RemoteAPI.class);
  /**
   * Listeners are told about field fetch requests in the order they were added.
   */
  private List<FieldFetchListener> fieldFetchListeners = new ArrayList<FieldFetchListener>(1);
  /**
   * Keyed by domain interface class. Several keys map to one DAO (the Settings, UserDetails and
   * AuthModule subtypes), so full syncs go through getUniqueItemStoreValues. String lookups match
   * on the class simple name.
   */
  private Map<Class<?>, RemoteItemStore<?, ?>> remoteItemStores = new HashMap<Class<?>, RemoteItemStore<?, ?>>();

  /**
   * Owns the single PermissionCache returned by getPermissionCache; create later gives that cache
   * its DAOs.
   */
  private final PermissionCacheUpdater permissionCacheUpdater = new PermissionCacheUpdater(new PermissionCache());
  /**
   * Compared against System.currentTimeMillis differences, so it is in milliseconds; the
   * one-argument create uses 15 * 1000, which is 15 seconds.
   */
  private final long syncInteval;

  /**
   * Volatile because sync reads it before taking the lock, while writes happen inside the lock,
   * possibly on another thread.
   */
  private volatile long lastSyncMoment = NEVER;
  /**
   * False until a RESET has synced every store. It chooses between a full sync and a delta in
   * RESET and in syncChecker, and decides in notifySynced whether the cache is rebuilt or only
   * marked dirty.
   */
  private AtomicBoolean allSynced = new AtomicBoolean(false);
  private final Runnable syncChecker;


  /**
   * Filled by applyEventToStore and drained by notifyEvents at the end of each completed sync, so
   * listeners wait until then.
   */
  private BlockingQueue<Notification> listenerNotifications = new LinkedBlockingDeque<Notification>();
  private RemoteEventDAO myEventDAO;
  private RemoteServiceDAO myServiceDAO;
  private RemoteResourceDAO myResourceDAO;
  private RemoteSpaceRoleDAO mySpaceRoleDAO;
  private RemoteProjectRoleDAO myProjectRoleDAO;
  private RemotePermissionDAO myPermissionDAO;
  private RemoteRoleDAO myRoleDAO;
  private RemoteSpaceDAO mySpaceDAO;
  private RemoteProjectDAO myProjectDAO;
  private RemoteUserDAO myUserDAO;
  private RemoteUserGroupDAO myUserGroupDAO;
  private RemoteUserDetailsDAO myUserDetailsDAO;
  private RemoteAuthModuleDAO myAuthModuleDAO;
  private RemoteSettingsDAO mySettingsDAO;
  private RemoteKeyStoreDAO myKeyStoreDAO;
  private RemoteCertificateDAO myCertificateDAO;
  private EventClient myEventClient;
  private BaseAccountsClient myClient;

  /**
   * Only the client, the interval and the checker are set here; the DAOs stay null until create
   * sets them.
   */
  protected RemoteAPI(final BaseAccountsClient client, final long syncInterval) {
    setClient(client);
    syncInteval = syncInterval;
    syncChecker = new Runnable() {
      public void run() {
        try {
          // Before the first full sync every run retries the full RESET; afterwards a run fetches
          // a delta only if the interval has passed. A RuntimeException is logged and not
          // rethrown, so it does not reach the caller or scheduler.
          if (allSynced.get()) {
            syncCheck();
          } else {
            resyncAll();
          }
        } catch (RuntimeException ex) {
          if (log.isErrorEnabled()) {
            log.error("Synchronization failed", ex);
          }
        }
      }
    };
  }

  /**
   * With an executor, syncChecker runs at a fixed rate equal to the sync interval. With null
   * nothing is scheduled, and the caller drives syncing through getSyncChecker or the public sync
   * methods.
   */
  protected RemoteAPI(final BaseAccountsClient client, final long syncInterval,
                      @Nullable final ScheduledExecutor executor) {
    this(client, syncInterval);
    if (executor != null) {
      executor.scheduleAtFixedRate(syncChecker, syncInterval);
    }
  }

  /**
   * Needs every DAO getter to return a DAO, so create calls it only after all setters. The generic
   * Settings, UserDetails and AuthModule stores are registered before their subtypes, because the
   * subtype calls add to maps held by those DAOs.
   */
  private void init() {

    // The field name taken from Partial.Service.DEFAULT_ROLES is passed as a field-wrap exclusion
    // for the Service accessor only.
    initRemoteItemStore(Event.class, EventJSON.class, getEventDAO());
    initRemoteItemStore(Service.class, ServiceJSON.class, getServiceDAO(),
        Partial.Service.DEFAULT_ROLES().getName());
    initRemoteItemStore(Settings.class, SettingsJSON.class, getSettingsDAO());
    // Each settings subtype gets its own accessor inside the shared settings DAO, keyed by its DTO
    // class, and a map entry pointing at that same DAO.
    initSettingsRemoteItemStore(LicenseSettings.class, LicenseJSON.class);
    initSettingsRemoteItemStore(PublicSettings.class, PublicSettingsJSON.class);
    initSettingsRemoteItemStore(SMTPSettings.class, SmtpSettingsJSON.class);
    initSettingsRemoteItemStore(JabberSettings.class, JabberSettingsJSON.class);
    initRemoteItemStore(KeyStore.class, KeyStoreJSON.class, getKeyStoreDAO());
    initRemoteItemStore(Certificate.class, CertificateJSON.class, getCertificateDAO());
    initRemoteItemStore(Resource.class, ResourceJSON.class, getResourceDAO());
    initRemoteItemStore(SpaceRole.class, SpaceRoleJSON.class, getSpaceRoleDAO());
    initRemoteItemStore(ProjectRole.class, ProjectRoleJSON.class, getProjectRoleDAO());
    initRemoteItemStore(Permission.class, PermissionJSON.class, getPermissionDAO());
    initRemoteItemStore(Role.class, RoleJSON.class, getRoleDAO());
    initRemoteItemStore(Space.class, SpaceJSON.class, getSpaceDAO());
    initRemoteItemStore(Project.class, ProjectJSON.class, getProjectDAO());
    initRemoteItemStore(User.class, UserJSON.class, getUserDAO());
    initRemoteItemStore(UserGroup.class, UserGroupJSON.class, getUserGroupDAO());
    initRemoteItemStore(UserDetails.class, DetailsJSON.class, getUserDetailsDAO());
    initUserDetailsRemoteItemStore(LdapUserDetails.class, LdapdetailsJSON.class);
    initUserDetailsRemoteItemStore(JiraUserDetails.class, JiradetailsJSON.class);
    initUserDetailsRemoteItemStore(OpenIDUserDetails.class, OpeniddetailsJSON.class);
    initUserDetailsRemoteItemStore(JBAUserDetails.class, JbadetailsJSON.class);
    initUserDetailsRemoteItemStore(LoginUserDetails.class, LoginuserdetailsJSON.class);
    initUserDetailsRemoteItemStore(EmailUserDetails.class, EmailuserdetailsJSON.class);
    initUserDetailsRemoteItemStore(GithubUserDetails.class, GithubdetailsJSON.class);
    initUserDetailsRemoteItemStore(GoogleUserDetails.class, GoogledetailsJSON.class);
    initRemoteItemStore(AuthModule.class, AuthmoduleJSON.class, getAuthModuleDAO());
    initAuthModulesRemoteItemStore(LdapAuthModule.class, LdapauthmoduleJSON.class);
    initAuthModulesRemoteItemStore(JiraAuthModule.class, JiraauthmoduleJSON.class);
    initAuthModulesRemoteItemStore(OpenIDAuthModule.class, OpenidauthmoduleJSON.class);
    initAuthModulesRemoteItemStore(JBAAuthModule.class, JbaauthmoduleJSON.class);
    initAuthModulesRemoteItemStore(CoreAuthModule.class, CoreauthmoduleJSON.class);
    initAuthModulesRemoteItemStore(GuestAuthModule.class, GuestauthmoduleJSON.class);
    initAuthModulesRemoteItemStore(GithubAuthModule.class, GithubauthmoduleJSON.class);
    initAuthModulesRemoteItemStore(GoogleAuthModule.class, GoogleauthmoduleJSON.class);

    // Accessors are initialized in a second pass, only after every type has been registered in
    // remoteItemStores and every accessor exists.
    getEventDAO().itemAccessor.init();
    getServiceDAO().itemAccessor.init();
    getSettingsDAO().itemAccessor.init();

    // Subtype accessors live only in the DAO's own map, not in its itemAccessor field, so they
    // need their own loop; the same holds for the details and auth-module loops below.
    for (RemoteItemAccessor itemAccessor : getSettingsDAO().getSettingsItemAccessor().values()) {
      itemAccessor.init();
    }

    getKeyStoreDAO().itemAccessor.init();
    getCertificateDAO().itemAccessor.init();
    getResourceDAO().itemAccessor.init();
    getSpaceRoleDAO().itemAccessor.init();
    getProjectRoleDAO().itemAccessor.init();
    getPermissionDAO().itemAccessor.init();
    getRoleDAO().itemAccessor.init();
    getSpaceDAO().itemAccessor.init();
    getProjectDAO().itemAccessor.init();
    getUserDAO().itemAccessor.init();
    getUserGroupDAO().itemAccessor.init();
    getUserDetailsDAO().itemAccessor.init();
    getAuthModuleDAO().itemAccessor.init();

    for (RemoteItemAccessor itemAccessor : getUserDetailsDAO().getDetailsRemoteItemAccessor().values()) {
      itemAccessor.init();
    }

    for (RemoteItemAccessor itemAccessor : getAuthModuleDAO().getAuthModuleItemAccessor().values()) {
      itemAccessor.init();
    }

    // The event DAO is initialized last, after every accessor above.
    getEventDAO().init();
  }

  /**
   * Registers the DAO under its interface type and gives it a fresh main accessor that uses this
   * API as its container. The DAO also receives a back-reference to this API. With no exclusions,
   * fieldWrapExclusions is an empty array.
   */
  protected <I extends IdItem, J extends I> void initRemoteItemStore(
      final Class<I> type, final Class<J> dtoType,
      final RemoteDAO<I, J, ?> remoteDAO, final String... fieldWrapExclusions) {
    remoteItemStores.put(type, remoteDAO);
    remoteDAO.itemAccessor = new RemoteItemAccessor<I, J>(type, dtoType, this, fieldWrapExclusions);
    remoteDAO.setRemoteAPI(this);
  }

  /**
   * Raw casts are needed because the DAO's map is keyed by DTO class. Registering the shared user
   * details DAO under the subtype interface makes lookups by that subtype, by class or by simple
   * name, resolve to the same DAO.
   */
  protected <I extends UserDetails, J extends I> void initUserDetailsRemoteItemStore(final Class<I> type, final Class<J> dtoType) {
    //noinspection unchecked
    getUserDetailsDAO().getDetailsRemoteItemAccessor().put((Class) dtoType, new RemoteItemAccessor(type, dtoType, this));
    //noinspection unchecked
    remoteItemStores.put(type, getUserDetailsDAO());
  }

  /**
   * Same scheme as the user details subtypes, using the shared auth module DAO and its accessor
   * map.
   */
  protected <I extends AuthModule, J extends I> void initAuthModulesRemoteItemStore(final Class<I> type, final Class<J> dtoType) {
    //noinspection unchecked
    getAuthModuleDAO().getAuthModuleItemAccessor().put((Class) dtoType, new RemoteItemAccessor(type, dtoType, this));
    //noinspection unchecked
    remoteItemStores.put(type, getAuthModuleDAO());
  }

  /**
   * Same scheme for settings subtypes, using the shared settings DAO.
   */
  protected <I extends Settings, J extends I> void initSettingsRemoteItemStore(final Class<I> type, final Class<J> dtoType) {
    //noinspection unchecked
    getSettingsDAO().getSettingsItemAccessor().put((Class) dtoType, new RemoteItemAccessor(type, dtoType, this));
    //noinspection unchecked
    remoteItemStores.put(type, getSettingsDAO());
  }

  /**
   * Exact-key lookup: an unregistered class, including a subclass of a registered one, gives null
   * from the HashMap rather than an exception.
   */
  public <I extends IdItem> RemoteItemStore<I, ? extends I> getRemoteDataStore(final Class<I> type) {
    //noinspection unchecked
    return (RemoteItemStore) remoteItemStores.get(type);
  }

  /**
   * Synchronize now. There's no protection from multiple method calls, so consequent calls to the method
   * will cause synchronization to be executed each time.
   */
  public final void syncNow() {
    sync(SyncState.NOW);
  }

  /**
   * Synchronize if the last synchronization happened more then "syncInteval" period of time ago.
   * Intended to be used either from {@link #getSyncChecker()} or by other scheduled executor or server
   * request handler.
   */
  public final void syncCheck() {
    sync(SyncState.CHECK);
  }

  /**
   * Perform a full synchronization of all item stores. If everything has already been synchronized,
   * only the delta of events is fetched.
   */
  public final void resyncAll() {
    sync(SyncState.RESET);
  }

  /**
   * Denotes that the cache is definitely out of sync.
   */
  public final void outOfSync() {
    // Uses the same -1 as NEVER, so the next syncCheck passes its interval test and fetches a
    // delta. allSynced is left unchanged, so no full resync follows. invalidate only marks the
    // cache dirty if a rebuild is already pending.
    lastSyncMoment = -1;
    permissionCacheUpdater.invalidate();
  }

  /**
   * Returns a procedure that can be passed to scheduled executor, it will perform synchronization checks
   * at given intervals.
   *
   * @return procedure that can be supplied to scheduled executor for client-assisted synchronization.
   */
  public Runnable getSyncChecker() {
    return syncChecker;
  }

  /**
   * Example with syncInteval 15000 and lastSyncMoment 100000: a CHECK at 110000 sees 100000 >=
   * 95000 and returns without locking; a CHECK at 116000 sees 100000 >= 101000 is false and
   * proceeds.
   */
  private void sync(SyncState state) {
    long syncStart = System.currentTimeMillis();
    // do a quick check even before entering synchronized{}
    if (state == SyncState.CHECK && lastSyncMoment >= syncStart - syncInteval) return;
    // Serializes every sync on this instance, so a full sync and a delta never overlap.
    synchronized (this) {
      switch (state) {
        case RESET:
          if (allSynced.get()) {
            // Once every store has been synced, RESET costs only an event delta, like NOW.
            getEventDAO().syncDelta();
          } else {
            // Syncs each distinct store once, the event DAO included. The permission cache is then
            // flagged so notifySynced rebuilds it. If a store throws, allSynced stays false and
            // the next RESET starts over.
            for (RemoteItemStore<?, ?> itemStore : getUniqueItemStoreValues()) {
              itemStore.sync();
            }
            allSynced.set(true);
            permissionCacheUpdater.requirePermissionCacheUpdate();
          }
          break;
        case CHECK:
          // need to re-check, because the system might have got synced while we were waiting for the lock
          if (lastSyncMoment >= syncStart - syncInteval) return;
        // CHECK reaches here by falling through when its interval test failed again under the
        // lock.
        case NOW:
          getEventDAO().syncDelta();
          break;
        // Not reached with the three states; it would return without touching the timestamp or
        // notifying.
        default:
          return;
      }
      // The start time, not the end time, is stored, so time spent syncing counts toward the next
      // interval. An exception above skips this line and notifySynced, so a failed sync leaves the
      // old timestamp.
      lastSyncMoment = syncStart;
      notifySynced();
    }
  }

  /**
   * For each event, it first checks whether the permission cache needs a rebuild, then applies the
   * event to the store found by the event's target type name. An unknown type name throws
   * IllegalArgumentException, and the remaining events are not applied.
   */
  public void fireEvents(final Iterable<Event> newEvents) {
    for (Event event : newEvents) {
      permissionCacheUpdater.checkIfEventAffectsPermissionCache(event);
      applyEventToStore(getRemoteDataStore(event.getTargetType()), event);
      // Project events are also applied to the Space store, so both stores see each project
      // change.
      if (areEqual(event.getTargetType(), Project.class.getSimpleName())) {
        applyEventToStore(getRemoteDataStore(Space.class.getSimpleName()), event);
      }
    }
  }

  /**
   * Queues one notification for each listener registered on the store when the event is applied.
   * The queue is an unbounded LinkedBlockingDeque, so offer does not reject. A shared DAO's
   * listeners hear events for each subtype mapped to it.
   */
  private void applyEventToStore(final RemoteItemStore<IdItem, ? extends IdItem> store, final Event event) {
    store.newEvent(event);
    if (store instanceof ObservableDAO) {
      ObservableDAO<? extends IdItem> observable = (ObservableDAO) store;
      for (Listener<? extends IdItem> listener : observable.getListeners()) {
        listenerNotifications.offer(new Notification(listener, event));
      }
    }
  }

  /**
   * Takes the current contents in one drainTo, with size used only as a capacity hint.
   * Notifications added while these fire wait for the next sync. If a listener throws, the rest of
   * this batch is not fired and is not requeued.
   */
  private void notifyEvents() {
    int cnt = listenerNotifications.size();
    ArrayList<Notification> processedNotifications = new ArrayList<Notification>(cnt);
    listenerNotifications.drainTo(processedNotifications);
    for (Notification notification : processedNotifications) {
      notification.fire();
    }
  }

  /**
   * This method is supposed to return a set of unique item store values. The problem is that
   * one instance of item store can be assigned for several different types, so we need to eliminate
   * duplicates. The case in point is UserDetailsDAO, which handles specializations of UserDetails. The
   * same applies to AuthModuleDAO, which handles different AuthModule implementations.
   *
   * @return unique instances of RemoteItemStore
   */
  private Set<RemoteItemStore<?, ?>> getUniqueItemStoreValues() {
    // Removing duplicates relies on the stores' equals and hashCode; the Javadoc above states the
    // intent.
    return new HashSet<RemoteItemStore<?, ?>>(remoteItemStores.values());
  }

  /**
   * Runs inside sync's lock after every completed sync. Before the first full sync, a pending
   * rebuild only marks the cache dirty; afterwards the cache is rebuilt if flagged. Listener
   * notifications follow either way.
   */
  private void notifySynced() {
    if (allSynced.get()) {
      permissionCacheUpdater.updatePermissionCacheIfRequired();
    } else {
      permissionCacheUpdater.invalidate();
    }
    notifyEvents();
  }

  /**
   * Returns the same cache instance throughout the object's life.
   */
  public PermissionCache getPermissionCache() {
    return permissionCacheUpdater.getPermissionCache();
  }

  public void addFieldFetchListener(FieldFetchListener listener) {
    fieldFetchListeners.add(listener);
  }

  public void removeFieldFetchListener(FieldFetchListener listener) {
    fieldFetchListeners.remove(listener);
  }

  /**
   * Passes the DAO, item id and field name to each registered listener, in the order they were
   * added.
   */
  public void fireFieldFetchRequested(RemoteDAO dao, String id, String fieldName) {
    for (FieldFetchListener listener : fieldFetchListeners) {
      //noinspection unchecked
      listener.fetchRequested(dao, id, fieldName);
    }
  }

  /**
   * Linear scan over the map keys, comparing simple names; for example "Project" finds
   * Project.class and its DAO. If two keys share a simple name, HashMap iteration order decides
   * which wins. Unlike the Class overload, a miss throws instead of returning null.
   */
  @SuppressWarnings("unchecked")
  public <I extends IdItem> RemoteItemStore<I, ? extends I> getRemoteDataStore(final String type) {
    for (Class<?> clz : remoteItemStores.keySet()) {
      if (clz.getSimpleName().equals(type)) {
        return (RemoteItemStore<I, ? extends I>) remoteItemStores.get(clz);
      }
    }
    throw new IllegalArgumentException("Store for type: " + type + " not found");
  }

  public RemoteEventDAO getEventDAO() {
    return myEventDAO;
  }

  /**
   * DAO setters are protected, and create is where each one is called before init; init
   * dereferences every DAO, so a missing one fails there.
   */
  protected void setEventDAO(RemoteEventDAO value) {
    myEventDAO = value;
  }

  public RemoteServiceDAO getServiceDAO() {
    return myServiceDAO;
  }

  protected void setServiceDAO(RemoteServiceDAO value) {
    myServiceDAO = value;
  }

  public RemoteResourceDAO getResourceDAO() {
    return myResourceDAO;
  }

  protected void setResourceDAO(RemoteResourceDAO value) {
    myResourceDAO = value;
  }

  public RemoteSpaceRoleDAO getSpaceRoleDAO() {
    return mySpaceRoleDAO;
  }

  protected void setSpaceRoleDAO(RemoteSpaceRoleDAO value) {
    mySpaceRoleDAO = value;
  }

  public RemoteProjectRoleDAO getProjectRoleDAO() {
    return myProjectRoleDAO;
  }

  protected void setProjectRoleDAO(RemoteProjectRoleDAO value) {
    myProjectRoleDAO = value;
  }

  public RemotePermissionDAO getPermissionDAO() {
    return myPermissionDAO;
  }

  protected void setPermissionDAO(RemotePermissionDAO value) {
    myPermissionDAO = value;
  }

  public RemoteRoleDAO getRoleDAO() {
    return myRoleDAO;
  }

  protected void setRoleDAO(RemoteRoleDAO value) {
    myRoleDAO = value;
  }

  public RemoteSpaceDAO getSpaceDAO() {
    return mySpaceDAO;
  }

  protected void setSpaceDAO(RemoteSpaceDAO value) {
    mySpaceDAO = value;
  }

  public RemoteProjectDAO getProjectDAO() {
    return myProjectDAO;
  }

  protected void setProjectDAO(RemoteProjectDAO value) {
    myProjectDAO = value;
  }

  public RemoteUserDAO getUserDAO() {
    return myUserDAO;
  }

  protected void setUserDAO(RemoteUserDAO value) {
    myUserDAO = value;
  }

  public RemoteUserGroupDAO getUserGroupDAO() {
    return myUserGroupDAO;
  }

  protected void setUserGroupDAO(RemoteUserGroupDAO value) {
    myUserGroupDAO = value;
  }

  public RemoteUserDetailsDAO getUserDetailsDAO() {
    return myUserDetailsDAO;
  }

  protected void setUserDetailsDAO(RemoteUserDetailsDAO value) {
    myUserDetailsDAO = value;
  }

  public RemoteAuthModuleDAO getAuthModuleDAO() {
    return myAuthModuleDAO;
  }

  protected void setAuthModuleDAO(RemoteAuthModuleDAO value) {
    myAuthModuleDAO = value;
  }

  public RemoteSettingsDAO getSettingsDAO() {
    return mySettingsDAO;
  }

  protected void setSettingsDAO(RemoteSettingsDAO value) {
    mySettingsDAO = value;
  }

  public RemoteKeyStoreDAO getKeyStoreDAO() {
    return myKeyStoreDAO;
  }

  protected void setKeyStoreDAO(RemoteKeyStoreDAO value) {
    myKeyStoreDAO = value;
  }

  public RemoteCertificateDAO getCertificateDAO() {
    return myCertificateDAO;
  }

  protected void setCertificateDAO(RemoteCertificateDAO value) {
    myCertificateDAO = value;
  }

  public EventClient getEventClient() {
    return myEventClient;
  }

  /**
   * create never calls this, so getEventClient returns null unless a subclass sets it.
   */
  protected void setEventClient(EventClient value) {
    myEventClient = value;
  }

  public BaseAccountsClient getClient() {
    return myClient;
  }

  /**
   * Private and called only from the constructor, so the client is fixed for the object's life.
   */
  private void setClient(BaseAccountsClient value) {
    myClient = value;
  }

  /**
   * Default interval of 15 * 1000 ms, 15 seconds, with no executor, so the caller must trigger
   * syncs.
   */
  public static RemoteAPI create(final BaseAccountsClient accountsClient) {
    return create(accountsClient, 15 * 1000);
  }

  public static RemoteAPI create(final BaseAccountsClient accountsClient, long syncInteval) {
    return create(accountsClient, syncInteval, null);
  }

  public static RemoteAPI create(final BaseAccountsClient accountsClient, long syncInteval,
                                 @Nullable final ScheduledExecutor executor) {
    // The constructor schedules the checker, if an executor is given, before the DAOs below are
    // set and before init runs.
    RemoteAPI remoteAPI = new RemoteAPI(accountsClient, syncInteval, executor);

    remoteAPI.setServiceDAO(new RemoteServiceDAO());
    remoteAPI.getServiceDAO().setClient(accountsClient.getServiceClient());

    remoteAPI.setSettingsDAO(new RemoteSettingsDAO());
    remoteAPI.getSettingsDAO().setClient(accountsClient.getSettingsClient());

    remoteAPI.setEventDAO(new RemoteEventDAO());
    remoteAPI.getEventDAO().setClient(accountsClient.getEventClient());

    remoteAPI.setKeyStoreDAO(new RemoteKeyStoreDAO());
    remoteAPI.getKeyStoreDAO().setClient(accountsClient.getStoreClient());

    remoteAPI.setCertificateDAO(new RemoteCertificateDAO());
    remoteAPI.getCertificateDAO().setClient(accountsClient.getCertificateClient());

    remoteAPI.setResourceDAO(new RemoteResourceDAO());
    remoteAPI.getResourceDAO().setClient(accountsClient.getResourceClient());

    remoteAPI.setSpaceRoleDAO(new RemoteSpaceRoleDAO());
    remoteAPI.getSpaceRoleDAO().setClient(accountsClient.getSpaceRoleClient());

    remoteAPI.setProjectRoleDAO(new RemoteProjectRoleDAO());
    remoteAPI.getProjectRoleDAO().setClient(accountsClient.getProjectRoleClient());

    remoteAPI.setPermissionDAO(new RemotePermissionDAO());
    remoteAPI.getPermissionDAO().setClient(accountsClient.getPermissionClient());

    remoteAPI.setRoleDAO(new RemoteRoleDAO());
    remoteAPI.getRoleDAO().setClient(accountsClient.getRoleClient());

    remoteAPI.setSpaceDAO(new RemoteSpaceDAO());
    remoteAPI.getSpaceDAO().setClient(accountsClient.getSpaceClient());

    remoteAPI.setProjectDAO(new RemoteProjectDAO());
    remoteAPI.getProjectDAO().setClient(accountsClient.getProjectClient());

    remoteAPI.setUserDAO(new RemoteUserDAO());
    remoteAPI.getUserDAO().setClient(accountsClient.getUserClient());

    remoteAPI.setUserGroupDAO(new RemoteUserGroupDAO());
    remoteAPI.getUserGroupDAO().setClient(accountsClient.getUserGroupClient());

    remoteAPI.setUserDetailsDAO(new RemoteUserDetailsDAO());
    remoteAPI.getUserDetailsDAO().setClient(accountsClient.getUserDetailClient());

    remoteAPI.setAuthModuleDAO(new RemoteAuthModuleDAO());
    remoteAPI.getAuthModuleDAO().setClient(accountsClient.getAuthModuleClient());

    // The permission cache reads projects, groups, users, services and resources through these
    // DAOs.
    PermissionCache permissionCache = remoteAPI.permissionCacheUpdater.getPermissionCache();
    permissionCache.setProjectDAO(remoteAPI.getProjectDAO());
    permissionCache.setGroupDAO(remoteAPI.getUserGroupDAO());
    permissionCache.setUserDAO(remoteAPI.getUserDAO());
    permissionCache.setServiceDAO(remoteAPI.getServiceDAO());
    permissionCache.setResourceDAO(remoteAPI.getResourceDAO());

    // Must stay after every DAO setter above, since init registers and initializes each DAO.
    remoteAPI.init();

    return remoteAPI;
  }

  /**
   * Binds one listener to one event so the call can be delayed until notifyEvents runs.
   */
  private static class Notification {
    private final Listener<? extends IdItem> listener;
    private final Event event;

    private Notification(Listener<? extends IdItem> listener, Event event) {
      this.listener = listener;
      this.event = event;
    }

    @SuppressWarnings({"unchecked"})
    public void fire() {
      // Dispatches on the event's type string: CREATE calls added, UPDATE calls updated, REMOVE
      // calls removed, and any other enum value throws IllegalArgumentException.
      Event.Type eventType = Event.Type.fromString(event.getType());
      switch (eventType) {
        case CREATE:
          ((Listener<IdItem>) listener).added(event);
          break;
        case UPDATE:
          ((Listener<IdItem>) listener).updated(event);
          break;
        case REMOVE:
          ((Listener<IdItem>) listener).removed(event);
          break;
        default:
          throw new IllegalArgumentException("Unknown event type: " + eventType.getName());
      }
    }
  }

  /**
   * Decides from events whether permissions may have changed, keeps one pending-rebuild flag, and
   * rebuilds or marks the cache dirty when asked.
   */
  private static class PermissionCacheUpdater {
    /**
     * Set by checkIfEventAffectsPermissionCache and requirePermissionCacheUpdate; cleared only by
     * updatePermissionCacheIfRequired.
     */
    private volatile boolean updateRequired = false;
    /**
     * Simple names of the types whose creation or removal sets the rebuild flag.
     */
    private HashSet<String> permissionCacheAffectingTypes;
    /**
     * Entries have the form "Type.field", for example "User.groups"; an update touching any of
     * them sets the flag.
     */
    private HashSet<String> permissionCacheAffectingFields;
    private PermissionCache permissionCache;

    private PermissionCacheUpdater(PermissionCache permissionCache) {
      this.permissionCache = permissionCache;
      permissionCacheAffectingTypes = new HashSet<String>();
      permissionCacheAffectingTypes.add(Service.class.getSimpleName());
      permissionCacheAffectingTypes.add(User.class.getSimpleName());
      permissionCacheAffectingTypes.add(UserGroup.class.getSimpleName());
      permissionCacheAffectingTypes.add(Role.class.getSimpleName());
      permissionCacheAffectingTypes.add(Permission.class.getSimpleName());
      permissionCacheAffectingTypes.add(Project.class.getSimpleName());

      permissionCacheAffectingFields = new HashSet<String>();
      permissionCacheAffectingFields.add(field(Service.class, "roles"));
      permissionCacheAffectingFields.add(field(User.class, "roles"));
      permissionCacheAffectingFields.add(field(UserGroup.class, "roles"));
      permissionCacheAffectingFields.add(field(User.class, "groups"));
      permissionCacheAffectingFields.add(field(UserGroup.class, "parent"));
      permissionCacheAffectingFields.add(field(Role.class, "permissions"));
      permissionCacheAffectingFields.add(field(Permission.class, "global"));
    }

    @SuppressWarnings({"RawUseOfParameterizedType"})
    public void checkIfEventAffectsPermissionCache(final Event event) {
      if (updateRequired) return;
      // now checking if the event has any changes that might affect access rights.
      Event.Type type = Event.Type.fromString(event.getType());
      if (type == Event.Type.CREATE || type == Event.Type.REMOVE) {
        // create or delete of most types will have an effect on permission cache, so check a collection of known types.
        updateRequired = updateRequired || permissionCacheAffectingTypes.contains(event.getTargetType());
      } else if (type == Event.Type.UPDATE) {
        // for the update event, we need to check each changed field, and see if it affects permissions
        for (Change change : event.getChanges()) {
          updateRequired = updateRequired ||
              permissionCacheAffectingFields.contains(event.getTargetType() + "." + change.getFieldName());
          if (updateRequired) return; // early exit
        }
      }
    }

    public void requirePermissionCacheUpdate() {
      updateRequired = true;
    }

    /**
     * The flag is cleared before the rebuild starts, and the cache is then marked dirty, cancelled
     * and re-initialized in that order.
     */
    public void updatePermissionCacheIfRequired() {
      if (updateRequired) {
        updateRequired = false;
        permissionCache.setDirty();
        permissionCache.cancel();
        permissionCache.init();
      }
    }

    public void invalidate() {
      // Without a pending rebuild, the cache is left as it is.
      if (updateRequired) permissionCache.setDirty();
    }

    public PermissionCache getPermissionCache() {
      return permissionCache;
    }

    /**
     * Builds keys in the "SimpleName.field" form used by the field set and by the lookup in
     * checkIfEventAffectsPermissionCache.
     */
    private String field(Class clazz, String fieldName) {
      return clazz.getSimpleName() + "." + fieldName;
    }
  }

  /**
   * Null-safe equality: when first is null, the result is true only if second is also null.
   */
  private static boolean areEqual(Object first, Object second) {
    return first != null ? first.equals(second) : first == second;
  }
}
