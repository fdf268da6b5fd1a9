/*
 * Assigns one fixed registration timestamp to every User whose registered property is null. The
 * work is done in packs through doUnit, whose closure receives a pack size and returns the number
 * of users it updated. Each pack is taken from the head of the null-registered query, with no
 * offset, because updated users drop out of it. The refactoring is recorded as applied afterwards.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.List;
import java.util.Locale;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;

public class RefactoringUserRegistrationDate extends Refactoring {
  public RefactoringUserRegistrationDate() {
  }

  public void apply(Entity applicationMetaData) {
    // The timestamp is parsed once, in UTC, with the short English date format, and converted to a
    // Long. All users get the same value.
    final Long registerDate = DateTimeOperations.convert(DateTimeOperations.parseDateTime("10/29/2009", DateTimeFormat.shortDate(), DateTimeZone.forID("UTC"), Locale.ENGLISH, null));
    doUnit("Set register date to 10/29/2009 for %d users", new _FunctionTypes._return_P1_E0<Integer, Integer>() {
      public Integer invoke(Integer count) {
        // The pack is copied into a list before any user is modified, so the iteration is not
        // affected by users leaving the null filter.
        List<Entity> users = Sequence.fromIterable(((Iterable<Entity>) QueryOperations.take(QueryOperations.query(null, "User", new PropertyEqual("registered", (Comparable) null)), count))).toListSequence();
        for (Entity user : ListSequence.fromList(users)) {
          PrimitiveAssociationSemantics.set(user, "registered", registerDate);
        }
        // Returns the size of the pack. It is 0 when no user without a registration date remains,
        // which stops the packs.
        return QueryOperations.getSize(users);
      }
    });
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), applicationMetaData);
  }
}
