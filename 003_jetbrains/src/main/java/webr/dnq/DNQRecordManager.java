/*
 * Adapts the DNQ entity store to the framework's record contract: a record is any Entity, its id
 * string comes from the entity, and the reverse lookup goes through the transient session bound to
 * the calling thread, fetched from the "transientEntityStore" bean. So toRecord works only inside
 * a thread that already has such a session. abortTransaction takes the session object handed out
 * earlier as a transaction id and resumes it on this thread before aborting it.
 */
package webr.dnq;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.EntityStore;
import jetbrains.exodus.entitystore.StoreTransaction;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.database.TransientStoreSession;

import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.runtime.record.RecordManager;

/**
 * Manager of entities in DNQ.
 */
public final class DNQRecordManager implements RecordManager {
  /**
   * Used only to report failed aborts.
   */
  private static final Log log = LogFactory.getLog(DNQRecordManager.class);

  
  /**
   * {@inheritDoc}
   */
  public boolean isRecord(Object object) {
    return (object instanceof Entity);
  }

  /**
   * {@inheritDoc}
   */
  public String toIdString(Object object) {
    assert object instanceof Entity;
    return ((Entity) object).toIdString();
  }

  /**
   * {@inheritDoc}
   */
  public boolean isRecordClassName(String className) {
    Class aClass;
    try {
      // The class is loaded and initialized with the thread's context class loader; an unknown
      // name is rethrown unchecked instead of answering false.
      aClass = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
    } catch (ClassNotFoundException e) {
      throw new RuntimeException(e);
    }
    return Entity.class.isAssignableFrom(aClass);
  }

  /**
   * {@inheritDoc}
   */
  public Object toRecord(String idString) {
    // The store bean is looked up on every call; the session must already be bound to this thread.
    StoreTransaction session = ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).getThreadSession();
    if (session == null) {
      throw new IllegalStateException("There's no current transient session.");
    }
    try {
      // An id string the store cannot parse makes this method return null rather than fail.
      EntityId id = session.toEntityId(idString);
      return session.getEntity(id);
    } catch (IllegalArgumentException e) {
      return null; //todo: throw runtime exception?
    }
  }

  /**
   * Resumes the suspended session given as transactionId and aborts it only while it is still open.
   * Any failure is logged, so it never reaches the caller.
   */
  public void abortTransaction(Object transactionId) {
    try {
      TransientEntityStore store = (TransientEntityStore)ServiceLocator.getBean("transientEntityStore");
      TransientStoreSession transientSession = (TransientStoreSession) transactionId;
      // Resuming comes before the open check, so aborting an already closed session is skipped but
      // the resume still happens.
      store.resumeSession(transientSession);
      if(transientSession != null && transientSession.isOpened()) {
        transientSession.abort();
      }
    } catch(Exception e) {
      log.error("Session abort failed", e);
    }

  }
}
