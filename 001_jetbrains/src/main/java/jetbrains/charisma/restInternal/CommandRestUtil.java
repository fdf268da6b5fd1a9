/*
 * Turns the compact issue-id string sent by the command endpoints into issue entities. toIssues
 * decodes the string through toLongs, stringToLong and decodeChar. It then pairs each number with
 * the Issue entity type id and loads that entity from the current thread's session.
 */
package jetbrains.charisma.restInternal;

import jetbrains.exodus.exceptions.ExodusException;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.PersistentEntityId;
import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class CommandRestUtil {

   private CommandRestUtil() {
   }

   public static Iterable<Entity> toIssues(String issueIds) {
      if (issueIds == null || issueIds.length() == 0) {
         return QueryOperations.<Entity>empty("Issue");
      }
      // The type id is looked up once and reused for every issue in the list.
      final int issueTypeId = getIssueTypeId();
      return Sequence.fromIterable(toLongs(issueIds)).<Entity>select(new ISelector<Long, Entity>() {
         @Override
         public Entity select(Long it) {
            return toIssue(issueTypeId, it);
         }
      }).toListSequence();
   }

   // Ids are dash-separated base-64 numbers, each stored as the delta to the previous id
   public static Iterable<Long> toLongs(String issueIds) {
      // prev holds the last decoded id, and each element adds its delta to it, so decoding has to
      // go left to right. For "10-2" the first part gives 64 and the second gives 2 + 64 = 66.
      final Wrappers._long prev = new Wrappers._long(0);
      return Sequence.fromIterable(Sequence.fromArray(issueIds.split("-"))).select(new ISelector<String, Long>() {
         @Override
         public Long select(String it) {
            return prev.value = stringToLong(it, prev.value);
         }
      });
   }

   static int getIssueTypeId() throws ExodusException {
      return ((PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore")).getEntityTypeId("Issue", false);
   }

   /**
    * Reads digits from the right with weights 1, 64, 4096 and so on, then adds prev. For "1A" with
    * prev 5 the result is 10 + 1*64 + 5 = 79.
    */
   static long stringToLong(String s, long prev) {
      long res = 0;
      int pow = 1;
      for (int i = s.length() - 1; i >= 0; i--) {
         res += decodeChar(s.charAt(i)) * pow;
         pow *= 64;
      }
      return res + prev;
   }

   // Digit alphabet: 0-9, then A-Z, then a-z
   static int decodeChar(char c) {
      // The checks run in ascending character order, so '7' gives 7, 'C' gives 12 and 'b' gives
      // 37.
      if (c <= '9') {
         return c - '0';
      }
      if (c <= 'Z') {
         return c - 'A' + 10;
      }
      return c - 'a' + 10 + 26;
   }

   static Entity toIssue(int issueTypeId, long issueId) {
      EntityId id = new PersistentEntityId(issueTypeId, issueId);
      return (Entity) DnqUtils.cast(((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).getThreadSession().getEntity(id), "Issue");
   }
}
