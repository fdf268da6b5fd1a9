/*
 * Builds, once in the constructor, the per-user permission data used for project custom fields
 * when permissions come from Hub. It loads the project custom fields and the private field
 * prototypes once. It then walks every user, looks up the user's Hub account and gives it a
 * HubPermissionsData. Users whose Handler is already a key in the inherited permissions map reuse
 * that instance through the inherited userPermissions map. Users with no Hub id, or with an id Hub
 * does not know, are logged as errors and get no entry.
 */
package jetbrains.youtrack.ring.sync;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.security.UserGroupRootImpl;
import jetbrains.charisma.persistence.user.BaseUserPermissionsCacheData;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.GenericSort;
import jetbrains.jetpass.api.authority.User;
import jetbrains.jetpass.dao.api.permissionCache.Handler;
import jetbrains.jetpass.dao.api.permissionCache.StringInterner;
import jetbrains.jetpass.dao.remote.api.RemoteAPI;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class HubPermissionsCacheData extends BaseUserPermissionsCacheData {

  protected static Log log = LogFactory.getLog(HubPermissionsCacheData.class);

  HubPermissionsCacheData() {
    if (log.isDebugEnabled()) {
      log.debug("Start recalculate hub custom fields cache");
    }
    long time = System.currentTimeMillis();
    // All project custom fields are loaded once, ordered by getOrdinalNoCache, and the same list
    // is handed to every HubPermissionsData built below.
    List<Entity> allProjectCustomFields = Sequence.fromIterable(QueryOperations.query(QueryOperations.queryGetAll("ProjectCustomField"), "ProjectCustomField", new GenericSort(null, SortOperations.toComparator(new ISelector<Entity, Comparable>() {
      @Override
      public Comparable select(Entity it) {
        return ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(it, "ProjectCustomField")).getOrdinalNoCache(it);
      }
    }), true))).toListSequence();
    // The private prototypes go into a HashSet for quick membership tests, and that one set is
    // shared by all data objects built in this pass.
    Set<Entity> privateFields = SetSequence.fromSetWithValues(new HashSet<Entity>(), CustomFieldPrototypeImpl.filterPrivate(QueryOperations.queryGetAll("CustomFieldPrototype")));
    int counter = 0;
    for (Entity user : UserImpl.all()) {
      // The default of null makes a missing ringUserId property fall into the error branch below.
      String ringUserId = (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(user, "ringData"), "ringUserId", String.class, null);
      if (ringUserId == null) {
        if (log.isErrorEnabled()) {
          log.error("User [" + (String) PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>") + "] is not associated with hub.");
        }
      } else {
        // The counter counts only users with a Hub id, including those Hub later turns out not to
        // know.
        counter++;
        User ringUser = (User) ((RemoteAPI) ServiceLocator.getBean("ringRemoteApi")).getUserDAO().get(ringUserId);
        if (ringUser == null) {
          if (log.isErrorEnabled()) {
            log.error("User " + (String) PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>") + " has ring id " + ringUserId + " unknown to Hub");
          }
        } else {
          // The Handler combines the Hub groups and project roles and is the key for sharing. Two
          // users whose Handlers match as map keys get the same HubPermissionsData, so the data is
          // computed once per distinct combination.
          Handler handle = new Handler(ringUser.getGroups(), ringUser.getProjectRoles(), new StringInterner());
          if (permissions.containsKey(handle)) {
            userPermissions.put(getUserKey(user), permissions.get(handle));
          } else {
            // The YouTrack groups given here are the all-users group plus the groups of the first
            // user seen with this Handler; later users with an equal Handler reuse this object.
            HubPermissionsData data = new HubPermissionsData(ringUserId, allProjectCustomFields, privateFields, QueryOperations.concat(UserGroupRootImpl.getAllUsersGroupSequence(), AssociationSemantics.getToMany(user, "groups")));
            userPermissions.put(getUserKey(user), data);
            permissions.put(handle, data);

          }
        }
      }
      // The counter does not grow for users without a Hub id, so this message can repeat for the
      // same count. That includes 0, for users processed before the first one with an id.
      if ((counter % 5000) == 0 && log.isDebugEnabled()) {
        log.debug("Built hub custom field cache for " + counter + " users");
      }
    }
    if (log.isDebugEnabled()) {
      log.debug("Built hub custom field cache for " + counter + " users");
    }
    time = System.currentTimeMillis() - time;
    if (log.isDebugEnabled()) {
      // Integer division truncates the time, so 1999 ms is reported as 1s.
      log.debug("Finish recalculate hub custom fields cache in " + (time / 1000) + "s");
    }
  }


}
