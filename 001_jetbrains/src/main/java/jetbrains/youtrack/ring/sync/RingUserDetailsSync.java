/*
 * Copies a hub user's profile onto the local user. syncUserDetails first links JetBrains Account
 * and LDAP logins, then updates the full name, fills a missing email or Jabber account, and copies
 * the avatar URL and the banned flag. A login is linked by creating a credential record only when
 * no record has that login and the user has no record of that kind. Conflicts are logged as
 * warnings and left unchanged. The userMustBeBanned flag is fixed at construction and turns off
 * ban syncing.
 */
package jetbrains.youtrack.ring.sync;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.ldap.persistence.LdapUserDataImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.service.UserService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.jetpass.auth.module.jba.rest.client.api.JBAUserDetails;
import jetbrains.jetpass.auth.module.ldap.rest.client.api.LdapUserDetails;
import jetbrains.jetpass.rest.dto.AvatarJSON;
import jetbrains.jetpass.rest.dto.ContactJSON;
import jetbrains.jetpass.rest.dto.EmailJSON;
import jetbrains.jetpass.rest.dto.JabberJSON;
import jetbrains.jetpass.rest.dto.UserJSON;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.jba.persistent.JbaUserDataImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RingUserDetailsSync {
  protected static Log log = LogFactory.getLog(RingUserDetailsSync.class);
  private boolean userMustBeBanned;

  public RingUserDetailsSync(boolean userMustBeBanned) {
    this.userMustBeBanned = userMustBeBanned;
  }

  public void syncUserDetails(Entity data, UserJSON remoteUser) {
    // data carries the user link and the avatar URL. The credential links are made before the core
    // fields are written.
    Entity user = AssociationSemantics.getToOne(data, "user");
    syncJBAUserDetails(user, remoteUser);
    syncLDAPUserDetails(user, remoteUser);
    syncCoreUserDetails(data, remoteUser);
  }

  private void syncCoreUserDetails(Entity data, UserJSON remoteUser) {
    Entity user = AssociationSemantics.getToOne(data, "user");
    if (log.isTraceEnabled()) {
      log.trace("Syncing user data: " + (String) PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>"));
    }
    // The full name is always overwritten with the remote name.
    PrimitiveAssociationSemantics.set(user, "fullName", remoteUser.getName(), String.class);

    // Contacts are scanned only when the local email or Jabber account is empty. Values that are
    // already filled in are never replaced.
    if (isEmptyEmail((String) PrimitiveAssociationSemantics.get(user, "email", String.class, null)) || isEmptyJabber((String) PrimitiveAssociationSemantics.get(user, "jabberAccountName", String.class, null))) {
      // Seeding with the local values means a non-empty local field skips that contact kind, so
      // only the missing kind is searched.
      String firstVerifiedEmail = (String) PrimitiveAssociationSemantics.get(user, "email", String.class, null);
      String firstVerifiedJabber = (String) PrimitiveAssociationSemantics.get(user, "jabberAccountName", String.class, null);
      String firstUnverifiedEmail = null;
      String firstUnverifiedJabber = null;
      for (final ContactJSON contact : Sequence.fromIterable(remoteUser.getContacts())) {
        // Verified contacts win. For contacts [unverified a@x, verified b@x, verified c@x], a@x
        // becomes the unverified fallback, b@x is the first verified, and c@x is skipped, so the
        // email set is b@x.
        if ((firstVerifiedEmail == null || firstVerifiedEmail.length() == 0) && contact instanceof EmailJSON) {
          if (contact.isVerified()) {
            firstVerifiedEmail = ((EmailJSON) contact).getEmail();
          } else
          if (firstUnverifiedEmail == null || firstUnverifiedEmail.length() == 0) {
            firstUnverifiedEmail = ((EmailJSON) contact).getEmail();
          }
        }
        if ((firstVerifiedJabber == null || firstVerifiedJabber.length() == 0) && contact instanceof JabberJSON) {
          if (contact.isVerified()) {
            firstVerifiedJabber = ((JabberJSON) contact).getJabber();
          } else
          if (firstUnverifiedJabber == null || firstUnverifiedJabber.length() == 0) {
            firstUnverifiedJabber = ((JabberJSON) contact).getJabber();
          }
        }
      }
      if (isEmptyEmailForSet((String) PrimitiveAssociationSemantics.get(user, "email", String.class, null))) {
        // With no email contact at all, the fallback is null and the field stays empty.
        PrimitiveAssociationSemantics.set(user, "email", (firstVerifiedEmail != null && firstVerifiedEmail.length() != 0) ? firstVerifiedEmail : firstUnverifiedEmail, String.class);
      }
      if (isEmptyJabberForSet((String) PrimitiveAssociationSemantics.get(user, "jabberAccountName", String.class, null))) {
        PrimitiveAssociationSemantics.set(user, "jabberAccountName", (firstVerifiedJabber != null && firstVerifiedJabber.length() != 0) ? firstVerifiedJabber : firstUnverifiedJabber, String.class);
      }
    }

    AvatarJSON avatar = remoteUser.getAvatar();
    if (avatar != null) {
      // The avatar URL is stored on the data entity, not the user. An absent avatar leaves the
      // previous URL in place.
      PrimitiveAssociationSemantics.set(data, "avatarUrl", avatar.getPictureUrl(), String.class);
    }
    // The ban is copied only when syncing is not turned off, the user is neither root nor guest,
    // and the two states differ. A matching state causes no write.
    if (!(userMustBeBanned) && !(((UserService) ServiceLocator.getBean("userService")).isRoot(user)) && !(((UserService) ServiceLocator.getBean("userService")).isGuest(user)) && ((UserImpl) DnqUtils.<UserImpl>getPersistentClassInstance(user, "User")).isBanned(user) != remoteUser.isBanned()) {
      ((UserImpl) DnqUtils.<UserImpl>getPersistentClassInstance(user, "User")).setBanned(remoteUser.isBanned(), user);
    }
  }

  private void syncJBAUserDetails(Entity user, UserJSON remoteUser) {
    // Only the first JetBrains Account details entry is considered.
    JBAUserDetails jbaDetails = Sequence.fromIterable(remoteUser.getDetails()).ofType(JBAUserDetails.class).first();
    if (jbaDetails != null) {
      String jbaLogin = jbaDetails.getLogin();
      final Entity dataForLogin = QueryOperations.getFirst(QueryOperations.query(null, "JbaUserData", new PropertyEqual("login", jbaLogin)));
      if (!(EntityOperations.equals(dataForLogin, null))) {
        // If the login belongs to another user, only a warning is logged. If it already belongs to
        // this user, nothing happens.
        if (!(EntityOperations.equals(AssociationSemantics.getToOne(dataForLogin, "user"), user))) {
          if (log.isWarnEnabled()) {
            log.warn("Can't get JetBrains Account credentials for user " + (String) PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>") + " from Ring because there is YouTrack user " + (String) PrimitiveAssociationSemantics.get(((Entity) AssociationSemantics.getToOne(dataForLogin, "user")), "login", String.class, "<no user>") + " who already has the same JetBrains Account login " + (String) PrimitiveAssociationSemantics.get(dataForLogin, "login", String.class, null) + ". Probably these users can be merged");
          }
        }
      } else {
        final Entity dataForUser = QueryOperations.getFirst(QueryOperations.query(null, "JbaUserData", new LinkEqual("user", user)));
        // If the user already has a record with a different login, that record is kept and a
        // warning is logged.
        if (!(EntityOperations.equals(dataForUser, null))) {
          if (log.isWarnEnabled()) {
            log.warn("Can't get JetBrains Account credentials for user " + (String) PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>") + " from Ring because the user already has JetBrains Account credentials in YouTrack. JetBrains Account login in YouTrack: " + (String) PrimitiveAssociationSemantics.get(dataForUser, "login", String.class, null) + ". JetBrains Account login in Ring: " + jbaLogin);
          }
        } else {
          JbaUserDataImpl.constructor(jbaLogin, user);
          if (log.isInfoEnabled()) {
            log.info("Got JetBrains Account login " + jbaLogin + " from Ring for user " + (String) PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>"));
          }
        }
      }
    }
  }

  private void syncLDAPUserDetails(Entity user, UserJSON remoteUser) {
    // Picks the first LDAP details entry whose provider server URL equals the configured LDAP
    // server URL. valuesEqual also accepts the case where both are null.
    LdapUserDetails ldapDetails = Sequence.fromIterable(remoteUser.getDetails()).ofType(LdapUserDetails.class).findFirst(new IWhereFilter<LdapUserDetails>() {
      public boolean accept(LdapUserDetails it) {
        return it.getProvider() != null && valuesEqual(it.getProvider().getServerUrl(), PrimitiveAssociationSemantics.get(((Entity) ServiceLocator.getBean("ldapServerSettings")), "url", String.class, null));
      }
    });
    if (ldapDetails != null) {
      String ldapLogin = ldapDetails.getUserid();
      final Entity dataForLogin = QueryOperations.getFirst(QueryOperations.query(null, "LdapUserData", new PropertyEqual("login", ldapLogin)));
      // Follows the same three cases as the JetBrains Account link: the login belongs to someone
      // else, the user already has a record, or a new record is created.
      if (!(EntityOperations.equals(dataForLogin, null))) {
        if (!(EntityOperations.equals(AssociationSemantics.getToOne(dataForLogin, "user"), user))) {
          if (log.isWarnEnabled()) {
            log.warn("Can't get LDAP credentials for user " + (String) PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>") + " from Ring because there is YouTrack user " + (String) PrimitiveAssociationSemantics.get(((Entity) AssociationSemantics.getToOne(dataForLogin, "user")), "login", String.class, "<no user>") + " who already has the same LDAP login " + (String) PrimitiveAssociationSemantics.get(dataForLogin, "login", String.class, null) + ". Probably these users can be merged");
          }
        }
      } else {
        final Entity dataForUser = QueryOperations.getFirst(QueryOperations.query(null, "LdapUserData", new LinkEqual("user", user)));
        if (!(EntityOperations.equals(dataForUser, null))) {
          if (log.isWarnEnabled()) {
            log.warn("Can't get LDAP credentials for user " + (String) PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>") + " from Ring because the user already has LDAP credentials in YouTrack. LDAP login in YouTrack: " + (String) PrimitiveAssociationSemantics.get(dataForUser, "login", String.class, null) + ". LDAP login in Ring: " + ldapLogin);
          }
        } else {
          LdapUserDataImpl.constructor(ldapLogin, user);
          if (log.isInfoEnabled()) {
            log.info("Got LDAP login " + ldapLogin + " from Ring for user " + (String) PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>"));
          }
        }
      }
    }
  }

  public static boolean isEmptyEmailForSet(final String str) {
    return str == null || str.length() == 0;
  }

  public static boolean isEmptyJabberForSet(final String str) {
    return str == null || str.length() == 0;
  }

  public static boolean isEmptyJabber(final String str) {
    return str == null || str.length() == 0;
  }

  public static boolean isEmptyEmail(final String str) {
    return str == null || str.length() == 0;
  }

  private static boolean valuesEqual(Object a, Object b) {
    // Null-safe equality: two nulls are equal, and null never equals a non-null value.
    return (a != null) ? a.equals(b) : a == b;
  }
}
