/*
 * Base for export steps that share a settings entity and a stop flag. log() follows the settings'
 * profile link to the export log entity that messages are written to.
 */
package jetbrains.youtrack.ring.export;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.concurrent.atomic.AtomicBoolean;

import jetbrains.exodus.entitystore.Entity;

public abstract class ExportJob {
  /**
   * Number of entities sent per request.
   */
  protected static final int PACK_SIZE  = 300;
  private Entity settings;
  protected AtomicBoolean stopped;

  public ExportJob(Entity settings, AtomicBoolean stopped) {
    this.settings = settings;
    this.stopped = stopped;
  }

  public abstract void export();

  protected Entity log() {
    return AssociationSemantics.getToOne(settings, "profile");
  }
}
