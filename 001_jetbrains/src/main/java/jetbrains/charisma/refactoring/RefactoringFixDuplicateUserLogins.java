/*
 * Finds users whose logins collide once folded to lower case, or once spaces become underscores,
 * and makes them unique. A single pass over every user keeps a map from each folded login to the
 * user who currently holds it. A colliding pair is either renamed or merged, depending on their
 * emails. Renamed logins get the smallest free numeric suffix, and the session is flushed after
 * each change. When the pass ends, the refactoring is recorded as applied in the metadata entity.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTimeFieldType;

public class RefactoringFixDuplicateUserLogins extends Refactoring {
    /**
     * Named by a fixed category string rather than the class; traces every rename and merge
     * together with the user's email.
     */
    private final static Log uniqueConstraintsLog = LogFactory.getLog("UNIQUECONSTRAINTSRESOLUTION");

    /**
     * The users are copied to a list first, so logins rewritten during the loop do not disturb the
     * iteration.
     */
    public void apply(Entity metaDataEntity) {
        Map<String, Entity> loginMap = MapSequence.fromMap(new HashMap<String, Entity>());
        for (Entity user : Sequence.fromIterable(UserImpl.all()).toListSequence()) {
            String login = (String) PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>");
            // A login such as "John Doe" becomes the key "john_doe", while "Admin" becomes
            // "admin".
            boolean shouldUpdateLogin = login.indexOf(' ') >= 0;
            String loginLowerCase = (shouldUpdateLogin ?
                    login.toLowerCase().replace(' ', '_') :
                    login
                    .toLowerCase());

            Entity existingUser = MapSequence.fromMap(loginMap).get(loginLowerCase);
            if (shouldUpdateLogin) {
                // For a login with a space, the in-memory map result is replaced by a store query
                // on the exact folded login, for example a stored user whose login is "john_doe".
                existingUser = QueryOperations.getFirst(QueryOperations.query(null, "User", new PropertyEqual("login", loginLowerCase)));
            }

            if (EntityOperations.equals(existingUser, null)) {
                if (shouldUpdateLogin) {
                    // Unlike the map key, the stored login keeps its case: "John Doe" becomes
                    // "John_Doe".
                    String newLogin = login.replace(' ', '_');
                    uniqueConstraintsLog.trace("User " + login + "(" + (String) PrimitiveAssociationSemantics.get(user, "email", String.class, null) + ") got new login (without duplicating): " + newLogin);
                    PrimitiveAssociationSemantics.set(user, "login", newLogin, String.class);
                    // The rename is flushed before the next user is read, so the store queries
                    // made for later users run against the saved login.
                    DnqUtils.getCurrentTransientSession().flush();
                }
                MapSequence.fromMap(loginMap).put(loginLowerCase, user);
            } else {

                // The pair is renamed unless both emails are non-empty and equal. Existing "a@x"
                // with current "a@x" goes to the merge branch; an empty email on either side, or
                // "a@x" against "b@x", goes to the rename branch.
                if ((!(isNotEmpty_s543s5_a0a0c0a5a1a0((String) PrimitiveAssociationSemantics.get(existingUser, "email", String.class, null))) || !(isNotEmpty_s543s5_a0a0c0a5a1a0_0((String) PrimitiveAssociationSemantics.get(user, "email", String.class, null))) || !(((String) PrimitiveAssociationSemantics.get(existingUser, "email", String.class, null)).equals(PrimitiveAssociationSemantics.get(user, "email", String.class, null))))) {
                    // The suffix is appended to the original-case login: "Admin" is tried as
                    // "Admin0", then "Admin1", and so on.
                    String fixedLogin = login.replace(' ', '_');
                    // the user who logged in less recently gets the new login
                    Entity toUpdate = (DateTimeOperations.compare((Long) PrimitiveAssociationSemantics.get(existingUser, "lastLoggenIn", null), CompareType.LT, (Long) PrimitiveAssociationSemantics.get(user, "lastLoggenIn", null), DateTimeFieldType.millisOfSecond()) ?
                            existingUser :
                            user
                    );
                    // The loop has no upper bound and stops only at the first candidate that no
                    // user holds. If "Admin0" is taken, "Admin1" is used.
                    for (int i = 0; ; i++) {
                        String loginCandidate = fixedLogin + i;
                        if (QueryOperations.isEmpty(QueryOperations.query(UserImpl.all(), "User", new PropertyEqual("login", loginCandidate)))) {
                            PrimitiveAssociationSemantics.set(toUpdate, "login", loginCandidate, String.class);
                            uniqueConstraintsLog.trace("User " + login + "(" + (String) PrimitiveAssociationSemantics.get(toUpdate, "email", String.class, null) + ") got new login: " + loginCandidate);
                            // If the previous holder was renamed, the current user takes over the
                            // folded key; otherwise the previous holder keeps it.
                            if (EntityOperations.equals(toUpdate, existingUser)) {
                                MapSequence.fromMap(loginMap).put(loginLowerCase, user);
                            }
                            // The renamed user is also registered under its new folded login, so a
                            // later user with that login collides with it.
                            MapSequence.fromMap(loginMap).put(loginCandidate.toLowerCase(), toUpdate);
                            break;
                        }
                    }
                } else {
                    ((UserImpl) DnqUtils.getPersistentClassInstance(existingUser, "User")).merge(user, existingUser);
                    uniqueConstraintsLog.trace("Users merged: " + login + "(" + (String) PrimitiveAssociationSemantics.get(existingUser, "email", String.class, null) + ")");
                }
                DnqUtils.getCurrentTransientSession().flush();
            }
        }
        ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metaDataEntity, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), metaDataEntity);
    }

    public static boolean isNotEmpty_s543s5_a0a0c0a5a1a0(String p) {
        return p != null && p.length() > 0;
    }

    /**
     * Same check as the method above, applied to the current user's email.
     */
    public static boolean isNotEmpty_s543s5_a0a0c0a5a1a0_0(String p) {
        return p != null && p.length() > 0;
    }
}
