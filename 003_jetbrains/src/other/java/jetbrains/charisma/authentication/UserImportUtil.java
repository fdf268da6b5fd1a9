/*
 * Finds the user tied to an imported login, or creates one, inside a fresh transient session. Both
 * findOrCreateUser overloads filter the given user-data entities by login, with spaces replaced by
 * underscores, and pass them to findOrCreateUserFiltered. That method suspends any current outer
 * session, starts its own, and resumes the outer one when done. If user data matches, its linked
 * user is returned; otherwise users are looked up by email, createUniqueUser makes one when
 * needed, and the caller's newUserDataCreator is invoked with the login and the user.
 */
package jetbrains.charisma.authentication;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientEntity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.database.exceptions.ConstraintsValidationException;
import com.jetbrains.teamsys.database.exceptions.UserConstraintValidationException;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.Iterator;

import jetbrains.charisma.persistent.UserImpl;
import jetbrains.charisma.user.PasswordGenerator;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UserImportUtil {
  protected static Log log = LogFactory.getLog(UserImportUtil.class);

  public static Entity findOrCreateUser(final String login, final String email, final String fullName, Iterable<Entity> userDatas, _FunctionTypes._return_P2_E0<? extends Entity, ? super String, ? super Entity> newUserDataCreator) {
    // The single email is wrapped in a one-element sequence so that both overloads share one path.
    return findOrCreateUserFiltered(new TreeKeepingEntityIterable(userDatas, "BaseUserData", new QueryTree.PropertyEqual("login", (StringUtils.isNotEmpty(login) ? login.replace(' ', '_') : login))), Sequence.<String>singleton(email), login, fullName, newUserDataCreator);
  }
  public static Entity findOrCreateUser(final String login, Iterable<String> emails, final String fullName, Iterable<Entity> userDatas, _FunctionTypes._return_P2_E0<? extends Entity, ? super String, ? super Entity> newUserDataCreator) {
    return findOrCreateUserFiltered(new TreeKeepingEntityIterable(userDatas, "BaseUserData", new QueryTree.PropertyEqual("login", (StringUtils.isNotEmpty(login) ? login.replace(' ', '_') : login))), emails, login, fullName, newUserDataCreator);
  }

  /**
   * datas is expected to be already filtered by login. The login is normalised again here, for
   * example "john smith" to "john_smith", so that user lookups and new users use the same form as
   * the filter.
   */
  public static Entity findOrCreateUserFiltered(Iterable<Entity> datas, Iterable<String> emails, String login, String fullName, _FunctionTypes._return_P2_E0<? extends Entity, ? super String, ? super Entity> newUserDataCreator) {

    if (StringUtils.isNotEmpty(login)) {
      login = login.replace(' ', '_');
    }
    // Any session already open is suspended so that this work runs in its own session; the outer
    // finally block resumes it whether or not the work succeeds.
    TransientStoreSession outerSession = DnqUtils.getCurrentTransientSession();
    if (outerSession != null) {
      TransientStoreUtil.suspend(outerSession);
    }
    try {
      TransientStoreSession transientSession = DnqUtils.beginTransientSession("findOrCreateUserFiltered_0", false);
      try {
        {
          Entity result;
          // Null or empty datas means no user data exists yet for this login.
          if ((datas == null) || QueryOperations.isEmpty(datas)) {
            Entity singleUser = null;
            boolean greaterThan1 = false;
            {
              // The per-email user queries are chained into one iterator, and reading at most two
              // elements is enough to tell none, one or several matches apart.
              Iterator<Entity> users = Sequence.fromIterable(emails).translate(new ITranslator2<String, Entity>() {
                public Iterable<Entity> translate(String eml) {
                  return new TreeKeepingEntityIterable(null, "User", new QueryTree.PropertyEqual("email", eml));
                }
              }).iterator();
              if (users.hasNext()) {
                singleUser = users.next();
                greaterThan1 = users.hasNext();
              }
            }
            if (greaterThan1) {
              // Several matching users across several emails can't be resolved, so a
              // ConstraintsValidationException is thrown that lists every email and the login,
              // with the first match attached when there is one.
              if (Sequence.fromIterable(emails).count() > 1) {
                final StringBuilder sb = new StringBuilder("Too many users with emails in set");
                Sequence.fromIterable(emails).visitAll(new IVisitor<String>() {
                  public void visit(String it) {
                    sb.append(' ').append(it);
                  }
                });
                sb.append(", can't import user ").append(login);
                throw EntityOperations.equals(singleUser, null) ? new ConstraintsValidationException(new UserConstraintValidationException(sb.toString())) : new ConstraintsValidationException(new UserConstraintValidationException(sb.toString(), (TransientEntity) singleUser));
              }

              // With one email but several users holding it, the user whose login also matches is
              // preferred, and a new user is created when none does.
              String email = Sequence.fromIterable(emails).first();
              result = QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "User", new QueryTree.And(new QueryTree.PropertyEqual("login", login), new QueryTree.PropertyEqual("email", email))));
              if (EntityOperations.equals(result, null)) {
                result = createUniqueUser(login, fullName, email);
              }
              newUserDataCreator.invoke(login, result);
            } else {
              // No user has any of the emails, so one is created with the first email.
              if (EntityOperations.equals(singleUser, null)) {
                singleUser = createUniqueUser(login, fullName, Sequence.fromIterable(emails).first());
              }
              result = singleUser;
              newUserDataCreator.invoke(login, result);
            }
          } else {
            // Existing user data already links a user, so that user is returned and
            // newUserDataCreator is not called.
            result = AssociationSemantics.<Entity>getToOne(QueryOperations.<Entity>getFirst(datas), "user");
          }

          return result;
        }

      } catch (Throwable ex) {
        // Any failure aborts the session through TransientStoreUtil.abort; the commit in the
        // finally block runs on both the success and the failure path.
        TransientStoreUtil.abort(ex, transientSession);
        throw new RuntimeException("Actual throws is inside about.");
      } finally {
        TransientStoreUtil.commit(transientSession);
      }
    }

    finally {
      if (outerSession != null) {
        DnqUtils.resumeTransientSession(outerSession);
      }
    }

  }

  /**
   * If the login is already taken, the current time in milliseconds is appended, so "jdoe" becomes
   * "jdoe" followed by that number, and the profile's shouldChangeLogin flag is set. A generated
   * password is stored hashed.
   */
  private static Entity createUniqueUser(String login, String fullName, String email) {
    final boolean loginUnique = QueryOperations.isEmpty(new TreeKeepingEntityIterable(null, "User", new QueryTree.PropertyEqual("login", login)));
    String uniqueLogin = loginUnique ? login : login + Long.toString(System.currentTimeMillis());

    if (log.isDebugEnabled()) {
      log.debug("Create user [" + uniqueLogin + "]");
    }
    Entity context = UserImpl.constructor(uniqueLogin, null);
    if (!(loginUnique)) {
      PrimitiveAssociationSemantics.set(AssociationSemantics.<Entity>getToOne(context, "profile"), "shouldChangeLogin", true, Boolean.class);
    }
    PrimitiveAssociationSemantics.setHashed(context, "password", PasswordGenerator.generate());
    PrimitiveAssociationSemantics.set(context, "fullName", fullName, String.class);
    PrimitiveAssociationSemantics.set(context, "email", email, String.class);
    return context;
  }
}
