/*
 * Persistent-class implementation for the export log entity. Each logging call writes to the
 * commons logger, and every level except debug also stores an ExportMessage with a severity under
 * the given log entity. The context-free overloads go through the instance registered with
 * DnqUtils to the context-taking form, which ends in add. filter narrows a set of stored messages
 * by severity.
 */
package jetbrains.youtrack.jetpass.export;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExportLogImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "ExportLog";
  /**
   * Methods refer to this static logger as ExportLogImpl.log because their Entity parameter named
   * log shadows it.
   */
  protected static Log log = LogFactory.getLog(ExportLogImpl.class);

  public ExportLogImpl() {
  }

  public void run() {
    // Registers this instance under the "ExportLog" type; the getPersistentClassInstance lookups
    // throughout the export code depend on this registration.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(final String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    // Every new log entity is stamped with its creation time as the last export attempt.
    PrimitiveAssociationSemantics.set(entity, "lastExportAttempt", Long.valueOf(System.currentTimeMillis()));
    return entity;
  }

  public void debug(String message, Entity log) {
    ((ExportLogImpl)DnqUtils.getPersistentClassInstance(log, "ExportLog")).debug(message, null, log);
  }
  /**
   * Debug output goes only to the logger: msgContext is ignored and nothing is stored, so debug
   * lines never appear in the persisted log.
   */
  public void debug(String message, MessageContext msgContext, Entity log) {
    if (ExportLogImpl.log.isDebugEnabled()) {
      ExportLogImpl.log.debug(message);
    }
  }
  /**
   * Info messages are stored whatever the logger level, always without entity context.
   */
  public void info(String message, Entity log) {
    if (ExportLogImpl.log.isInfoEnabled()) {
      ExportLogImpl.log.info(message);
    }
    ((ExportLogImpl)DnqUtils.getPersistentClassInstance(log, "ExportLog")).add(message, MessageSeverityImpl.INFO.get(), null, log);
  }

  public void warn(String message, Entity log) {
    ((ExportLogImpl)DnqUtils.getPersistentClassInstance(log, "ExportLog")).warn(message, null, log);
  }

  public void warn(String message, MessageContext msgContext, Entity log) {
    if (ExportLogImpl.log.isWarnEnabled()) {
      ExportLogImpl.log.warn(message);
    }
    ((ExportLogImpl)DnqUtils.getPersistentClassInstance(log, "ExportLog")).add(message, MessageSeverityImpl.WARNING.get(), msgContext, log);
  }

  public void error(String message, Entity log) {
    ((ExportLogImpl)DnqUtils.getPersistentClassInstance(log, "ExportLog")).error(message, null, log);
  }

  public void error(String message, MessageContext msgContext, Entity log) {
    if (ExportLogImpl.log.isErrorEnabled()) {
      ExportLogImpl.log.error(message);
    }
    ((ExportLogImpl)DnqUtils.getPersistentClassInstance(log, "ExportLog")).add(message, MessageSeverityImpl.ERROR.get(), msgContext, log);
  }

  /**
   * When a context is given, the message records the entity type link and the entity id as a
   * string, which lets the display side rebuild a MessageContext. The message is then added to the
   * log's "messages" aggregation, with "log" as the back link.
   */
  private void add(String message, Entity severity, MessageContext msgContext, Entity log) {
    Entity persistentMessage = ((Entity)ExportMessageImpl.constructor(message, severity));
    if (msgContext != null) {
      DirectedAssociationSemantics.setToOne(persistentMessage, "entityType", msgContext.getEntityType());
      PrimitiveAssociationSemantics.set(persistentMessage, "entity", msgContext.getEntity(), String.class);
    }
    AggregationAssociationSemantics.createOneToMany(log, "messages", "log", persistentMessage);
  }

  public static Entity constructor() {
    return ((ExportLogImpl)DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  public static Iterable<Entity> filter(final Iterable<Entity> self, boolean includeInfo, boolean includeWarn) {
    Iterable<Entity> res;
    res = self;
    // Each excluded severity adds one query step. Messages of any other severity, such as errors,
    // are never removed, even when both flags are false.
    if (!(includeInfo)) {
      res = QueryOperations.query(res, "ExportMessage", new UnaryNot(new LinkEqual("severity", MessageSeverityImpl.INFO.get())));
    }
    if (!(includeWarn)) {
      res = QueryOperations.query(res, "ExportMessage", new UnaryNot(new LinkEqual("severity", MessageSeverityImpl.WARNING.get())));
    }
    return res;
  }
}
