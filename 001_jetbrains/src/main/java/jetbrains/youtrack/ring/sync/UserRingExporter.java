/*
 * Exports YouTrack user entities into Hub. Users not yet exported are gathered into batches of the
 * configured size, and each batch is converted to JSON on the calling thread and posted on a
 * ten-thread pool. The Hub ids that come back are written to the users inside a transaction. The
 * guest user is linked to Hub's existing guest instead of being imported. Once the pool has
 * drained, the exported root user is merged with Hub's admin account. Because export shuts the
 * pool down, an instance is meant for a single export call.
 */
package jetbrains.youtrack.ring.sync;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.service.UserService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinksEqualDecorator;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.jetpass.api.authority.User;
import jetbrains.jetpass.api.authority.details.UserDetails;
import jetbrains.jetpass.client.accounts.UserClient;
import jetbrains.jetpass.dao.remote.api.RemoteAPI;
import jetbrains.jetpass.importing.client.ImportClient;
import jetbrains.jetpass.importing.client.UsersImportClient;
import jetbrains.jetpass.importing.dto.json.ItemJSON;
import jetbrains.jetpass.importing.dto.json.UserBundleJSON;
import jetbrains.jetpass.rest.dto.SpaceRoleJSON;
import jetbrains.jetpass.rest.dto.UserJSON;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.ring.login.AuthClientWrapper;
import jetbrains.youtrack.ring.settings.RingSettingsImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

import webr.framework.controller.BeanContainer;
import webr.framework.controller.WebLocalScope;

public class UserRingExporter {

  protected static Log log = LogFactory.getLog(UserRingExporter.class);

  private UserRingSyncAdapter.ExternalHubSyncAdapter adapter;
  private UsersImportClient importClient;
  private ExecutorService threadPool;
  /**
   * Written by a pool thread when the root user's batch returns an id, and read by the calling
   * thread after awaitTermination, so it is volatile.
   */
  private volatile String exportedRootId;

  public UserRingExporter(@NotNull UserRingSyncAdapter.ExternalHubSyncAdapter adapter) {
    threadPool = Executors.newFixedThreadPool(10);
    this.adapter = adapter;
    // The import client is built from the ringAuthClient bean's accounts client with long
    // timeouts.
    importClient = new ImportClient(((AuthClientWrapper) ServiceLocator.getBean("ringAuthClient")).getAccountsClientWithLongTimeouts()).getUsersImportClient();
  }

