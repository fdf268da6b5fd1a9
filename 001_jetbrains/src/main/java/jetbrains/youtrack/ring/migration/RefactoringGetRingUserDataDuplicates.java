/*
 * Groups every RingUserData by the user it links to, in a HashMap keyed by user entity, counting
 * them as it reads. It then examines each user with two or more entries, logs that user's login
 * and each data's ringUserId and login, and marks the lines with "(!) " when the user belongs to
 * groups other than All Users, New Users and Registered Users. Two totals close the run. Nothing
 * is modified; the output is only log lines under the "RUD: " prefix.
 */
package jetbrains.youtrack.ring.migration;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Logs users that have more than one RingUserData.
 */
public class RefactoringGetRingUserDataDuplicates extends Refactoring {
  protected static Log log = LogFactory.getLog(RefactoringGetRingUserDataDuplicates.class);

  @Override
  public void apply(Entity __optional_param__) {
    final String prefix = "RUD: ";
    // The map key is the data's user link; HashMap allows a null key, so data with no user would
    // be collected together under it.
    final Map<Entity, List<Entity>> datas = MapSequence.fromMap(new HashMap<Entity, List<Entity>>());

    final Wrappers._int processed = new Wrappers._int(0);
    if(log.isInfoEnabled()) log.info(prefix + "Start reading RingUserData's");
    Sequence.fromIterable(QueryOperations.queryGetAll("RingUserData")).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        // The map entry is created lazily on the first data seen for a user, and later data for
        // the same user is appended to the same list.
        if(datas.get(AssociationSemantics.getToOne(it, "user")) == null)
          datas.put(AssociationSemantics.getToOne(it, "user"), new ArrayList<Entity>());
        datas.get(AssociationSemantics.getToOne(it, "user")).add(it);
        processed.value++;
      }
    });
    if(log.isInfoEnabled()) log.info(prefix + processed.value + " RingUserData's are processed");

    // check duplicates
    final Wrappers._int allDuplicatesCounter = new Wrappers._int(0);
    final Wrappers._int dangerousDuplicatesCounter = new Wrappers._int(0);
    MapSequence.fromMap(datas).visitAll(new IVisitor<IMapping<Entity, List<Entity>>>() {
      public void visit(final IMapping<Entity, List<Entity>> it) {
        // The counter counts users, not surplus records: a user with three RingUserData adds one.
        if(it.value().size() > 1) {
          allDuplicatesCounter.value++;
          // This query keeps only the user's groups whose name differs from all three built-in
          // names; a user in All Users and one other group such as Developers yields one
          // meaningful group.
          Iterable<Entity> meaningfulGroups = QueryOperations.query(AssociationSemantics.getToMany(it.key(), "groups"), "UserGroup", new And(new And(
                  new UnaryNot(new PropertyEqual("name", "All Users")),
                  new UnaryNot(new PropertyEqual("name", "New Users"))),
                  new UnaryNot(new PropertyEqual("name", "Registered Users"))));

          // The "(!) " marker is added to every line logged for this user when at least one
          // meaningful group exists, which makes the riskier duplicates easy to grep.
          final String prefixExtra = prefix + (QueryOperations.getSize(meaningfulGroups) > 0 ? "(!) " : "");

          if(log.isInfoEnabled()) log.info(prefixExtra + "Duplicate RingUserData for user <" +
              (String) PrimitiveAssociationSemantics.get(it.key(), "login", String.class, "<no user>") + ">:");

          if(QueryOperations.getSize(meaningfulGroups) > 0 ) {
            dangerousDuplicatesCounter.value++;
            if(log.isInfoEnabled()) log.info(prefixExtra + QueryOperations.getSize(meaningfulGroups) + " meaningful groups: " +
              IterableUtils.join(Sequence.fromIterable(meaningfulGroups).select(new ISelector<Entity, String>() {
                public String select(Entity it) {
                  // A group whose name property is null is shown with the localized All Users
                  // group name.
                  return (String)PrimitiveAssociationSemantics.get(it, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
                }
              }), ", "));
          }

          for(Entity data: it.value())
            if(log.isInfoEnabled()) log.info(prefixExtra + "--- RingUserId: " + (String) PrimitiveAssociationSemantics.get(data, "ringUserId", String.class, null) +
              ", login: <" + (String) PrimitiveAssociationSemantics.get(data, "login", String.class, null) + ">");
        }
      }
    });
    // The two totals are logged with "(!) " regardless of their values, so they appear even when
    // both are zero.
    if(log.isInfoEnabled()) log.info(prefix + "(!) Found duplicate RingUserData for " + allDuplicatesCounter.value + " users.");
    if(log.isInfoEnabled()) log.info(prefix + "(!) Only " + dangerousDuplicatesCounter.value + " from them have groups other than " +
      "All Users, New Users and Registered Users.");
  }

  @Override
  public boolean shouldApply(Entity __optional_param__) {
    return Boolean.getBoolean("jetbrains.youtrack.ring.getRingUserDataDuplicates");
  }
}
