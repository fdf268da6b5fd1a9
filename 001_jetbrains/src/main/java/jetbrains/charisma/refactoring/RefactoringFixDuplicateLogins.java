/*
 * Deduplicates user logins case-insensitively and replaces spaces in them, walking every User
 * entity once while a map tracks which entity holds each normalized login. A user that clashes
 * with an earlier one is merged into it when both have the same non-empty email; otherwise one of
 * the pair is renamed to the first free numbered login. Each change is committed at once, and the
 * refactoring is recorded as applied afterwards.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTimeFieldType;

public class RefactoringFixDuplicateLogins extends Refactoring {
  private static final Log uniqueConstraintsLog = LogFactory.getLog("UNIQUECONSTRAINTSRESOLUTION");

  public RefactoringFixDuplicateLogins() {
  }

  @Override
  public void apply(final Entity application) {
    Map<String, Entity> loginMap = new HashMap<String, Entity>();
    for (Entity it : Sequence.fromIterable(QueryOperations.queryGetAll("User")).toListSequence()) {
      String login = PrimitiveAssociationSemantics.get(it, "login", String.class, "<no user>");
      boolean shouldUpdateLogin = login.indexOf(' ') >= 0;
      // Clash key: "Ann Lee" gives "ann_lee" and "Bob" gives "bob"; only logins with a space get
      // underscores.
      String loginLowerCase = shouldUpdateLogin ? login.toLowerCase().replace(' ', '_') : login.toLowerCase();

      Entity user = loginMap.get(loginLowerCase);
      // search in db if should change
      if (shouldUpdateLogin) {
        // For a spaced login the map result is dropped, and the clash is looked up in the store by
        // exact login instead.
        user = QueryOperations.getFirst(QueryOperations.query(null, "User", new PropertyEqual("login", loginLowerCase)));
      }

      if (EntityOperations.equals(user, null)) {
        // No clash: only a spaced login is rewritten, keeping its case ("Ann Lee" becomes
        // "Ann_Lee"), and the entity then owns the key.
        if (shouldUpdateLogin) {
          String newLogin = login.replace(' ', '_');
          uniqueConstraintsLog.trace("User " + login + "(" + PrimitiveAssociationSemantics.get(it, "email", String.class, null) + ") got new login (without duplicating): " + newLogin);
          PrimitiveAssociationSemantics.set(it, "login", newLogin, String.class);
          DnqUtils.getCurrentTransientSession().intermediateCommit();
        }
        loginMap.put(loginLowerCase, it);
        continue;
      }

      // Both emails set and equal: the current user is merged through the earlier user's merge,
      // and the map keeps pointing at the earlier user.
      if (isNotEmpty(PrimitiveAssociationSemantics.get(user, "email", String.class, null)) &&
        isNotEmpty(PrimitiveAssociationSemantics.get(it, "email", String.class, null)) &&
        PrimitiveAssociationSemantics.get(user, "email", String.class, null).equals(PrimitiveAssociationSemantics.get(it, "email", String.class, null))) {
        ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).merge(it, user);
        uniqueConstraintsLog.trace("Users merged: " + login + "(" + PrimitiveAssociationSemantics.get(user, "email", String.class, null) + ")");
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        continue;
      }

      String fixedLogin = login.replace(' ', '_');
      // Emails differ or are missing: the earlier user is renamed when its lastLoggenIn is less
      // than the current user's, otherwise the current user is renamed.
      Entity toUpdate = DateTimeOperations.compare((Long) PrimitiveAssociationSemantics.get(user, "lastLoggenIn", null), CompareType.LT, (Long) PrimitiveAssociationSemantics.get(it, "lastLoggenIn", null), DateTimeFieldType.millisOfSecond()) ? user : it;

      // generate free login
      int i = 0;
      while (true) {
        // Candidates are built from the current user's login even when the earlier user is
        // renamed: for "bob" they run "bob0", "bob1" and so on until no stored user has one.
        String loginCandidate = fixedLogin + i;
        if (QueryOperations.isEmpty(QueryOperations.query(null, "User", new PropertyEqual("login", loginCandidate)))) {
          PrimitiveAssociationSemantics.set(toUpdate, "login", loginCandidate, String.class);
          uniqueConstraintsLog.trace("User " + login + "(" + PrimitiveAssociationSemantics.get(toUpdate, "email", String.class, null) + ") got new login: " + loginCandidate);
          // When the earlier user was renamed, the current user takes over the original key.
          if (EntityOperations.equals(toUpdate, user)) {
            loginMap.put(loginLowerCase, it);
          }
          loginMap.put(loginCandidate.toLowerCase(), toUpdate);
          break;
        }
        i++;
      }

      DnqUtils.getCurrentTransientSession().intermediateCommit();
    }

    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(application, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), application);
  }

  /**
   * True only for a non-null string of length one or more.
   */
  public static boolean isNotEmpty(String str) {
    return str != null && str.length() > 0;
  }
}
