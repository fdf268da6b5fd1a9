/*
 * Base for export steps. Each step shares the persistent log entity that messages attach to and a
 * stop flag that the steps check as they go.
 */
package jetbrains.youtrack.jetpass.export;

import java.util.concurrent.atomic.AtomicBoolean;

import jetbrains.exodus.entitystore.Entity;

public abstract class ExportJob {

  protected static final int PACK_SIZE = 300;
  protected Entity log;
  protected AtomicBoolean stopped;

  public ExportJob(Entity log, AtomicBoolean stopped) {
    this.log = log;
    this.stopped = stopped;
  }

  public abstract void export();
}
