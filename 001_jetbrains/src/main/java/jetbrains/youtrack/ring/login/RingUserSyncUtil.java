/*
 * Links a remote account, identified by its id, to a local User entity and copies the remote
 * account's data onto that user. resolveAndSync fetches the remote user unless one was supplied.
 * It then finds or creates the link record by primary id, by alias id or by verified email,
 * creating a new user if nothing matches. After that it syncs group membership, JBA and LDAP login
 * records, full name, empty contacts, avatar and the banned flag. The fetchedUser and
 * knownUserData fields let a caller that already holds the remote user and its link record skip
 * those lookups, and getSyncPartials names the fields the sync reads.
 */
package jetbrains.youtrack.ring.login;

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
import jetbrains.charisma.ldap.persistence.LdapUserDataImpl;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.service.UserService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.jetpass.auth.module.jba.rest.client.api.JBAUserDetails;
import jetbrains.jetpass.auth.module.ldap.rest.client.api.LdapUserDetails;
import jetbrains.jetpass.client.accounts.Partial;
import jetbrains.jetpass.rest.dto.AvatarJSON;
import jetbrains.jetpass.rest.dto.ContactJSON;
import jetbrains.jetpass.rest.dto.EmailJSON;
import jetbrains.jetpass.rest.dto.JabberJSON;
import jetbrains.jetpass.rest.dto.UserGroupJSON;
import jetbrains.jetpass.rest.dto.UserJSON;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.files.PersistentFileImpl;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.jba.persistent.JbaUserDataImpl;
import jetbrains.youtrack.ring.profile.RingUserDataImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * One instance serves one remote user id; the cached fields are set only by the protected
 * constructor, so instances built with the public one always fetch and resolve.
 */
public class RingUserSyncUtil {
  protected static Log log = LogFactory.getLog(RingUserSyncUtil.class);
  private final AuthClientWrapper authClient;
  private final String remoteUserId;
  /**
   * Null unless supplied; when null, resolveAndSync fetches the user through authClient with
   * getSyncPartials.
   */
  private UserJSON fetchedUser;
  /**
   * When non-null, resolveAndSync uses this record directly and skips the id, alias and email
   * lookups in resolveUserData.
   */
  private Entity knownUserData;

  public RingUserSyncUtil(AuthClientWrapper authClient, final String remoteUserId) {
    this.authClient = authClient;
    this.remoteUserId = remoteUserId;
  }

  /**
   * For a remote user already fetched with getSyncPartials(); knownUserData, when given, is its
   * stored link record.
   */
  protected RingUserSyncUtil(AuthClientWrapper authClient, UserJSON remoteUser, Entity knownUserData) {
    // The id comes from the supplied user, so resolveOrSyncIfMissing looks up the link record
    // under that same id.
    this(authClient, remoteUser.getId());
    this.fetchedUser = remoteUser;
    this.knownUserData = knownUserData;
  }

  /**
   * Each field here is read by a later step: alias ids for matching, contacts for email and
   * jabber, group ids for membership, and details with JBA login, LDAP user id and provider server
   * URL for the credential sync.
   */
  public static Partial<Partial.User> getSyncPartials() {
    return Partial.user(Partial.User.ID, Partial.User.ALIAS_IDS, Partial.User.AVATAR(), Partial.User.NAME, Partial.User.BANNED, Partial.User.CONTACTS(), Partial.User.GROUPS(Partial.UserGroup.ID), Partial.User.DETAILS(Partial.Details.ID, Partial.Jbadetails.LOGIN, Partial.Ldapdetails.USERID, Partial.Details.PROVIDER(Partial.Authprovider.SERVER_URL)));
  }

  /**
   * The local user already linked to the remote one, without syncing; otherwise as resolveAndSync.
   */
  public Entity resolveOrSyncIfMissing() throws LicenseLimitationExceededException {
    Entity data = RingUserDataImpl.get(remoteUserId);
    // Both the record and its user link must exist; a record with no user falls through to
    // resolveAndSync, which looks the record up again by the fetched user's id.
    if (!EntityOperations.equals(data, null) && !EntityOperations.equals(AssociationSemantics.getToOne(data, "user"), null)) {
      return AssociationSemantics.getToOne(data, "user");
    }
    return resolveAndSync();
  }

