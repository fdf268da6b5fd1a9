/*
 * Persistence logic for the Burndown entity, which links to a sprint and stores its chart as a
 * gzip-compressed, Java-serialized BurndownData blob plus a lastUpdate timestamp. get finds the
 * sprint's burndown or creates one. getData returns the stored data when both properties are
 * present, and otherwise starts a calculation. serialize writes the two properties together and
 * reset clears them together; reset also drops any registered calculation.
 * getEstimationFieldTypeBean chooses the chart's y-axis type from the agile board's time field.
 */
package jetbrains.youtrack.agile.chart.burndown;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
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

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.chart.AxisPeriodTypeBean;
import jetbrains.youtrack.agile.chart.AxisTypeBean;
import jetbrains.youtrack.timetracking.periodField.PeriodFieldType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTimeFieldType;

public class BurndownImpl extends BasePersistentClassImpl {

  private static String __ENTITY_TYPE__ = "Burndown";

  protected static Log log = LogFactory.getLog(BurndownImpl.class);

  /**
   * Registers this instance under the "Burndown" type name, so that getPersistentClassInstance
   * lookups for that type resolve to it.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(Entity sprint, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    DirectedAssociationSemantics.setToOne(entity, "sprint", sprint);
    return entity;
  }

  public BurndownData getData(Entity entity) {
    // The condition holds only when lastUpdate is non-null and a data blob exists. A stored blob
    // that fails with InvalidClassException is treated as stale and recalculated. Any other read
    // error is rethrown unchecked.
    if (!DateTimeOperations.compare(((Long) PrimitiveAssociationSemantics.get(entity, "lastUpdate", null)), CompareType.EQ, (Object) null, DateTimeFieldType.millisOfSecond()) && PrimitiveAssociationSemantics.getBlob(entity, "data") != null) {
      try {
        return ((BurndownImpl) DnqUtils.getPersistentClassInstance(entity, "Burndown")).deserialize(entity);
      } catch (InvalidClassException e) {
        return BurndownData.startCalculation(entity);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    } else {
      return BurndownData.startCalculation(entity);
    }
  }

  /**
   * Clearing both properties makes the next getData start a calculation. Dropping the registry
   * entry makes startCalculation build a fresh instance instead of reusing an earlier one.
   */
  public void reset(Entity entity) {
    PrimitiveAssociationSemantics.setBlob(entity, "data", ((InputStream) null));
    PrimitiveAssociationSemantics.set(entity, "lastUpdate", null);
    BurndownData.finishCalculation(entity);
  }

  /**
   * Closing the object stream before toByteArray finishes the gzip stream, so the captured bytes
   * are complete. lastUpdate is stamped with the current time in milliseconds, which getData later
   * requires to be non-null.
   */
  public void serialize(BurndownData data, Entity entity) {
    byte[] bytes = null;
    try {
      ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(byteOut));
      out.writeObject(data);
      out.flush();
      out.close();
      bytes = byteOut.toByteArray();
    } catch (IOException e) {
      if (BurndownImpl.log.isErrorEnabled()) {
        BurndownImpl.log.error("Can't serialize burndown data", e);
      }
    }
    PrimitiveAssociationSemantics.setBlob(entity, "data", new ByteArrayInputStream(bytes));
    PrimitiveAssociationSemantics.set(entity, "lastUpdate", System.currentTimeMillis());
  }

  /**
   * Reads the blob through gunzip and Java deserialization, then calls deserialized() on the
   * result before returning it. If a class in the stream is unknown, the stored data is cleared
   * and a new calculation is returned instead. The stream is closed on every path.
   */
  public BurndownData deserialize(Entity entity) throws IOException {
    ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(((InputStream) PrimitiveAssociationSemantics.getBlob(entity, "data"))));
    try {
      BurndownData data = ((BurndownData) in.readObject());
      data.deserialized();
      return data;
    } catch (ClassNotFoundException e) {
      if (BurndownImpl.log.isErrorEnabled()) {
        BurndownImpl.log.error("Burndown data is out of date, recalculating...", e);
      }
      reset(entity);
      return BurndownData.startCalculation(entity);
    } finally {
      in.close();
    }
  }

  /**
   * Looks up the registered handler by type name alone, with no entity, because the entity does
   * not exist yet.
   */
  public static Entity constructor(Entity sprint) {
    return ((BurndownImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(sprint, __ENTITY_TYPE__);
  }

  /**
   * Double-checked creation. The first query runs without locking. On a miss, the query is
   * repeated under a class-wide lock, so concurrent callers in this JVM do not both create a
   * burndown. Creation runs through _Txn.runNew, and Wrappers._T lets the anonymous block assign
   * the result.
   */
  public static Entity get(final Entity sprint) {
    final Wrappers._T<Entity> burndown = new Wrappers._T<Entity>(QueryOperations.getFirst(QueryOperations.query(null, "Burndown", new LinkEqual("sprint", sprint))));
    if (EntityOperations.equals(burndown.value, null)) {
      synchronized (BurndownImpl.class) {
        burndown.value = QueryOperations.getFirst(QueryOperations.query(null, "Burndown", new LinkEqual("sprint", sprint)));
        if (EntityOperations.equals(burndown.value, null)) {
          _Txn.runNew(new _FunctionTypes._void_P0_E0() {
            public void invoke() {
              burndown.value = BurndownImpl.constructor(sprint);
            }
          });
        }
      }
    }
    return burndown.value;
  }

  /**
   * Returns null when the board has no time field. A field whose type is a PeriodFieldType gets an
   * AxisPeriodTypeBean; any other type gets an AxisTypeBean carrying the type's name.
   */
  public static AxisTypeBean getEstimationFieldTypeBean(Entity agile) {
    if (EntityOperations.equals(AssociationSemantics.getToOne(agile, "timeField"), null)) {
      return null;
    } else {
      CustomFieldType type = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((Entity) AssociationSemantics.getToOne(AssociationSemantics.getToOne(agile, "timeField"), "prototype")), "AbstractCustomFieldPrototype")).getType(((Entity) AssociationSemantics.getToOne(AssociationSemantics.getToOne(agile, "timeField"), "prototype")));
      if (type instanceof PeriodFieldType) {
        return new AxisPeriodTypeBean();
      } else {
        return new AxisTypeBean(type.getName());
      }
    }
  }

}