  public void export(Iterable<Entity> items) {
    try {
      // The batch size comes from the ringSettings entity; if it is unset, unboxing null throws,
      // and the catch below logs it.
      final List<Entity> batch = new ArrayList<Entity>(((Integer) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("ringSettings"), "batchSize", Integer.class, null)).intValue());
      Sequence.<Entity>fromIterable(items).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return !(adapter.isExported(it));
        }
      }).visitAll(new IVisitor<Entity>() {
        public void visit(Entity it) {
          // the guest user is linked with the existing Hub guest instead of being imported
          if (((String) PrimitiveAssociationSemantics.get(it, "login", String.class, "<no user>")).equals("guest")) {
            UserRingExporter.this.linkGuestWithHub(it);
          } else {
            // A full batch is sent before the current user is added, so every posted batch holds
            // exactly batchSize users. With batchSize 100 and 250 users, batches of 100 and 100
            // are sent here, and the remaining 50 are sent after the loop.
            if (batch.size() == ((Integer) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("ringSettings"), "batchSize", Integer.class, null)).intValue()) {
              exportBatch(batch);
              // Clearing is possible because exportBatch has already copied the entities into its
              // own list for the async task.
              batch.clear();
            }
            batch.add(it);
          }
        }
      });
      if (batch.size() > 0) {
        exportBatch(batch);
      }
      // Waits up to an hour for the queued imports; if time runs out, awaitTermination returns
      // false and the merge still runs with whatever root id has been recorded.
      threadPool.shutdown();
      threadPool.awaitTermination(1, TimeUnit.HOURS);

      // This runs after the pool drains so that exportedRootId reflects every finished batch.
      mergeYouTrackRootWithHubAdmin();

    } catch (Exception e) {
      if (log.isWarnEnabled()) {
        log.warn("Unable to export users into hub", e);
      }
    }

  }

  /**
   * The DTOs and the entity list are built synchronously, and only the HTTP post and the id
   * write-back run on the pool.
   */
  private void exportBatch(final List<Entity> items) {
    final UserBundleJSON bundle = new UserBundleJSON();
    final List<UserJSON> jsonList = ListSequence.fromList(new ArrayList<UserJSON>(items.size()));
    final List<Entity> forExport = ListSequence.fromList(new ArrayList<Entity>(items.size()));

    for (Entity user : ListSequence.fromList(items)) {
      UserJSON userDto = adapter.createUserDto(user);
      userDto.setDetails(((UserDetailsConverter) ServiceLocator.getBean("userDetailsConverter")).getUserDetails(user));
      ListSequence.fromList(jsonList).addElement(userDto);
      ListSequence.fromList(forExport).addElement(user);
    }
    bundle.setUsers(jsonList);

    // The caller's bean container is captured here and installed on the worker thread, so beans
    // resolved there see the same scope.
    final BeanContainer container = WebLocalScope.getContainer();

    threadPool.execute(new Runnable() {
      public void run() {
        WebLocalScope.setLocalBeanContainer(container);

        // The post happens outside any transaction. The returned items are matched to users by
        // position, so the i-th item is taken as the result for the i-th entity in forExport.
        final Iterator<ItemJSON> ids = importClient.post(bundle).getItems().iterator();
        _Txn.run(new _FunctionTypes._void_P0_E0() {
          public void invoke() {

            ListSequence.fromList(forExport).visitAll(new IVisitor<Entity>() {
              public void visit(Entity it) {
                ItemJSON result = ids.next();

                // A null id means Hub did not import this user, so the user is only logged and
                // gets no Hub id.
                if (result.getId() == null) {
                  if (log.isWarnEnabled()) {
                    log.warn("Can't export user " + ((String) PrimitiveAssociationSemantics.get(it, "login", String.class, "<no user>")) + " to Hub. Error message: " + result.getMessage());
                  }
                } else {
                  adapter.setAssociatedHubId(it, result.getId());
                  if (((UserImpl) DnqUtils.getPersistentClassInstance(it, "User")).isRoot(it)) {
                    // The root's new Hub id is kept so that mergeYouTrackRootWithHubAdmin can
                    // merge it with Hub's admin.
                    exportedRootId = result.getId();
                  }
                }

              }
            });
            // Flushes the Hub id associations made in this transaction.
            DnqUtils.getCurrentTransientSession().flush();
          }
        });
      }
    });
  }

  /**
   * Pushes role mappings for users that already have a Hub id, one update per user. Root users get
   * the root-specific role conversion. A user whose converted role list is empty is skipped, and a
   * failure for one user is logged without stopping the rest.
   */
  public void exportSpaceRolesForExistingUsers(Iterable<Entity> items) {
    final UserClient client = ((RemoteAPI) ServiceLocator.getBean("ringRemoteApi")).getUserDAO().getClient();
    //find users already linked with a Hub user
    Sequence.<Entity>fromIterable(QueryOperations.query(items, "User", new UnaryNot(new LinksEqualDecorator("ringData", new PropertyEqual("ringUserId", (Comparable) null), "RingUserData")))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity user) {
        try {
          String id = (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(user, "ringData"), "ringUserId", String.class, null);
          List<SpaceRoleJSON> spaceRoles;
          if (((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).isRoot(user)) {
            spaceRoles = ((RoleConverter) ServiceLocator.getBean("roleConverter")).toHubRootSpaceRolesJson(AssociationSemantics.getToMany(user, "userRoles"));
          } else {
            spaceRoles = ((RoleConverter) ServiceLocator.getBean("roleConverter")).toHubSpaceRolesJson(AssociationSemantics.getToMany(user, "userRoles"));
          }
          if (!(spaceRoles.isEmpty())) {
            UserJSON userDto = new UserJSON();
            userDto.setId(id);
            userDto.setRoles(spaceRoles);
            client.updateUser(userDto.getId(), userDto);
          }
        } catch (Exception e) {
          if (log.isWarnEnabled()) {
            log.warn("Unable to add space roles to exported users", e);
          }
        }
      }
    });
  }


  /**
   * Finds Hub's user named guest, overwrites it with the YouTrack guest's DTO including the banned
   * flag, and stores its id on the guest. Any exception here propagates out of export's visitor
   * and into its catch, which ends the export.
   */
  private String linkGuestWithHub(Entity guest) {
    User ringUser = (User) ((RemoteAPI) ServiceLocator.getBean("ringRemoteApi")).getUserDAO().getFirstByName("guest");
    UserJSON guestDto = adapter.createUserDto(guest);
    guestDto.setBanned((((UserImpl) DnqUtils.getPersistentClassInstance(guest, "User"))).isBanned(guest));
    String ringId = ringUser.getId();
    ((RemoteAPI) ServiceLocator.getBean("ringRemoteApi")).getUserDAO().update(ringId, guestDto);
    adapter.setAssociatedHubId(guest, ringId);
    if (log.isDebugEnabled()) {
      log.debug("Guest user linked with Hub. Hub id: " + ringId);
    }
    return ringId;
  }

  /**
   * Does nothing unless a root id was recorded during this export and Hub has a user named admin.
   */
  private void mergeYouTrackRootWithHubAdmin() {
    if (exportedRootId != null) {
      final User defaultAdmin = (User) ((RemoteAPI) ServiceLocator.getBean("ringRemoteApi")).getUserDAO().getByName("admin").first();
      if (defaultAdmin != null) {
        if (log.isDebugEnabled()) {
          log.debug("Merging YT root with Hub admin...");
        }
        Entity user = ((UserService) ServiceLocator.getBean("userService")).getRoot();
        UserJSON userJson = new UserJSON();
        userJson.setId(exportedRootId);

        // Merges the exported root and the Hub admin into one Hub user, taking the YouTrack root's
        // login, full name, email and jabber account; the merged user's id then replaces the
        // root's association.
        final User mergedUser = (((RemoteAPI) ServiceLocator.getBean("ringRemoteApi")).getUserDAO().merge(ListSequence.fromListAndArray(new ArrayList<User>(), ((User) userJson), defaultAdmin), (String) PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>"), (String) PrimitiveAssociationSemantics.get(user, "fullName", String.class, null), (String) PrimitiveAssociationSemantics.get(user, "email", String.class, null), (String) PrimitiveAssociationSemantics.get(user, "jabberAccountName", String.class, null), false));
        adapter.setAssociatedHubId(user, mergedUser.getId());
        // For an embedded Hub, the first details record of the former admin is deleted.
        if (RingSettingsImpl.isEmbeddedHub()) {
          ((RemoteAPI) ServiceLocator.getBean("ringRemoteApi")).getUserDetailsDAO().delete(((UserDetails) defaultAdmin.getDetails().iterator().next()).getId());
        }

        if (log.isDebugEnabled()) {
          log.debug("YouTrack root has been merged with Hub admin. Id: " + mergedUser.getId());
        }
        ((AuthClientWrapper) ServiceLocator.getBean("ringAuthClient")).testConnection();
      }
    }
  }
}