  public Entity resolveAndSync() throws LicenseLimitationExceededException {
    // The cached user is preferred, so a remote call is made only when none was passed in.
    final UserJSON remoteUser = (fetchedUser != null ? fetchedUser : authClient.getAccountsClient().getUserClient().getUser(remoteUserId, getSyncPartials()));
    final Entity ringUserData = (!(EntityOperations.equals(knownUserData, null)) ? knownUserData : resolveUserData(remoteUser));
    final Entity user = AssociationSemantics.getToOne(ringUserData, "user");
    // When the link record has no user, nothing is synced and null is returned to the caller.
    if (!EntityOperations.equals(user, null)) {
      // Groups are synced first, with both name matching and creation enabled, then credentials
      // and profile fields.
      syncGroups(user, remoteUser, true, true);
      syncUserDetails(ringUserData, remoteUser);
    }
    return user;
  }

  /**
   * Lookup order is primary id, then each alias id, then verified emails; only when all of these
   * fail is a new user created, and that path throws LicenseLimitationExceededException if manual
   * user creation is not allowed.
   */
  private Entity resolveUserData(UserJSON remoteUser) throws LicenseLimitationExceededException {
    Entity data;

    data = RingUserDataImpl.get(remoteUser.getId());
    if (!EntityOperations.equals(data, null)) {
      return data;
    }
    // A record stored under an alias id is returned as it is, with its existing user link and
    // without re-keying it to the primary id.
    for (String aliasId : Sequence.fromIterable(remoteUser.getAliasIds())) {
      data = RingUserDataImpl.get(aliasId);
      if (!EntityOperations.equals(data, null)) {
        return data;
      }
    }

    Entity user = null;
    List<String> emails = ListSequence.fromList(new ArrayList<String>());
    for (ContactJSON contact : Sequence.fromIterable(remoteUser.getContacts())) {
      // Only verified email contacts count, both for matching a local user and for the new user's
      // email.
      if ((Object) contact instanceof EmailJSON && contact.isVerified()) {
        ListSequence.fromList(emails).addElement(((EmailJSON) (Object) contact).getEmail());
      }
    }
    // Emails are tried in contact order and the first local match wins. For example, contacts [a@x
    // verified, b@y unverified, c@z verified] give [a@x, c@z]; if only c@z belongs to a local
    // user, that user is linked.
    for (String email : ListSequence.fromList(emails)) {
      user = QueryOperations.getFirst(QueryOperations.query(null, "User", new PropertyEqual("email", email)));
      if (!EntityOperations.equals(user, null)) {
        break;
      }
    }
    // The first verified email is used only when no local user matched and one is created below.
    String userEmail = ListSequence.fromList(emails).first();


    if (EntityOperations.equals(user, null)) {
      if (!UserImpl.canBeCreatedManually()) {
        throw new LicenseLimitationExceededException();
      }
      String name = remoteUser.getName();
      // The login is built from the display name with spaces turned into underscores, so "Ann Lee"
      // gives "Ann_Lee".
      user = UserImportUtil.createUniqueUser(name.replace(' ', '_'), name, userEmail, false);
    }
    // The new link record is always keyed by the primary remote id, never an alias, and is flushed
    // before the caller syncs groups.
    data = RingUserDataImpl.constructor(remoteUser.getId(), remoteUser.getName(), user);
    DnqUtils.getCurrentTransientSession().flush();
    return data;
  }


