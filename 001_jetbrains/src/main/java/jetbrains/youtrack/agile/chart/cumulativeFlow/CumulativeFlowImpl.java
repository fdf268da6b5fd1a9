/*
 * Persistent-class logic for the CumulativeFlow entity linked to a sprint. That entity caches a
 * computed chart as a gzip-compressed, Java-serialized CumulativeFlowData blob next to a
 * lastUpdate timestamp. get finds or creates the entity for a sprint, and getData returns the
 * cached data or starts a calculation when nothing usable is stored. serialize writes the blob and
 * timestamp, and reset clears both so that the next getData recalculates.
 */
package jetbrains.youtrack.agile.chart.cumulativeFlow;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTimeFieldType;

public class CumulativeFlowImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "CumulativeFlow";
  protected static Log log = LogFactory.getLog(CumulativeFlowImpl.class);

  /**
   * Registers this instance under the entity type, so DnqUtils.getPersistentClassInstance lookups
   * such as the one in constructor resolve to it.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(Entity sprint, String _entityType_) {
    Entity e = super._constructor(_entityType_);

    DirectedAssociationSemantics.setToOne(e, "sprint", sprint);

    return e;
  }

  public CumulativeFlowData getData(Entity cumulativeFlow) {
    // If either lastUpdate or the blob is empty, no finished result is stored, so a calculation is
    // started or joined instead of reading.
    if (DateTimeOperations.compare((Long) PrimitiveAssociationSemantics.get(cumulativeFlow, "lastUpdate", null), CompareType.EQ, null, DateTimeFieldType.millisOfSecond()) || PrimitiveAssociationSemantics.getBlob(cumulativeFlow, "data") == null) {
      return CumulativeFlowData.startCalculation(cumulativeFlow);
    }

    try {
      return ((CumulativeFlowImpl) DnqUtils.getPersistentClassInstance(cumulativeFlow, "CumulativeFlow")).deserialize(cumulativeFlow);
    } catch (InvalidClassException e) {
      return CumulativeFlowData.startCalculation(cumulativeFlow);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Clearing both the blob and lastUpdate makes getData recalculate. Removing the calculator entry
   * also keeps a later startCalculation from reusing a running instance.
   */
  public void reset(Entity cumulativeFlow) {
    PrimitiveAssociationSemantics.setBlob(cumulativeFlow, "data", (InputStream) null);
    PrimitiveAssociationSemantics.set(cumulativeFlow, "lastUpdate", null);
    CumulativeFlowData.finishCalculation(cumulativeFlow);
  }

  public void serialize(CumulativeFlowData cumulativeFlowData, Entity cumulativeFlow) {
    byte[] bytes = null;
    try {
      ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
      // Closing the object stream before toByteArray finishes the gzip stream, so the stored bytes
      // are complete.
      ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(byteOut));
      out.writeObject(cumulativeFlowData);
      out.flush();
      out.close();
      bytes = byteOut.toByteArray();
    } catch (IOException e) {
      if (log.isErrorEnabled()) {
        log.error("Can't serialize burndown data", e);
      }
    }

    PrimitiveAssociationSemantics.setBlob(cumulativeFlow, "data", new ByteArrayInputStream(bytes));
    // lastUpdate is what getData checks, together with the blob, to treat the cache as filled.
    PrimitiveAssociationSemantics.set(cumulativeFlow, "lastUpdate", System.currentTimeMillis());
  }

  /**
   * Reverses serialize: it gunzips the blob, reads the object and calls its deserialized hook
   * before returning. The stream is closed in every case, and a missing class becomes a
   * RuntimeException.
   */
  public CumulativeFlowData deserialize(Entity cumulativeFlow) throws IOException {
    ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(PrimitiveAssociationSemantics.getBlob(cumulativeFlow, "data")));
    try {
      CumulativeFlowData data = (CumulativeFlowData) in.readObject();
      data.deserialized();
      return data;
    } catch (ClassNotFoundException e) {
      throw new RuntimeException(e);
    } finally {
      in.close();
    }
  }

  public static Entity constructor(Entity sprint) {
    return ((CumulativeFlowImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(sprint, __ENTITY_TYPE__);
  }

  public static Entity get(final Entity sprint) {
    // Wrappers._T lets the anonymous transaction body assign the result, which a captured local
    // variable could not.
    final Wrappers._T<Entity> cumulativeFlow = new Wrappers._T<Entity>(QueryOperations.getFirst(QueryOperations.query(null, "CumulativeFlow", new LinkEqual("sprint", sprint))));
    if (EntityOperations.equals(cumulativeFlow.value, null)) {
      // Check, lock, then check again: the second query inside the class lock keeps two threads of
      // this process from both creating an entity for the same sprint.
      synchronized (CumulativeFlowImpl.class) {
        cumulativeFlow.value = QueryOperations.getFirst(QueryOperations.query(null, "CumulativeFlow", new LinkEqual("sprint", sprint)));
        if (EntityOperations.equals(cumulativeFlow.value, null)) {
          _Txn.runNew(new _FunctionTypes._void_P0_E0() {
            public void invoke() {
              cumulativeFlow.value = CumulativeFlowImpl.constructor(sprint);
            }
          });
        }
      }
    }
    return cumulativeFlow.value;
  }
}
