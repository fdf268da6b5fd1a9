/*
 * Holds the persistent-class logic for "RingBundleSettings" entities, plus string keys for bundle
 * properties. run must register this instance with DnqUtils before constructor() is called,
 * because constructor() looks the instance up by entity type and casts it.
 */
package jetbrains.youtrack.ring.settings;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RingBundleSettingsImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "RingBundleSettings";
  public static String BUNDLE_INSTALLATION_DIR = "jetbrains.youtrack.installation-dir";
  public static String BUNDLE_INSTALLATION_TYPE = "jetbrains.youtrack.installation-type";
  public static String BUNDLE_LISTERN_PORT = "bundle.listen-port";
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }
  @Override
  protected Entity _constructor(String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    return entity;
  }
  /**
   * Static entry point that creates a new entity through the registered instance, not through a
   * new object.
   */
  public static Entity constructor() {
    return ((RingBundleSettingsImpl)DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__)).
      _constructor(__ENTITY_TYPE__);
  }
}
