/*
 * Clamps the connection and socket timeouts of every stored mailbox to 300, replacing zero or
 * negative values too. It then records this refactoring as applied in the application metadata
 * under its name.
 */
package jetbrains.youtrack.mailbox.refactoring;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class AdjustTimeoutsRefactoring extends Refactoring {
  /**
   * The settings entity is used only after the loop, to mark the refactoring applied.
   */
  public void apply(Entity settings) {
    {
      final int socketTimeout = 300;
      final int connectionTimeout = 300;
      // Each Mailbox entity is checked on its own, with no shared state between iterations.
      for (final Entity mailbox : Sequence.fromIterable(((Iterable<Entity>) QueryOperations.queryGetAll("Mailbox")))) {
        // Any value outside 1..300 becomes 300: 0 becomes 300, 600 becomes 300, 120 is kept.
        if (PrimitiveAssociationSemantics.get(mailbox, "connectionTimeout", Integer.class, null) <= 0 || PrimitiveAssociationSemantics.get(mailbox, "connectionTimeout", Integer.class, null) > connectionTimeout) {
          PrimitiveAssociationSemantics.set(mailbox, "connectionTimeout", connectionTimeout, Integer.class);
        }
        // The socket timeout follows the same rule as the connection timeout.
        if (PrimitiveAssociationSemantics.get(mailbox, "socketTimeout", Integer.class, null) <= 0 || PrimitiveAssociationSemantics.get(mailbox, "socketTimeout", Integer.class, null) > socketTimeout) {
          PrimitiveAssociationSemantics.set(mailbox, "socketTimeout", socketTimeout, Integer.class);
        }
      }
      ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(settings, "ApplicationMetaData")).saveAsAppliedRefactoring(this.getName(), settings);
    }
  }
}
