/*
 * Makes user logins unique when case is ignored, and replaces spaces in logins with underscores.
 * Users are visited in a snapshot list, and a map from lowercase login to user tracks which user
 * holds each login. If a clashing pair has the same non-empty email, the two are merged through
 * UserImpl.merge; otherwise one of them is renamed with a numeric suffix. Like the group fix,
 * apply runs in its own transient session, suspending and then resuming any outer one. It records
 * the refactoring under getName() in ApplicationMetaData, which shouldApply checks.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTimeFieldType;

public class RefactoringFixDuplicateLogins extends Refactoring {

    /**
     * Shared log category that traces renames and merges made to resolve login clashes.
     */
    private static Log uniqueConstraintsLog = LogFactory.getLog("UNIQUECONSTRAINTSRESOLUTION");

    public RefactoringFixDuplicateLogins() {
    }

    @Override
    public boolean shouldApply(Entity FixDuplicateLogins) {
        ApplicationMetaDataImpl amd = (ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(FixDuplicateLogins, "ApplicationMetaData");
        return !(amd.refactoringApplied(getName(), FixDuplicateLogins));
    }

    @Override
    public void apply(Entity FixDuplicateLogins) {
        TransientStoreSession superSession = DnqUtils.getCurrentTransientSession();
        if (superSession != null) {
            // Work goes through a separate session begun just below, with the outer session
            // suspended meanwhile.
            TransientStoreUtil.suspend(superSession);
        }
        try {
            TransientStoreSession ts = DnqUtils.beginTransientSession("apply_0", false);
            try {
                Map<String, Entity> loginMap = MapSequence.fromMap(new HashMap<String, Entity>());
                for (Entity it : Sequence.fromIterable(new TreeKeepingEntityIterable(null, "User", new QueryTree.GetAll())).toListSequence()) {
                    // A user without a login is handled as <no user>.
                    String login = (String) PrimitiveAssociationSemantics.get(it, "login", String.class, "<no user>");
                    boolean shouldUpdateLogin = login.indexOf(' ') >= 0;
                    // Logins that contain a space are keyed by their lowercase form with spaces
                    // turned to underscores. John Smith is keyed as john_smith, while John is
                    // keyed as john.
                    String loginLowerCase = (shouldUpdateLogin ? login.toLowerCase().replace(' ', '_') : login.toLowerCase());
                    Entity user = MapSequence.fromMap(loginMap).get(loginLowerCase);
                    if (shouldUpdateLogin) {
                        // For such logins the clash is looked up in the store, not the map: it
                        // finds a user whose login equals the lowercase underscored key exactly,
                        // and the map result is dropped.
                        user = QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "User", new QueryTree.PropertyEqual("login", loginLowerCase)));
                    }
                    // One of three outcomes applies. With no holder, the login is kept or fixed.
                    // With a holder that has the same non-empty email, the users are merged,
                    // passing the current user first and the holder second. Otherwise one of the
                    // two is renamed. A null or empty email on either side always leads to
                    // renaming.
                    if (EntityOperations.equals(user, null)) {
                        if (shouldUpdateLogin) {
                            // Underscores replace spaces but case is kept, so John Smith becomes
                            // John_Smith; the change is committed at once.
                            String newLogin = login.replace(' ', '_');
                            uniqueConstraintsLog.trace("User " + login + "(" + PrimitiveAssociationSemantics.get(it, "email", String.class, null) + ") got new login (without duplicating): " + newLogin);
                            PrimitiveAssociationSemantics.set(it, "login", newLogin, String.class);
                            DnqUtils.getCurrentTransientSession().intermediateCommit();
                        }
                        // The current user becomes holder of the key, whether renamed or not.
                        MapSequence.fromMap(loginMap).put(loginLowerCase, it);
                    } else if (StringUtils.isNotEmpty((String) PrimitiveAssociationSemantics.get(user, "email", String.class, null)) && StringUtils.isNotEmpty((String) PrimitiveAssociationSemantics.get(it, "email", String.class, null)) && ((String) PrimitiveAssociationSemantics.get(user, "email", String.class, null)).equals((String) PrimitiveAssociationSemantics.get(it, "email", String.class, null))) {
                        ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).merge(it, user);
                        uniqueConstraintsLog.trace("Users merged: " + login + "(" + PrimitiveAssociationSemantics.get(user, "email", String.class, null) + ")");
                        DnqUtils.getCurrentTransientSession().intermediateCommit();
                    } else {
                        String fixedLogin = login.replace(' ', '_');
                        // Renames whichever of the two users has the earlier lastLoggenIn: the
                        // holder if its value is less, otherwise the current user. With holder
                        // 1000 and current 5000, the holder is renamed.
                        Entity toUpdate = (DateTimeOperations.compare((Long) PrimitiveAssociationSemantics.get(user, "lastLoggenIn", null), CompareType.LT, (Long) PrimitiveAssociationSemantics.get(it, "lastLoggenIn", null), DateTimeFieldType.millisOfSecond()) ? user : it);
                        int i = 0;
                        while (true) {
                            // The suffix is added to the current user's underscored login even
                            // when the holder is the one renamed. Alice clashing with holder alice
                            // gives Alice0, provided no user is named exactly Alice0.
                            String loginCandidate = fixedLogin + i;
                            if (QueryOperations.isEmpty(new TreeKeepingEntityIterable(null, "User", new QueryTree.PropertyEqual("login", loginCandidate)))) {
                                PrimitiveAssociationSemantics.set(toUpdate, "login", loginCandidate, String.class);
                                uniqueConstraintsLog.trace("User " + login + "(" + PrimitiveAssociationSemantics.get(toUpdate, "email", String.class, null) + ") got new login: " + loginCandidate);
                                // When the holder gives up the login, the current user becomes
                                // holder of the original key, so both keys stay mapped.
                                if (EntityOperations.equals(toUpdate, user)) {
                                    MapSequence.fromMap(loginMap).put(loginLowerCase, it);
                                }
                                MapSequence.fromMap(loginMap).put(loginCandidate.toLowerCase(), toUpdate);
                                // Each rename is committed before the next user is processed.
                                DnqUtils.getCurrentTransientSession().intermediateCommit();
                                break;
                            }
                            i++;
                        }
                    }
                }
                ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(FixDuplicateLogins, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), FixDuplicateLogins);
            } catch (Throwable ex) {
                // Failures abort the session through TransientStoreUtil before a RuntimeException
                // is thrown.
                TransientStoreUtil.abort(ex, ts);
                throw new RuntimeException("Actual throws is inside about.");
            } finally {
                TransientStoreUtil.commit(ts);
            }
        } finally {
            if (superSession != null) {
                // The outer session is resumed on every exit.
                DnqUtils.resumeTransientSession(superSession);
            }
        }
    }
}
