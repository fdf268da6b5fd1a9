/*
 * Behaviour of the persistent ExportLog entity: each log method writes to the class logger and,
 * except debug, also stores an ExportMessage attached to the log entity passed as pThis. Callers
 * reach the instance through DnqUtils.getPersistentClassInstance, which run registers under the
 * ExportLog type. Errors also go to the HUBEXPORT logger through AdminReadExportLog. filter
 * narrows stored messages by severity for display.
 */
package jetbrains.youtrack.ring.export;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExportLogImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "ExportLog";
  protected static Log log = LogFactory.getLog(ExportLogImpl.class);

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String _entityType_) {
    Entity _this_ = super._constructor(_entityType_);
    // Creating a log stamps lastExportAttempt with the current time.
    PrimitiveAssociationSemantics.set(_this_, "lastExportAttempt", Long.valueOf(System.currentTimeMillis()));
    return _this_;
  }

  public void debug(String message, Entity pThis) {
    ((ExportLogImpl) DnqUtils.getPersistentClassInstance(pThis, "ExportLog")).debug(message, null, pThis);
  }

  /**
   * Debug messages only reach the class logger and are never stored, so the context argument goes
   * unused.
   */
  public void debug(String message, MessageContext context, Entity pThis) {
    if (log.isDebugEnabled()) {
      log.debug(message);
    }
  }

  /**
   * Info has no context form, so its stored message carries no entity reference.
   */
  public void info(String message, Entity pThis) {
    if (log.isInfoEnabled()) {
      log.info(message);
    }
    ((ExportLogImpl) DnqUtils.getPersistentClassInstance(pThis, "ExportLog")).add(message, MessageSeverityImpl.INFO.get(), null, pThis);
  }

  public void warn(String message, Entity pThis) {
    ((ExportLogImpl) DnqUtils.getPersistentClassInstance(pThis, "ExportLog")).warn(message, null, pThis);
  }

  public void warn(String message, MessageContext context, Entity pThis) {
    if (log.isWarnEnabled()) {
      log.warn(message);
    }
    ((ExportLogImpl) DnqUtils.getPersistentClassInstance(pThis, "ExportLog")).add(message, MessageSeverityImpl.WARNING.get(), context, pThis);
  }

  public void error(String message, Entity pThis) {
    ((ExportLogImpl) DnqUtils.getPersistentClassInstance(pThis, "ExportLog")).error(message, null, pThis);
  }

  public void error(String message, MessageContext context, Entity pThis) {
    if (log.isErrorEnabled()) {
      log.error(message);
    }
    AdminReadExportLog.error(message);
    ((ExportLogImpl) DnqUtils.getPersistentClassInstance(pThis, "ExportLog")).add(message, MessageSeverityImpl.ERROR.get(), context, pThis);
  }

  private void add(String message, Entity type, MessageContext context, Entity pThis) {
    Entity persistentMessage = ExportMessageImpl.constructor(message, type);
    // Each message takes the next value of the log's own sequence, so the messages of one log get
    // ordinals in the order they were added.
    Long messageOrdinal = Long.valueOf(PrimitiveAssociationSemantics.incSequenceValue(DnqUtils.getCurrentTransientSession(), pThis, "messageOrdinalSequence"));
    PrimitiveAssociationSemantics.set(persistentMessage, "ordinal", messageOrdinal, Long.class);
    // Without a context, the entityType link and entity field stay unset, and getMessageHtml in
    // ExportMessageImpl checks for that before decorating.
    if (context != null) {
      DirectedAssociationSemantics.setToOne(persistentMessage, "entityType", context.getEntityType());
      PrimitiveAssociationSemantics.set(persistentMessage, "entity", context.getEntity(), String.class);
    }

    // Links the message into the log's messages aggregation, with log as the back link.
    AggregationAssociationSemantics.createOneToMany(pThis, "messages", "log", persistentMessage);
  }

  public static Entity constructor() {
    return ((ExportLogImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  /**
   * Only info and warning messages can be filtered out, and errors always pass. For example,
   * showInfo false with showWarnings true keeps warnings and errors.
   */
  public static Iterable<Entity> filter(Iterable<Entity> messages, boolean showInfo, boolean showWarnings) {
    Iterable<Entity> res = messages;
    if (!(showInfo)) {
      res = QueryOperations.query(res, "ExportMessage", new UnaryNot(new LinkEqual("severity", MessageSeverityImpl.INFO.get())));
    }
    if (!(showWarnings)) {
      res = QueryOperations.query(res, "ExportMessage", new UnaryNot(new LinkEqual("severity", MessageSeverityImpl.WARNING.get())));
    }
    return res;
  }
}
