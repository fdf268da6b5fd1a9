/*
 * Maps remote account-service users and groups onto local entities. resolveUser finds or creates
 * the local user for a remote one and records the link so later calls find it directly. syncGroups
 * makes a user's bound groups, meaning those carrying a jetpassId, match the remote group list. It
 * uses resolveGroup to find, bind by name or create local groups for remote ids with no match.
 * Each path that writes data ends with an intermediate commit of the current transient session.
 */
package jetbrains.youtrack.jetpass.login;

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

import jetbrains.charisma.authentication.UserImportUtil;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.jetpass.client.accounts.Partial;
import jetbrains.jetpass.rest.dto.ContactJSON;
import jetbrains.jetpass.rest.dto.EmailJSON;
import jetbrains.jetpass.rest.dto.UserGroupJSON;
import jetbrains.jetpass.rest.dto.UserJSON;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.teamsys.dnq.runtime.files.PersistentFileImpl;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.jetpass.profile.JetpassUserDataImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JetpassSyncUtil {
  protected static Log log = LogFactory.getLog(JetpassSyncUtil.class);
  /**
   * Used only by resolveGroup, to fetch a remote group's name, description and icon URL.
   */
  private AuthClientWrapper authClient;

  public JetpassSyncUtil(AuthClientWrapper authClient) {
    this.authClient = authClient;
  }

  /**
   * Lookup order is the stored link for the primary id, then the link for each alias id, then a
   * local user whose email equals a verified remote email, and last a newly created user. A user
   * found by link returns at once, with no new link and no commit. The license check runs only
   * when a new user would be needed.
   */
  public Entity resolveUser(final UserJSON remoteUser) throws LicenseLimitationExceededException {
    Entity data = JetpassUserDataImpl.get(remoteUser.getId());
    if (!EntityOperations.equals(data, null)) {
      return AssociationSemantics.getToOne(data, "user");
    }
    for (String aliasId : Sequence.fromIterable(remoteUser.getAliasIds())) {
      data = JetpassUserDataImpl.get(aliasId);
      if (!EntityOperations.equals(data, null)) {
        return AssociationSemantics.getToOne(data, "user");
      }
    }
    // The wrapper lets the anonymous transaction body below assign the user.
    final Wrappers._T<Entity> user = new Wrappers._T<Entity>(null);
    final List<String> emails = ListSequence.fromList(new ArrayList<String>());
    for (ContactJSON contact : Sequence.fromIterable(remoteUser.getContacts())) {
      // Only verified email contacts are collected, so unverified addresses neither match existing
      // users nor seed a new one.
      if (contact instanceof EmailJSON && contact.isVerified()) {
        ListSequence.fromList(emails).addElement(((EmailJSON) contact).getEmail());
      }
    }
    for (String email : ListSequence.fromList(emails)) {
      // Emails are tried in contact order, and the first one that matches a local user wins.
      user.value = QueryOperations.getFirst(QueryOperations.query(null, "User", new PropertyEqual("email", email)));
      if (!EntityOperations.equals(user.value, null)) {
        break;
      }
    }
    if (EntityOperations.equals(user.value, null)) {
      if (!UserImpl.canBeCreatedManually()) {
        throw new LicenseLimitationExceededException();
      }
      final String name = remoteUser.getName();
      // Runs of whitespace become single underscores, so "Build  Bot" gives the login "Build_Bot".
      // createUniqueUser is handed this login together with the display name.
      final String login = name.replaceAll("\\s+", "_");
      // The user is created in its own new transaction rather than in the caller's.
      _Txn.runNew(new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          user.value = UserImportUtil.createUniqueUser(login, name, ListSequence.fromList(emails).first(), false);
        }
      });
    }
    // The link is recorded under the primary remote id, even when the user was matched by email,
    // so the next call ends at the first lookup.
    JetpassUserDataImpl.constructor(remoteUser.getId(), remoteUser.getName(), user.value);
    // Flushes the new link, and any new user, so later queries in this session can see them.
    DnqUtils.getCurrentTransientSession().intermediateCommit();
    return user.value;
  }

  /**
   * Local groups without a jetpassId are never touched. For example, with bound local groups {a,
   * b} and remote groups {b, c}, group a is removed, c is resolved and added if found, and b is
   * left alone. The two flags are passed on unchanged to resolveGroup.
   */
  public void syncGroups(final Entity user, UserJSON remoteUser, boolean resolveByName, boolean create) {
    Set<String> localIds = SetSequence.fromSet(new HashSet<String>());
    Set<String> remoteIds = SetSequence.fromSetWithValues(new HashSet<String>(), Sequence.fromIterable(remoteUser.getGroups()).select(new ISelector<UserGroupJSON, String>() {
      public String select(UserGroupJSON it) {
        return it.getId();
      }
    }));
    // Removals are collected and applied only after the query over the user's groups has been
    // fully read.
    final List<Entity> toRemove = ListSequence.fromList(new ArrayList<Entity>());
    for (Entity localGroup : Sequence.fromIterable(QueryOperations.query(AssociationSemantics.getToMany(user, "groups"), "UserGroup", new UnaryNot(new PropertyEqual("jetpassId", null))))) {
      String localId = PrimitiveAssociationSemantics.get(localGroup, "jetpassId", String.class, null);
      SetSequence.fromSet(localIds).addElement(localId);
      if (!(SetSequence.fromSet(remoteIds).contains(localId))) {
        ListSequence.fromList(toRemove).addElement(localGroup);
      }
    }
    final List<Entity> toAdd = ListSequence.fromList(new ArrayList<Entity>());
    for (String remoteId : SetSequence.fromSet(remoteIds)) {
      if (!(SetSequence.fromSet(localIds).contains(remoteId))) {
        // Remote ids that resolve to no local group are skipped without any error.
        Entity localGroup = resolveGroup(remoteId, resolveByName, create);
        if (!EntityOperations.equals(localGroup, null)) {
          ListSequence.fromList(toAdd).addElement(localGroup);
        }
      }
    }
    ListSequence.fromList(toRemove).visitAll(new IVisitor<Entity>() {
      public void visit(Entity g) {
        // The many-to-many change updates both the user's groups and the group's users.
        UndirectedAssociationSemantics.removeManyToMany(user, "groups", "users", g);
      }
    });
    ListSequence.fromList(toAdd).visitAll(new IVisitor<Entity>() {
      public void visit(Entity g) {
        UndirectedAssociationSemantics.createManyToMany(user, "groups", "users", g);
      }
    });
    DnqUtils.getCurrentTransientSession().intermediateCommit();
  }

  /**
   * Returns the group already bound to jetpassId if there is one. With both flags false it returns
   * null without contacting the remote service. Otherwise it fetches the remote group, returning
   * null if that yields nothing. With resolveByName it binds the first local group of the same
   * name. With create it makes a new group, but only when no group of that name exists.
   */
  public Entity resolveGroup(String jetpassId, boolean resolveByName, boolean create) {
    Entity group = QueryOperations.getFirst(QueryOperations.query(null, "UserGroup", new PropertyEqual("jetpassId", jetpassId)));
    if (!EntityOperations.equals(group, null)) {
      return group;
    }
    UserGroupJSON remoteGroup = null;
    if (resolveByName || create) {
      // Requests only the fields used below: name, description and icon URL.
      remoteGroup = this.authClient.getUserGroup(jetpassId, Partial.userGroup(Partial.UserGroup.NAME, Partial.UserGroup.DESCRIPTION, Partial.UserGroup.ICON_URL));
    }
    if (remoteGroup == null) {
      return null;
    }
    group = QueryOperations.getFirst(QueryOperations.query(null, "UserGroup", new PropertyEqual("name", remoteGroup.getName())));
    if (resolveByName && !EntityOperations.equals(group, null)) {
      // Binding sets jetpassId even if the named group already carried a different one.
      PrimitiveAssociationSemantics.set(group, "jetpassId", jetpassId, String.class);
      return group;
    }
    if (create) {
      // a local group with the same name exists but may not be bound
      if (!EntityOperations.equals(group, null)) {
        return null;
      }
      // The new group receives the remote name, description and the jetpassId that binds it.
      group = UserGroupImpl.constructor(remoteGroup.getName());
      PrimitiveAssociationSemantics.set(group, "description", remoteGroup.getDescription(), String.class);
      PrimitiveAssociationSemantics.set(group, "jetpassId", jetpassId, String.class);
      String iconUrl = remoteGroup.getIconUrl();
      // A null or empty icon URL leaves the group without an icon.
      if (iconUrl != null && iconUrl.length() > 0) {
        try {
          DataURI dataURI = new DataURI(iconUrl);
          // The data URI's decoded content is stored as a persistent file named group.img, and its
          // MIME type is copied onto that file entity.
          DirectedAssociationSemantics.setToOne(group, "icon", PersistentFileImpl.constructor(new ByteArrayInputStream(dataURI.getContent()), "group.img"));
          PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne(group, "icon"), "mimeType", dataURI.getMimeType(), String.class);
        } catch (IllegalArgumentException e) {
          if (log.isWarnEnabled()) {
            log.warn("Can't import group icon for group " + PrimitiveAssociationSemantics.get(group, "name", String.class, "All Users"), e);
          }
        }
      }
      return group;
    }
    return null;
  }
}
