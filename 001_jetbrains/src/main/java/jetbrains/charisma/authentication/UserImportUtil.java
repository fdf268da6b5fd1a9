/*
 * Finds or creates the user account that an imported login belongs to, inside a new transaction. A
 * matching user-data record wins and its linked user is returned. Otherwise users are looked up by
 * each non-empty email, and if none fits, a new user is created with a unique login and a
 * generated password. The caller's creator callback then gets the normalized login and the user,
 * so it can attach its own user data.
 */
package jetbrains.charisma.authentication;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.user.PasswordGenerator;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UserImportUtil {
  /**
   * Used for the warning when registration is disabled and for debug output on each user creation.
   */
  protected static Log log = LogFactory.getLog(UserImportUtil.class);
  /**
   * Single-email form: keeps only the userDatas whose login equals the given login, spaces stored
   * as underscores, and wraps the email in a one-element sequence.
   */
  public static Entity findOrCreateUser(final String login, final String email, final String fullName, final Iterable<Entity> userDatas, _FunctionTypes._return_P2_E0<? extends Entity, ? super String, ? super Entity> newUserDataCreator, boolean checkRegistrationDisabled) {
    // The raw login is passed on as well; findOrCreateUserFiltered replaces its spaces again
    // before any use.
    return findOrCreateUserFiltered(QueryOperations.query(userDatas, "BaseUserData", new PropertyEqual("login", (isNotEmpty(login) ? login.replace(' ', '_') : login))), Sequence.<String>singleton(email), login, fullName, newUserDataCreator, checkRegistrationDisabled);
  }

  /**
   * Multi-email form with the same login filter; the emails are passed unchanged, so their count
   * decides whether several matching users is an error.
   */
  public static Entity findOrCreateUser(final String login, final Iterable<String> emails, final String fullName, final Iterable<Entity> userDatas, _FunctionTypes._return_P2_E0<? extends Entity, ? super String, ? super Entity> newUserDataCreator, boolean checkRegistrationDisabled) {
    return findOrCreateUserFiltered(QueryOperations.query(userDatas, "BaseUserData", new PropertyEqual("login", (isNotEmpty(login) ? login.replace(' ', '_') : login))), emails, login, fullName, newUserDataCreator, checkRegistrationDisabled);
  }

  /**
   * datas may be null. When it holds any entity, only its first entity's user is returned and
   * newUserDataCreator is not called.
   */
  public static Entity findOrCreateUserFiltered(final Iterable<Entity> datas, final Iterable<String> emails, String login, final String fullName, final _FunctionTypes._return_P2_E0<? extends Entity, ? super String, ? super Entity> newUserDataCreator, boolean checkRegistrationDisabled) {
    // Holders let the anonymous transaction body read and write these values, since captured
    // locals must be final.
    final Wrappers._T<String> loginHolder = new Wrappers._T<String>(login);
    final Wrappers._T<Entity> resultHolder = new Wrappers._T<Entity>();
    // spaces are not allowed in logins
    if (isNotEmpty(loginHolder.value)) {
      loginHolder.value = loginHolder.value.replace(' ', '_');
    }
    // The body runs in a new transaction and its return value becomes this method's result.
    return _Txn.<Entity>evalNew(new _FunctionTypes._return_P0_E0<Entity>() {
      public Entity invoke() {
        if (datas != null && !(QueryOperations.isEmpty(datas))) {
          resultHolder.value = AssociationSemantics.<Entity>getToOne(QueryOperations.<Entity>getFirst(datas), "user");
        } else {
          // A lazy, flattened stream of the users whose email equals each non-null, non-empty
          // address. The same address listed twice yields the same user twice.
          Iterator<Entity> users = Sequence.fromIterable(emails).where(new IWhereFilter<String>() {
            public boolean accept(String it) {
              return it != null && it.length() > 0;
            }
          }).translate(new ITranslator2<String, Entity>() {
            public Iterable<Entity> translate(String eml) {
              return QueryOperations.query((Iterable<Entity>) null, "User", new PropertyEqual("email", eml));
            }
          }).iterator();
          boolean hasMultipleUsers;
          Entity firstUser = null;
          // The assignment first records whether any user exists, then whether a second one
          // follows, so at most two users are read.
          if (hasMultipleUsers = users.hasNext()) {
            firstUser = users.next();
            hasMultipleUsers = users.hasNext();
          }
          if (hasMultipleUsers) {
            // With two or more addresses, two or more matches are rejected. The message lists
            // every address given, including null or empty ones.
            if (Sequence.fromIterable(emails).count() > 1) {
              final StringBuilder sb = new StringBuilder("Too many users with emails in set");
              Sequence.fromIterable(emails).visitAll(new IVisitor<String>() {
                public void visit(String it) {
                  sb.append(' ').append(it);
                }
              });
              sb.append(", can't import user ").append(loginHolder.value);
              // The exception names firstUser only when that entity has not been removed.
              throw (EntityOperations.isRemoved(firstUser) ? new ConstraintsValidationException(new UserConstraintValidationException(sb.toString())) : new ConstraintsValidationException(new UserConstraintValidationException(sb.toString(), (TransientEntity) firstUser)));
            }
            // One address matched several users, so the user with both this login and this email
            // is preferred. For example, login "j doe" with an address shared by two users looks
            // for login "j_doe" with that address, and creates a user if neither matches.
            String email = Sequence.fromIterable(emails).first();
            resultHolder.value = QueryOperations.getFirst(QueryOperations.query((Iterable<Entity>) null, "User", new And(new PropertyEqual("login", loginHolder.value), new PropertyEqual("email", email))));
            if (EntityOperations.equals(resultHolder.value, null)) {
              resultHolder.value = UserImportUtil.createUniqueUser(loginHolder.value, fullName, email, checkRegistrationDisabled);
            }
            newUserDataCreator.invoke(loginHolder.value, resultHolder.value);
          } else {
            if (EntityOperations.equals(firstUser, null)) {
              // The first address in the list is stored as given, even if the filter above skipped
              // it.
              resultHolder.value = UserImportUtil.createUniqueUser(loginHolder.value, fullName, Sequence.fromIterable(emails).first(), checkRegistrationDisabled);
            } else {
              resultHolder.value = firstUser;
            }
            newUserDataCreator.invoke(loginHolder.value, resultHolder.value);
          }
        }
        return resultHolder.value;
      }
    });
  }

  /**
   * Throws NoUserRegistrationAllowedException before any lookup when checkRegistrationDisabled is
   * set and the application metadata disables new registrations.
   */
  public static Entity createUniqueUser(String login, String fullName, String email, boolean checkRegistrationDisabled) {
    if (checkRegistrationDisabled && PrimitiveAssociationSemantics.<Boolean>get((Entity)ServiceLocator.getBean("applicationMetaData"), "disableNewUsersRegistration", Boolean.class, null)) {
      NoUserRegistrationAllowedException ex = new NoUserRegistrationAllowedException("New user registration is disabled. Please contact your system administrator", login);
      if (log.isWarnEnabled()) {
        log.warn("No user with login " + login + "found. New users registration is disabled", ex);
      }
      throw ex;
    }
    boolean originalLoginUsed = true;
    String uniqueLogin = login;
    // The login is tried as given first. While it is taken, a new candidate is built from the
    // original login, e.g. "jdoe" becomes "jdoe_" plus four random alphanumerics, so suffixes
    // never pile up.
    while (!(QueryOperations.isEmpty(QueryOperations.query((Iterable<Entity>)null, "User", new PropertyEqual("login", uniqueLogin))))) {
      originalLoginUsed = false;
      uniqueLogin = login + "_" + RandomStringUtils.randomAlphanumeric(4);
    }
    if (log.isDebugEnabled()) {
      log.debug("Create user [" + uniqueLogin + "]");
    }
    Entity result = UserImpl.constructor(uniqueLogin, true);
    // A changed login is flagged on the profile so the user is asked to pick a new one.
    if (!(originalLoginUsed)) {
      PrimitiveAssociationSemantics.set(AssociationSemantics.<Entity>getToOne(result, "profile"), "shouldChangeLogin", true, Boolean.class);
    }
    // A generated password is stored through setHashed.
    PrimitiveAssociationSemantics.setHashed(result, "password", PasswordGenerator.generate());
    PrimitiveAssociationSemantics.set(result, "fullName", fullName, String.class);
    PrimitiveAssociationSemantics.set(result, "email", email, String.class);
    return result;
  }


  /**
   * Only null and "" count as empty; a lone space is not empty, and callers turn it into "_".
   */
  public static boolean isNotEmpty(String str) {
    return str != null && str.length() > 0;
  }
}