  /**
   * Diffs the user's local groups that carry a ringGroupId against the remote group ids; local
   * groups without a ringGroupId are never added or removed here. For example, local {A, B} and
   * remote {B, C} remove A and add whatever group resolveGroup returns for C.
   */
  private void syncGroups(final Entity user, final UserJSON remoteUser, boolean resolveByName, boolean create) {
    Set<String> localIds = SetSequence.fromSet(new HashSet<String>());
    final Set<String> remoteIds = SetSequence.fromSetWithValues(new HashSet<String>(), Sequence.fromIterable(remoteUser.getGroups()).select(new ISelector<UserGroupJSON, String>() {
      public String select(UserGroupJSON it) {
        return it.getId();
      }
    }));


    List<Entity> toRemove = ListSequence.fromList(new ArrayList<Entity>());
    // The UnaryNot filter keeps only groups whose ringGroupId is set.
    for (Entity localGroup : Sequence.fromIterable(QueryOperations.query(AssociationSemantics.getToMany(user, "groups"), "UserGroup", new UnaryNot(new PropertyEqual("ringGroupId", null))))) {
      String localId = PrimitiveAssociationSemantics.get(localGroup, "ringGroupId", String.class, null);
      SetSequence.fromSet(localIds).addElement(localId);
      if (!SetSequence.fromSet(remoteIds).contains(localId)) {
        ListSequence.fromList(toRemove).addElement(localGroup);
      }
    }
    List<Entity> toAdd = ListSequence.fromList(new ArrayList<Entity>());
    for (String remoteId : SetSequence.fromSet(remoteIds)) {
      if (!SetSequence.fromSet(localIds).contains(remoteId)) {
        // Remote ids for which resolveGroup returns null are skipped, so the user simply does not
        // join that group.
        final Entity localGroup = resolveGroup(remoteId, resolveByName, create);
        if (!EntityOperations.equals(localGroup, null)) {
          ListSequence.fromList(toAdd).addElement(localGroup);
        }
      }
    }

    // Changes are collected first and applied after the query loop ends, so the user's groups link
    // is not modified while it is being iterated.
    ListSequence.fromList(toRemove).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        // The many-to-many helper updates both sides, the user's groups and the group's users.
        UndirectedAssociationSemantics.removeManyToMany(user, "groups", "users", it);
      }
    });

    ListSequence.fromList(toAdd).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        UndirectedAssociationSemantics.createManyToMany(user, "groups", "users", it);
      }
    });

    DnqUtils.getCurrentTransientSession().flush();
  }

  /**
   * Tries ringGroupId first, then the remote group's name, then creation. It returns null when the
   * remote group cannot be fetched, when both flags are false, or when creation is asked for but a
   * group with that name already exists and name matching is off.
   */
  private Entity resolveGroup(final String ringGroupId, boolean resolveByName, boolean create) {
    Entity group = QueryOperations.getFirst(QueryOperations.query(null, "UserGroup", new PropertyEqual("ringGroupId", ringGroupId)));
    if (!EntityOperations.equals(group, null)) {
      return group;
    }

    UserGroupJSON remoteGroup = null;
    // The remote call is made only when at least one flag permits using its result.
    if (resolveByName || create) {
      remoteGroup = authClient.getUserGroup(ringGroupId, Partial.userGroup(Partial.UserGroup.NAME, Partial.UserGroup.DESCRIPTION, Partial.UserGroup.ICON_URL));
    }
    if (remoteGroup == null) {
      return null;
    }

    group = QueryOperations.getFirst(QueryOperations.query(null, "UserGroup", new PropertyEqual("name", remoteGroup.getName())));
    // Adopting a same-named local group stamps it with ringGroupId, so later lookups find it by id
    // on the first query.
    if (resolveByName && !EntityOperations.equals(group, null)) {
      PrimitiveAssociationSemantics.set(group, "ringGroupId", ringGroupId, String.class);
      return group;
    }

    if (create) {
      // A name clash without adoption returns null rather than creating a second group with the
      // same name.
      if (!EntityOperations.equals(group, null)) {
        return null;
      }
      group = UserGroupImpl.constructor(remoteGroup.getName());
      PrimitiveAssociationSemantics.set(group, "description", remoteGroup.getDescription(), String.class);
      PrimitiveAssociationSemantics.set(group, "ringGroupId", ringGroupId, String.class);
      String iconUrl = remoteGroup.getIconUrl();
      // The icon URL is parsed as a data URI; its bytes become a persistent file named "group.img"
      // and its MIME type is copied onto that file.
      if (iconUrl != null && iconUrl.length() > 0) {
        try {
          DataURI dataURI = new DataURI(iconUrl);
          DirectedAssociationSemantics.setToOne(group, "icon", PersistentFileImpl.constructor(new ByteArrayInputStream(dataURI.getContent()), "group.img"));
          PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne(group, "icon"), "mimeType", dataURI.getMimeType(), String.class);
        } catch (IllegalArgumentException e) {
          if (log.isWarnEnabled()) {
            log.warn("Can't import group icon for group " + PrimitiveAssociationSemantics.get(group, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale()), e);
          }
        }
      }
      return group;
    }

    return null;
  }

  /**
   * Credential records are synced before core fields, and all three steps act on the user linked
   * from the record.
   */
  private void syncUserDetails(Entity data, UserJSON remoteUser) {
    Entity user = AssociationSemantics.getToOne(data, "user");
    syncJBAUserDetails(user, remoteUser);
    syncLDAPUserDetails(user, remoteUser);
    syncCoreUserDetails(data, remoteUser);
  }

  private void syncCoreUserDetails(Entity data, UserJSON remoteUser) {
    Entity user = AssociationSemantics.getToOne(data, "user");
    if (log.isInfoEnabled()) {
      log.info("Syncing user data: " + PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>"));
    }
    // The full name is always overwritten from the remote name, unlike email and jabber, which are
    // only filled when empty.
    PrimitiveAssociationSemantics.set(user, "fullName", remoteUser.getName(), String.class);

    // Contacts are collected only when email or jabber is empty; each empty field then takes the
    // first verified value of its kind. For example, email "" with remote verified [x@y] becomes
    // x@y, while an existing jabber "j" is kept.
    if (isEmptyEmailFallback(PrimitiveAssociationSemantics.get(user, "email", String.class, null)) || isEmptyJabberFallback(PrimitiveAssociationSemantics.get(user, "jabberAccountName", String.class, null))) {
      List<String> verifiedJabbers = ListSequence.fromList(new ArrayList<String>());
      List<String> verifiedEmails = ListSequence.fromList(new ArrayList<String>());
      for (ContactJSON contact : Sequence.fromIterable(remoteUser.getContacts())) {
        if (!contact.isVerified()) {
          continue;
        }
        if ((Object) contact instanceof EmailJSON) {
          ListSequence.fromList(verifiedEmails).addElement(((EmailJSON) (Object) contact).getEmail());
        } else if ((Object) contact instanceof JabberJSON) {
          ListSequence.fromList(verifiedJabbers).addElement(((JabberJSON) (Object) contact).getJabber());
        }
      }
      if (isEmptyEmail(PrimitiveAssociationSemantics.get(user, "email", String.class, null))) {
        PrimitiveAssociationSemantics.set(user, "email", ListSequence.fromList(verifiedEmails).first(), String.class);
      }
      if (isEmptyJabber(PrimitiveAssociationSemantics.get(user, "jabberAccountName", String.class, null))) {
        PrimitiveAssociationSemantics.set(user, "jabberAccountName", ListSequence.fromList(verifiedJabbers).first(), String.class);
      }
    }


    AvatarJSON avatar = remoteUser.getAvatar();
    // The avatar URL is stored on the link record, not the user, and a missing avatar leaves the
    // old URL in place.
    if (avatar != null) {
      PrimitiveAssociationSemantics.set(data, "avatarUrl", avatar.getPictureUrl(), String.class);
    }
    // The banned flag is mirrored for every user except root and guest.
    if (!((UserService) ServiceLocator.getBean("userService")).isRoot(user) && !((UserService) ServiceLocator.getBean("userService")).isGuest(user)) {
      ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).setBanned(remoteUser.isBanned(), user);
    }
  }

  /**
   * Uses only the first JBA details entry. A login already on record, or a user that already has
   * one, blocks creating a new record, and conflicts are logged but never overwritten.
   */
  private void syncJBAUserDetails(Entity user, UserJSON remoteUser) {
    final JBAUserDetails jbaDetails = Sequence.fromIterable(remoteUser.getDetails()).ofType(JBAUserDetails.class).first();


    if (jbaDetails != null) {
      String jbaLogin = jbaDetails.getLogin();

      Entity dataForLogin = QueryOperations.getFirst(QueryOperations.query(null, "JbaUserData", new PropertyEqual("login", jbaLogin)));
      // When the existing record belongs to this same user, nothing is logged or changed.
      if (!EntityOperations.equals(dataForLogin, null)) {
        if (!EntityOperations.equals(AssociationSemantics.getToOne(dataForLogin, "user"), user) && log.isWarnEnabled()) {
          log.warn("Can't get JetBrains Account credentials for user " + PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>") + " from Ring because there is YouTrack user " + PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(dataForLogin, "user"), "login", String.class, "<no user>") + " who already has the same JetBrains Account login " + PrimitiveAssociationSemantics.get(dataForLogin, "login", String.class, null) + ". Probably these users can be merged");
        }
      } else {
        // A record for this user with a different login is kept as it is; only a warning records
        // both logins.
        Entity dataForUser = QueryOperations.getFirst(QueryOperations.query(null, "JbaUserData", new LinkEqual("user", user)));
        if (!EntityOperations.equals(dataForUser, null)) {
          if (log.isWarnEnabled()) {
            log.warn("Can't get JetBrains Account credentials for user " + PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>") + " from Ring because the user already has JetBrains Account credentials in YouTrack. JetBrains Account login in YouTrack: " + PrimitiveAssociationSemantics.get(dataForUser, "login", String.class, null) + ". JetBrains Account login in Ring: " + jbaLogin);
          }
        } else {
          // A new record is created only when neither the login nor the user already has one.
          JbaUserDataImpl.constructor(jbaLogin, user);
          if (log.isInfoEnabled()) {
            log.info("Got JetBrains Account login " + jbaLogin + " from Ring for user " + PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>"));
          }
        }
      }

    }
  }

  private void syncLDAPUserDetails(Entity user, UserJSON remoteUser) {
    // Only details whose provider server URL equals the configured LDAP server URL qualify;
    // details with no provider are rejected, and two null URLs count as equal through
    // nullSafeEquals.
    final LdapUserDetails ldapDetails = Sequence.fromIterable(remoteUser.getDetails()).ofType(LdapUserDetails.class).findFirst(new IWhereFilter<LdapUserDetails>() {
      public boolean accept(LdapUserDetails it) {
        return it.getProvider() != null && nullSafeEquals(it.getProvider().getServerUrl(), PrimitiveAssociationSemantics.get(((Entity) ServiceLocator.getBean("ldapServerSettings")), "url", String.class, null));
      }
    });

    if (ldapDetails != null) {
      String ldapLogin = ldapDetails.getUserid();

      // The same three cases as the JBA sync apply, keyed by LDAP user id: existing login,
      // existing record for the user, or a new record.
      Entity dataForLogin = QueryOperations.getFirst(QueryOperations.query(null, "LdapUserData", new PropertyEqual("login", ldapLogin)));
      if (!EntityOperations.equals(dataForLogin, null)) {
        if (!EntityOperations.equals(AssociationSemantics.getToOne(dataForLogin, "user"), user) && log.isWarnEnabled()) {
          log.warn("Can't get LDAP credentials for user " + PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>") + " from Ring because there is YouTrack user " + PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(dataForLogin, "user"), "login", String.class, "<no user>") + " who already has the same LDAP login " + PrimitiveAssociationSemantics.get(dataForLogin, "login", String.class, null) + ". Probably these users can be merged");
        }
      } else {
        Entity dataForUser = QueryOperations.getFirst(QueryOperations.query(null, "LdapUserData", new LinkEqual("user", user)));
        if (!EntityOperations.equals(dataForUser, null)) {
          if (log.isWarnEnabled()) {
            log.warn("Can't get LDAP credentials for user " + PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>") + " from Ring because the user already has LDAP credentials in YouTrack. LDAP login in YouTrack: " + PrimitiveAssociationSemantics.get(dataForUser, "login", String.class, null) + ". LDAP login in Ring: " + ldapLogin);
          }
        } else {
          LdapUserDataImpl.constructor(ldapLogin, user);
          if (log.isInfoEnabled()) {
            log.info("Got LDAP login " + ldapLogin + " from Ring for user " + PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>"));
          }
        }
      }

    }
  }

  /**
   * These four predicates share one rule: null or zero length counts as empty.
   */
  public static boolean isEmptyEmailFallback(String s) {
    return s == null || s.length() == 0;
  }

  public static boolean isEmptyJabberFallback(String s) {
    return s == null || s.length() == 0;
  }

  public static boolean isEmptyJabber(String s) {
    return s == null || s.length() == 0;
  }

  public static boolean isEmptyEmail(String s) {
    return s == null || s.length() == 0;
  }

  /**
   * Two nulls are equal; a null and a non-null value are not, and for a non-null o1 the result
   * follows o1.equals.
   */
  private static boolean nullSafeEquals(Object o1, Object o2) {
    return (o1 != null ? o1.equals(o2) : o1 == o2);
  }
}
