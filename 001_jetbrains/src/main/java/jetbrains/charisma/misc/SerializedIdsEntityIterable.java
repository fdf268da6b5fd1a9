/*
 * Turns a stream of local ids in the EntityIdsSerializer format into persistent entity ids of a
 * single type, on the persistent store behind the transientEntityStore bean. compute reads the
 * whole stream into a list on each evaluation, keeping order and duplicates.
 */
package jetbrains.charisma.misc;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.PersistentEntityId;
import jetbrains.exodus.entitystore.PersistentStoreTransactionImpl;
import jetbrains.exodus.entitystore.iterate.ComputedEntityIterable;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

/**
 * The entities of one type whose local ids a stream holds, in the stream's order. The stream is
 * opened anew, through the given function, each time the iterable is iterated.
 */
public class SerializedIdsEntityIterable extends ComputedEntityIterable {
  private final _FunctionTypes._return_P0_E0<? extends InputStream> streamProvider;
  private final int typeId;

  public SerializedIdsEntityIterable(_FunctionTypes._return_P0_E0<? extends InputStream> streamProvider, int typeId) {
    super(((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).getPersistentStore());
    this.streamProvider = streamProvider;
    this.typeId = typeId;
  }

  protected List<EntityId> compute(PersistentStoreTransactionImpl txn) {
    List<EntityId> result = new ArrayList<EntityId>();
    try {
      // The provider is invoked inside compute, so every evaluation reads a fresh stream; the
      // finally block closes it even when decoding fails.
      InputStream in = streamProvider.invoke();
      try {
        long localId;
        while ((localId = EntityIdsSerializer.deserializeId(in)) != -1) {
          result.add(new PersistentEntityId(typeId, localId));
        }
      } finally {
        in.close();
      }
    } catch (IOException e) {
      // compute declares no checked exceptions, so a read error or a broken id sequence surfaces
      // as a RuntimeException.
      throw new RuntimeException(e);
    }
    return result;
  }
}
