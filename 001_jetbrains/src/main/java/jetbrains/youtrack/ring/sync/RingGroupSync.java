/*
 * Brings a local user's group memberships in line with the groups Hub lists for that user.
 * syncGroups compares the Hub group ids with the ringGroupId values of the user's local groups. It
 * unlinks groups the user has left and links newly listed ones, using resolveGroup to find or
 * create the local group for each new id. resolveGroup may call Hub through the injected
 * AuthClientWrapper to fetch a group's name, description and icon.
 */
package jetbrains.youtrack.ring.sync;

import com.intellij.hub.core.data.uri.DataURI;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.jetpass.client.accounts.Partial;
import jetbrains.jetpass.rest.dto.UserGroupJSON;
import jetbrains.jetpass.rest.dto.UserJSON;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.teamsys.dnq.runtime.files.PersistentFileImpl;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.ring.login.AuthClientWrapper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RingGroupSync {
  protected static Log log = LogFactory.getLog(RingGroupSync.class);
  /**
   * Client used only to fetch group details from Hub when a group is resolved by name.
   */
  private final AuthClientWrapper authClient;

  public RingGroupSync(AuthClientWrapper authClient) {
    this.authClient = authClient;
  }

  /**
   * Local groups without a ringGroupId are never touched, because the query below skips them.
   * Example: local ids {a, b} and Hub ids {b, c} remove a, keep b and try to resolve c. An empty
   * Hub list removes every linked group.
   */
  public void syncGroups(Entity user, UserJSON remoteUser, boolean resolveByName) {
    // keep track of seen local groups
    Set<String> localIds = SetSequence.fromSet(new HashSet<String>());

    // remoteIds must always be initialized.
    // if the user doesn't have groups, they will be removed
    // from the local groups list
    Set<String> remoteIds = SetSequence.fromSetWithValues(new HashSet<String>(),
      Sequence.fromIterable(remoteUser.getGroups()).select(new ISelector<UserGroupJSON, String>() {
        public String select(UserGroupJSON it) {
          return it.getId();

        }
      }));

    List<Entity> toRemove = ListSequence.fromList(new ArrayList<Entity>());
    for (Entity localGroup : Sequence.fromIterable(QueryOperations.query(AssociationSemantics.getToMany(user, "groups"),
      "UserGroup",
      new UnaryNot(new PropertyEqual("ringGroupId", null))))) {
      String localId = (String) PrimitiveAssociationSemantics.get(localGroup, "ringGroupId", String.class, null);
      SetSequence.fromSet(localIds).addElement(localId);
      // in case user was removed from remote group
      if (!(SetSequence.fromSet(remoteIds).contains(localId))) {
        ListSequence.fromList(toRemove).addElement(localGroup);
      }
    }

    List<Entity> toAdd = ListSequence.fromList(new ArrayList<Entity>());
    // Ids already linked locally are skipped, so Hub is queried only for new memberships. Ids that
    // cannot be resolved are dropped without any message.
    for (String remoteId : SetSequence.fromSet(remoteIds)) {
      // Do not fetch group info for already added groups
      if (!(SetSequence.fromSet(localIds).contains(remoteId))) {
        Entity localGroup = resolveGroup(remoteId, resolveByName);
        if (!(EntityOperations.equals(localGroup, null))) {
          ListSequence.fromList(toAdd).addElement(localGroup);
        }
      }
    }

    // Links change only after both lists are built, so the query over the user's groups is not
    // modified while it is being iterated.
    ListSequence.fromList(toRemove).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        UndirectedAssociationSemantics.removeManyToMany(user, "groups", "users", it);
      }
    });
    ListSequence.fromList(toAdd).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        UndirectedAssociationSemantics.createManyToMany(user, "groups", "users", it);
      }
    });
  }

  /**
   * Returns the local group for a Hub id, or null. An existing group with that ringGroupId wins.
   * Otherwise, and only when resolveByName is set, the group is fetched from Hub. A local group
   * with the same name is then bound to the Hub id. If no such group exists, a new one is created
   * with the Hub name, description, id and icon.
   */
  private Entity resolveGroup(String ringGroupId, boolean resolveByName) {
    Entity group = QueryOperations.getFirst(QueryOperations.query(null, "UserGroup", new PropertyEqual("ringGroupId", ringGroupId)));
    if (!(EntityOperations.equals(group, null))) {
      return group;
    }

    UserGroupJSON remoteGroup = null;
    if (resolveByName) {
      remoteGroup = authClient.getUserGroup(ringGroupId, Partial.userGroup(Partial.UserGroup.NAME, Partial.UserGroup.DESCRIPTION, Partial.UserGroup.ICON_URL));
    }

    // When resolveByName is false, or when Hub returns no group, the id is skipped.
    if (remoteGroup == null) {
      return null;
    }

    // obtain group information
    group = QueryOperations.getFirst(QueryOperations.query(null, "UserGroup", new PropertyEqual("name", remoteGroup.getName())));
    if (resolveByName && !(EntityOperations.equals(group, null))) {
      // we could have this group in db
      PrimitiveAssociationSemantics.set(group, "ringGroupId", ringGroupId, String.class);
      return group;
    }

    if (!(EntityOperations.equals(group, null))) {
      // group with such name already exists in the DB
      // Do not create duplicate
      return null;
    }

    group = UserGroupImpl.constructor(remoteGroup.getName());

    PrimitiveAssociationSemantics.set(group, "description", remoteGroup.getDescription(), String.class);
    PrimitiveAssociationSemantics.set(group, "ringGroupId", ringGroupId, String.class);

    // The icon is optional: a null or empty iconUrl leaves the new group without one.
    String iconUrl = remoteGroup.getIconUrl();
    if ((iconUrl != null) && (iconUrl.length() > 0)) {
      try {
        // The icon arrives as a data URI. Its bytes become a stored file, and its MIME type is
        // copied onto that file entity.
        DataURI dataURI = new DataURI(iconUrl);

        byte[] content = dataURI.getContent();
        DirectedAssociationSemantics.setToOne(group, "icon", PersistentFileImpl.constructor(new ByteArrayInputStream(content), "group.img"));
        PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne(group, "icon"), "mimeType", dataURI.getMimeType(), String.class);
      } catch (IllegalArgumentException e) {
        // keep ringGroupId for group, but do not fail due to corrupted URI
        if (log.isWarnEnabled()) {
          // The fallback argument is the all-users group name in the current locale, used if the
          // group's name property is unset.
          log.warn("Can't import group icon for group " + PrimitiveAssociationSemantics.get(group, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale()));
        }
      }
    }
    return group;
  }
}
